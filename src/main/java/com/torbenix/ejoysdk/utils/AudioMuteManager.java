/*
 * Tracks the ringer mode and tells registered listeners when it changes. The ringer broadcast
 * receiver is registered only while two flags are both set: Lua's request to listen and the
 * activity being alive. Every change to either flag goes through update, which registers or
 * unregisters only on a transition. The non-null application context marks that the receiver is
 * registered. The receiver drops broadcasts that repeat the last seen mode, so each listener hears
 * only real changes.
 */
package com.torbenix.ejoysdk.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import com.torbenix.ejoysdk.EjoySDK;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Watches the ringer mode. Lua opens and closes the listening (startListen/stopListen); the
 * activity's lifecycle bounds it (startListenOnCreate/stopListenOnDestroy). The receiver is
 * registered while both are on.
 */
public class AudioMuteManager {

    private static final String TAG = "AudioMuteManager";

    public interface AudioMuteChangeListener {
        void onAudioMuteChanged(int ringerMode);
    }

    /**
     * One shared instance, created when the class loads; every caller uses getInstance.
     */
    private static final AudioMuteManager sInstance = new AudioMuteManager();

    /**
     * Keyed by tag, so adding a listener under an existing tag replaces the old one; listeners are
     * notified in insertion order.
     */
    private final Map<String, AudioMuteChangeListener> mListeners = new LinkedHashMap<>();
    private boolean mLuaOpen;
    private boolean mAlive;
    /**
     * Non-null exactly while mReceiver is registered, and it is the context that must later
     * unregister it.
     */
    private Context mContext;
    /**
     * Last ringer mode seen, used to drop repeated broadcasts; -1 until listening first starts.
     */
    private int mLastMode = -1;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If the broadcast carries no mode, the current mode from AudioManager is used
            // instead.
            int mode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, audioManager().getRingerMode());
            if (mode == mLastMode) {
                return;
            }
            mLastMode = mode;
            LogUtil.i(TAG, "ringer mode " + mode);
            for (AudioMuteChangeListener l : mListeners.values()) {
                l.onAudioMuteChanged(mode);
            }
        }
    };

    public static AudioMuteManager getInstance() {
        return sInstance;
    }

    public void addAudioMuteChangeListener(String tag, AudioMuteChangeListener listener) {
        mListeners.put(tag, listener);
    }

    public boolean isMute(int ringerMode) {
        // Both vibrate and silent count as muted; only RINGER_MODE_NORMAL does not.
        return ringerMode != AudioManager.RINGER_MODE_NORMAL;
    }

    public JSONObject getMuteInfo() {
        int mode = audioManager().getRingerMode();
        JSONObject info = new JSONObject();
        JsonUtil.pubObject(info, "isMute", isMute(mode));
        JsonUtil.pubObject(info, "ringerMode", mode);
        return info;
    }

    public synchronized void startListen() {
        mLuaOpen = true;
        update();
    }

    public synchronized void stopListen() {
        mLuaOpen = false;
        update();
    }

    public boolean isListenOpen() {
        // Reports Lua's request only; the receiver may still be unregistered if the activity flag
        // is off.
        return mLuaOpen;
    }

    public synchronized void startListenOnCreate() {
        mAlive = true;
        update();
    }

    public synchronized void stopListenOnDestroy() {
        mAlive = false;
        update();
    }

    private AudioManager audioManager() {
        // Falls back to the SDK's activity when not listening, so getMuteInfo works at any time.
        Context ctx = mContext != null ? mContext : EjoySDK.getInstance().getCtx();
        return (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    }

    private void update() {
        boolean listen = mLuaOpen && mAlive;
        // The mContext check keeps repeated start calls from registering the receiver twice.
        if (listen && mContext == null) {
            mContext = EjoySDK.getInstance().getCtx().getApplicationContext();
            // Seeding with the current mode means a first broadcast that repeats it is ignored.
            mLastMode = audioManager().getRingerMode();
            IntentFilter filter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
            // From Android 13 an export flag can be passed. A not-exported receiver still gets
            // system broadcasts such as this one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(mReceiver, filter);
            }
        } else if (!listen && mContext != null) {
            // Clearing mContext here lets a later start register the receiver again.
            mContext.unregisterReceiver(mReceiver);
            mContext = null;
        }
    }
}
