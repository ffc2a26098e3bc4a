/*
 * Turns accelerometer readings into shake events. setOnShakeListener or start registers this
 * object with the SensorManager, onSensorChanged computes the total acceleration in g and fires
 * the listener past the threshold, and stop unregisters. start wraps an OnShakeListener in a
 * ShakeListener, so both paths end at shakeListener. The lastShake timestamp is the only state
 * kept between readings.
 */
package com.pelronor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Accelerometer shake detection: an acceleration beyond 2.5 g, at most once a second.
 */
public class ShakeDetector implements SensorEventListener {

    public interface ShakeListener {
        void onShake();
    }

    public interface OnShakeListener {
        void onShake();
    }

    private static final float SHAKE_THRESHOLD_GRAVITY = 2.5f;
    private static final long SHAKE_INTERVAL_MS = 1000;

    private final SensorManager sensorManager;
    private ShakeListener shakeListener;
    /**
     * 0 at construction, so the first strong reading always passes the interval check.
     */
    private long lastShake;

    public ShakeDetector(Context context) {
        sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Registers the listener and starts listening.
     */
    public void setOnShakeListener(ShakeListener listener) {
        shakeListener = listener;
        // Without an accelerometer the listener is stored but no readings arrive, so no shake is
        // ever reported.
        Sensor accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void start(final OnShakeListener listener) {
        setOnShakeListener(new ShakeListener() {
            @Override
            public void onShake() {
                listener.onShake();
            }
        });
    }

    public void stop() {
        if (sensorManager != null) {
            // Unregisters from every sensor; shakeListener stays set.
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Dividing by standard gravity turns m/s² into g; a phone at rest reads about 1 g, because
        // gravity is included.
        float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
        double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
        long now = System.currentTimeMillis();
        // Example: readings (20, 15, 9.8) m/s² give about 2.7 g, above 2.5; a second such reading
        // 600 ms later is ignored, and one 1200 ms later fires again.
        if (gForce > SHAKE_THRESHOLD_GRAVITY && now - lastShake > SHAKE_INTERVAL_MS) {
            lastShake = now;
            if (shakeListener != null) {
                shakeListener.onShake();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
