/*
 * Tracks the hinge angle of a foldable device and maps it to a posture. The constructor registers
 * for the hinge angle sensor at once. Each reading is stored and sorted into a posture band, and
 * the Callback fires only when that posture differs from the last one. stopMonitor unregisters and
 * clears the sensor fields so startMonitor can register again, and the getters return the latest
 * angle and posture between events.
 */
package com.torbenix.ejoysdk.foldable;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

public class WindowFoldStateMonitor implements SensorEventListener {

    public static final String KEY_FOLD_STATE = "fold_state";
    public static final String KEY_FOLD_ANGLE = "fold_angle";

    public interface Callback{
        void onStateChanged(int state, float angle);
    }

    public class WindowFoldState{
        public static final int POSTURE_UNKNOWN = 0;
        public static final int POSTURE_CLOSED = 1;
        public static final int POSTURE_HALF_OPENED = 2;
        public static final int POSTURE_OPENED = 3;
        public static final int POSTURE_FLIPPED = 4;
    }

    private Context mCtx;
    private Callback mCallback = null;
    private SensorManager mSensorManager;
    private Sensor mSensor;


    /**
     * Stays -1 until the first sensor reading arrives.
     */
    private float mAngle = -1;
    private int mState = WindowFoldState.POSTURE_UNKNOWN;

    public WindowFoldStateMonitor(Activity context, Callback callback){
        mCtx = context;
        mCallback = callback;
        startMonitor();
    }

    public void startMonitor(){
        // The hinge angle sensor type exists only from API 30, so older devices never register and
        // keep the unknown posture.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Registering only while a field is null keeps repeated calls from adding the listener
            // twice; with no hinge sensor mSensor stays null and a later call tries again.
            if (mSensorManager == null || mSensor == null) {
                mSensorManager = (SensorManager) mCtx.getSystemService(Context.SENSOR_SERVICE);
                mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_HINGE_ANGLE);
                mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    public void stopMonitor(){
        if (mSensorManager != null){
            mSensorManager.unregisterListener(this);
        }
        // Clearing both lets the next startMonitor take the register branch.
        mSensorManager = null;
        mSensor = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Bands in degrees: [0,45) closed, [45,170) half opened, [170,180] opened, (180,330)
        // flipped; anything else, negatives included, is unknown. Example: 90 gives half opened.
        mAngle = event.values[0];
        if (mAngle >= 0 && mAngle < 45){
            onStateChanged(WindowFoldState.POSTURE_CLOSED);
        }else if(mAngle >= 45 && mAngle < 170){
            onStateChanged(WindowFoldState.POSTURE_HALF_OPENED);
        }else if(mAngle >= 170 && mAngle <= 180){
            onStateChanged(WindowFoldState.POSTURE_OPENED);
        }else if (mAngle > 180 && mAngle < 330){
            onStateChanged(WindowFoldState.POSTURE_FLIPPED);
        }else{
            onStateChanged(WindowFoldState.POSTURE_UNKNOWN);
        }
    }

    private void onStateChanged(int newState){
        // Readings within the same band stop here, so the callback sees posture changes, with the
        // angle that caused them, not every angle update.
        if (mState != newState){
            mState = newState;
            if (mCallback != null){
                mCallback.onStateChanged(mState, mAngle);
            }
        }
    }

    public int getDeviceState()
    {
        return mState;
    }

    public float getFoldAngle(){
        return mAngle;
    }

    public boolean isSensorWakeup(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Also false until a hinge sensor has been found.
            return mSensor != null && mSensor.isWakeUpSensor();
        }
        return false;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
