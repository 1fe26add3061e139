package com.torbenix.ejoysdk.androidcompact;

import android.content.Context;
import android.os.Process;

/**
 * Context helpers over the framework API (in place of androidx ContextCompat).
 */
public class EjoyContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
