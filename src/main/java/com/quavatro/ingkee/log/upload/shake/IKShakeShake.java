/*
 * Registers with the accelerometer in onResume and unregisters in onPause; the caller must pair
 * these with its own lifecycle. Each sensor event computes the magnitude of the acceleration and
 * calls the listener only when both the strength limit and the time limit are met.
 */
package com.quavatro.ingkee.log.upload.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/** Reports a shake: an acceleration above 2.5 g, at most once a second, while resumed. */
public class IKShakeShake implements SensorEventListener {
    private final SensorManager mSensorManager;
    private OnShakeListener mListener;
    private long mLastShake;

    public interface OnShakeListener {
        void onShake();
    }

    public IKShakeShake(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setOnShakeListener(OnShakeListener listener) {
        mListener = listener;
    }

    public void onResume() {
        // With no SensorManager or no accelerometer, the detector stays silent and raises no
        // error.
        Sensor sensor = mSensorManager == null ? null : mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void onPause() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        long now = System.currentTimeMillis();
        // Example: readings (20, 15, 10) give about 26.9 m/s², above 2.5 × 9.81 ≈ 24.5, so a shake
        // fires if more than 1000 ms have passed since the last one. Gravity is included, so a
        // device at rest reads about 9.8. mLastShake starts at 0, so the first strong reading
        // always passes.
        if (Math.sqrt(x * x + y * y + z * z) > 2.5f * SensorManager.GRAVITY_EARTH && now - mLastShake > 1000 && mListener != null) {
            mLastShake = now;
            mListener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
