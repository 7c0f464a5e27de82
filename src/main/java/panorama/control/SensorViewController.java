package panorama.control;

import com.talrenor.customgl.math.Matrix4;

/**
 * Looks where the back of the screen points: out[0] is its heading clockwise from north and out[1]
 * its elevation above the horizon. The matrix maps device axes to world axes (x east, y north,
 * z up). The direction out of the back of the screen does not depend on the display rotation,
 * which the caller has already folded into the matrix.
 */
public class SensorViewController implements ViewController {

    @Override
    public void computeRotation(Matrix4 rotation, int displayRotation, float[] out) {
        float[] m = rotation.val;
        // World direction of the device's -z axis: minus the third column.
        float east = -m[2];
        float north = -m[6];
        // Clamped because rounding can push the entry just past ±1, and asin of that is NaN.
        float up = Math.max(-1f, Math.min(1f, -m[10]));
        // Clockwise from north: east gives 90 and west gives -90, in the range -180 to 180.
        out[0] = (float) Math.toDegrees(Math.atan2(east, north));
        out[1] = (float) Math.toDegrees(Math.asin(up));
    }
}
