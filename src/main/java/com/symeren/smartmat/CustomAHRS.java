package com.symeren.smartmat;

import java.util.Arrays;

public class CustomAHRS
{
    private static final float CustomAHRS_EPSILON = 1e-9f;
    private static final float CustomAHRS_PI = (float)Math.PI;
    private static final float CustomAHRS_PI_M2 = (float)(Math.PI * 2.0);

    //Reused temporaries
    private final float[] __GetRotationMatrixFromOrientation_xM = new float[9];
    private final float[] __GetRotationMatrixFromOrientation_yM = new float[9];
    private final float[] __GetRotationMatrixFromOrientation_zM = new float[9];

    /**
     * Normalized filter coefficient (1=gyroscope, 0=accelerometer)
     */
    float FilterCoeff;
    float[] G_Now = new float[3];
    float[] G_Mat = new float[9];
    float[] G_Ori = new float[3];
    long G_PrevMs;
    float[] A_Now = new float[3];
    float[] M_Now = new float[3];
    float[] A_Ori = new float[3];
    float[] F_Ori = new float[3];
    float[] A_Mat = new float[9];
    boolean MAG_Valid;

    /**
     * Writes into a scratch array when m_out is also an input, so the output can alias m_a or m_b;
     * that case allocates 9 floats on every call.
     */
    static void Mat3_Mul(boolean transpose,float[] m_a,float[] m_b,float[] m_out) {
        float[] Q_out;
        if (m_out != m_a && m_out != m_b) {
            Q_out = m_out;
        }
        else {
            Q_out = new float[9];
        }

        //Use transposed matrix
        if(transpose) {
            // Row-major m_a × m_b: out[i][j] = sum over x of a[i][x]·b[x][j].
            for(int i = 0; i < 3; i++) {
                for(int j = 0; j < 3; j++) {
                    float sum = 0.0f;
                    for(int x = 0; x < 3; x++) {
                        sum += m_a[(i * 3) + x] * m_b[(x * 3) + j];
                    }
                    Q_out[(i * 3) + j] = sum;
                }
            }
        }
        //Use regular order
        else {
            // Produces m_b × m_a in row-major terms, which is m_a × m_b if both are read as
            // column-major.
            for(int i = 0; i < 3; i++) {
                for(int j = 0; j < 3; j++) {
                    float sum = 0.0f;
                    for(int x = 0; x < 3; x++) {
                        sum += m_a[x*3+i]*m_b[j*3+x];
                    }
                    Q_out[j*3+i] = sum;
                }
            }
        }

        if(m_out != Q_out) {
            //Copy over to output memory
            Utils.memcpy_num(m_out, Q_out, 9);
        }
    }

    static void SM_GetOrientation(float[] R, float[] values)
    {
        // azimuth  = arg tan (R(1,2) / R(2,2))
        // pitch    = asin  (-R(3,2))
        // roll     = arg tan (-R(3,1) / R(3,3))

        // Where R(row,column) with indices starting at 1 as in the
        // documentation.  The below code uses java indices starting at zero
        // and with the row index first (e.g. R[1][2] => R[1 * 3 + 2])

        values[0] = (float)Math.atan2(R[0 * 3 + 1], R[1 * 3 + 1]);
        values[1] = (float)Math.asin(-R[2 * 3 + 1]);
        values[2] = (float)Math.atan2(-R[2 * 3 + 0], R[2 * 3 + 2]);
    }


    /**
     * R gets unit rows H, M and A in that order, so it is orthonormal. A zero gravity vector makes
     * H zero, so it is rejected before 1/|A| is taken.
     */
    static boolean SM_GetRotationMatrix(float[] R, float[] I,
                                 float[] gravity, float[] geomagnetic)
    {
        float Ax = gravity[0];
        float Ay = gravity[1];
        float Az = gravity[2];
        final float Ex = geomagnetic[0];
        final float Ey = geomagnetic[1];
        final float Ez = geomagnetic[2];

        //H = E x A
        float Hx = Ey * Az - Ez * Ay;
        float Hy = Ez * Ax - Ex * Az;
        float Hz = Ex * Ay - Ey * Ax;
        final float normH = (float)Math.sqrt(Hx * Hx + Hy * Hy + Hz * Hz);
        if(normH < 0.1f) {
            //Gravity and magnetic field are (nearly) parallel or too weak
            return false;
        }
        final float invH = 1.0f / normH;
        Hx *= invH;
        Hy *= invH;
        Hz *= invH;

        final float invA = 1.0f / (float)Math.sqrt(Ax * Ax + Ay * Ay + Az * Az);
        Ax *= invA;
        Ay *= invA;
        Az *= invA;

        //M = A x H
        final float Mx = Ay * Hz - Az * Hy;
        final float My = Az * Hx - Ax * Hz;
        final float Mz = Ax * Hy - Ay * Hx;

        if(R != null) {
            R[0] = Hx;
            R[1] = Hy;
            R[2] = Hz;
            R[3] = Mx;
            R[4] = My;
            R[5] = Mz;
            R[6] = Ax;
            R[7] = Ay;
            R[8] = Az;
        }

        return true;
    }


