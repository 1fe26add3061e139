/*
 * Exercises voice recording, playback and deletion through VM calls on top of Robolectric's media
 * shadows. setUp starts the SDK, grants the microphone and reads the record directory that every
 * test compares paths against and counts. recorder() reads EJoyMedia's static recorder to inspect
 * its shadow state, and waitMs moves the main looper's clock so durations and playback ends happen
 * without real waiting. Because the shadow recorder writes no bytes, playable() creates an empty
 * file and registers media info for it so the player can open it.
 */
package com.torbenix.ejoysdk.vm;

import static com.torbenix.ejoysdk.vm.MiscJobTest.answer;
import static com.torbenix.ejoysdk.vm.MiscJobTest.answered;
import static com.torbenix.ejoysdk.vm.MiscJobTest.idle;
import static com.torbenix.ejoysdk.vm.MiscJobTest.lua;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaRecorder.STATE_RECORDING;
import static org.robolectric.shadows.ShadowMediaRecorder.STATE_RELEASED;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;

import com.torbenix.ejoysdk.EJoyMedia;
import com.torbenix.ejoysdk.grant.GrantManager;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

/** Voice media, as upcalls of the VM stand-in (Robolectric's recorder writes no bytes). */
@RunWith(RobolectricTestRunner.class)
public class MediaJobTest {

    private static final String MIC = Manifest.permission.RECORD_AUDIO;
    private Activity act;
    private File dir;

    @Before
    public void setUp() throws Exception {
        act = MiscJobTest.start();
        shadowOf(act.getApplication()).grantPermissions(MIC);
        dir = new File(lua("sync_call MEDIA_RECORD_DIR {}"));
    }

    /**
     * Reads the static field at the moment of the call, so a shadow kept from an earlier call
     * still describes the earlier recorder after a new start.
     */
    private static ShadowMediaRecorder recorder() throws Exception {
        Field f = EJoyMedia.class.getDeclaredField("sRecorder");
        f.setAccessible(true);
        return shadowOf((MediaRecorder) f.get(null));
    }

    /**
     * Runs everything due on the main looper within ms of fake time; 2000 ms here is what stop
     * later reports as the duration.
     */
    private static void waitMs(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private File playable(String name) throws Exception {
        File f = new File(dir, name);
        f.createNewFile();
        // MediaInfo(1000, 0) gives a 1000 ms duration with no preparation delay, so playback
        // completes once the clock moves 1000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return f;
    }

    /**
     * Callers treat an empty msg as success and any other text as the error.
     */
    private static String msg(String line) throws Exception {
        return answer(lua("async_call " + line)).getString("msg");
    }

    @Test
    public void voiceIsRecordedPlayedAndDeleted() throws Exception {
        // A relative path such as v.m4a is joined to the ejoysdk_record folder under the
        // activity's files dir, as the returned path shows.
        assertEquals(new File(act.getFilesDir(), "ejoysdk_record"), dir);
        String f = new File(dir, "v.m4a").getPath();
        assertEquals(f, answer(lua("async_call MEDIA_START_RECORD {\"path\":\"v.m4a\"}")).getString("path"));
        ShadowMediaRecorder r = recorder();
        assertEquals(f, r.getOutputPath());
        assertEquals(STATE_RECORDING, r.getState());
        waitMs(2000);
        assertEquals(2000, answer(lua("async_call MEDIA_STOP_RECORD {}")).getLong("duration"));
        assertEquals(STATE_RELEASED, r.getState());
        playable("v.m4a");
        String play = lua("async_call MEDIA_START_PLAY {\"path\":\"" + f + "\"}");
        idle();
        // Play answers when playback ends, not when it starts: nothing yet after idle, an empty
        // msg once the 1000 ms duration has passed.
        assertNull(answered(play));
        waitMs(1000);
        assertEquals("", answered(play).getString("msg"));
        assertEquals("", msg("MEDIA_DELETE {\"path\":\"v.m4a\"}"));
        assertEquals(0, dir.list().length);
    }

    @Test
    public void recordingNeedsTheMicAndEndsTheOneBefore() throws Exception {
        // With nothing recording, stop fails with its own message.
        assertEquals("not recording", msg("MEDIA_STOP_RECORD {}"));
        answer(lua("async_call MEDIA_START_RECORD {}"));
        ShadowMediaRecorder first = recorder();
        // Starting again without a stop releases the first recorder; with no path given, a name
        // ending in .m4a is made inside the record dir.
        String path = answer(lua("async_call MEDIA_START_RECORD {}")).getString("path");
        assertEquals(STATE_RELEASED, first.getState());
        assertTrue(path, path.startsWith(dir + "/") && path.endsWith(".m4a"));
        assertEquals("", msg("MEDIA_STOP_RECORD {}"));
        // without the mic it is asked for; a denial answers
        shadowOf(act.getApplication()).denyPermissions(MIC);
        // With the mic denied, the start opens a permission request whose requestCode extra is fed
        // back with result -1, the denied value, and the call answers with the failure.
        String cbid = lua("async_call MEDIA_START_RECORD {}");
        idle();
        Intent ask = shadowOf(act).getNextStartedActivity();
        GrantManager.onRequestPermissionsResult(act, ask.getIntExtra("requestCode", -1), new String[] {MIC}, new int[] {-1});
        assertEquals("{\"succ\":false,\"msg\":\"permission denied\"}", answer(cbid).toString());
        assertEquals("not recording", msg("MEDIA_STOP_RECORD {}"));
    }

    @Test
    public void playStopsFailsAndDeleteEmptiesTheDir() throws Exception {
        // A path with no file behind it answers succ false at once.
        assertFalse(answer(lua("async_call MEDIA_START_PLAY {\"path\":\"none.m4a\"}")).getBoolean("succ"));
        playable("p.m4a");
        String first = lua("async_call MEDIA_START_PLAY {\"path\":\"p.m4a\"}");
        String second = lua("async_call MEDIA_START_PLAY {\"path\":\"p.m4a\"}");
        // Both pending plays are answered with stopped by one stop; a further stop then finds
        // nothing playing.
        assertEquals("", msg("MEDIA_STOP_PLAY {}"));
        assertEquals("stopped", answered(first).getString("msg"));
        assertEquals("stopped", answered(second).getString("msg"));
        assertEquals("not playing", msg("MEDIA_STOP_PLAY {}"));
        playable("q.m4a");
        // Delete without a path empties the whole record dir, here p.m4a and q.m4a; deleting p.m4a
        // after that answers delete failed.
        assertEquals("", msg("MEDIA_DELETE {}"));
        assertEquals(0, dir.list().length);
        assertEquals("delete failed", msg("MEDIA_DELETE {\"path\":\"p.m4a\"}"));
    }
}
