/*
 * Rotation-matrix helpers on flat row-major float arrays: a transpose and a multiply that tolerate
 * aliased targets, conversion between rotation matrices and azimuth, pitch and roll, assembly of a
 * matrix from three direction vectors, and extraction of signed column vectors. The angle builders
 * compose elementary rotations through MatrixMul into temp arrays the caller supplies. The angle
 * readers negate azimuth and pitch on output, which are the same two angles the builder negates.
 */
package com.symeren.smartmat;

import static java.lang.Math.asin;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

import java.util.Arrays;

class MonUtils
{

	public static float[] MatrixTranspose(int nSize, float[] value, float[] result)
	{
		// transpose into a separate buffer when the target aliases the source
		float[] transposed = result;
		// Writing in place would overwrite entries that are still to be read, so a null or aliased
		// target gets a new buffer; an aliased target is refilled from that buffer afterwards.
		if ((result == null) || (result == value))
			transposed = new float[nSize * nSize];

		for (int i = 0; i < nSize; i++)
		{
			for (int j = 0; j < nSize; j++)
			{
				transposed[j * nSize + i] = value[i * nSize + j];
			}
		}
		if (result == null)
			result = transposed;
		else if (result != transposed)
			System.arraycopy(transposed, 0, result, 0, nSize * nSize);

		return result;
	}

	static float[] MatrixMul(boolean useTransposed, int n, float[] m1, float[] m2, float[] result)
	{
		// compute into a separate buffer when the target aliases an operand
		float[] product = result;
		if ((result == null) || (result == m1) || (result == m2))
		{
			product = new float[n*n];
		}

		// The layouts match MatU.Mul, but here the caller's result array, when one is given, is
		// what gets returned.
		if (useTransposed)
		{
			for (int i = 0; i < n; i++)
			{
				for (int j = 0; j < n; j++)
				{
					double sum = 0;
					for (int k = 0; k < n; k++)
					{
						sum += m1[i * n + k] * m2[k * n + j];
					}
					product[i * n + j] = (float) sum;
				}
			}
		}
		else
		{
			for (int i = 0; i < n; i++)
				for (int j = 0; j < n; j++)
				{
					double sum = 0;
					for (int k = 0; k < n; k++)
					{
						sum += m1[k * n + i] * m2[j * n + k];
					}
					product[j * n + i] = (float) sum;
				}
		}

		if (result == null)
			result = product;
		else if (result != product)
			System.arraycopy(product, 0, result, 0, n * n);

		return result;

	}

	static void GetOrientationFromRotationMatrix(float[] m, int size, float[] values)
	{
		// Compute the three Euler angles (azimuth, pitch, roll) from a 3x3 or 4x4 rotation matrix.
		float azimuth;
		float pitch;
		// Entries (0,1), (1,1), (2,1), (2,0) and (2,2) sit at 1, 4, 7, 6 and 8 for 3x3, and at 1,
		// 5, 9, 8 and 10 for 4x4; an identity matrix gives 0 for all three angles.
		if (size == 3)
		{
			azimuth = (float) atan2(m[1], m[4]);
			pitch = (float) asin(-m[7]);
		}
		else
		{
			azimuth = (float) atan2(m[1], m[5]);
			pitch = (float) asin(-m[9]);
		}

		float roll;
		if (size == 3)
		{
			roll = (float) atan2(-m[6], m[8]);
		}
		else
		{
			roll = (float) atan2(-m[8], m[10]);
		}

		if (Float.isNaN(azimuth))
			azimuth = 0.0f;

		if (Float.isNaN(roll))
			roll = 0.0f;

		values[0] = -azimuth;
		values[1] = -pitch;
		values[2] = roll;
	}



