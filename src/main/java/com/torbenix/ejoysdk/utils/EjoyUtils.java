/*
 * Static helpers that Lua calls. They cover a private key/value store, saving images to the
 * gallery, copying assets and zipping or unzipping files, Play's in-app review, and reading the
 * manifest, folders and clipboard. Slow file work goes through fileTask, which runs a Job on the
 * file task pool. fileTask then answers the cbid with the job's fields plus succ and msg, whether
 * the job succeeds or throws. The gallery steps and SystemShare share albumUri and
 * withAlbumPermission, with the permission step first. The review flow is driven through
 * reflection, chaining two Play tasks with onComplete and Step.
 */
package com.torbenix.ejoysdk.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.ejoysdk.grant.GrantCallback;
import com.torbenix.ejoysdk.grant.GrantManager;
import com.torbenix.ejoysdk.utils.tasks.TaskPool;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Storage, files, clipboard, manifest and app-review work for Lua. Async ops answer their cbid
 * with {"succ":bool,"msg":text,...}.
 */
public class EjoyUtils {

    private static final String TAG = "EjoyUtils";
    /**
     * Name of the SharedPreferences file that holds the key/value store.
     */
    private static final String KEYSTORE = "ejoysdk_keystore";
    // Play's in-app review, present only when the game links it
    private static final String REVIEW_FACTORY = "com.google.android.play.core.review.ReviewManagerFactory";

    /**
     * A unit of file work; it writes its answer fields into res and signals failure by throwing.
     */
    private interface Job {
        void run(JSONObject res) throws Exception;
    }

    /**
     * What runs after a reflected task succeeds, given that task's result.
     */
    private interface Step {
        void run(Object result) throws Exception;
    }

    private static Activity ctx() {
        return EjoySDK.getInstance().getCtx();
    }

    private static void reply(int cbid, boolean succ, String msg) {
        JSONObject res = new JSONObject();
        JsonUtil.pubObject(res, "succ", succ);
        JsonUtil.pubObject(res, "msg", msg);
        LuaCall.onAsyncCallResponse(cbid, res, null);
    }

    private static JSONObject value(Object v) {
        JSONObject res = new JSONObject();
        JsonUtil.pubObject(res, "value", v);
        return res;
    }

    /**
     * Runs job on the file thread and answers cbid with what it put into res, plus succ/msg.
     */
    private static void fileTask(final int cbid, final Job job) {
        // The answer is sent from the file thread, not the UI thread.
        TaskPool.postFileTask(new Runnable() {
            @Override
            public void run() {
                JSONObject res = new JSONObject();
                boolean succ = true;
                String msg = "";
                try {
                    job.run(res);
                } catch (Exception e) {
                    LogUtil.e(TAG, "file task failed: " + e);
                    succ = false;
                    msg = e.toString();
                }
                // succ and msg are written after the job, so they overwrite any fields of the same
                // name. Fields the job set before throwing stay in the answer.
                JsonUtil.pubObject(res, "succ", succ);
                JsonUtil.pubObject(res, "msg", msg);
                LuaCall.onAsyncCallResponse(cbid, res, null);
            }
        });
    }

    // ---- key/value store: params "key", value in "value" or in chunk (UTF-8)

    private static SharedPreferences store() {
        return ctx().getSharedPreferences(KEYSTORE, Context.MODE_PRIVATE);
    }

    public static void setKey(JSONObject params, byte[] chunk) {
        // Bytes in chunk take precedence over "value"; a missing key is stored under "".
        String value = chunk != null ? new String(chunk, StandardCharsets.UTF_8) : params.optString("value");
        // apply writes to disk in the background, but a following getKey in this process already
        // sees the new value.
        store().edit().putString(params.optString("key"), value).apply();
    }

    /** The stored text, or null (nil) when the key is absent. */
    public static Object getKey(JSONObject params, byte[] chunk) {
        return store().getString(params.optString("key"), null);
    }

    public static void deleteKey(JSONObject params, byte[] chunk) {
        store().edit().remove(params.optString("key")).apply();
    }

    public static void clearData(JSONObject params, byte[] chunk) {
        store().edit().clear().apply();
    }

    // ---- album

