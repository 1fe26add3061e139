/*
 * Gathers GPU details for Lua on a background thread. getGpuInfoWithCbid queues getGpuInfo on
 * TaskPool's single file thread and replies under the caller's callback id. getGpuInfo first
 * records the GLES version from the device configuration, which needs no GL. It then makes a
 * throwaway EGL context current on a tiny pbuffer to read the driver strings, and release undoes
 * that EGL setup in the finally block on every path.
 */
package com.torbenix.ejoysdk.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.ejoysdk.utils.tasks.TaskPool;

import org.json.JSONObject;

/**
 * GPU facts: the GLES version the device reports, and vendor/renderer/version read in an
 * off-screen EGL context.
 */
public class GpuUtil {

    private static final String TAG = "GpuUtil";

    /**
     * The application context is taken here on the calling thread, so the queued task holds no
     * reference to the activity itself.
     */
    public static void getGpuInfoWithCbid(final int cbid, JSONObject params, byte[] chunk) {
        final Context ctx = EjoySDK.getInstance().getCtx().getApplicationContext();
        TaskPool.postFileTask(new Runnable() {
            @Override
            public void run() {
                LuaCall.onAsyncCallResponse(cbid, getGpuInfo(ctx), null);
            }
        });
    }

    /** Keys "gl_es_version", and "vendor", "renderer", "version" when a GL context could be made. */
    public static JSONObject getGpuInfo(Context context) {
        JSONObject info = new JSONObject();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        JsonUtil.pubObject(info, "gl_es_version", am.getDeviceConfigurationInfo().getGlEsVersion());
        EGLDisplay display = null;
        EGLContext eglContext = null;
        EGLSurface surface = null;
        try {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            // eglInitialize writes the major version into index 0 and the minor into index 1 of
            // the same array; on failure info keeps only gl_es_version.
            if (display == null || !EGL14.eglInitialize(display, version, 0, version, 1)) {
                LogUtil.w(TAG, "no EGL display");
                return info;
            }
            // Only configs that can back an ES 2 context and a pbuffer surface qualify; at most
            // one is requested and num receives the count found.
            int[] attribs = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] num = new int[1];
            if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, num, 0) || num[0] == 0) {
                LogUtil.w(TAG, "no EGL config");
                return info;
            }
            // Client version 2 matches the GLES20 queries below; if creation fails, makeCurrent
            // fails and the three driver keys are left out.
            eglContext = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            // glGetString needs a current context, and a 1x1 off-screen pbuffer provides one
            // without any window.
            surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                    new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            if (EGL14.eglMakeCurrent(display, surface, surface, eglContext)) {
                JsonUtil.pubObject(info, "vendor", GLES20.glGetString(GLES20.GL_VENDOR));
                JsonUtil.pubObject(info, "renderer", GLES20.glGetString(GLES20.GL_RENDERER));
                JsonUtil.pubObject(info, "version", GLES20.glGetString(GLES20.GL_VERSION));
            }
        } catch (Throwable t) {
            LogUtil.w(TAG, "read GL info failed: " + t);
        } finally {
            release(display, eglContext, surface);
        }
        return info;
    }

    private static void release(EGLDisplay display, EGLContext eglContext, EGLSurface surface) {
        try {
            if (display != null && eglContext != null) {
                // The context is unbound from this thread before being destroyed, because the file
                // thread that runs this is reused for later tasks.
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                if (surface != null) {
                    EGL14.eglDestroySurface(display, surface);
                }
                EGL14.eglDestroyContext(display, eglContext);
            }
            if (display != null) {
                // Runs whenever a display was obtained, also when initialization or config choice
                // failed.
                EGL14.eglTerminate(display);
            }
        } catch (Throwable t) {
            LogUtil.w(TAG, "release EGL failed: " + t);
        }
    }
}