	static float[] GetRotationMatrixFromOrientation(float azimuth, float pitch, float roll, float[] R, float[] tempMatrix1,
													float[] tempMatrix2,
													float[] tempMatrix3)
	{
		// Builds a 4x4 rotation matrix as Rz * (Rx * Ry) from the orientation angles.
		int n = 4;
		float[] m1 = tempMatrix1;
		float[] m2 = tempMatrix2;
		float[] m3 = tempMatrix3;
		float sinX = (float)sin(-pitch);
		float cosX = (float)cos(-pitch);
		float sinY = (float)sin(roll);
		float cosY = (float)cos(roll);
		float sinZ = (float)sin(-azimuth);
		float cosZ = (float)cos(-azimuth);

		// Only the 3x3 block and element 15 are written, so the result is a proper 4x4 rotation
		// only when the temp arrays' other row-3 and column-3 entries are already zero.
		m1[0 * n + 0] = 1;	m1[0 * n + 1] = 0;		m1[0 * n + 2] = 0;
		m1[1 * n + 0] = 0;	m1[1 * n + 1] = cosX;	m1[1 * n + 2] = sinX;
		m1[2 * n + 0] = 0;	m1[2 * n + 1] = -sinX;	m1[2 * n + 2] = cosX;
		m1[3 * n + 3] = 1;

		m2[0 * n + 0] = cosY;	m2[0 * n + 1] = 0;		m2[0 * n + 2] = sinY;
		m2[1 * n + 0] = 0;		m2[1 * n + 1] = 1;		m2[1 * n + 2] = 0;
		m2[2 * n + 0] = -sinY;	m2[2 * n + 1] = 0;		m2[2 * n + 2] = cosY;
		m2[3 * n + 3] = 1;

		m3[0 * n + 0] = cosZ;	m3[0 * n + 1] = sinZ;	m3[0 * n + 2] = 0;
		m3[1 * n + 0] = -sinZ;	m3[1 * n + 1] = cosZ;	m3[1 * n + 2] = 0;
		m3[2 * n + 0] = 0;		m3[2 * n + 1] = 0;		m3[2 * n + 2] = 1;
		m3[3 * n + 3] = 1;

		R = MatrixMul(true, n, m1, m2, R);
		R = MatrixMul(true, n, m3, R, R);

		return R;
	}

	static float[] GetInverseRotationMatrixFromOrientation(float azimuth, float pitch, float roll,
														   float[] R, float[] tempMatrix1, float[] tempMatrix2, float[] tempMatrix3)
	{
		float[] m1 = tempMatrix1;
		float[] m2 = tempMatrix2;
		float[] m3 = tempMatrix3;
		int n = 4;

		// These angles are the opposites of the builder's, and each elementary matrix with a
		// negated angle equals its transpose, so the reversed product Ry*Rx*Rz built below is the
		// transpose, and hence the inverse, of GetRotationMatrixFromOrientation for the same
		// angles.
		float sinX = (float)sin(-(-pitch));
		float cosX = (float)cos(-(-pitch));
		float sinY = (float)sin(-roll);
		float cosY = (float)cos(-roll);
		float sinZ = (float)sin(-(-azimuth));
		float cosZ = (float)cos(-(-azimuth));

		m1[0 * n + 0] = 1;	m1[0 * n + 1] = 0;		m1[0 * n + 2] = 0;
		m1[1 * n + 0] = 0;	m1[1 * n + 1] = cosX;	m1[1 * n + 2] = sinX;
		m1[2 * n + 0] = 0;	m1[2 * n + 1] = -sinX;	m1[2 * n + 2] = cosX;
		m1[3 * n + 3] = 1;

		m2[0 * n + 0] = cosY;	m2[0 * n + 1] = 0;		m2[0 * n + 2] = sinY;
		m2[1 * n + 0] = 0;		m2[1 * n + 1] = 1;		m2[1 * n + 2] = 0;
		m2[2 * n + 0] = -sinY;	m2[2 * n + 1] = 0;		m2[2 * n + 2] = cosY;
		m2[3 * n + 3] = 1;

		m3[0 * n + 0] = cosZ;	m3[0 * n + 1] = sinZ;	m3[0 * n + 2] = 0;
		m3[1 * n + 0] = -sinZ;	m3[1 * n + 1] = cosZ;	m3[1 * n + 2] = 0;
		m3[2 * n + 0] = 0;		m3[2 * n + 1] = 0;		m3[2 * n + 2] = 1;
		m3[3 * n + 3] = 1;

		R = MatrixMul(true, n, m1, m3, R);
		R = MatrixMul(true, n, m2, R, R);
		return R;
	}

