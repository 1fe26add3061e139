/*
 * Answers whether the app runs on an emulator by combining three checks in order: a flag set from
 * Lua, build property patterns, then the presence of known emulator device files. Any one true
 * check gives true, and the checks after it are skipped.
 */
package com.torbenix.ejoysdk.utils;

import android.os.Build;

import org.json.JSONObject;

import java.io.File;

/**
 * Emulator detection. No native library is shipped for the C-side check, so the answer comes
 * from the build properties and the emulator's device files, or from the flag Lua has set.
 */
public class SimulatorUtil {

    private static final String TAG = "SimulatorUtil";

    private static final String[] EMULATOR_FILES = {
            "/dev/qemu_pipe", "/dev/socket/qemud", "/dev/goldfish_pipe",
            "/system/lib/libc_malloc_debug_qemu.so", "/system/bin/qemu-props", "/dev/vboxguest"};

    /**
     * volatile so a value set by setSimulatorFlagByLua is seen by readers on other threads.
     */
    private static volatile boolean sLuaFlag;

    public static void setSimulatorFlagByLua(JSONObject params) {
        // A missing "flag" reads as false, which clears an earlier true.
        sLuaFlag = params.optBoolean("flag");
        LogUtil.i(TAG, "simulator flag by lua=" + sLuaFlag);
    }

    public static Object isSimulatorByCNative() {
        // The result is returned boxed, as a Boolean typed as Object.
        return sLuaFlag || isEmulatorBuild() || hasEmulatorFiles();
    }

    private static boolean isEmulatorBuild() {
        // Any single match counts; the brand and device prefixes count only when both are generic.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu")
                || Build.HARDWARE.contains("vbox86")
                || Build.PRODUCT.startsWith("sdk") || Build.PRODUCT.contains("emulator")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
    }

    private static boolean hasEmulatorFiles() {
        for (String path : EMULATOR_FILES) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
