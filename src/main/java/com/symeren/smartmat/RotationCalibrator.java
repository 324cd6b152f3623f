/*
 * Re-expresses a yaw/pitch/roll orientation relative to a stored zero orientation. UpdateZero
 * builds the zero rotation matrix and stores its transpose, which inverts a rotation. Calibrate
 * multiplies that inverse by the current orientation's matrix and writes the resulting angles back
 * into the caller's array.
 */
package com.symeren.smartmat;

class RotationCalibrator {
    float Y0 = 255, P0 = 255, R0 = 255;
    private final float[] M0R = new float[16];
    private final float[] M0Ri = new float[16];
    private final float[] _xM = new float[16];
    private final float[] _yM = new float[16];
    private final float[] _zM = new float[16];
    private final float[] Calibrate_M1R = new float[16];
    private final float[] Calibrate_MXR = new float[16];

    void UpdateZero(float y0, float p0, float r0) {
        // Rebuilding the matrices is skipped when the zero is unchanged.
        if (Y0 == y0 && P0 == p0 && R0 == r0)
            return;

        MonUtils.GetRotationMatrixFromOrientation(y0, p0, r0, M0R, _xM, _yM, _zM);
        MonUtils.MatrixTranspose(4, M0R, M0Ri);

        Y0 = y0;
        P0 = p0;
        R0 = r0;
    }

    void Calibrate(float[] ypr, float[] withMxR) {
        float[] M1R = Calibrate_M1R;
        float[] MXR = Calibrate_MXR;

        MonUtils.GetRotationMatrixFromOrientation(ypr[0], ypr[1], ypr[2], M1R, _xM, _yM, _zM);
        MonUtils.MatrixMul(true, 4, M0Ri, M1R, MXR);
        MonUtils.GetOrientationFromRotationMatrix(MXR, 4, ypr);

        // Copies the full 4×4 relative rotation, 16 floats, when the caller wants it.
        if (withMxR != null)
            System.arraycopy(MXR, 0, withMxR, 0, 16);
    }
}
