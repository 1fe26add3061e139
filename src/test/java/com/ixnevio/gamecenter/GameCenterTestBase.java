package com.ixnevio.gamecenter;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.ixnevio.gamecenter.host.GameServer;
import com.torbenix.ejoysdk.browser.BrowserDialogFragment;
import com.torbenix.ejoysdk.vm.MiscJobTest;
import com.torbenix.ejoysdk.vm.ShadowEjoySDK;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Launches GameCenterActivity as the launcher does, with the game-server stand-in running. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameCenterTestBase {
    protected GameServer server;
    protected GameCenterActivity activity;

    @Before
    public void startServer() throws Exception {
        // State of the SDK that outlives a test: init anew so this test's activity gets the callbacks.
        MiscJobTest.resetInit();
        ShadowEjoySDK.log.clear();
        // a page left open by an earlier test would keep the SDK pages from opening
        Field page = BrowserDialogFragment.class.getDeclaredField("showingInstance");
        page.setAccessible(true);
        page.set(null, null);
        UnityPlayer.messages.clear();
        // The server's port is a setting: here a free one, so that runs side by side do not collide.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        meta().putString("GAME_SERVER", "http://127.0.0.1:" + port);
        meta().putString("LOGIN_THREE", "http://127.0.0.1:" + port + "/loginthree");
        server = GameServer.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static Bundle meta() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    protected GameCenterActivity launch(boolean debug) {
        Application app = RuntimeEnvironment.getApplication();
        meta().putBoolean("DEBUG_MODE", debug);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(GameCenterActivity.class, intent).setup().get();
        return activity;
    }

    /** Runs the main looper, its clock following real time, until cond holds (10 s at most). */
    protected static void await(BooleanSupplier cond) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (cond.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out; unity got " + names() + "; vm " + ShadowEjoySDK.log);
    }

    /** The payload of the last Unity message `name`, waiting for one. */
    protected static String unity(String name) {
        await(() -> last(name) != null);
        return last(name);
    }

    protected static String last(String name) {
        String found = null;
        for (String[] m : UnityPlayer.messages) {
            if (m[1].equals(name)) {
                found = m[2];
            }
        }
        return found;
    }

    protected static String names() {
        StringBuilder sb = new StringBuilder();
        for (String[] m : UnityPlayer.messages) {
            sb.append(m[1]).append(' ');
        }
        return sb.toString();
    }

    protected boolean requested(String part) {
        for (String r : server.requests) {
            if (r.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /** Waits for the SDK page NAME of the game server to open as a web page activity. */
    protected void opened(String name) {
        await(() -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if ((server.base + "/sdk/" + name).equals(i.getStringExtra("url"))) {
                    return true;
                }
            }
            return false;
        });
    }

    /** Launches and logs in through the bridge; returns the game's user id. */
    protected String loggedIn() {
        launch(false);
        activity.login("13");
        unity("login_success");
        return activity.mPlatformUserId;
    }
}
