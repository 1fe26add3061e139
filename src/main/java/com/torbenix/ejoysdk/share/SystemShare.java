/*
 * Builds an ACTION_SEND intent for text and an optional image, then starts it through the system
 * chooser or sends it to a single package. When there is an image, the gallery write permission is
 * settled first. The image is then put into the gallery on the file task pool to get a content
 * uri, and the intent is built and started on the UI thread. Without an image, the same task runs
 * at once on the calling thread and only posts the intent step. Lua's callback gets {"succ","msg"}
 * through reply.
 */
package com.torbenix.ejoysdk.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.ejoysdk.utils.EjoyUtils;
import com.torbenix.ejoysdk.utils.JsonUtil;
import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.ejoysdk.utils.UIHandler;
import com.torbenix.ejoysdk.utils.tasks.TaskPool;

import org.json.JSONObject;

/**
 * Shares text and an image with ACTION_SEND: params "title", "text", and an image as bytes in
 * chunk or a file path in "image" (shared by its gallery uri). Answers cbid {"succ","msg"} once
 * the share screen is started.
 */
public class SystemShare {

    private static final String TAG = "SystemShare";

    /** Through the system's chooser. */
    public static void share(int cbid, JSONObject params, byte[] chunk) {
        send(cbid, params, chunk, null);
    }

    /** Straight to the app of package params "pkg". */
    public static void shareToApp(int cbid, JSONObject params, byte[] chunk) {
        send(cbid, params, chunk, params.optString("pkg"));
    }

    private static void send(final int cbid, final JSONObject params, final byte[] chunk, final String pkg) {
        final Activity act = EjoySDK.getInstance().getCtx();
        // An image counts as present when there are bytes or a non-empty "image" path; bytes take
        // precedence inside albumUri.
        final boolean hasImage = chunk != null || !TextUtils.isEmpty(params.optString("image"));
        // the image is shared by its gallery uri, written off the UI thread
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                // Writing to the gallery is file work, so it runs here rather than on the UI
                // thread; without an image, no uri is needed.
                final String uri = hasImage ? EjoyUtils.albumUri(act, params.optString("image"), chunk) : null;
                // startActivity and the intent are handled on the UI thread, whichever thread
                // produced the uri.
                UIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A missing uri means the image could not be decoded or saved, so the
                        // share stops before any screen opens.
                        if (hasImage && TextUtils.isEmpty(uri)) {
                            reply(cbid, false, "image not saved");
                            return;
                        }
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_SUBJECT, params.optString("title"));
                        intent.putExtra(Intent.EXTRA_TEXT, params.optString("text"));
                        if (hasImage) {
                            intent.setType("image/*");
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
                            // Lets the receiving app read the gallery uri it is given.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            intent.setType("text/plain");
                        }
                        try {
                            // An empty "pkg" (plain share, or shareToApp with no package) goes
                            // through the chooser; otherwise the intent is sent only to that
                            // package, which throws if nothing there can handle it.
                            if (TextUtils.isEmpty(pkg)) {
                                act.startActivity(Intent.createChooser(intent, params.optString("title")));
                            } else {
                                intent.setPackage(pkg);
                                act.startActivity(intent);
                            }
                            // Success means only that the share screen was started; the callback
                            // does not learn what the user did there.
                            reply(cbid, true, "");
                        } catch (Exception e) {
                            LogUtil.e(TAG, "share failed: " + e);
                            reply(cbid, false, e.toString());
                        }
                    }
                });
            }
        };
        // The permission step may prompt the user and then run the task later; a denial is
        // answered by withAlbumPermission itself, so the task never runs.
        if (hasImage) {
            EjoyUtils.withAlbumPermission(act, cbid, new Runnable() {
                @Override
                public void run() {
                    TaskPool.postFileTask(task);
                }
            });
        } else {
            task.run();
        }
    }

    private static void reply(int cbid, boolean succ, String msg) {
        JSONObject res = new JSONObject();
        JsonUtil.pubObject(res, "succ", succ);
        JsonUtil.pubObject(res, "msg", msg);
        LuaCall.onAsyncCallResponse(cbid, res, null);
    }
}
