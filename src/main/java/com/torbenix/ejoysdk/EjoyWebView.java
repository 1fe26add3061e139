/*
 * Bridges script-side JSON requests to the in-app browser: each static entry point reads fields
 * from the request and forwards them to BrowserOpener, or to local broadcasts that carry the
 * target webview's hash. Screenshot capture takes the longest path. capture asks for
 * external-storage write permission, and every grant outcome goes through asyncCapture, which
 * moves work off the main thread. doRealCapture then saves the bitmap, registers it with the
 * gallery and answers through LuaCall.onAsyncCallResponse with the caller's callback id.
 * Synchronous results are wrapped as a JSON object with a single value key.
 */
package com.torbenix.ejoysdk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.torbenix.ejoysdk.androidcompact.EjoyLocalBroadcastCompat;
import com.torbenix.ejoysdk.browser.BrowserOpener;
import com.torbenix.ejoysdk.browser.BrowserOption;
import com.torbenix.ejoysdk.browser.BrowserWebView;
import com.torbenix.ejoysdk.grant.GrantCallback;
import com.torbenix.ejoysdk.grant.GrantManager;
import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.ejoysdk.utils.PhotoUtil;
import com.torbenix.ejoysdk.utils.tasks.TaskPool;

import java.io.File;

import org.json.JSONObject;

public class EjoyWebView {
    private static final String TAG = "EjoyWebView";

    /**
     * Reads url, injection and option from the request; getString and getJSONObject throw when a
     * key is missing. That failure, or one inside BrowserOpener.open, is turned into a close
     * event, so listeners still receive a close for this url.
     */
    public static void open(JSONObject jsonObject, byte[] chunk) {
        String url = "";
        String optionStr = "";
        try {
            url = jsonObject.getString("url");
            String injection = jsonObject.getJSONObject("injection").toString();
            optionStr = jsonObject.getJSONObject("option").toString();

            BrowserOpener.open(EjoySDK.getInstance().getCtx(), url, injection, optionStr);
        } catch (Exception e) {
            LogUtil.w(TAG, "open webview failed, now send webview close event:" + e.getMessage());
            // url and optionStr keep whatever was read before the failure and may still hold their
            // initial values; BrowserOption is built from that text only to supply closeEventData.
            BrowserWebView.sendCloseBrowserEvent(url, new BrowserOption(optionStr).closeEventData);
        }
    }

