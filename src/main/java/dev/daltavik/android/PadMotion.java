/*
 * Keeps one listener for each attached device id, registered with that device's own sensor manager
 * rather than the phone's. Each reading updates that pad's last accelerometer or gyroscope triple
 * and sends both to Native.padMotion. pause unregisters every listener but keeps them in the map,
 * so resume can register them again. A pad attached while paused waits for resume.
 */
package dev.daltavik.android;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.InputDevice;

import java.util.HashMap;
import java.util.Map;

/**
 * The motion sensors of the pads that play: each pad's accelerometer and gyroscope reach the host
 * through Native.padMotion while the game runs. Paused while the game is paused.
 */
final class PadMotion {
    /**
     * Device id to listener, whether or not the listener is registered right now.
     */
    private final Map<Integer, Listener> pads = new HashMap<>();
    private boolean paused;

    private static final class Listener implements SensorEventListener {
        final int id;
        final SensorManager sensors;
        final float[] accel = new float[3];
        final float[] gyro = new float[3];

        Listener(int id, SensorManager sensors) {
            this.id = id;
            this.sensors = sensors;
        }

        void register() {
            Sensor a = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor g = sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            if (a != null) sensors.registerListener(this, a, SensorManager.SENSOR_DELAY_GAME);
            if (g != null) sensors.registerListener(this, g, SensorManager.SENSOR_DELAY_GAME);
        }

        void unregister() {
            sensors.unregisterListener(this);
        }

        @Override public void onSensorChanged(SensorEvent e) {
            // An event carries one sensor's reading. The other array keeps its last values, zeros
            // before its first reading, so every call sends all six.
            float[] to = e.sensor.getType() == Sensor.TYPE_GYROSCOPE ? gyro : accel;
            System.arraycopy(e.values, 0, to, 0, 3);
            Native.padMotion(id, accel[0], accel[1], accel[2], gyro[0], gyro[1], gyro[2]);
        }

        @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }
    }

    /** A pad that plays: its sensors, if it has any, start reporting. */
    void attach(int id) {
        // Attaching again would register a second listener for the same pad.
        if (pads.containsKey(id)) return;
        InputDevice device = InputDevice.getDevice(id);
        SensorManager sensors = device == null ? null : device.getSensorManager();
        // A pad with no sensor manager, or with neither sensor, is not kept, so detach and pause
        // never see it.
        if (sensors == null || sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null
                && sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE) == null) return;
        Listener l = new Listener(id, sensors);
        pads.put(id, l);
        if (!paused) l.register();
    }

    void detach(int id) {
        Listener l = pads.remove(id);
        if (l != null) l.unregister();
    }

    void pause() {
        paused = true;
        for (Listener l : pads.values()) l.unregister();
    }

    void resume() {
        // Without this check, a resume with no pause before it would register every listener a
        // second time.
        if (!paused) return;
        paused = false;
        for (Listener l : pads.values()) l.register();
    }

    void release() {
        for (Listener l : pads.values()) l.unregister();
        pads.clear();
    }
}
