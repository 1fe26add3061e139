package com.torbenix.ejoysdk.browser;

import android.content.Context;

import com.torbenix.ejoysdk.scan.qrcode.core.utils.DisplayUtil;

public class BrowserUtils {

    /**
     * dp to px with the display density: 10 dp at density 3.0 gives 30 px.
     */
    public static int dp2px(Context context, float dp) {
        return DisplayUtil.dip2px(context, dp);
    }
}
