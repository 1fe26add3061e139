/*
 * Checks that WindowFoldStateMonitor turns hinge-angle sensor events into fold postures and calls
 * its listener only when the posture changes. It also keeps the latest angle and unregisters from
 * the SensorManager when stopped.
 */
package com.torbenix.ejoysdk.foldable;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WindowFoldStateMonitorTest {

    @Test
    public void reportsEachPostureChangeOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = Shadow.extract(sm);
        // A hinge-angle sensor is added to the shadow SensorManager so the monitor has one to
        // listen to.
        Sensor hinge = ShadowSensor.newInstance(Sensor.TYPE_HINGE_ANGLE);
        shadow.addSensor(hinge);

        List<Integer> states = new ArrayList<>();
        WindowFoldStateMonitor monitor = new WindowFoldStateMonitor(activity, (state, angle) -> states.add(state));
        // Seven readings must yield five reports, so two readings repeat the posture before them
        // and are not reported. The angles run through closed, half-opened, opened, flipped and
        // unknown in that order.
        for (float angle : new float[]{10, 20, 90, 180, 175, 200, 340}) {
            shadow.sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(hinge, new float[]{angle}).setTimestamp(1).build());
        }

        assertEquals(List.of(WindowFoldStateMonitor.WindowFoldState.POSTURE_CLOSED,
                WindowFoldStateMonitor.WindowFoldState.POSTURE_HALF_OPENED,
                WindowFoldStateMonitor.WindowFoldState.POSTURE_OPENED,
                WindowFoldStateMonitor.WindowFoldState.POSTURE_FLIPPED,
                WindowFoldStateMonitor.WindowFoldState.POSTURE_UNKNOWN), states);
        // getFoldAngle keeps the last reading, 340, even though its posture is reported as
        // unknown.
        assertEquals(340f, monitor.getFoldAngle(), 0f);

        monitor.stopMonitor();
        // stopMonitor must unregister the monitor itself as the sensor listener.
        assertEquals(false, shadow.hasListener(monitor));
    }
}
