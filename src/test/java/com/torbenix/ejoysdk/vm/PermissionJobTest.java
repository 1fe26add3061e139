/*
 * Checks how permission commands from the VM are answered, and which settings screens they open.
 * Camera and microphone start denied; a request opens GrantActivity, and reply() builds it from
 * the started intent, reads the request it made and returns the given results as the system would,
 * expecting it to finish. The answers seen here carry status 1 after a grant, 0 for a denial that
 * can still be asked, and -1 once a request was refused without rationale or notifications are
 * off.
 */
package com.torbenix.ejoysdk.vm;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.RECORD_AUDIO;
import static com.torbenix.ejoysdk.vm.MiscJobTest.answer;
import static com.torbenix.ejoysdk.vm.MiscJobTest.answered;
import static com.torbenix.ejoysdk.vm.MiscJobTest.idle;
import static com.torbenix.ejoysdk.vm.MiscJobTest.lua;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import com.torbenix.ejoysdk.grant.GrantActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;

/** Permission checks and requests answered to the VM; the settings screens. */
@RunWith(RobolectricTestRunner.class)
public class PermissionJobTest {

    private Activity act;
    private ShadowApplication app;

    @Before
    public void setUp() throws Exception {
        act = MiscJobTest.start();
        app = shadowOf(act.getApplication());
        app.denyPermissions(CAMERA, RECORD_AUDIO);
    }

    /** The system answers the GrantActivity just started. */
    private PermissionsRequest reply(int... results) {
        // Runs the posted start so the GrantActivity intent is available to read.
        idle();
        GrantActivity g = Robolectric.buildActivity(GrantActivity.class, app.getNextStartedActivity()).setup().get();
        PermissionsRequest req = shadowOf(g).getLastRequestedPermission();
        g.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
        // GrantActivity finishes itself once it has the results.
        assertTrue(g.isFinishing());
        return req;
    }

    private String ask(String type, String p) throws Exception {
        return lua("async_call " + type + " {\"permission\":\"" + p + "\"}");
    }

    @Test
    public void grantAndDenyReachTheVmAndSettingsOpen() throws Exception {
        String cbid = ask("CHECK_PERMISSION", CAMERA);
        // The grant is applied before the reply, so the status the SDK reads afterwards is
        // granted; 0 is the granted result.
        app.grantPermissions(CAMERA);
        reply(0);
        assertEquals("{\"status\":1,\"show_rationale\":false}", answer(cbid).toString());
        // Only the still-denied microphone is requested; the answer maps each listed permission to
        // its status.
        cbid = lua("async_call CHECK_PERMISSION_V2 {\"permissions\":[\"" + CAMERA + "\",\"" + RECORD_AUDIO + "\"]}");
        assertEquals(RECORD_AUDIO, reply(-1).requestedPermissions[0]);
        assertEquals("{\"permissions\":{\"" + CAMERA + "\":1,\"" + RECORD_AUDIO + "\":-1}}", answer(cbid).toString());
        assertTrue(lua("sync_call GET_REQUESTED_PERMISSIONS {}").contains("\"" + POST_NOTIFICATIONS + "\""));
        // Both settings commands open the app details screen for this package.
        assertEquals("{\"value\":true}", lua("sync_call OPEN_PERMISSION_SETTING {}"));
        Intent set = app.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, set.getAction());
        assertEquals("package:" + act.getPackageName(), set.getDataString());
        lua("invoke GOTO_APPLICATION_SETTINGS {}");
        assertEquals(set.getData(), app.getNextStartedActivity().getData());
        // a maker with its own screen
        ShadowBuild.setManufacturer("Xiaomi");
        lua("sync_call OPEN_PERMISSION_SETTING {}");
        assertEquals("miui.intent.action.APP_PERM_EDITOR", app.getNextStartedActivity().getAction());
    }

    @Test
    public void detectTellsDeniedFromNeverAsk() throws Exception {
        assertEquals("{\"status\":0,\"show_rationale\":false}", answer(ask("DETECT_PERMISSION", CAMERA)).toString());
        // Rationale changes only show_rationale; status stays 0.
        shadowOf(act.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        assertEquals("{\"status\":0,\"show_rationale\":true}", answer(ask("DETECT_PERMISSION", CAMERA)).toString());
        shadowOf(act.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
        // once asked for, no rationale means "never ask again"
        ask("CHECK_PERMISSION", CAMERA);
        reply(-1);
        assertEquals(-1, answer(ask("DETECT_PERMISSION", CAMERA)).getInt("status"));
        // Without a permission field the call is never answered.
        String cbid = lua("async_call DETECT_PERMISSION {}");
        idle();
        assertNull(answered(cbid));
    }

    @Test
    public void notificationIsAskedAsPostNotifications() throws Exception {
        shadowOf(act.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // With notifications disabled, detect reports -1 for the name notification.
        assertEquals(-1, answer(ask("DETECT_PERMISSION", "notification")).getInt("status"));
        String cbid = ask("CHECK_PERMISSION", "notification");
        // an interrupted request (no results) is a denial
        assertEquals(POST_NOTIFICATIONS, reply().requestedPermissions[0]);
        assertEquals("{\"status\":0,\"show_rationale\":true}", answer(cbid).toString());
    }
}
