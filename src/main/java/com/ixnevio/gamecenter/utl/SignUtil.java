package com.ixnevio.gamecenter.utl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.torbenix.ejoysdk.utils.LogUtil;

import java.security.MessageDigest;

/**
 * Digest of the app's signing certificate, for the game server to check the package.
 */
public class SignUtil {
    private static final String TAG = "SignUtil";

    /** The digest (e.g. "md5") of the first signing certificate as lower-case hex; "" if none. */
    public static String getSignInfo(Context ctx, String algorithm) {
        try {
            Signature[] signatures = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            byte[] digest = MessageDigest.getInstance(algorithm).digest(signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            LogUtil.e(TAG, "getSignInfo: " + e);
            return "";
        }
    }
}