    CustomAHRS(float FilterCoeff)
    {
        //Init variables
        Arrays.fill(G_Now,0.0f);
        Arrays.fill(G_Mat,0.0f);
        Arrays.fill(G_Ori,0.0f);
        Arrays.fill(A_Now,0.0f);
        Arrays.fill(M_Now,0.0f);
        Arrays.fill(A_Ori,0.0f);
        Arrays.fill(F_Ori,0.0f);
        Arrays.fill(A_Mat,0.0f);

        this.FilterCoeff = FilterCoeff;
        G_PrevMs = 0;
        MAG_Valid = false;
    }

    void GetRotationMatrixFromOrientation(float m_input[],float m_out[])
    {
        // Scratch arrays are shared per instance, so one instance must not run this from two
        // threads at once.
        final float[] m_xM = __GetRotationMatrixFromOrientation_xM;
        final float[] m_yM = __GetRotationMatrixFromOrientation_yM;
        final float[] m_zM = __GetRotationMatrixFromOrientation_zM;

        // Input order is the one SM_GetOrientation writes: [0] about z, [1] about x, [2] about y.
        float sinX = (float)Math.sin(m_input[1]);
        float cosX = (float)Math.cos(m_input[1]);
        float sinY = (float)Math.sin(m_input[2]);
        float cosY = (float)Math.cos(m_input[2]);
        float sinZ = (float)Math.sin(m_input[0]);
        float cosZ = (float)Math.cos(m_input[0]);

        m_xM[0] = 1.0f; m_xM[1] = 0.0f;  m_xM[2] = 0.0f;
        m_xM[3] = 0.0f; m_xM[4] = cosX; m_xM[5] = sinX;
        m_xM[6] = 0.0f; m_xM[7] = -sinX; m_xM[8] = cosX;

        m_yM[0] = cosY; m_yM[1] = 0.0f; m_yM[2] = sinY;
        m_yM[3] = 0.0f; m_yM[4] = 1.0f; m_yM[5] = 0.0f;
        m_yM[6] = -sinY;m_yM[7] = 0.0f; m_yM[8] = cosY;

        m_zM[0] = cosZ; m_zM[1] = sinZ; m_zM[2] = 0.0f;
        m_zM[3] = -sinZ;m_zM[4] = cosZ; m_zM[5] = 0.0f;
        m_zM[6] = 0.0f; m_zM[7] = 0.0f; m_zM[8] = 1.0f;

        //Compute M = M_z * M_x * M_y
        Mat3_Mul(true,m_xM,m_yM,m_out); //M = M_x * M_y
        // m_out is aliased here, so Mat3_Mul goes through its scratch copy.
        Mat3_Mul(true,m_zM,m_out,m_out); //M = M_z * M
    }

    /**
     * m_rot is laid out as x, y, z, w, matching GetRotationVectorFromGyro; a unit quaternion is
     * assumed.
     */
    static void SM_GetRotationMatrixFromVector(float[] m_out,float[] m_rot) {
        final float m_w = m_rot[3];
        final float m_x = m_rot[0];
        final float m_y = m_rot[1];
        final float m_z = m_rot[2];

        final float n1 = 2f;

        final float xx = n1 * m_x * m_x;
        final float yy = n1 * m_y * m_y;
        final float zz = n1 * m_z * m_z;
        final float xy = n1 * m_x * m_y;
        final float xz = n1 * m_x * m_z;
        final float yz = n1 * m_y * m_z;
        final float wx = n1 * m_w * m_x;
        final float wy = n1 * m_w * m_y;
        final float wz = n1 * m_w * m_z;

        /*
         *  |  1 - 2Y^2 - 2Z^2,       2XY - 2ZW,      2XZ + 2YW        |
         *  |      2XY + 2ZW,      1 - 2X^2 - 2Z^2,     2YZ - 2XW       |
         *  |      2XZ - 2YW           2YZ + 2XW,      1 - 2X^2 - 2Y^2 |
         */

        //Compute matrix
        m_out[0] = 1f - yy - zz;
        m_out[1] = xy - wz;
        m_out[2] = xz + wy;
        m_out[3] = xy + wz;

        m_out[4] = 1f - xx - zz;
        m_out[5] = yz - wx;
        m_out[6] = xz - wy;
        m_out[7] = yz + wx;
        m_out[8] = 1f - xx - yy;
    }


    /**
     * Update passes dT/2, so theta is half the rotation angle and the result is a unit quaternion.
     * For example, rate 1 rad/s over 0.02 s gives theta 0.01. Near-zero rates return false and
     * leave m_RotOut untouched.
     */
    static boolean GetRotationVectorFromGyro(float[] m_GyroOut,float[] m_RotOut,float m_Time) {
        final float[] m_GyroInput = m_GyroOut;
        final float x = m_GyroInput[0];
        final float y = m_GyroInput[1];
        final float z = m_GyroInput[2];

        final float n1 = (float)Math.sqrt(x*x + y*y + z*z);

        if(n1 <= CustomAHRS_EPSILON) {
            return false;
        }

        final float x0 = m_GyroInput[0] / n1;
        final float y0 = m_GyroInput[1] / n1;
        final float z0 = m_GyroInput[2] / n1;

        final double theta = n1 * m_Time;
        final float sinT2 = (float)Math.sin(theta);
        final float cosT2 = (float)Math.cos(theta);

        final float[] m_RotVec = m_RotOut;
        m_RotVec[0] = sinT2 * x0;
        m_RotVec[1] = sinT2 * y0;
        m_RotVec[2] = sinT2 * z0;
        m_RotVec[3] = cosT2;

        return true;
    }

