package com.ixnevio.gamecenter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;

import com.ixnevio.gamecenter.net.CallBack;
import com.ixnevio.gamecenter.net.HttpConnect;
import com.torbenix.ejoysdk.EJoyMedia;
import com.torbenix.ejoysdk.EjoySysinfo;
import com.torbenix.ejoysdk.utils.DeviceInfoUtil;
import com.torbenix.ejoysdk.utils.EjoyUtils;
import com.torbenix.ejoysdk.utils.FileUtil;
import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.ejoysdk.utils.tasks.TaskPool;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The game's side of the activity: settings, the game server's requests, device helpers, and the
 * messages handed to Unity. BaseMainActivity adds the SDK on top.
 */
public abstract class Basic extends UnityPlayerActivity {
    private static final String TAG = "ixnevio";
    /** The Unity GameObject that receives every message. */
    private static final String UNITY_OBJECT = "GameCenter";

    String mCurrentServerId = "";
    String mPlatformUserId = "";
    String mServerListUrl;
    String mUserinfoUrl;
    String mCurrentServerUrl;
    // Settings from the manifest meta-data
    String domail_url;
    String mCurrPlatfrom;
    String gameId;
    private boolean debugMode;
    String ixnevio_deviceid;
    String deviceId;
    JSONArray mProductList;
    JSONArray mProductList_pro;
    Handler hideBottomUIHandler;
    String gameRoleId, gameRoleName, gameGoleLevel, gameZoneId, gameZoneName, gameExtra;
    String gameMoney, gameVip, gameExtraPay;

    // Hot update state between the check and the download
    private String mUpdateRes;
    private JSONArray mUpdateList = new JSONArray();
    private String mZipRes;
    private JSONObject mZipInfo;
    private DatagramSocket mPushSocket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before BaseMainActivity's init(), whose first step report already needs them.
        Bundle meta;
        try {
            meta = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        domail_url = meta.getString("GAME_SERVER");
        gameId = String.valueOf(meta.get("GAME_ID"));
        mCurrPlatfrom = String.valueOf(meta.get("PLATFORM_ID"));
        debugMode = meta.getBoolean("DEBUG_MODE");
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    protected abstract void checkLoginStatus();

    protected abstract void accountLogin(String user);

    protected abstract void showSocial();

    protected abstract void quickLogin(String user);

    protected abstract void loginChange();

    protected abstract void buyCommodityById(String commodityId);

    boolean isDebugMode() {
        return debugMode;
    }

    /** The game's own device id (made once and kept), the share folder and the navigation bar hider. */
    void initIxnevio() {
        SharedPreferences sp = getSharedPreferences("ixnevio", Context.MODE_PRIVATE);
        ixnevio_deviceid = sp.getString("deviceid", null);
        if (ixnevio_deviceid == null) {
            ixnevio_deviceid = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("deviceid", ixnevio_deviceid).apply();
        }
        // folder of the share picture (BaseMainActivity.mShare)
        new File(getFilesDir(), "zhidian").mkdirs();
        hideBottomUIHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        };
    }

