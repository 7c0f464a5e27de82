package app.gl.view.sensor;

/**
 * Receives the device rotation from OrientationSensorListener.
 */
public interface RenderCallback {
    /**
     * rotationMatrix has 16 entries, a 4x4 matrix, newly allocated for each event.
     */
    void updateOrientation(float[] rotationMatrix);
}