    /**
     * Puts an image (bytes in chunk, else the file at path) into the gallery; its uri, or "" / null.
     * SystemShare shares images through this uri too.
     */
    public static String albumUri(Activity act, String path, byte[] chunk) {
        // Used only when there are no bytes; with bytes, path is ignored.
        File file = new File(path);
        if (chunk != null) {
            Bitmap bmp = BitmapFactory.decodeByteArray(chunk, 0, chunk.length);
            // decodeByteArray returns null for bytes that are not a decodable image, so nothing is
            // saved.
            if (bmp == null) {
                return null;
            }
            // before Android 10 the gallery points at the file itself, so it goes to Pictures
            File dir = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? act.getCacheDir()
                    : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // Named after the current time in milliseconds, for example 1700000000000.png, so
            // repeated saves do not overwrite each other.
            String saved = PhotoUtil.saveImageToPath(act, bmp, dir.getAbsolutePath(), System.currentTimeMillis() + ".png");
            if (TextUtils.isEmpty(saved)) {
                return null;
            }
            file = new File(saved);
        }
        // The flag tells PhotoUtil whether this file was written here from bytes rather than given
        // by path.
        return PhotoUtil.saveFileToDefaultGallery(act, file, chunk != null);
    }

    /**
     * Runs task once the gallery may be written: before Android 10 WRITE_EXTERNAL_STORAGE is asked
     * for first, and a denial answers cbid {"succ":false,"msg":"permission denied"}.
     */
    public static void withAlbumPermission(Activity act, final int cbid, final Runnable task) {
        String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // On Android 10 and later no storage permission is requested; on earlier versions the
        // request is skipped if it was already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || act.checkCallingOrSelfPermission(perm) == PackageManager.PERMISSION_GRANTED) {
            task.run();
            return;
        }
        // Both kinds of denial give the same answer. On a grant, the task runs from GrantManager's
        // callback.
        GrantManager.requestPermissions(act, new String[] { perm }, new GrantCallback() {
            @Override
            public void onGranted(String permission) {
                task.run();
            }

            @Override
            public void onDeny(String permission) {
                reply(cbid, false, "permission denied");
            }

            @Override
            public void onDenyNeverAsk(String permission) {
                reply(cbid, false, "permission denied");
            }
        });
    }

    /**
     * Saves the image (chunk, or params "path") to the gallery; answers with its "uri".
     */
    public static void savePhotoToAlbum(final int cbid, final JSONObject params, final byte[] chunk) {
        final Activity act = ctx();
        // The permission is settled first, so the gallery write runs on the file thread only once
        // it may succeed.
        withAlbumPermission(act, cbid, new Runnable() {
            @Override
            public void run() {
                fileTask(cbid, new Job() {
                    @Override
                    public void run(JSONObject res) throws Exception {
                        String uri = albumUri(act, params.optString("path"), chunk);
                        if (TextUtils.isEmpty(uri)) {
                            // Throwing turns into {"succ":false,"msg":...} through fileTask.
                            throw new IOException("save to album failed");
                        }
                        res.put("uri", uri);
                    }
                });
            }
        });
    }

    // ---- files: params "src" and "dst"

    private static void copy(InputStream in, File dst) throws IOException {
        // Missing parent folders are created, so nested destinations work.
        dst.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(dst)) {
            FileUtil.copy(in, out);
        }
    }

    private static void copyAsset(AssetManager am, String src, File dst) throws IOException {
        // list gives no names for a file, so an empty or null list means src is opened as a file;
        // a name that does not exist then fails in open with IOException.
        String[] names = am.list(src);
        if (names == null || names.length == 0) {
            try (InputStream in = am.open(src)) {
                copy(in, dst);
            }
            return;
        }
        for (String name : names) {
            // Walks folders recursively, keeping the tree shape: src "data" with a file "a.txt"
            // and a folder "sub" copies "data/a.txt" to dst/a.txt and recurses into "data/sub" as
            // dst/sub. An empty src stands for the asset root.
            copyAsset(am, src.isEmpty() ? name : src + "/" + name, new File(dst, name));
        }
    }

    /**
     * Copies the asset file or folder "src" out to the path "dst".
     */
    public static void releaseFromAssets(int cbid, final JSONObject params, byte[] chunk) {
        final AssetManager am = ctx().getAssets();
        fileTask(cbid, new Job() {
            @Override
            public void run(JSONObject res) throws Exception {
                copyAsset(am, params.optString("src"), new File(params.optString("dst")));
            }
        });
    }

    /**
     * Unpacks the zip file "src" into the folder "dst".
     */
    public static void unzip(int cbid, final JSONObject params, byte[] chunk) {
        fileTask(cbid, new Job() {
            @Override
            public void run(JSONObject res) throws Exception {
                File dst = new File(params.optString("dst"));
                // The trailing separator makes a sibling such as /x/dst2 fail the prefix test for
                // /x/dst.
                String root = dst.getCanonicalPath() + File.separator;
                try (ZipInputStream zin = new ZipInputStream(new FileInputStream(params.optString("src")))) {
                    for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                        File f = new File(dst, e.getName());
                        // Canonical paths resolve "..": an entry "../a" inside /x/dst becomes /x/a
                        // and stops the unzip with an error, and entries written before it remain.
                        if (!f.getCanonicalPath().startsWith(root)) {
                            throw new IOException("entry outside the folder: " + e.getName());
                        }
                        if (e.isDirectory()) {
                            f.mkdirs();
                        } else {
                            // Reads the current entry's data from the zip stream into its file.
                            copy(zin, f);
                        }
                    }
                }
            }
        });
    }

    private static void addToZip(ZipOutputStream zout, File f, String name) throws IOException {
        if (f.isDirectory()) {
            // A folder gets its own entry ending in "/" before its children, so empty folders
            // survive the round trip.
            zout.putNextEntry(new ZipEntry(name + "/"));
            zout.closeEntry();
            for (File child : f.listFiles()) {
                addToZip(zout, child, name + "/" + child.getName());
            }
            return;
        }
        zout.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(f)) {
            FileUtil.copy(in, zout);
        }
        zout.closeEntry();
    }

    /**
     * Packs the file or folder "src" into the zip file "dst".
     */
    public static void zipFile(int cbid, final JSONObject params, byte[] chunk) {
        fileTask(cbid, new Job() {
            @Override
            public void run(JSONObject res) throws Exception {
                File src = new File(params.optString("src"));
                File dst = new File(params.optString("dst"));
                dst.getParentFile().mkdirs();
                try (ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(dst))) {
                    // Entries are rooted at src's own name: src /a/b gives "b/" and "b/x.txt", so
                    // unzipping recreates folder b.
                    addToZip(zout, src, src.getName());
                }
            }
        });
    }

    // ---- app reviews (Play's in-app review, by reflection)

    public static Object isSupportedAppReviews() {
        try {
            // Only checks that the class is present; no review is requested here.
            Class.forName(REVIEW_FACTORY);
            return value(true);
        } catch (ClassNotFoundException e) {
            return value(false);
        }
    }

    /**
     * Requests the review flow and launches it; answers succ once the flow ends, or
     * {"succ":false,"msg":"not supported"} when the game has no Play review library.
     */
    public static void appReviews(final int cbid, JSONObject params, byte[] chunk) {
        final Activity act = ctx();
        try {
            // A missing Play review library throws ClassNotFoundException here, which becomes "not
            // supported" below.
            final Object manager = Class.forName(REVIEW_FACTORY).getMethod("create", Context.class).invoke(null, act);
            // requestReviewFlow returns a task; its result, the review info, is the argument that
            // launchReviewFlow needs next.
            Object request = method(manager, "requestReviewFlow", 0).invoke(manager);
            onComplete(cbid, request, new Step() {
                @Override
                public void run(Object info) throws Exception {
                    // Started only after the request task succeeds; a failure at either step is
                    // answered inside onComplete.
                    Object launch = method(manager, "launchReviewFlow", 2).invoke(manager, act, info);
                    onComplete(cbid, launch, new Step() {
                        @Override
                        public void run(Object result) {
                            // Sent when the launch task completes successfully.
                            reply(cbid, true, "");
                        }
                    });
                }
            });
        } catch (ClassNotFoundException e) {
            reply(cbid, false, "not supported");
        } catch (Exception e) {
            LogUtil.e(TAG, "app reviews failed: " + e);
            reply(cbid, false, e.toString());
        }
    }

    /**
     * Picks the first public method, inherited ones included, that matches by name and parameter
     * count, so overloads with the same count are not told apart. setAccessible lets invoke work
     * when the runtime class is not public.
     */
    private static Method method(Object o, String name, int params) throws NoSuchMethodException {
        for (Method m : o.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == params) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Adds an OnCompleteListener (a proxy of the task's own listener type); a success runs next with
     * the task's result, a failure answers cbid.
     */
    private static void onComplete(final int cbid, Object task, final Step next) throws Exception {
        Method add = method(task, "addOnCompleteListener", 1);
        // The listener's interface is taken from the method's own parameter type, so no Play
        // classes are needed at compile time.
        Class<?> type = add.getParameterTypes()[0];
        Object listener = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                // equals, hashCode and toString are answered by the handler object, so the proxy
                // behaves normally if it is stored or compared.
                if (m.getDeclaringClass() == Object.class) {
                    return m.invoke(this, args);
                }
                // The listener's single callback receives the completed task as its only argument.
                Object t = args[0];
                try {
                    if ((Boolean) method(t, "isSuccessful", 0).invoke(t)) {
                        // A success passes the task's result to the next step; an exception thrown
                        // by that step is caught below and answered as a failure.
                        next.run(method(t, "getResult", 0).invoke(t));
                    } else {
                        // The task's exception, as text, becomes msg; it reads "null" if the task
                        // has none.
                        reply(cbid, false, String.valueOf(method(t, "getException", 0).invoke(t)));
                    }
                } catch (Exception e) {
                    reply(cbid, false, e.toString());
                }
                return null;
            }
        });
        add.invoke(task, listener);
    }

    // ---- manifest, paths, clipboard

    /**
     * The application's meta-data as {name:value}: only params "key" when given, else all.
     */
    public static Object getMetaData(JSONObject params) {
        Context ctx = ctx();
        JSONObject ret = new JSONObject();
        // optString gives "" when "key" is missing, which selects every entry.
        String key = params.optString("key");
        try {
            // metaData is null when the manifest declares none, and the answer is then an empty
            // object.
            Bundle meta = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (meta != null) {
                for (String k : meta.keySet()) {
                    if (key.isEmpty() || key.equals(k)) {
                        // Values keep their Bundle types, so numbers and booleans from the
                        // manifest are not turned into strings.
                        JsonUtil.pubObject(ret, k, meta.get(k));
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(TAG, "meta-data: " + e);
        }
        return ret;
    }

    public static String[] getRequestedPermissions() {
        Context ctx = ctx();
        try {
            // requestedPermissions is null for an app that requests none, so an empty array is
            // returned instead.
            String[] perms = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (perms != null) {
                return perms;
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(TAG, "requested permissions: " + e);
        }
        return new String[0];
    }

    private static String path(File f) {
        // Keeps a missing folder as null instead of throwing.
        return f == null ? null : f.getAbsolutePath();
    }

    /** The app's folder on external storage (no permission needed); nil when none is mounted. */
    public static Object get_ext_stg_dir(Context ctx) {
        return path(ctx.getExternalFilesDir(null));
    }

    public static Object get_sys_paths(Context ctx) {
        JSONObject ret = new JSONObject();
        JsonUtil.pubObject(ret, "data", ctx.getApplicationInfo().dataDir);
        JsonUtil.pubObject(ret, "files", path(ctx.getFilesDir()));
        JsonUtil.pubObject(ret, "cache", path(ctx.getCacheDir()));
        // The ext_ entries are null when external storage is not available.
        JsonUtil.pubObject(ret, "ext_files", path(ctx.getExternalFilesDir(null)));
        JsonUtil.pubObject(ret, "ext_cache", path(ctx.getExternalCacheDir()));
        JsonUtil.pubObject(ret, "ext_storage", path(Environment.getExternalStorageDirectory()));
        JsonUtil.pubObject(ret, "obb", path(ctx.getObbDir()));
        return ret;
    }

    public static Object getDataPath(Context ctx) {
        return ctx.getApplicationInfo().dataDir;
    }

    /**
     * Makes the folder params "path" with its parents; {"value":true} when it exists afterwards.
     */
    public static JSONObject makeDir(JSONObject params) {
        File dir = new File(params.optString("path"));
        // An existing folder gives true without calling mkdirs. Otherwise the answer is whether
        // mkdirs created it, which is false when, for example, a file already has that name.
        return value(dir.isDirectory() || dir.mkdirs());
    }

    /**
     * Puts params "text" on the clipboard; {"value":true}.
     */
    public static Object copyToClipboard(JSONObject params) {
        ClipboardManager cm = (ClipboardManager) ctx().getSystemService(Context.CLIPBOARD_SERVICE);
        // "text" is only the clip's label; the copied content is params "text", which is "" when
        // missing.
        cm.setPrimaryClip(ClipData.newPlainText("text", params.optString("text")));
        return value(true);
    }
}