    public static void close(JSONObject jsonObject, byte[] chunk) {
        try {
            BrowserOpener.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always returns an object; if put throws, the object simply has no isOpened key.
     */
    public static JSONObject isOpened(JSONObject jsonObject, byte[] chunk) {
        JSONObject result = new JSONObject();
        try {
            result.put("isOpened", BrowserOpener.isOpened());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Handles synchronous navigation operations chosen by the type string. A missing type gives an
     * empty string from optString, and an unknown type leaves operatorRet null, so the method
     * returns null, as it does for a null request. E.g. type go_back with a true return from
     * BrowserOpener yields {"value": true}.
     */
    public static JSONObject operator(JSONObject jsonObject) {
        if (jsonObject != null) {
            String operatorType = jsonObject.optString("type");
            JSONObject operatorData = jsonObject.optJSONObject("data");
            // Boxed so that null can mean no operation matched, separately from an operation that
            // returned false.
            Boolean operatorRet = null;
            switch (operatorType) {
            case "go_back":
                operatorRet = BrowserOpener.goBack();
                break;
            case "go_forward":
                operatorRet = BrowserOpener.goForward();
                break;
            case "reload":
                operatorRet = BrowserOpener.reloadPage();
                break;
            case "update_toolbar":
                operatorRet = BrowserOpener.updateToolbarConfig(operatorData);
                break;
            }
            return operatorRet != null ? toResultJson(operatorRet) : null;
        } else {
            return null;
        }
    }

    /**
     * Fire-and-forget counterpart of operator for show, hide and cache removal; it returns
     * nothing, ignores unknown types and passes data through even when it is null.
     */
    public static void invokeOperator(JSONObject jsonObject) {
        if (jsonObject != null) {
            String operatorType = jsonObject.optString("type");
            JSONObject operatorData = jsonObject.optJSONObject("data");
            switch (operatorType) {
            case "show":
                BrowserOpener.show(EjoySDK.getInstance().getCtx(), operatorData);
                break;
            case "hide":
                BrowserOpener.hide(operatorData);
                break;
            case "remove_hide_cache":
                BrowserOpener.removeHideCache(operatorData);
                break;
            }
        }
    }

    /**
     * Wraps any value under the key value; exceptions are swallowed, so an empty object can come
     * back.
     */
    private static JSONObject toResultJson(Object val) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("value", val);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Result codes carried in Message.arg1; only WEBVIEW_CAPTURE_SUCC counts as success, and the
     * negative codes are returned to the caller as err_code.
     */
    private static final int WEBVIEW_CAPTURE_SUCC = 1;
    private static final int WEBVIEW_CAPTURE_PERMISSION_DENY = -97;
    private static final int WEBVIEW_CAPTURE_SAVE_FAIL = -98;
    private static final int WEBVIEW_CAPTURE_FAIL = -99;

    /**
     * Runs on the calling thread. The Handler.Callback is never attached to a Handler; it is
     * called directly with the Message built below, and every branch reaches exactly one
     * handleMessage call, so each request gets exactly one response.
     */
    private static void doRealCapture(final int cbId, final JSONObject jsonObject, final byte[] chunk, boolean isGranted) {
        final Handler.Callback callback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Every path below sets obj to a String, so this check passes for each message
                // built here.
                if (msg.obj instanceof String) {
                    String message = (String) msg.obj;
                    int resultCode = msg.arg1;
                    boolean isSuccess = resultCode == WEBVIEW_CAPTURE_SUCC;

                    JSONObject jsonObject = new JSONObject();
                    try {
                        JSONObject bodyObject = new JSONObject();
                        if (isSuccess) {
                            bodyObject.put("img_uri", message);
                        } else {
                            bodyObject.put("err_code", resultCode);
                            bodyObject.put("err_msg", message);
                        }

                        // Response shape: code 0 with body.img_uri on success, otherwise code -1
                        // with body.err_code and body.err_msg; e.g. a permission denial gives code
                        // -1 and err_code -97.
                        jsonObject.put("code", isSuccess ? 0 : -1);
                        jsonObject.put("body", bodyObject);
                    } catch (Exception e) {
                        // ignore e
                    }

                    LuaCall.onAsyncCallResponse(cbId, jsonObject, null);
                }
                return true;
            }
        };

        // The pooled Message serves only as a carrier for arg1 and obj; it is never sent through a
        // queue.
        Message msg = Message.obtain();
        if (isGranted) {
            final Bitmap bitmap = BrowserOpener.capture();
            if (bitmap != null) {
                Activity activity = EjoySDK.getInstance().getCtx();
                // Target folder is the Pictures directory under the shared external storage root.
                File imageDir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
                boolean setDirSucc = false;
                // If the path is missing or is not a directory, it is deleted and recreated with
                // mkdirs; a false result leaves setDirSucc false and falls through to the
                // save-failure message.
                if (imageDir.isDirectory() && imageDir.exists()) {
                    setDirSucc = true;
                } else {
                    imageDir.delete();
                    setDirSucc = imageDir.mkdirs();
                }

                if (setDirSucc) {
                    // The file name is the current time in milliseconds followed by .png.
                    String fileName = String.format("%s.png", String.valueOf(System.currentTimeMillis()));
                    String photoPath = PhotoUtil.saveImageToPath(activity, bitmap, imageDir.getAbsolutePath(), fileName);
                    String photoUri = !TextUtils.isEmpty(photoPath) ? PhotoUtil.saveFileToDefaultGallery(activity, new File(photoPath), false) : null;
                    if (photoUri != null && photoUri.length() > 0) {
                        msg.arg1 = WEBVIEW_CAPTURE_SUCC;
                        msg.obj = "file://" + imageDir.getAbsolutePath() + File.separator + fileName;
                        // Returning here keeps the success fields from being overwritten by the
                        // failure fields set below.
                        callback.handleMessage(msg);
                        return;
                    }
                }

                // Reached when the directory could not be prepared or either save step failed.
                msg.obj = "截屏失败, 保存图片失败";
                msg.arg1 = WEBVIEW_CAPTURE_SAVE_FAIL;
            } else {
                msg.obj = "截屏失败";
                msg.arg1 = WEBVIEW_CAPTURE_FAIL;
            }
        } else {
            msg.obj = "截屏失败, 没有相册权限";
            msg.arg1 = WEBVIEW_CAPTURE_PERMISSION_DENY;
        }
        callback.handleMessage(msg);
    }

    /**
     * Requests WRITE_EXTERNAL_STORAGE. Each of the three grant outcomes calls asyncCapture, with
     * deny and deny-never-ask both passing false, so a refusal still produces the permission-deny
     * response.
     */
    public static void capture(final int cbId, final JSONObject jsonObject, final byte[] chunk) {
        Activity activity = EjoySDK.getInstance().getCtx();
        GrantCallback callback = new GrantCallback() {
            @Override
            public void onGranted(String permission) {
                asyncCapture(cbId, jsonObject, chunk, true);
            }

            @Override
            public void onDeny(String permission) {
                asyncCapture(cbId, jsonObject, chunk, false);
            }

            @Override
            public void onDenyNeverAsk(String permission) {
                asyncCapture(cbId, jsonObject, chunk, false);
            }
        };
        GrantManager.requestPermissions(activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, callback);
    }

    private static void asyncCapture(final int cbId, final JSONObject jsonObject, final byte[] chunk, final boolean isGranted) {
        // When called on the main thread, capture and file writing are posted to the file task
        // pool; on any other thread they run in place.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            TaskPool.postFileTask(new Runnable() {
                @Override
                public void run() {
                    doRealCapture(cbId, jsonObject, chunk, isGranted);
                }
            });
        } else {
            doRealCapture(cbId, jsonObject, chunk, isGranted);
        }
    }

    /**
     * Sends a script callback result to the browser as a local CALLBACK_JS broadcast carrying the
     * webview hash, the message and the callback id. A null request, a null activity or an empty
     * cb_id each log and return without sending.
     */
    public static void callbackJS(JSONObject jsonObject) {
        if (jsonObject == null) {
            LogUtil.w(TAG, "callbackJS failed, params is null!");
            return;
        }
        Activity activity = EjoySDK.getInstance().getCtx();
        if (activity == null) {
            LogUtil.w(TAG, "context is null");
            return;
        }
        String callbackId = jsonObject.optString("cb_id");
        if (TextUtils.isEmpty(callbackId)) {
            LogUtil.w(TAG, "callbackJS failed, callback id is empty!");
            return;
        }
        String msg = jsonObject.optString("message");
        JSONObject extObj = jsonObject.optJSONObject("ext");
        // A missing ext, web_hash or message is sent as an empty string, so none of these extras
        // is ever null.
        String webviewHash = extObj != null ? extObj.optString("web_hash") : null;
        Intent intent = new Intent();
        intent.putExtra("webviewHash", TextUtils.isEmpty(webviewHash) ? "" : webviewHash);
        intent.putExtra("webviewCallbackMsg", TextUtils.isEmpty(msg) ? "" : msg);
        intent.putExtra("webviewCallbackId", callbackId);
        intent.setAction("com.torbenix.ejoysdk.browser.CALLBACK_JS");
        EjoyLocalBroadcastCompat.sendBroadcast(activity, intent);
    }

    /**
     * Same broadcast path as callbackJS, but it carries a script under the CALL_JS action and has
     * no callback id requirement; an empty script is sent as an empty string.
     */
    public static void callJS(JSONObject jsonObject) {
        if (jsonObject == null) {
            LogUtil.w(TAG, "callbackJS failed, params is null!");
            return;
        }
        Activity activity = EjoySDK.getInstance().getCtx();
        if (activity == null) {
            LogUtil.w(TAG, "context is null");
            return;
        }
        String script = jsonObject.optString("script");
        JSONObject extObj = jsonObject.optJSONObject("ext");
        String webviewHash = extObj != null ? extObj.optString("web_hash") : null;
        Intent intent = new Intent();
        intent.putExtra("webviewHash", TextUtils.isEmpty(webviewHash) ? "" : webviewHash);
        intent.putExtra("webviewScript", TextUtils.isEmpty(script) ? "" : script);
        intent.setAction("com.torbenix.ejoysdk.browser.CALL_JS");
        EjoyLocalBroadcastCompat.sendBroadcast(activity, intent);
    }
}
