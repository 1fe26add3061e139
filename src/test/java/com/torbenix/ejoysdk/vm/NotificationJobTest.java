/*
 * Tests local notifications end to end: scheduled through the VM, delivered by firing AlarmManager
 * alarms, shown by NotificationManager, tapped by replaying their content intent, and reported
 * back as lines in ShadowEjoySDK.log. setUp pauses the activity, clears LocalNotificationManager's
 * Lua-ready flag and empties its static progress map, so each test starts from the background
 * state with no progress notification. The progress test also drives
 * LocalNotificationProgressService by hand, building it from and feeding it each intent the
 * activity started.
 */
package com.torbenix.ejoysdk.vm;

import static com.torbenix.ejoysdk.vm.MiscJobTest.idle;
import static com.torbenix.ejoysdk.vm.MiscJobTest.lua;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.widget.ProgressBar;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.R;
import com.torbenix.ejoysdk.push.LocalNotificationManager;
import com.torbenix.ejoysdk.push.LocalNotificationProgressService;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

/** Local notifications scheduled, shown, tapped and removed; progress notifications. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobTest {

    private Activity act;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager nm;

    @Before
    public void setUp() throws Exception {
        act = MiscJobTest.start();
        alarms = shadowOf(act.getSystemService(AlarmManager.class));
        nm = shadowOf(act.getSystemService(NotificationManager.class));
        // as in a fresh process: game in the background, Lua not inited, no progress notification
        EjoySDK.getInstance().onPause(act);
        ReflectionHelpers.setStaticField(LocalNotificationManager.class, "isLuaInitFinish", false);
        LocalNotificationManager.progressNotificationMaps.clear();
    }

    private static String add(String json) {
        return lua("sync_call ADD_LOCAL_NOTIFICATION " + json);
    }

    /**
     * Searches all log lines joined by newlines, so a fragment of one line is enough.
     */
    private static boolean vmGot(String s) {
        return String.join("\n", ShadowEjoySDK.log).contains(s);
    }

    private void fireAll() {
        // A copy is fired, so alarms added or removed while firing do not disturb the loop.
        for (ScheduledAlarm a : new ArrayList<>(alarms.getScheduledAlarms())) alarms.fireAlarm(a);
        idle();
    }

    private void tap(int id) {
        // Replays the saved intent of the notification's PendingIntent into onNewIntent, as a
        // launch from the notification would.
        EjoySDK.getInstance().onNewIntent(act, shadowOf(nm.getNotification(id).contentIntent).getSavedIntent());
    }

    @Test
    public void scheduledShownTappedRemoved() {
        long now = System.currentTimeMillis();
        // Calendar minute 1 schedules one minute ahead; the check allows 2000 ms for the time
        // between now and the call.
        assertEquals("{\"notify_id\":7}", add("{\"title\":\"T\",\"content\":\"C\",\"calendar\":{\"minute\":1},"
                + "\"ext\":{\"k\":1},\"config\":{\"notify_id\":7}}"));
        assertEquals(now + 60000, alarms.peekNextScheduledAlarm().triggerAtTime, 2000);
        fireAll();
        assertEquals("T", nm.getNotification(7).extras.getString(Notification.EXTRA_TITLE));
        // the tap's event waits for LOCAL_NOTIFICATION_INIT
        tap(7);
        // Before LOCAL_NOTIFICATION_INIT the open event is held back; after it and an idle, the
        // event reaches the VM with title, content and ext.
        assertFalse(vmGot("OPEN"));
        lua("invoke LOCAL_NOTIFICATION_INIT {}");
        idle();
        assertTrue(vmGot("<- CALLBACK_LOCAL_NOTIFICATION 0 {\"event\":\"EVT_ON_LOCAL_NOTIFICATION_OPEN\","
                + "\"value\":{\"title\":\"T\",\"content\":\"C\",\"ext\":{\"k\":1}}}"));
        add("{\"calendar\":{},\"config\":{\"notify_id\":8}}");
        lua("invoke REMOVE_LOCAL_NOTIFICATION {\"notify_id\":8}");
        idle();
        // After the removal of id 8 no alarm is left scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void idsAreAssignedAndOnlyDelaySchedules() {
        // With no stored counter the assigned id is 2147323647; once the counter is stored as
        // 2147333647 that value is handed out, and the next id is 2147323647 again.
        assertEquals("{\"notify_id\":2147323647}", add("{\"calendar\":{}}"));
        act.getSharedPreferences("ejoysdk_local_push", 0).edit().putInt("notify_id", 2147333647).commit();
        assertEquals("{\"notify_id\":2147333647}", add("{\"calendar\":{}}"));
        assertEquals("{\"notify_id\":2147323647}", add("{\"calendar\":{}}"));
        // Date mode and a missing calendar both answer notify_id 0 and schedule nothing; the three
        // calendar adds leave two alarms because the first and third share an id.
        assertEquals("{\"notify_id\":0}", add("{\"calendar\":{\"mode\":\"date\"}}"));
        assertEquals("{\"notify_id\":0}", add("{}"));
        // the same id replaces its alarm
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    @Test
    public void inFrontOnlyTheVmIsToldUnlessAsked() {
        lua("invoke LOCAL_NOTIFICATION_INIT {}");
        // In the foreground with Lua ready, notification 1 is not shown and the VM gets a
        // RECEIVE_INAPP event with empty content and ext; notify_in_foreground still shows
        // notification 2.
        EjoySDK.getInstance().onResume(act);
        add("{\"title\":\"A\",\"calendar\":{},\"config\":{\"notify_id\":1}}");
        add("{\"title\":\"B\",\"calendar\":{},\"config\":{\"notify_id\":2,\"notify_in_foreground\":true}}");
        fireAll();
        assertNull(nm.getNotification(1));
        assertTrue(vmGot("RECEIVE_INAPP\",\"value\":{\"title\":\"A\",\"content\":\"\",\"ext\":{}}}"));
        // shown without ext: the tap still reports, with ext {}
        tap(2);
        assertTrue(vmGot("OPEN\",\"value\":{\"title\":\"B\",\"content\":\"\",\"ext\":{}}}"));
    }

    @Test
    public void progressShownUpdatedDetachedRemoved() {
        String upd = "sync_call UPDATE_LOCAL_PROGRESS_NOTIFICATION {\"notify_id\":5,\"progress\":60}";
        // Updating before the progress notification exists gives false, and adding without a
        // notify_id answers code -1.
        assertEquals("false", lua(upd));
        assertTrue(lua("sync_call ADD_LOCAL_PROGRESS_NOTIFICATION {}").contains("\"code\":-1"));
        assertEquals("{\"notify_id\":5,\"code\":0}", lua("sync_call ADD_LOCAL_PROGRESS_NOTIFICATION {\"notify_id\":5}"));
        // The add starts the service; running its start command puts it in the foreground with
        // notification 5.
        var svc = Robolectric.buildService(
                LocalNotificationProgressService.class, shadowOf(act).getNextStartedService()).create().startCommand(0, 1);
        assertEquals(5, shadowOf(svc.get()).getLastForegroundNotificationId());
        assertEquals("true", lua(upd));
        // The big content view is inflated to read the progress the update set.
        ProgressBar bar = nm.getNotification(5).bigContentView.apply(act, null).findViewById(R.id.epn_notification_progressbar);
        assertEquals(60, bar.getProgress());
        // The stop sends another intent; running it leaves the foreground while keeping the
        // notification.
        lua("invoke STOP_FOREGROUND_SERVICE {}");
        idle();
        svc.withIntent(shadowOf(act).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(svc.get()).isForegroundStopped() && !shadowOf(svc.get()).getNotificationShouldRemoved());
        // The remove sends a third intent, after which the progress map is empty.
        lua("invoke REMOVE_LOCAL_NOTIFICATION {\"notify_id\":5}");
        idle();
        svc.withIntent(shadowOf(act).getNextStartedService()).startCommand(0, 3);
        assertTrue(LocalNotificationManager.progressNotificationMaps.isEmpty());
    }
}