    /**
     * All zeros until the first Update gets past the initial-state check.
     */
    void EulerAngles(float[] m_out) {
        //Copy over the euler angles
        Utils.memcpy_num(m_out,F_Ori,3);
    }

    /**
     * Rows of the gyro matrix are integrated from gyro rates and blended each step with the
     * accelerometer and magnetometer angles.
     */
    void Update(float[] m_gyro,float[] m_accel,float[] m_mag,long m_TimeMS) {
        final float G_Time = 1000.0f;


        final float[] A_Matrix = A_Mat;
        final float[] A_Orientation = A_Ori;
        final float[] A_Gravity = A_Now;
        final float[] A_Mag = M_Now;

        //Update temporary variables
        Utils.memcpy_num(A_Mag,m_mag,3);
        Utils.memcpy_num(A_Gravity,m_accel,3);
        Utils.memcpy_num(G_Now,m_gyro,3);

        //Obtain the raw rotation matrix
        if(SM_GetRotationMatrix(A_Matrix,null,A_Gravity,A_Mag)) {
            //Get the angles from this rotation matrix
            SM_GetOrientation(A_Matrix,A_Orientation);
        }
        //Not valid!
        else {
            //No valid initial state yet
            if(MAG_Valid == false) {
                // Nothing is updated, and G_PrevMs stays as it was, until one reading pair passes
                // SM_GetRotationMatrix. A later rejected pair leaves A_Ori at its last accepted
                // angles.
                return;
            }
        }

        //Copy over gravity angles
        if(MAG_Valid == false) {
            // The gyro matrix is seeded from the first accepted accelerometer and magnetometer
            // orientation only; afterwards it is rebuilt from fused angles.
            GetRotationMatrixFromOrientation(A_Orientation, G_Mat);
        }

        // Steps are capped at 200 ms. The first call, with G_PrevMs 0, therefore integrates 0.2 s.
        // For example, 20 ms between calls gives dT 0.02 s.
        final float dT = (float)((int) Math.min(200,m_TimeMS-G_PrevMs)) / G_Time;
        final boolean GyroMatValid = GetRotationVectorFromGyro(G_Now,__CustomAHRS_Update_deltaVector,dT / 2.0f);

        G_PrevMs = m_TimeMS;

        final float[] m_deltaMatrix = __CustomAHRS_Update_deltaMatrix;

        if(GyroMatValid) {
            //Compute a rotation matrix
            SM_GetRotationMatrixFromVector(m_deltaMatrix,__CustomAHRS_Update_deltaVector);

            //Apply this to the rotation matrix
            Mat3_Mul(true,G_Mat,m_deltaMatrix,G_Mat);
        }

        //Calculate the euler-angles from the current matrix
        SM_GetOrientation(G_Mat,G_Ori);

        //We have valid state variables now!
        MAG_Valid = true;

        //Merge filters
        CalculateFusedOrientation();
    }
    //deltaVector and deltaMatrix
    private final float[] __CustomAHRS_Update_deltaVector = new float[4];
    private final float[] __CustomAHRS_Update_deltaMatrix = new float[9];

    /**
     * Each angle is blended separately. Example with FilterCoeff 0.98, A=3.0, G=-3.0: G is
     * unwrapped to 3.283, the blend is 3.278, and wrapping gives -3.006.
     */
    void CalculateFusedOrientation() {
        final float n1 = 1.0f - FilterCoeff;
        for (int i = 0; i < 3; i++) {
            float A_Value = A_Ori[i];
            float G_Value = G_Ori[i];

            //Angles lie on opposite sides of the +-PI wrap; unwrap one of them
            final float T = Math.abs(A_Value - G_Value);
            if(T > CustomAHRS_PI) {
                if(G_Value > A_Value) {
                    A_Value += CustomAHRS_PI_M2;
                } else {
                    G_Value = G_Value + CustomAHRS_PI_M2;
                }
            }

            float n2 = G_Value * FilterCoeff + A_Value * n1;
            while(n2 > CustomAHRS_PI) n2 -= CustomAHRS_PI_M2;
            while(n2 < -CustomAHRS_PI) n2 += CustomAHRS_PI_M2;

            F_Ori[i] = n2;
        }
        //F_Ori now contains euler angles in radians

        //Compute new rotation matrix
        GetRotationMatrixFromOrientation(F_Ori,G_Mat);

        //Fused value is now the new G_Value, this prevents
        //the gyroscope state from getting too far off
        //G_Ori -> F_Ori
        Utils.memcpy_num(G_Ori,F_Ori,3);
    }
};
