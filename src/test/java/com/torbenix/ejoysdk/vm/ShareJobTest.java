/*
 * Checks the share and review upcalls by reading the intents that the VM's calls start under
 * Robolectric. Each SHARE_TO_ line is built by share, sent as an async_call, and its answer is
 * read at once. OK is the answer of a share that started something. Images are checked for their
 * media URI and read grant, and failures for their message and for starting nothing.
 */
package com.torbenix.ejoysdk.vm;

import static com.torbenix.ejoysdk.vm.MiscJobTest.answer;
import static com.torbenix.ejoysdk.vm.MiscJobTest.lua;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/** Share and app reviews, as upcalls of the VM stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobTest {

    /**
     * The success answer: succ true with an empty msg.
     */
    private static final String OK = "{\"succ\":true,\"msg\":\"\"}";
    private File files;
    private ShadowApplication app;

    @Before
    public void setUp() throws Exception {
        Activity act = MiscJobTest.start();
        files = act.getFilesDir();
        app = shadowOf(act.getApplication());
    }

    private static String share(String line) throws Exception {
        // line is appended to SHARE_TO_, so "SYSTEM {...}" calls SHARE_TO_SYSTEM with that JSON.
        return answer(lua("async_call SHARE_TO_" + line)).toString();
    }

    @Test
    public void sharesAndReviews() throws Exception {
        assertEquals(OK, share("SYSTEM {\"title\":\"T\",\"text\":\"hi\"}"));
        // A system share wraps the send intent in a chooser, and the inner intent travels as an
        // extra.
        Intent chooser = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // One string compares four fields at once: action, MIME type, text, and the title sent as
        // subject.
        assertEquals(Intent.ACTION_SEND + " text/plain hi T", send.getAction() + " " + send.getType() + " "
                + send.getStringExtra(Intent.EXTRA_TEXT) + " " + send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(OK, share("APP {\"pkg\":\"com.chat\",\"text\":\"yo\"}"));
        // An app share starts the send intent itself, pointed at the package, with no chooser.
        send = app.getNextStartedActivity();
        assertEquals("com.chat yo", send.getPackage() + " " + send.getStringExtra(Intent.EXTRA_TEXT));
        // Play's in-app review is not in the game
        assertEquals("{\"value\":false}", lua("sync_call SUPPORT_APP_REVIEWS {}"));
        // The async review call still answers, with succ false and a reason.
        assertEquals("{\"succ\":false,\"msg\":\"not supported\"}", answer(lua("async_call APP_REVIEWS {}")).toString());
    }

    @Test
    public void imagesGoByTheirGalleryUriAndFailuresStartNothing() throws Exception {
        File png = new File(files, "p.png");
        // Two bytes suffice, since only the resulting intent is inspected.
        Files.write(png.toPath(), new byte[] {1, 2});
        assertEquals(OK, share("APP {\"pkg\":\"com.chat\",\"image\":\"" + png + "\"}"));
        Intent send = app.getNextStartedActivity();
        assertEquals("image/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The path is not shared as is; the image goes by a media store content URI.
        assertTrue(uri.toString().startsWith("content://media/external/images/"));
        // The receiving app needs this flag to read the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // A missing file fails before anything is started.
        assertEquals("{\"succ\":false,\"msg\":\"image not saved\"}", share("SYSTEM {\"image\":\"" + files + "/none.png\"}"));
        // an app that is not installed
        app.checkActivities(true);
        assertTrue(share("APP {\"pkg\":\"com.absent\"}").contains("\"succ\":false"));
        // The failed share leaves no started activity behind.
        assertNull(app.getNextStartedActivity());
    }
}
