package com.ixnevio.gamecenter.utl;

import android.content.Context;

/**
 * Resource ids looked up by name in the app's package.
 */
public class ResourceUtils {

    public static int getLayoutId(Context ctx, String name) {
        return ctx.getResources().getIdentifier(name, "layout", ctx.getPackageName());
    }

    public static int getId(Context ctx, String name) {
        return ctx.getResources().getIdentifier(name, "id", ctx.getPackageName());
    }
}
