/*
 * Drives the MODAL_OPEN, MODAL_CLOSE, TOAST_OPEN, LOADING_SHOW and LOADING_DISMISS upcalls through
 * MiscJobTest.lua and checks the Android dialogs they leave behind through Robolectric's shadows.
 * An async modal call returns a cbid, and each test reads the answer for that cbid after a button
 * click, a MODAL_CLOSE, a Back press or a forced replacement. The answer carries the index of the
 * chosen button, or -1 when the dialog goes away without one. setUp runs MiscJobTest.start()
 * before each test.
 */
package com.torbenix.ejoysdk.vm;

import static com.torbenix.ejoysdk.vm.MiscJobTest.answer;
import static com.torbenix.ejoysdk.vm.MiscJobTest.answered;
import static com.torbenix.ejoysdk.vm.MiscJobTest.idle;
import static com.torbenix.ejoysdk.vm.MiscJobTest.lua;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torbenix.ejoysdk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Modal dialogs, toasts and the loading indicator, as upcalls of the VM stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DialogJobTest {

    @Before
    public void setUp() throws Exception {
        MiscJobTest.start();
    }

    /**
     * Idles after the call so the dialog is already showing when the caller fetches the latest
     * one; returns the cbid whose answer holds the pressed index.
     */
    private static String open(String option) {
        String cbid = lua("async_call MODAL_OPEN {\"title\":\"T\",\"option\":" + option + "}");
        idle();
        return cbid;
    }

    /**
     * Reads a TextView of the custom layout by id; a missing id fails the test with a
     * NullPointerException on getText.
     */
    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void modalAnswersThePressedButton() throws Exception {
        // With buttons [No, Yes], No goes on the negative button and Yes on the positive one, so
        // clicking positive answers index 1.
        String cbid = open("{\"message\":\"M\",\"buttons\":[\"No\",\"Yes\"]}");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("T", shadowOf(d).getTitle());
        assertEquals("M", shadowOf(d).getMessage());
        assertEquals("No", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(1, answer(cbid).getInt("index"));
        assertFalse(d.isShowing());
    }

    @Test
    public void dismissalsWithoutAButtonAnswerMinusOne() throws Exception {
        String a = open("{}");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("OK", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // MODAL_CLOSE is a sync call with a null result, and it answers the pending cbid a with
        // -1.
        assertNull(lua("sync_call MODAL_CLOSE {}"));
        assertEquals(-1, answer(a).getInt("index"));
        assertFalse(d.isShowing());
        String b = open("{}");
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        assertEquals(-1, answer(b).getInt("index"));
        // "modal" refuses Back; "forceopen" closes it for the new one
        String c = open("{\"modal\":true}");
        d = ShadowAlertDialog.getLatestAlertDialog();
        // After Back and an idle, the modal dialog still shows and cbid c has no answer yet.
        d.onBackPressed();
        idle();
        assertTrue(d.isShowing());
        assertNull(answered(c));
        open("{\"forceopen\":true}");
        // The replaced modal is answered -1, like any dismissal without a button.
        assertEquals(-1, answer(c).getInt("index"));
    }

    @Test
    public void modalWithoutOptionShowsItsDefaults() throws Exception {
        // With no option the negative button answers index 0, so the default single button counts
        // as the first one.
        String cbid = lua("async_call MODAL_OPEN {\"title\":\"T\"}");
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("T", shadowOf(d).getTitle());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(0, answer(cbid).getInt("index"));
    }

    @Test
    public void customUiModalUsesItsLayout() throws Exception {
        // In the custom layout one button goes on btn_positive and btn_negative is hidden; its
        // click still answers 0, since it is the first button.
        String a = open("{\"custom_ui\":true,\"message\":\"M\",\"buttons\":[\"Go\"]}");
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("T", text(d, R.id.dialog_title));
        assertEquals("M", text(d, R.id.dialog_message));
        assertEquals(View.GONE, d.findViewById(R.id.btn_negative).getVisibility());
        assertEquals("Go", text(d, R.id.btn_positive));
        d.findViewById(R.id.btn_positive).performClick();
        assertEquals(0, answer(a).getInt("index"));
        // With two buttons the first goes on btn_negative, so btn_positive answers index 1.
        String b = open("{\"custom_ui\":true,\"buttons\":[\"A\",\"B\"]}");
        d = ShadowDialog.getLatestDialog();
        assertEquals("A", text(d, R.id.btn_negative));
        d.findViewById(R.id.btn_positive).performClick();
        assertEquals(1, answer(b).getInt("index"));
    }

    @Test
    public void toastAndOneLoadingIndicator() {
        // A duration of 3 is shown as Toast.LENGTH_LONG.
        lua("invoke TOAST_OPEN {\"text\":\"hi\",\"duration\":3}");
        idle();
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        lua("invoke LOADING_SHOW {\"text\":\"wait\"}");
        idle();
        ProgressDialog p = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(p.isShowing());
        // A second LOADING_SHOW keeps the same ProgressDialog and only changes its message, so at
        // most one loading indicator shows.
        lua("invoke LOADING_SHOW {\"text\":\"more\"}");
        idle();
        assertSame(p, ShadowDialog.getLatestDialog());
        // The message view is found through the parent of the progress bar, the body of the
        // progress layout.
        View body = (View) p.findViewById(android.R.id.progress).getParent();
        assertEquals("more", ((TextView) body.findViewById(android.R.id.message)).getText().toString());
        lua("invoke LOADING_DISMISS {}");
        idle();
        assertFalse(p.isShowing());
    }
}
