package panorama.render;

import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Projection helpers and the direct buffers GLES reads vertex data from.
 */
public class RenderUtils {

    /**
     * Writes a perspective projection into m; fovy is the vertical field of view in degrees.
     */
    public static void perspective(float[] m, float fovy, float aspect, float near, float far) {
        // Writes from offset 0 and replaces all 16 values.
        Matrix.perspectiveM(m, 0, fovy, aspect, near, far);
    }

    /**
     * Multiplies a viewing transform onto m, so m = m * view, as gluLookAt does.
     */
    public static void lookAt(float[] m, float eyeX, float eyeY, float eyeZ, float centerX, float centerY,
            float centerZ, float upX, float upY, float upZ) {
        // The result goes to a third array because multiplyMM's result must not overlap its
        // inputs.
        float[] view = new float[16];
        float[] product = new float[16];
        Matrix.setLookAtM(view, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
        Matrix.multiplyMM(product, 0, m, 0, view, 0);
        System.arraycopy(product, 0, m, 0, 16);
    }

    public static FloatBuffer toFloatBuffer(float[] values) {
        // A direct buffer in native byte order, as GLES needs for client arrays, at 4 bytes per
        // float.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // The position goes back to 0 so GL reads from the first value.
        buffer.put(values).position(0);
        return buffer;
    }

    public static ShortBuffer toShortBuffer(short[] values) {
        // 2 bytes per short, otherwise the same as toFloatBuffer.
        ShortBuffer buffer = ByteBuffer.allocateDirect(values.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
