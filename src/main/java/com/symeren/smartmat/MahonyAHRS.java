package com.symeren.smartmat;

/**
 * Orientation is kept as the quaternion q0..q3, starting at the identity (1,0,0,0), plus integral
 * feedback terms that persist between calls. Each update advances the state by exactly
 * 1/sampleFreq seconds, so calls must arrive at that rate.
 */
class MahonyAHRS {

    public float sampleFreq = 512.0f;        // sample frequency in Hertz (Hz)
    public float twoKp;                    // 2 * proportional gain (Kp)
    public float twoKi;                    // 2 * integral gain (Ki)
    public float q0 = 1.0f;
    public float q1 = 0.0f;
    public float q2 = 0.0f;
    public float q3 = 0.0f;   // quaternion of sensor frame relative to auxiliary frame
    /**
     * The integral terms are shared by both update methods. They are cleared only on an update
     * made while twoKi is not positive.
     */
    float integralFBx = 0.0f;
    float integralFBy = 0.0f;
    float integralFBz = 0.0f;

    /**
     * Constructor
     *
     * @param sampleFreq -- sample frequency in Hertz (Hz).
     * @param Kp         -- proportional gain (Kp).
     * @param Ki         -- integral gain (Ki).
     */
    MahonyAHRS(float sampleFreq, float Kp, float Ki) {
        // sampleFreq must be nonzero because every update divides by it.
        this.sampleFreq = sampleFreq;
        // The gains are stored doubled because the error terms are computed at half size, so twoKp
        // * halfex equals Kp * ex.
        this.twoKp = 2.0f * Kp;
        this.twoKi = 2.0f * Ki;
    }

    /**
     * Convert quaternion to Euler angles
     * into angles[3]
     */
    void EulerAnglesOld1(float[] angles) {
        // Each Euler method writes angles[0..2], so the caller's array needs at least three
        // elements.
        angles[0] = -(float) Math.atan2(2.0f * (q0 * q3 + q1 * q2), q0 * q0 + q1 * q1 - q2 * q2 - q3 * q3);
        angles[1] = -(float) Math.atan2(2.0f * (q0 * q1 + q2 * q3), q0 * q0 - q1 * q1 - q2 * q2 + q3 * q3);
        angles[2] = -(float) Math.asin(2.0f * (-q0 * q2 + q1 * q3));
    }

    void EulerAnglesOld2(float[] angles) {
        float q11, q22, q33, q01q33;
        q11 = q1 * q1;
        q22 = q2 * q2;
        q33 = q3 * q3;
        q01q33 = q0 * q3 + q1 * q2;

        angles[0] = -(float) Math.atan2(2 * q01q33, 1 - 2 * (q11 + q33));
        angles[1] = -(float) Math.asin(2 * (q0 * q1 - q2 * q3));
        angles[2] = (float) Math.atan2(2 * (q0 * q2 + q1 * q3), 1 - 2 * (q22 + q11));
    }

    void EulerAnglesOld3(float[] angles) {
        float q00, q11, q22, q33;
        q00 = q0 * q0;
        q11 = q1 * q1;
        q22 = q2 * q2;
        q33 = q3 * q3;
        angles[0] = (float) Math.atan2(2 * (q2 * q1 + q0 * q3), q00 + q22 - q11 - q33);
        angles[1] = -(float) Math.asin(2 * (q2 * q3 - q0 * q1));
        angles[2] = (float) Math.atan2(2 * (q0 * q2 + q1 * q3), q00 - q22 - q11 + q33);
    }

    void EulerAngles(float[] angles) {
        // Scaling by 2/norm gives the same angles for a quaternion that is not unit length. A zero
        // quaternion sets s to 0, which makes every product 0 and all three angles 0.
        float norm = q0 * q0 + q1 * q1 + q2 * q2 + q3 * q3;
        float s = (norm != 0.0f) ? 2.0f / norm : 0.0f;

        // rotation matrix coefficients
        float xy = q0 * s * q1;    // create pre-multiplied values
        float xz = q0 * s * q2;
        float xw = q0 * s * q3;
        float yy = q1 * s * q1;
        float yz = q1 * s * q2;
        float yw = q1 * s * q3;
        float zz = q2 * s * q2;
        float zw = q2 * s * q3;
        float ww = s * q3 * q3;

        angles[0] = (float) Math.atan2(yz - xw, 1 - (ww + yy));
        angles[1] = (float) Math.asin(-(zw + xy));
        angles[2] = (float) Math.atan2(-(yw - xz), 1 - (yy + zz));
    }

