package g.main;

import android.graphics.Matrix;

public final class MatrixUtils {

    private MatrixUtils() {
    }

    /**
     * the scale that the matrix applies, rotation aside
     */
    public static float getScale(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        // This is the length of the mapped x unit vector: scale 2 rotated 90 degrees gives
        // hypot(0, 2) = 2.
        return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
    }
}
