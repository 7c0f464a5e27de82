package panorama.control;

import com.talrenor.customgl.math.Matrix4;

/**
 * Turns a device rotation into the view angles the renderer applies.
 */
public interface ViewController {
    /**
     * out[0] gets the turn about the vertical axis and out[1] the tilt, both in degrees.
     */
    void computeRotation(Matrix4 rotation, int displayRotation, float[] out);
}