    void EulerAnglesEx(float[] angles) {
        angles[0] = (float) Math.atan2(2 * (q0 * q2 - q1 * q3), 1 - 2 * (q2 * q2 + q3 * q3));
        angles[1] = (float) Math.asin(2 * (q0 * q3 + q1 * q2));
        angles[2] = (float) Math.atan2(2 * (q0 * q1 - q2 * q3), 1 - 2 * (q1 * q1 + q3 * q3));
    }

    // ---------------------------------------------------------------------------------------------------
    void MahonyAHRSupdate(float gx, float gy, float gz, float ax, float ay, float az, float mx, float my, float mz) {
        float recipNorm;
        float q0q0, q0q1, q0q2, q0q3, q1q1, q1q2, q1q3, q2q2, q2q3, q3q3;
        float hx, hy, bx, bz;
        float halfvx, halfvy, halfvz, halfwx, halfwy, halfwz;
        float halfex, halfey, halfez;
        float qa, qb, qc;

        // Use IMU algorithm if magnetometer measurement invalid (avoids NaN in magnetometer normalisation)
        if ((mx == 0.0f) && (my == 0.0f) && (mz == 0.0f)) {
            // The zero test is an exact float comparison, so any nonzero component, however small,
            // takes the magnetometer path.
            MahonyAHRSupdateIMU(gx, gy, gz, ax, ay, az);
            return;
        }

        // Compute feedback only if accelerometer measurement valid (avoids NaN in accelerometer normalisation)
        if (!((ax == 0.0f) && (ay == 0.0f) && (az == 0.0f))) {

            // Normalise accelerometer measurement
            recipNorm = invSqrt(ax * ax + ay * ay + az * az);
            ax *= recipNorm;
            ay *= recipNorm;
            az *= recipNorm;

            // Normalise magnetometer measurement
            recipNorm = invSqrt(mx * mx + my * my + mz * mz);
            mx *= recipNorm;
            my *= recipNorm;
            mz *= recipNorm;

            // Auxiliary variables to avoid repeated arithmetic
            q0q0 = q0 * q0;
            q0q1 = q0 * q1;
            q0q2 = q0 * q2;
            q0q3 = q0 * q3;
            q1q1 = q1 * q1;
            q1q2 = q1 * q2;
            q1q3 = q1 * q3;
            q2q2 = q2 * q2;
            q2q3 = q2 * q3;
            q3q3 = q3 * q3;

            // Reference direction of Earth's magnetic field
            hx = 2.0f * (mx * (0.5f - q2q2 - q3q3) + my * (q1q2 - q0q3) + mz * (q1q3 + q0q2));
            hy = 2.0f * (mx * (q1q2 + q0q3) + my * (0.5f - q1q1 - q3q3) + mz * (q2q3 - q0q1));
            // Folding hx and hy into bx gives a reference field with no y component that keeps the
            // measured horizontal and vertical strengths.
            bx = (float) Math.sqrt(hx * hx + hy * hy);
            bz = 2.0f * (mx * (q1q3 - q0q2) + my * (q2q3 + q0q1) + mz * (0.5f - q1q1 - q2q2));

            // Estimated direction of gravity and magnetic field
            halfvx = q1q3 - q0q2;
            halfvy = q0q1 + q2q3;
            // For a unit quaternion this is half of q0²-q1²-q2²+q3², because that entry equals
            // 2(q0²+q3²)-1. The other estimated terms are halved the same way.
            halfvz = q0q0 - 0.5f + q3q3;
            halfwx = bx * (0.5f - q2q2 - q3q3) + bz * (q1q3 - q0q2);
            halfwy = bx * (q1q2 - q0q3) + bz * (q0q1 + q2q3);
            halfwz = bx * (q0q2 + q1q3) + bz * (0.5f - q1q1 - q2q2);

            // Error is sum of cross product between estimated direction and measured direction of field vectors
            halfex = (ay * halfvz - az * halfvy) + (my * halfwz - mz * halfwy);
            // Each error component is zero when the estimated and measured directions are parallel
            // and grows with the angle between them.
            halfey = (az * halfvx - ax * halfvz) + (mz * halfwx - mx * halfwz);
            halfez = (ax * halfvy - ay * halfvx) + (mx * halfwy - my * halfwx);

            // Compute and apply integral feedback if enabled
            if (twoKi > 0.0f) {
                // Scaling by one sample period keeps Ki per second of accumulated error at any
                // sampleFreq.
                integralFBx += twoKi * halfex * (1.0f / sampleFreq);    // integral error scaled by Ki
                integralFBy += twoKi * halfey * (1.0f / sampleFreq);
                integralFBz += twoKi * halfez * (1.0f / sampleFreq);
                gx += integralFBx;    // apply integral feedback
                gy += integralFBy;
                gz += integralFBz;
            } else {
                integralFBx = 0.0f;    // prevent integral windup
                integralFBy = 0.0f;
                integralFBz = 0.0f;
            }

            // Apply proportional feedback
            gx += twoKp * halfex;
            gy += twoKp * halfey;
            gz += twoKp * halfez;
        }

        // Integrate rate of change of quaternion
        gx *= (0.5f * (1.0f / sampleFreq));        // pre-multiply common factors
        gy *= (0.5f * (1.0f / sampleFreq));
        gz *= (0.5f * (1.0f / sampleFreq));
        // q0..q2 are copied because the lines below overwrite components that later lines still
        // read. q3 is updated last, so it needs no copy.
        qa = q0;
        qb = q1;
        qc = q2;
        q0 += (-qb * gx - qc * gy - q3 * gz);
        q1 += (qa * gx + qc * gz - q3 * gy);
        q2 += (qa * gy - qb * gz + q3 * gx);
        q3 += (qa * gz + qb * gy - qc * gx);

        // Normalise quaternion
        recipNorm = invSqrt(q0 * q0 + q1 * q1 + q2 * q2 + q3 * q3);
        // A single Euler step lets the length drift from 1. Renormalising on every call keeps the
        // matrix terms of the next update valid.
        q0 *= recipNorm;
        q1 *= recipNorm;
        q2 *= recipNorm;
        q3 *= recipNorm;
    }

