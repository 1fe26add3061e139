package com.torbenix.ejoysdk.res;

import android.content.Context;
import android.text.TextUtils;

import com.torbenix.ejoysdk.utils.FileUtil;
import com.torbenix.ejoysdk.utils.JsonUtil;
import com.torbenix.ejoysdk.utils.LogUtil;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Where the SDK's Lua code lives: the assets folder "ejoysdk_lua", or an outside directory.
 */
public class EjoyRes {

    private static final String TAG = "EjoyRes";
    private static final String ASSETS_DIR = "ejoysdk_lua";
    private static final String LOADER = "ejoysdk_loader.lua";

    // Outside directory of the Lua code; null means the assets
    private static String sLuaResDir;

    public static void updateLuaResAssetsPath(String dir) {
        sLuaResDir = TextUtils.isEmpty(dir) ? null : dir;
    }

    /**
     * {"type": "file"|"assets", "path": the directory}
     */
    public static Object getLuaResLocation() {
        JSONObject ret = new JSONObject();
        JsonUtil.pubObject(ret, "type", sLuaResDir != null ? "file" : "assets");
        JsonUtil.pubObject(ret, "path", sLuaResDir != null ? sLuaResDir : ASSETS_DIR);
        return ret;
    }

    /**
     * The loader script's bytes, from the outside directory when set, else from the assets; empty
     * when it cannot be read.
     */
    public static byte[] readLuaLoaderContent(Context context) {
        try (InputStream in = sLuaResDir != null
                ? new FileInputStream(new File(sLuaResDir, LOADER))
                : context.getAssets().open(ASSETS_DIR + "/" + LOADER)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileUtil.copy(in, out);
            return out.toByteArray();
        } catch (Exception e) {
            LogUtil.e(TAG, "read loader failed: " + e);
            return new byte[0];
        }
    }
}
