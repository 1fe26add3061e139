// Stand-in for the device and for Unity's calls: boots GameCenterActivity
// under Robolectric with the game-server stand-in running, then reads lines from stdin:
//   METHOD ARG...                      a public bridge method of UnityPlayer.currentActivity, called by reflection
//   click ID                           a button of the debug screen
//   lua sync_call|async_call|invoke TYPE JSON   an upcall into LuaCall, as the VM makes it
//   shot FILE.png                      a picture of the window
//   quit
// After each line it runs the main looper (its clock following real time) until quiet and prints what came
// back: "unity" messages, "vm" messages and replies, toasts, dialogs and started activities.
// `--debug` starts in debug mode (the DEBUG_MODE setting set to true).
// Started from the project dir with the test class path, which Maven writes out (no exec plugin needed):
//   mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/console.cp && java --add-opens
//   java.base/java.io=ALL-UNNAMED -cp target/test-classes:target/classes:target/aar/monitor/classes.jar:$(cat
//   target/console.cp) com.ixnevio.gamecenter.host.Console [--debug]
package com.ixnevio.gamecenter.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.ixnevio.gamecenter.GameCenterActivity;
import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.vm.ShadowEjoySDK;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Console {
    private int unitySeen;
    private int vmSeen;
    private int toastsSeen;
    private Dialog dialogSeen;

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("console.debug", String.valueOf(args.length > 0 && args[0].equals("--debug")));
        for (Failure f : new JUnitCore().run(Console.class).getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(0);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GameServer server = GameServer.start(app);
        if (Boolean.getBoolean("console.debug")) {
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                    .applicationInfo.metaData.putBoolean("DEBUG_MODE", true);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(GameCenterActivity.class, launch).setup();
        System.out.println("console ready, game server on " + server.base);
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            if (line.trim().isEmpty()) {
                continue;
            }
            try {
                exec(line.trim());
            } catch (Throwable e) {
                System.out.println("error " + e);
            }
            settle();
        }
        server.stop();
    }

    private void exec(String line) throws Exception {
        Activity activity = UnityPlayer.currentActivity;
        String[] w = line.split("\\s+");
        if (w[0].equals("click")) {
            activity.findViewById(activity.getResources().getIdentifier(w[1], "id", activity.getPackageName())).performClick();
        } else if (w[0].equals("lua")) {
            // run by the VM stand-in as that upcall; the result of an async call is its cbid
            EjoySDK.getInstance().doString(line.split("\\s+", 2)[1]);
            System.out.println("ret " + EjoySDK.getInstance().getLastResult());
        } else if (w[0].equals("shot")) {
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(w[1])) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("shot " + w[1] + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
        } else {
            bridge(activity, w);
        }
    }

    /** Calls the public method named w[0] that takes w.length - 1 arguments (String or int). */
    private static void bridge(Activity activity, String[] w) throws Exception {
        for (Method m : activity.getClass().getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            if (m.getName().equals(w[0]) && types.length == w.length - 1) {
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    args[i] = types[i] == int.class ? (Object) Integer.parseInt(w[i + 1]) : w[i + 1];
                }
                m.invoke(activity, args);
                return;
            }
        }
        System.out.println("no bridge " + w[0] + " with " + (w.length - 1) + " arguments");
    }

    /** Runs the main looper, its clock following real time, until nothing new shows for 600 ms. */
    private void settle() throws Exception {
        for (int quiet = 0; quiet < 12; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            quiet = report() ? 0 : quiet + 1;
        }
    }

    private boolean report() {
        // unity messages print themselves as they are sent
        boolean news = unitySeen < UnityPlayer.messages.size();
        unitySeen = UnityPlayer.messages.size();
        while (vmSeen < ShadowEjoySDK.log.size()) {
            System.out.println("vm " + ShadowEjoySDK.log.get(vmSeen++));
            news = true;
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("toast " + ShadowToast.getTextOfLatestToast());
            news = true;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != dialogSeen && dialog.isShowing()) {
            dialogSeen = dialog;
            Object shadow = Shadow.extract(dialog);
            System.out.println("dialog " + dialog.getClass().getSimpleName()
                    + (shadow instanceof ShadowAlertDialog ? " " + ((ShadowAlertDialog) shadow).getMessage() : ""));
            news = true;
        }
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null) {
            System.out.println("activity " + started.getComponent() + " " + (started.getExtras() == null ? "" : started.getExtras()));
            news = true;
        }
        return news;
    }
}