	// Builds a rotation matrix whose first three columns are norm, axis0 and axis1.
	static float[] GetRotationMatrixFromVanishingPoints(int numDim, float[] norm, float[] axis0, float[] axis1, float[] r)
	{
		if (r == null)
		{
			r = new float[numDim*numDim];
		}
		Arrays.fill(r, 0);

		r[numDim * 0 + 0] = norm[0];	r[numDim * 0 + 1] = axis0[0];	r[numDim * 0 + 2] = axis1[0];
		r[numDim * 1 + 0] = norm[1];	r[numDim * 1 + 1] = axis0[1];	r[numDim * 1 + 2] = axis1[1];
		r[numDim * 2 + 0] = norm[2];	r[numDim * 2 + 1] = axis0[2];	r[numDim * 2 + 2] = axis1[2];
		r[numDim * 3 + 3] = 1;

		return r;
	}

	static void GenerateAxisVectors(float[] r, int size, float[][] vec, int nbr)
	{
		for (int i = 0; i < nbr; i++)
		{
			// With nbr 6, vec[0..2] are columns 0 to 2 of r and vec[3..5] are the same columns
			// negated.
			int a = i % 3;
			if (i < 3)
			{
				for (int j = 0; j < 3; j++)
				{
					vec[i][j] = r[j * size + a];
				}
			}
			else
			{
				for (int j = 0; j < 3; j++)
				{
					vec[i][j] = -r[j * size + a];
				}

			}
		}

	}

	//----------------------------------------------------------------------------------------------------
	//----------------------------------------------------------------------------------------------------
	static void GetRestrictOrientationFromMatrix4Complex(float[] r0, int offr0, int size0,
														 float[] r1, int offr1, int size1,
														 float[] r2, int offr2, int size2,
														 float[] values, int nLimit)
	{
		float rolla, pitcha, azimutha;
		azimutha = pitcha = rolla = 0;

		// When called through GetRestrictOrientationFromMatrix4, these read entries (2,0), (2,1),
		// (2,2), (1,1) and (0,1), the same ones GetOrientationFromRotationMatrix uses for a 4x4
		// matrix.
		float zy = r0[offr0 + 2*size0];
		float zx = r1[offr1 + 2*size1];
		float zz = r2[offr2 + 2*size2];

		float yx = r1[offr1 + 1*size1];

		float xy = r1[offr1 + 0 * size1];

		// nLimit bits select which angles are computed: 1 = yaw, 2 = pitch, 4 = roll
		if ((nLimit & (1 << 0)) != 0)
		{
			// Yaw
			azimutha = (float) Math.atan2(xy, yx);
		}
		if ((nLimit & (1 << 1)) != 0)
		{
			// Pitch
			pitcha = (float) Math.asin(-zx);
		}
		if ((nLimit & (1 << 2)) != 0)
		{
			// Roll
			rolla = (float) Math.atan2(-zy, zz);
		}

		// some combinations use dedicated formulas
		if (nLimit == 2)
		{
			// Pitch alone, or pitch with yaw, uses atan2 with zz: zx of -0.5 and zz of 0.5 give
			// about 0.785 instead of the 0.524 that asin would give.
			pitcha = (float) Math.atan2(-zx, zz);
		}
		else if (nLimit == 6)
		{
			pitcha = (float) Math.asin(-zx);
			// Pitch with roll (nLimit 6) takes roll from asin of -zy and ignores zz.
			rolla = (float) Math.asin(-zy);
		}
		else if (nLimit == 3)
		{
			pitcha = (float) Math.atan2(-zx, zz);
		}

		// Angles whose bit is clear stay 0.
		if (Float.isNaN(azimutha))
			azimutha = 0.0f;
		if (Float.isNaN(rolla))
			rolla = 0.0f;

		values[0] = -azimutha;
		values[1] = -pitcha;
		values[2] = rolla;
	}

	static void GetRestrictOrientationFromMatrix4(float[] r0, int size, float[] values, int nLimit)
	{
		GetRestrictOrientationFromMatrix4Complex(r0, 0, size,
			r0, 1, size,
			r0, 2, size,
			values, nLimit);
	}

	static float FlipRotation(float angle)
	{
		// Mirrors the angle about pi/2, or about -pi/2 when it is negative, and keeps its sign
		// within plus or minus pi: 0.5 becomes about 2.642, -0.5 becomes about -2.642, and 0
		// becomes pi.
		if (angle < 0)
			return -3.14159265f - angle;
		else
			return 3.14159265f - angle;
	}
}