    // ---------------------------------------------------------------------------------------------------
    // IMU algorithm update

    void MahonyAHRSupdateIMU(float gx, float gy, float gz, float ax, float ay, float az) {
        // This runs the same steps as MahonyAHRSupdate without magnetometer terms, so heading
        // follows the gyro alone.
        float recipNorm;
        float halfvx, halfvy, halfvz;
        float halfex, halfey, halfez;
        float qa, qb, qc;

        // Compute feedback only if accelerometer measurement valid (avoids NaN in accelerometer normalisation)
        if (!((ax == 0.0f) && (ay == 0.0f) && (az == 0.0f))) {

            // Normalise accelerometer measurement
            recipNorm = invSqrt(ax * ax + ay * ay + az * az);
            ax *= recipNorm;
            ay *= recipNorm;
            az *= recipNorm;

            // Estimated direction of gravity and vector perpendicular to magnetic flux
            halfvx = q1 * q3 - q0 * q2;
            halfvy = q0 * q1 + q2 * q3;
            halfvz = q0 * q0 - 0.5f + q3 * q3;

            // Error is sum of cross product between estimated and measured direction of gravity
            halfex = (ay * halfvz - az * halfvy);
            halfey = (az * halfvx - ax * halfvz);
            halfez = (ax * halfvy - ay * halfvx);

            // Compute and apply integral feedback if enabled
            if (twoKi > 0.0f) {
                integralFBx += twoKi * halfex * (1.0f / sampleFreq);    // integral error scaled by Ki
                integralFBy += twoKi * halfey * (1.0f / sampleFreq);
                integralFBz += twoKi * halfez * (1.0f / sampleFreq);
                gx += integralFBx;    // apply integral feedback
                gy += integralFBy;
                gz += integralFBz;
            } else {
                integralFBx = 0.0f;    // prevent integral windup
                integralFBy = 0.0f;
                integralFBz = 0.0f;
            }

            // Apply proportional feedback
            gx += twoKp * halfex;
            gy += twoKp * halfey;
            gz += twoKp * halfez;
        }

        // Integrate rate of change of quaternion
        gx *= (0.5f * (1.0f / sampleFreq));        // pre-multiply common factors
        gy *= (0.5f * (1.0f / sampleFreq));
        gz *= (0.5f * (1.0f / sampleFreq));
        qa = q0;
        qb = q1;
        qc = q2;
        q0 += (-qb * gx - qc * gy - q3 * gz);
        q1 += (qa * gx + qc * gz - q3 * gy);
        q2 += (qa * gy - qb * gz + q3 * gx);
        q3 += (qa * gz + qb * gy - qc * gx);

        // Normalise quaternion
        recipNorm = invSqrt(q0 * q0 + q1 * q1 + q2 * q2 + q3 * q3);
        q0 *= recipNorm;
        q1 *= recipNorm;
        q2 *= recipNorm;
        q3 *= recipNorm;
    }

    // Fast inverse square root approximation with one Newton iteration
    float invSqrt(float x) {
        // Intended for positive x. The accelerometer and magnetometer sums are checked for
        // all-zero input before they reach this.
        float halfx = 0.5f * x;
        float y = x;
        int i = Float.floatToIntBits(y);
        // >>> and >> agree here because the sign bit of a positive float is 0.
        i = 0x5f3759df - (i >>> 1);
        y = Float.intBitsToFloat(i);
        // One Newton step refines the estimate; the result is an approximation.
        y = y * (1.5f - (halfx * y * y));
        return y;
    }

    void EulerFromXXX() {
    }
}