    void sendMessageToUnityPlayer(String name, String msg) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, name, msg);
    }

    /** Game server URL of an action: {server}/index.php/p{platform}/{action}/gid/{game}. */
    private String api(String action) {
        return domail_url + "/index.php/p" + mCurrPlatfrom + "/" + action + "/gid/" + gameId;
    }

    /** A report whose answer is only logged. */
    private void report(final String url) {
        new HttpConnect().get(url, new CallBack() {
            @Override
            public void callBack(String response) {
                LogUtil.d(TAG, url + " -> " + response);
            }
        });
    }

    /** GETs url and hands the body to Unity as name, or "" as name_failed. */
    private void toUnity(String url, final String name) {
        new HttpConnect().get(url, new CallBack() {
            @Override
            public void callBack(String response) {
                if (response.isEmpty()) {
                    sendMessageToUnityPlayer(name + "_failed", "");
                } else {
                    sendMessageToUnityPlayer(name, response);
                }
            }
        });
    }

    // 打点步骤
    void stepInfo(String stepId) {
        report(api("step") + "?deviceid=" + deviceId + "&step=" + Uri.encode(stepId));
    }

    void stepInfo(String stepId, String flagId) {
        report(api("step") + "?deviceid=" + deviceId + "&step=" + Uri.encode(stepId) + "&flag=" + Uri.encode(flagId));
    }

    void LoginServer(String fullUrl) {
        toUnity(fullUrl, "server_login");
    }

    void sendIxnevioDeviceId(String ixnevioDeviceId, String deviceId, String channel, String flag, String serverId) {
        report(api("device") + "/sid/" + serverId + "?ixnevio_deviceid=" + ixnevioDeviceId + "&deviceid=" + deviceId
                + "&channel=" + channel + "&flag=" + flag + "&platformuserid=" + Uri.encode(mPlatformUserId));
    }

    void sendRoleinfo(String userId, String serverId, String roleName, String roleLevel, String extra) {
        report(api("roleinfo") + "/sid/" + serverId + "?platformuserid=" + Uri.encode(userId) + "&rolename="
                + Uri.encode(roleName) + "&level=" + Uri.encode(roleLevel) + "&extra=" + Uri.encode(extra));
    }

    void serverList() {
        toUnity(mServerListUrl, "server_list");
    }

    void maintainNotice() {
        toUnity(api("notice"), "maintain_notice");
    }

    /** The app's own update info (latest version, download page) for this version. */
    void updateInfoBasic() {
        toUnity(api("update") + "?version=" + Uri.encode(DeviceInfoUtil.getAppVersionName(this)), "update_info");
    }

    void getShopPropsList() {
        new HttpConnect().get(api("goods"), new CallBack() {
            @Override
            public void callBack(String response) {
                try {
                    mProductList = new JSONArray(response);
                    sendMessageToUnityPlayer("goods_list", response);
                } catch (Exception e) {
                    sendMessageToUnityPlayer("goods_list_failed", "");
                }
            }
        });
    }

    void getShopPropsList_pro() {
        new HttpConnect().get(api("goods_pro"), new CallBack() {
            @Override
            public void callBack(String response) {
                try {
                    mProductList_pro = new JSONArray(response);
                    sendMessageToUnityPlayer("goods_list_pro", response);
                } catch (Exception e) {
                    sendMessageToUnityPlayer("goods_list_pro_failed", "");
                }
            }
        });
    }

    JSONObject getJSONObjectByJSONArray(String key, String value, JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null && value.equals(obj.optString(key))) {
                return obj;
            }
        }
        return null;
    }

    String serverlistToDynamicUrl(String url, String from, String to) {
        // url is null before login
        return url == null ? null : url.replace(from, to);
    }

    /* 动态更新: {server}/dynamic/{res}/files.json lists [{name, md5}]; files live under files/{res}/ */
    void dynamicUpdate(final String resName) {
        new HttpConnect().get(domail_url + "/dynamic/" + resName + "/files.json", new CallBack() {
            @Override
            public void callBack(String response) {
                try {
                    JSONArray files = new JSONArray(response);
                    JSONArray news = new JSONArray();
                    JSONArray names = new JSONArray();
                    for (int i = 0; i < files.length(); i++) {
                        JSONObject f = files.getJSONObject(i);
                        File local = new File(getFilesDir(), resName + "/" + f.getString("name"));
                        if (!local.exists() || !f.getString("md5").equals(FileUtil.md5(local))) {
                            news.put(f);
                            names.put(f.getString("name"));
                        }
                    }
                    mUpdateRes = resName;
                    mUpdateList = news;
                    sendMessageToUnityPlayer("dynamic_update", new JSONObject().put("res", resName).put("files", names).toString());
                } catch (Exception e) {
                    sendMessageToUnityPlayer("dynamic_update_failed", "");
                }
            }
        });
    }

    /** Downloads the files the last check found new; progress "i/n", then dynamic_done. */
    void updateFiles() {
        final String res = mUpdateRes;
        final JSONArray list = mUpdateList;
        TaskPool.postNetworkTaskHigh(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject f = list.getJSONObject(i);
                        write(new File(getFilesDir(), res + "/" + f.getString("name")), fetch(res, f));
                        sendMessageToUnityPlayer("dynamic_progress", (i + 1) + "/" + list.length());
                    }
                    mUpdateList = new JSONArray();
                    sendMessageToUnityPlayer("dynamic_done", String.valueOf(res));
                } catch (Exception e) {
                    LogUtil.e(TAG, "updateFiles: " + e);
                    sendMessageToUnityPlayer("dynamic_failed", String.valueOf(e.getMessage()));
                }
            }
        });
    }

    /* 动态更新 (zip): {server}/dynamic/{res}/zip.json gives {name, md5} of one package */
    void dynamicUpdateZip(final String resName) {
        new HttpConnect().get(domail_url + "/dynamic/" + resName + "/zip.json", new CallBack() {
            @Override
            public void callBack(String response) {
                try {
                    JSONObject info = new JSONObject(response);
                    boolean update = !new File(getFilesDir(), resName).exists()
                            || !info.getString("md5").equals(getSharedPreferences("ixnevio", Context.MODE_PRIVATE).getString("zip_" + resName, ""));
                    mZipRes = resName;
                    mZipInfo = update ? info : null;
                    sendMessageToUnityPlayer("dynamic_update_zip", new JSONObject().put("res", resName).put("update", update).toString());
                } catch (Exception e) {
                    sendMessageToUnityPlayer("dynamic_update_zip_failed", "");
                }
            }
        });
    }

    /** Downloads the package the last check found new and unpacks it under files/{res}/. */
    void updateFilesZip() {
        final String res = mZipRes;
        final JSONObject info = mZipInfo;
        TaskPool.postNetworkTaskHigh(new Runnable() {
            @Override
            public void run() {
                try {
                    if (info != null) {
                        File zip = new File(getCacheDir(), res + ".zip");
                        write(zip, fetch(res, info));
                        unzip(zip, new File(getFilesDir(), res));
                        zip.delete();
                        getSharedPreferences("ixnevio", Context.MODE_PRIVATE).edit().putString("zip_" + res, info.getString("md5")).apply();
                        mZipInfo = null;
                    }
                    sendMessageToUnityPlayer("dynamic_done", String.valueOf(res));
                } catch (Exception e) {
                    LogUtil.e(TAG, "updateFilesZip: " + e);
                    sendMessageToUnityPlayer("dynamic_failed", String.valueOf(e.getMessage()));
                }
            }
        });
    }

    private void unzip(File zip, File dir) throws IOException {
        ZipFile zf = new ZipFile(zip);
        try {
            int i = 0;
            String root = dir.getCanonicalPath() + File.separator;
            for (Enumeration<? extends ZipEntry> en = zf.entries(); en.hasMoreElements(); ) {
                ZipEntry entry = en.nextElement();
                File out = new File(dir, entry.getName());
                if (!out.getCanonicalPath().startsWith(root)) {
                    throw new IOException("bad entry " + entry.getName());
                }
                if (!entry.isDirectory()) {
                    write(out, readAll(zf.getInputStream(entry)));
                }
                sendMessageToUnityPlayer("dynamic_progress", ++i + "/" + zf.size());
            }
        } finally {
            zf.close();
        }
    }

    /** The bytes of {server}/dynamic/{res}/{name}, checked against the md5 of the entry {name, md5}. */
    private byte[] fetch(String res, JSONObject entry) throws Exception {
        byte[] data = download(domail_url + "/dynamic/" + res + "/" + entry.getString("name"));
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        if (!md5.equals(entry.getString("md5"))) {
            throw new IOException("md5 mismatch " + entry.getString("name"));
        }
        return data;
    }

    private static byte[] download(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            return readAll(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileUtil.copy(in, out);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    // 获取平台渠道名称
    void platform() {
        sendMessageToUnityPlayer("platform", mCurrPlatfrom);
    }

    void platformUserId() {
        sendMessageToUnityPlayer("platform_userid", mPlatformUserId);
    }

    void getCurrBattery() {
        sendMessageToUnityPlayer("battery", String.valueOf(EjoySysinfo.getBattery()));
    }

    void getIxnevioMemory() {
        sendMessageToUnityPlayer("memory", String.valueOf(EjoySysinfo.getMemory(this)));
    }

    void clipoboard(String content) {
        try {
            EjoyUtils.copyToClipboard(new JSONObject().put("text", content));
        } catch (Exception e) {
            LogUtil.e(TAG, "clipoboard: " + e);
        }
    }

    /** Restarts the game: its launch activity is started again shortly after this process ends. */
    void yk_restartApplication() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, System.currentTimeMillis() + 200, pi);
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /** UDP push: registers userid at ip:port, then hands each datagram it gets to Unity as udp_push. */
    void startudppush(final String serverIp, final String serverPort, final String userid) {
        if (mPushSocket != null) {
            mPushSocket.close();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DatagramSocket socket = new DatagramSocket();
                    mPushSocket = socket;
                    byte[] reg = userid.getBytes("UTF-8");
                    socket.send(new DatagramPacket(reg, reg.length, InetAddress.getByName(serverIp), Integer.parseInt(serverPort)));
                    byte[] buf = new byte[4096];
                    while (!socket.isClosed()) {
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        socket.receive(packet);
                        sendMessageToUnityPlayer("udp_push", new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
                    }
                } catch (Exception e) {
                    LogUtil.w(TAG, "udp push ended: " + e);
                }
            }
        }, "udppush").start();
    }

    /**
     * Records voice through the SDK's EJoyMedia into its record dir as {userid}_{millis}.m4a for vediotime
     * seconds (or until ykStopVedio). EJoyMedia's own replies go to the VM under cbid 0; Unity gets
     * record_start and record_result with the file's path.
     */
    void ykStartVedio(String ip, String userid, String vediotime) {
        LogUtil.d(TAG, "ykStartVedio ip=" + ip);
        hideBottomUIHandler.removeCallbacks(mStopRecord);
        mRecordFile = new File(EJoyMedia.get_record_dir(), userid + "_" + System.currentTimeMillis() + ".m4a");
        try {
            EJoyMedia.startRecord(this, 0, new JSONObject().put("path", mRecordFile.getAbsolutePath()), null);
        } catch (Exception e) {
            LogUtil.e(TAG, "ykStartVedio: " + e);
        }
        sendMessageToUnityPlayer("record_start", mRecordFile.getAbsolutePath());
        hideBottomUIHandler.postDelayed(mStopRecord, Long.parseLong(vediotime) * 1000);
    }

    private File mRecordFile;
    private final Runnable mStopRecord = new Runnable() {
        @Override
        public void run() {
            ykStopVedio();
        }
    };

    void ykStopVedio() {
        hideBottomUIHandler.removeCallbacks(mStopRecord);
        EJoyMedia.stopRecord(this, 0, new JSONObject(), null);
        sendMessageToUnityPlayer("record_result", mRecordFile == null ? "" : mRecordFile.getAbsolutePath());
        mRecordFile = null;
    }

    void ykPlayVedio(String path) {
        try {
            EJoyMedia.startPlay(0, new JSONObject().put("path", path), null);
        } catch (Exception e) {
            LogUtil.e(TAG, "ykPlayVedio: " + e);
        }
        sendMessageToUnityPlayer("play_start", path);
    }
}
