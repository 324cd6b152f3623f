/*
 * Estimates orientation as a unit quaternion (q0 scalar, q1..q3 vector) held in fields and
 * advanced by one update call per sensor sample. Each update turns gyroscope rates into a
 * quaternion derivative. It then subtracts a gradient-descent correction scaled by beta, which
 * pulls the estimate toward the measured gravity direction and, in MadgwickAHRSupdate, the
 * measured magnetic field. Finally it integrates over a period of 1/sampleFreq and renormalises.
 * MadgwickAHRSupdate hands off to MadgwickAHRSupdateIMU when the magnetometer reading is all zero.
 * EulerAngles can read the current quaternion at any time; the quaternion starts at identity,
 * which gives three zero angles.
 */
package com.symeren.smartmat;

//=====================================================================================================
// Implementation of Madgwick's IMU and AHRS algorithms.
//=====================================================================================================
// Variable definitions

class MadgwickAHRS {
    /**
     * Updates per second; each update advances the quaternion by a time step of 1/sampleFreq,
     * about 1.95 ms at 512. The constructor replaces this default.
     */
    float sampleFreq = 512.0F;
    /**
     * Scales the unit-length correction step, so it sets how strongly accelerometer and
     * magnetometer data pull the estimate away from pure gyro integration.
     */
    float beta;        // 2 * proportional gain (Kp)
    float q0 = 1.0F, q1 = 0.0F, q2 = 0.0F, q3 = 0.0F;    // quaternion of sensor frame relative to auxiliary frame

    MadgwickAHRS(float sampleFrequency, float gain) {
        this.sampleFreq = sampleFrequency;
        this.beta = gain;
    }

    /**
     * Writes roll, pitch and yaw in radians to Out[0], Out[1] and Out[2], so Out needs at least
     * three elements; the quaternion is only read.
     */
    void EulerAngles(float[] Out) {

        float recipNorm = 0F;
        float q0q1 = 0F;
        float q0q2 = 0F;
        float q0q3 = 0F;
        float q1q1 = 0F;
        float q1q2 = 0F;
        float q1q3 = 0F;
        float q2q2 = 0F;
        float q2q3 = 0F;
        float q3q3 = 0F;
        float pitch = 0F;
        float roll = 0F;
        float yaw = 0F;

        recipNorm = q0 * q0 + q1 * q1 + q2 * q2 + q3 * q3;

        // Scaling by 2 over the squared norm keeps the products below correct for a quaternion
        // that is not exactly unit length; a zero quaternion leaves the factor at 0, so every
        // product and all three angles are 0.
        if (recipNorm != 0)
            recipNorm = 2.0F / recipNorm;

        q0q1 = q0 * recipNorm * q1;
        q0q2 = q0 * recipNorm * q2;
        q0q3 = q0 * recipNorm * q3;
        q1q1 = q1 * recipNorm * q1;
        q1q2 = q1 * recipNorm * q2;
        q1q3 = q1 * recipNorm * q3;
        q2q2 = q2 * recipNorm * q2;
        q2q3 = q2 * recipNorm * q3;
        q3q3 = q3 * recipNorm * q3;

        // For the identity quaternion all products are zero, giving atan2(0, 1), asin(0) and
        // atan2(0, 1), so all three angles are 0.
        roll = (float) Math.atan2(q1q2 - q0q3, 1.0F - (q3q3 + q1q1));
        pitch = (float) Math.asin(-(q2q3 + q0q1));
        yaw = (float) Math.atan2(-(q1q3 - q0q2), 1.0F - (q1q1 + q2q2));

        Out[0] = roll;
        Out[1] = pitch;
        Out[2] = yaw;
    }

    //---------------------------------------------------------------------------------------------------
    // AHRS algorithm update

