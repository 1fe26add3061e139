// Stand-in for Unity's engine view, com.unity3d.player.UnityPlayer (Unity's Android player classes.jar,
// not on Maven Central). A blank view; it keeps the activity it is made for in currentActivity, as Unity
// does, and UnitySendMessage records and prints each message instead of handing it to the C# side.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;
    /** Every message sent, as {gameObject, method, message}. */
    public static final List<String[]> messages = new CopyOnWriteArrayList<>();

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[]{gameObject, method, message});
        System.out.println("unity " + method + " " + message);
    }
}
