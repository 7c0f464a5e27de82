package com.talrenor.customgl.math;

/**
 * A 4x4 float matrix, its 16 values in val, starting as the identity.
 */
public class Matrix4 {

    public final float[] val = new float[16];

    public Matrix4() {
        val[0] = val[5] = val[10] = val[15] = 1;
    }

    public Matrix4 set(float[] values) {
        // Copies the first 16 values. A shorter array throws and leaves val unchanged.
        System.arraycopy(values, 0, val, 0, 16);
        return this;
    }
}