    void MadgwickAHRSupdate(float gx, float gy, float gz, float ax, float ay, float az, float mx, float my, float mz) {
        // Takes gyroscope rates and raw accelerometer and magnetometer vectors; only the
        // directions of the latter two matter because both are normalised. If the accelerometer
        // reads all zero, the gyro step is applied without correction.
        float recipNorm;
        float s0, s1, s2, s3;
        float qDot1, qDot2, qDot3, qDot4;
        float hx, hy;
        float _2q0mx;
        float _2q0my;
        float _2q0mz;
        float _2q1mx;
        float _2bx;
        float _2bz;
        float _4bx;
        float _4bz;
        float _2q0 = 2.0F * q0;
        float _2q1 = 2.0F * q1;
        float _2q2 = 2.0F * q2;
        float _2q3 = 2.0F * q3;
        float _2q0q2 = 2.0F * q0 * q2;
        float _2q2q3 = 2.0F * q2 * q3;
        float q0q0 = q0 * q0;
        float q0q1 = q0 * q1;
        float q0q2 = q0 * q2;
        float q0q3 = q0 * q3;
        float q1q1 = q1 * q1;
        float q1q2 = q1 * q2;
        float q1q3 = q1 * q3;
        float q2q2 = q2 * q2;
        float q2q3 = q2 * q3;
        float q3q3 = q3 * q3;

        // Use IMU algorithm if magnetometer measurement invalid (avoids NaN in magnetometer normalisation)
        if ((mx == 0.0F) && (my == 0.0F) && (mz == 0.0F)) {
            // The return keeps the code below from advancing the quaternion a second time.
            MadgwickAHRSupdateIMU(gx, gy, gz, ax, ay, az);
            return;
        }

        // Rate of change of quaternion from gyroscope
        qDot1 = 0.5F * (-q1 * gx - q2 * gy - q3 * gz);
        // The quaternion derivative is 0.5 times q multiplied by (0, gx, gy, gz); the rates are
        // treated as radians per second to match the 1/sampleFreq integration.
        qDot2 = 0.5F * (q0 * gx + q2 * gz - q3 * gy);
        qDot3 = 0.5F * (q0 * gy - q1 * gz + q3 * gx);
        qDot4 = 0.5F * (q0 * gz + q1 * gy - q2 * gx);

        // Compute feedback only if accelerometer measurement valid (avoids NaN in accelerometer normalisation)
        if (!((ax == 0.0F) && (ay == 0.0F) && (az == 0.0F))) {

            // Normalise accelerometer measurement
            recipNorm = invSqrt(ax * ax + ay * ay + az * az);
            // Only direction is kept: for example, (0, 0, 9.81) becomes (0, 0, 1).
            ax *= recipNorm;
            ay *= recipNorm;
            az *= recipNorm;

            // Normalise magnetometer measurement
            recipNorm = invSqrt(mx * mx + my * my + mz * mz);
            // The earlier all-zero check means this norm is not zero.
            mx *= recipNorm;
            my *= recipNorm;
            mz *= recipNorm;

            // Auxiliary variables to avoid repeated arithmetic
            _2q0mx = 2.0F * q0 * mx;
            _2q0my = 2.0F * q0 * my;
            _2q0mz = 2.0F * q0 * mz;
            _2q1mx = 2.0F * q1 * mx;
            // These recompute the values set at declaration; q has not changed in between, so they
            // are equal.
            _2q0 = 2.0F * q0;
            _2q1 = 2.0F * q1;
            _2q2 = 2.0F * q2;
            _2q3 = 2.0F * q3;
            _2q0q2 = 2.0F * q0 * q2;
            _2q2q3 = 2.0F * q2 * q3;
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
            hx = mx * q0q0 - _2q0my * q3 + _2q0mz * q2 + mx * q1q1 + _2q1 * my * q2 + _2q1 * mz * q3 - mx * q2q2 - mx * q3q3;
            // hx and hy are the horizontal components of the measured field, rotated into the
            // earth frame by the current quaternion.
            hy = _2q0mx * q3 + my * q0q0 - _2q0mz * q1 + _2q1mx * q2 - my * q1q1 + my * q2q2 + _2q2 * mz * q3 - my * q3q3;
            // Collapsing the horizontal part to one magnitude fixes the reference field to the
            // form (bx, 0, bz), so heading is measured against the field's own horizontal
            // direction; the factor of 2 is folded in for the formulas below.
            _2bx = (float) Math.sqrt(hx * hx + hy * hy);
            // This is the vertical component of the rotated field, also doubled.
            _2bz = -_2q0mx * q2 + _2q0my * q1 + mz * q0q0 + _2q1mx * q3 - mz * q1q1 + _2q2 * my * q3 - mz * q2q2 + mz * q3q3;
            _4bx = 2.0F * _2bx;
            _4bz = 2.0F * _2bz;

            // Gradient descent algorithm corrective step
            s0 = -_2q2 * (2.0F * q1q3 - _2q0q2 - ax) + _2q1 * (2.0F * q0q1 + _2q2q3 - ay) - _2bz * q2 * (_2bx * (0.5F - q2q2 - q3q3) + _2bz * (q1q3 - q0q2) - mx) + (-_2bx * q3 + _2bz * q1) * (_2bx * (q1q2 - q0q3) + _2bz * (q0q1 + q2q3) - my) + _2bx * q2 * (_2bx * (q0q2 + q1q3) + _2bz * (0.5F - q1q1 - q2q2) - mz);
            // Each term multiplies a Jacobian entry by a residual, the gravity or field predicted
            // from q minus the measured ax..az or mx..mz; s0..s3 form the error gradient for
            // q0..q3.
            s1 = _2q3 * (2.0F * q1q3 - _2q0q2 - ax) + _2q0 * (2.0F * q0q1 + _2q2q3 - ay) - 4.0F * q1 * (1 - 2.0F * q1q1 - 2.0F * q2q2 - az) + _2bz * q3 * (_2bx * (0.5F - q2q2 - q3q3) + _2bz * (q1q3 - q0q2) - mx) + (_2bx * q2 + _2bz * q0) * (_2bx * (q1q2 - q0q3) + _2bz * (q0q1 + q2q3) - my) + (_2bx * q3 - _4bz * q1) * (_2bx * (q0q2 + q1q3) + _2bz * (0.5F - q1q1 - q2q2) - mz);
            s2 = -_2q0 * (2.0F * q1q3 - _2q0q2 - ax) + _2q3 * (2.0F * q0q1 + _2q2q3 - ay) - 4.0F * q2 * (1 - 2.0F * q1q1 - 2.0F * q2q2 - az) + (-_4bx * q2 - _2bz * q0) * (_2bx * (0.5F - q2q2 - q3q3) + _2bz * (q1q3 - q0q2) - mx) + (_2bx * q1 + _2bz * q3) * (_2bx * (q1q2 - q0q3) + _2bz * (q0q1 + q2q3) - my) + (_2bx * q0 - _4bz * q2) * (_2bx * (q0q2 + q1q3) + _2bz * (0.5F - q1q1 - q2q2) - mz);
            s3 = _2q1 * (2.0F * q1q3 - _2q0q2 - ax) + _2q2 * (2.0F * q0q1 + _2q2q3 - ay) + (-_4bx * q3 + _2bz * q1) * (_2bx * (0.5F - q2q2 - q3q3) + _2bz * (q1q3 - q0q2) - mx) + (-_2bx * q0 + _2bz * q2) * (_2bx * (q1q2 - q0q3) + _2bz * (q0q1 + q2q3) - my) + _2bx * q1 * (_2bx * (q0q2 + q1q3) + _2bz * (0.5F - q1q1 - q2q2) - mz);
            recipNorm = invSqrt(s0 * s0 + s1 * s1 + s2 * s2 + s3 * s3); // normalise step magnitude
            // After normalising, the step length is exactly beta however large the error is.
            s0 *= recipNorm;
            s1 *= recipNorm;
            s2 *= recipNorm;
            s3 *= recipNorm;

            // Apply feedback step
            qDot1 -= beta * s0;
            // Subtracting moves against the gradient; with a small beta the gyro term still
            // dominates.
            qDot2 -= beta * s1;
            qDot3 -= beta * s2;
            qDot4 -= beta * s3;
        }

        // Integrate rate of change of quaternion to yield quaternion
        q0 += qDot1 * (1.0F / sampleFreq);
        // This is Euler integration: a derivative of 0.5 at 512 Hz changes the component by about
        // 0.00098 in one step.
        q1 += qDot2 * (1.0F / sampleFreq);
        q2 += qDot3 * (1.0F / sampleFreq);
        q3 += qDot4 * (1.0F / sampleFreq);

        // Normalise quaternion
        recipNorm = invSqrt(q0 * q0 + q1 * q1 + q2 * q2 + q3 * q3);
        // Renormalising keeps the quaternion at unit length despite integration drift, which the
        // next update's formulas assume.
        q0 *= recipNorm;
        q1 *= recipNorm;
        q2 *= recipNorm;
        q3 *= recipNorm;
    }

