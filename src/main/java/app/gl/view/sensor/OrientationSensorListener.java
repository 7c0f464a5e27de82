/*
 * Holds only the callback and keeps no state between events. Each event is converted and forwarded
 * at once, and accuracy changes are ignored.
 */
package app.gl.view.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Turns each rotation-vector event into a 4x4 rotation matrix (device to world) for the callback.
 */
public class OrientationSensorListener implements SensorEventListener {

    private RenderCallback callback;

    public OrientationSensorListener(RenderCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Length 16 makes getRotationMatrixFromVector fill a 4x4 matrix. A fresh array per event
        // lets the callback keep it.
        float[] rotationMatrix = new float[16];
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
        callback.updateOrientation(rotationMatrix);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