    /**
     * Default gain with the same meaning as beta; the beta field is set only from the constructor
     * argument.
     */
    static final float betaDef = 0.1F;        // 2 * proportional gain

    //---------------------------------------------------------------------------------------------------
    // IMU algorithm update

    void MadgwickAHRSupdateIMU(float gx, float gy, float gz, float ax, float ay, float az) {
        // Same update as MadgwickAHRSupdate but corrects only toward gravity, so rotation about
        // the vertical follows the gyroscope alone.
        float recipNorm;
        float s0, s1, s2, s3;
        float qDot1, qDot2, qDot3, qDot4;
        float _2q0 = 2.0F * q0;
        float _2q1 = 2.0F * q1;
        float _2q2 = 2.0F * q2;
        float _2q3 = 2.0F * q3;
        // These multiples are precomputed for the gravity-only gradient below.
        float _4q0 = 4.0F * q0;
        float _4q1 = 4.0F * q1;
        float _4q2 = 4.0F * q2;
        float _8q1 = 8.0F * q1;
        float _8q2 = 8.0F * q2;
        float q0q0 = q0 * q0;
        float q1q1 = q1 * q1;
        float q2q2 = q2 * q2;
        float q3q3 = q3 * q3;

        // Rate of change of quaternion from gyroscope
        qDot1 = 0.5F * (-q1 * gx - q2 * gy - q3 * gz);
        qDot2 = 0.5F * (q0 * gx + q2 * gz - q3 * gy);
        qDot3 = 0.5F * (q0 * gy - q1 * gz + q3 * gx);
        qDot4 = 0.5F * (q0 * gz + q1 * gy - q2 * gx);

        // Compute feedback only if accelerometer measurement valid (avoids NaN in accelerometer normalisation)
        if (!((ax == 0.0F) && (ay == 0.0F) && (az == 0.0F))) {

            // Normalise accelerometer measurement
            recipNorm = invSqrt(ax * ax + ay * ay + az * az);
            // Normalised as in the full update, so the magnitude is discarded.
            ax *= recipNorm;
            ay *= recipNorm;
            az *= recipNorm;

            // Auxiliary variables to avoid repeated arithmetic
            _2q0 = 2.0F * q0;
            _2q1 = 2.0F * q1;
            _2q2 = 2.0F * q2;
            _2q3 = 2.0F * q3;
            _4q0 = 4.0F * q0;
            _4q1 = 4.0F * q1;
            _4q2 = 4.0F * q2;
            _8q1 = 8.0F * q1;
            _8q2 = 8.0F * q2;
            q0q0 = q0 * q0;
            q1q1 = q1 * q1;
            q2q2 = q2 * q2;
            q3q3 = q3 * q3;

            // Gradient descent algorithm corrective step
            s0 = _4q0 * q2q2 + _2q2 * ax + _4q0 * q1q1 - _2q1 * ay;
            // Gradient of the gravity-only error, expanded into polynomial terms in q; s0..s3 are
            // the components for q0..q3.
            s1 = _4q1 * q3q3 - _2q3 * ax + 4.0F * q0q0 * q1 - _2q0 * ay - _4q1 + _8q1 * q1q1 + _8q1 * q2q2 + _4q1 * az;
            s2 = 4.0F * q0q0 * q2 + _2q0 * ax + _4q2 * q3q3 - _2q3 * ay - _4q2 + _8q2 * q1q1 + _8q2 * q2q2 + _4q2 * az;
            s3 = 4.0F * q1q1 * q3 - _2q1 * ax + 4.0F * q2q2 * q3 - _2q2 * ay;
            recipNorm = invSqrt(s0 * s0 + s1 * s1 + s2 * s2 + s3 * s3); // normalise step magnitude
            // A unit step, so beta alone sets the correction size.
            s0 *= recipNorm;
            s1 *= recipNorm;
            s2 *= recipNorm;
            s3 *= recipNorm;

            // Apply feedback step
            qDot1 -= beta * s0;
            qDot2 -= beta * s1;
            qDot3 -= beta * s2;
            qDot4 -= beta * s3;
        }

        // Integrate rate of change of quaternion to yield quaternion
        q0 += qDot1 * (1.0F / sampleFreq);
        // Same 1/sampleFreq integration as in the full update.
        q1 += qDot2 * (1.0F / sampleFreq);
        q2 += qDot3 * (1.0F / sampleFreq);
        q3 += qDot4 * (1.0F / sampleFreq);

        // Normalise quaternion
        recipNorm = invSqrt(q0 * q0 + q1 * q1 + q2 * q2 + q3 * q3);
        // Renormalises to unit length, as in the full update.
        q0 *= recipNorm;
        q1 *= recipNorm;
        q2 *= recipNorm;
        q3 *= recipNorm;
    }

    //---------------------------------------------------------------------------------------------------
    // Fast inverse square-root

    float invSqrt(float x) {
        // Integer arithmetic on the float's bit pattern gives a first approximation of 1/sqrt(x).
        float y = Float.intBitsToFloat(0x5f3759df - (Float.floatToIntBits(x) >>> 1));
        // One Newton-Raphson iteration refines the estimate; for example, x of 4 returns close to
        // 0.5, but results are approximate rather than exact.
        return y * (1.5f - 0.5F * x * y * y);
    }
}
