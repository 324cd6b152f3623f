/*
 * Provides 3-component float vector math in two layers. Static methods work on raw float[3] arrays
 * and write into a caller-given destination. Instance methods apply them to the wrapped xyz array
 * in place and return this, so calls can be chained. Equality compares each component within an
 * absolute tolerance of 1e-06. Products with 3x3 and 4x4 float[] matrices pick between row-major
 * and transposed indexing through a boolean flag.
 */
package com.symeren.smartmat;

import java.util.Arrays;

class Vec3
{
	/**
	 * Always exactly three elements; the reference never changes, but its contents are overwritten
	 * by every mutating instance method.
	 */
	final float[] xyz = new float[3];
	static final float[] AxisPosX = new float[] { 1, 0, 0 };
	static final float[] AxisPosY = new float[] { 0, 1, 0 };
	static final float[] AxisPosZ = new float[] { 0, 0, 1 };
	static final float[] AxisNegX = new float[] { -1, 0, 0 };
	static final float[] AxisNegY = new float[] { 0, -1, 0 };
	static final float[] AxisNegZ = new float[] { 0, 0, -1 };
	/**
	 * These are the same array objects as the positive axes, not copies.
	 */
	static final float[] AxisX = AxisPosX;
	static final float[] AxisY = AxisPosY;
	static final float[] AxisZ = AxisPosZ;
	/**
	 * Index constants into xyz; W is 3, one past the end of a Vec3 array.
	 */
	static final int X = 0;
	static final int Y = 1;
	static final int Z = 2;
	static final int W = 3; // not used in Vec3
	Vec3()
	{
	}
	Vec3(float s)
	{
		Set(xyz, s);
	}
	Vec3(float x, float y, float z)
	{
		Set(xyz, x, y, z);
	}
	Vec3(Vec3 vec)
	{
		Copy(vec.xyz, xyz);
	}
	Vec3(float[] xyz)
	{
		Copy(xyz, this.xyz);
	}
	/**
	 * Copies only the first three elements; a shorter array throws ArrayIndexOutOfBoundsException,
	 * and extra elements are ignored.
	 */
	static void Copy(float[] src, float [] dst)
	{
		System.arraycopy(src, 0, dst, 0, 3);
	}
	/**
	 * Arrays.copyOf pads a shorter source with zeros and truncates a longer one, so the result
	 * always has length 3.
	 */
	static float[] Duplicate(float[] src)
	{
		return Arrays.copyOf(src, 3);
	}
	Vec3 Duplicate()
	{
		return new Vec3(this);
	}
	static void Set(float[] xyz, float x, float y, float z)
	{
		xyz[X] = x;
		xyz[Y] = y;
		xyz[Z] = z;
	}
	static void Set(float[] xyz, float s)
	{
		xyz[X] = xyz[Y] = xyz[Z] = s;
	}
	Vec3 Set(float x, float y, float z)
	{
		Set(xyz, x, y, z);
		return this;
	}
	Vec3 Set(float s)
	{
		Set(xyz, s);
		return this;
	}
	Vec3 Set(float[] xyz)
	{
		Copy(xyz, this.xyz);
		return this;
	}
	Vec3 Set(Vec3 vec)
	{
		Copy(vec.xyz, this.xyz);
		return this;
	}
	static void Negate (float[] xyz)
	{
		xyz[X] = -xyz[0];
		xyz[Y] = -xyz[1];
		xyz[Z] = -xyz[2];
	}
	Vec3 Negate ()
	{
		xyz[X] = -xyz[X];
		xyz[Y] = -xyz[Y];
		xyz[Z] = -xyz[Z];
		return this;
	}
	/**
	 * Each component is checked on its own with a strict less-than, so a difference exactly equal
	 * to eps counts as unequal.
	 */
	static boolean EqualsEx(float[] xyz1, float[] xyz2, float eps)
	{
		return Math.abs(xyz1[0] - xyz2[0]) < eps && Math.abs(xyz1[1] - xyz2[1]) < eps && Math.abs(xyz1[2] - xyz2[2]) < eps;
	}
	static boolean Equals(float[] xyz, float x, float y, float z)
	{
		return Math.abs(xyz[0] - x) < 1e-06F && Math.abs(xyz[1] - y) < 1e-06F && Math.abs(xyz[2] - z) < 1e-06F ? true : false;
	}
	static boolean Equals(float[] xyz1, float[] xyz2)
	{
		// The same array reference counts as equal without comparing components.
		return (xyz1 == xyz2) || (Math.abs(xyz1[0] - xyz2[0]) < 1e-06F && Math.abs(xyz1[1] - xyz2[1]) < 1e-06F && Math.abs(xyz1[2] - xyz2[2]) < 1e-06F) ? true : false;
	}
	boolean Equals(float x, float y, float z)
	{
		return Equals(xyz, x, y, z);
	}
	boolean Equals(float[] xyz)
	{
		return Equals(this.xyz, xyz);
	}
	boolean Equals(Vec3 vec)
	{
		return Equals(xyz, vec.xyz);
	}
	@Override 
	public boolean equals(Object obj)
	{
		// A Vec3 or a float[] can both equal this vector; any other type, including null, gives
		// false.
		if(obj instanceof Vec3)
			return Equals((Vec3)obj);
		if(obj instanceof float[])
			return Equals((float[])obj);
		return false;
	}
	/**
	 * The start offset measures a vector packed inside a larger array; for example, start 3 reads
	 * elements 3, 4 and 5.
	 */
	static double LengthEx(float[] xyz, int start)
	{
		return Math.sqrt(xyz[start + 0] * xyz[start + 0] + xyz[start + 1] * xyz[start + 1] + xyz[start + 2] * xyz[start + 2]);
	}
	static double LengthD(float[] xyz)
	{
		return Math.sqrt(xyz[0] * xyz[0] + xyz[1] * xyz[1] + xyz[2] * xyz[2]);
	}
	static float LengthF(float[] xyz)
	{
		return (float) Math.sqrt(xyz[0] * xyz[0] + xyz[1] * xyz[1] + xyz[2] * xyz[2]);
	}
	double LengthD()
	{
		return Math.sqrt(xyz[0] * xyz[0] + xyz[1] * xyz[1] + xyz[2] * xyz[2]);
	}
	float LengthF()
	{
		return (float) Math.sqrt(xyz[0] * xyz[0] + xyz[1] * xyz[1] + xyz[2] * xyz[2]);
	}
	static void NormalizeEx(float[] src, float[] dst)
	{
		// When src and dst are the same array the copy is skipped and dst is normalized in place.
		if(src != dst)
		{
			dst[0] = src[0];
			dst[1] = src[1];
			dst[2] = src[2];
		}
		float l = LengthF(dst);
		// Vectors of length 1e-06 or less are left unchanged, not divided.
		if (l > 1e-06F)
		{
			dst[0] /= l;
			dst[1] /= l;
			dst[2] /= l;
		}
	}
	static void Normalize(float[] xyz)
	{
		float l = LengthF(xyz);
		if (l > 1e-06F)
		{
			xyz[0] /= l;
			xyz[1] /= l;
			xyz[2] /= l;
		}
	}
	Vec3 Normalize()
	{
		Normalize(this.xyz);
		return this;
	}
	static void SetLengthEx(float[] src, int start, float length)
	{
		// Scales by the ratio of target to current length; for example, (3,4,0) at offset 0 with
		// length 10 gives factor 10/5 = 2, producing (6,8,0).
		float l = (float) (length / LengthEx(src, start));
		src[start + 0] *= l;
		src[start + 1] *= l;
		src[start + 2] *= l;
	}
	static void SetLength(float[] src, float length)
	{
		float l = (float) (length / LengthD(src));
		src[X] *= l;
		src[Y] *= l;
		src[Z] *= l;
	}
	Vec3 SetLength(float length)
	{
		SetLength(xyz, length);
		return this;
	}
	static void Add(float[] xyz1, float[] xyz2, float[] result)
	{
		// Each slot reads its inputs before writing its own result, so result may be the same
		// array as either input.
		result[X] = xyz1[X] + xyz2[X];
		result[Y] = xyz1[Y] + xyz2[Y];
		result[Z] = xyz1[Z] + xyz2[Z];
	}
	static void Add(float[] xyz, float[] result)
	{
		// The first array accumulates the second; the parameter named result is only read.
		xyz[X] += result[X];
		xyz[Y] += result[Y];
		xyz[Z] += result[Z];
	}
	static void Add(float[] src, float x, float y, float z, float[] dst)
	{
		dst[X] = src[X] + x;
		dst[Y] = src[Y] + y;
		dst[Z] = src[Z] + z;
	}
	static void Add(float[] xyz, float x, float y, float z)
	{
		xyz[X] += x;
		xyz[Y] += y;
		xyz[Z] += z;
	}
	static void Add(float[] src, float v, float[] dst)
	{
		dst[X] = src[X] + v;
		dst[Y] = src[Y] + v;
		dst[Z] = src[Z] + v;
	}
	static void Add(float[] xyz, float v)
	{
		xyz[X] += v;
		xyz[Y] += v;
		xyz[Z] += v;
	}
	Vec3 Add(float[] xyz)
	{
		Add(this.xyz, xyz, this.xyz);
		return this;
	}
	Vec3 Add(Vec3 vec)
	{
		Add(this.xyz, vec.xyz, this.xyz);
		return this;
	}
	Vec3 Add(float s)
	{
		Add(this.xyz, s, this.xyz);
		return this;
	}
	static void Sub(float[] xyz1, float[] xyz2, float[] result)
	{
		result[X] = xyz1[X] - xyz2[X];
		result[Y] = xyz1[Y] - xyz2[Y];
		result[Z] = xyz1[Z] - xyz2[Z];
	}
	static void Sub(float[] xyz, float[] result)
	{
		xyz[X] -= result[X];
		xyz[Y] -= result[Y];
		xyz[Z] -= result[Z];
	}
	static void Sub(float[] src, float x, float y, float z, float[] dst)
	{
		dst[X] = src[X] - x;
		dst[Y] = src[Y] - y;
		dst[Z] = src[Z] - z;
	}
	static void Sub(float[] xyz, float x, float y, float z)
	{
		xyz[X] -= x;
		xyz[Y] -= y;
		xyz[Z] -= z;
	}
	static void Sub(float[] src, float v, float[] dst)
	{
		dst[X] = src[X] - v;
		dst[Y] = src[Y] - v;
		dst[Z] = src[Z] - v;
	}
	static void Sub(float[] xyz, float v)
	{
		xyz[X] -= v;
		xyz[Y] -= v;
		xyz[Z] -= v;
	}
	Vec3 Sub(float[] xyz)
	{
		Sub(this.xyz, xyz, this.xyz);
		return this;
	}
	Vec3 Sub(Vec3 vec)
	{
		Sub(this.xyz, vec.xyz, this.xyz);
		return this;
	}
	Vec3 Sub(float v)
	{
		Sub(this.xyz, v, this.xyz);
		return this;
	}
	static void Mul(float[] xyz1, float[] xyz2, float[] result)
	{
		result[X] = xyz1[X] * xyz2[X];
		result[Y] = xyz1[Y] * xyz2[Y];
		result[Z] = xyz1[Z] * xyz2[Z];
	}
	static void Mul(float[] xyz, float[] result)
	{
		xyz[X] *= result[X];
		xyz[Y] *= result[Y];
		xyz[Z] *= result[Z];
	}
	static void Mul(float[] src, float x, float y, float z, float[] dst)
	{
		dst[X] = src[X] * x;
		dst[Y] = src[Y] * y;
		dst[Z] = src[Z] * z;
	}
	static void Mul(float[] xyz, float x, float y, float z)
	{
		xyz[X] *= x;
		xyz[Y] *= y;
		xyz[Z] *= z;
	}
	static void Mul(float[] src, float v, float[] dst)
	{
		dst[X] = src[X] * v;
		dst[Y] = src[Y] * v;
		dst[Z] = src[Z] * v;
	}
	static void Mul(float[] xyz, float v)
	{
		xyz[X] *= v;
		xyz[Y] *= v;
		xyz[Z] *= v;
	}
	Vec3 Mul(float[] xyz)
	{
		Mul(this.xyz, xyz, this.xyz);
		return this;
	}
	Vec3 Mul(Vec3 vec)
	{
		Mul(this.xyz, vec.xyz, this.xyz);
		return this;
	}
	Vec3 Mul(float v)
	{
		Mul(this.xyz, v, this.xyz);
		return this;
	}
	static void Div(float[] xyz1, float[] xyz2, float[] result)
	{
		result[X] = xyz1[X] / xyz2[X];
		result[Y] = xyz1[Y] / xyz2[Y];
		result[Z] = xyz1[Z] / xyz2[Z];
	}
	static void Div(float[] xyz, float[] result)
	{
		xyz[X] /= result[X];
		xyz[Y] /= result[Y];
		xyz[Z] /= result[Z];
	}
	static void Div(float[] src, float x, float y, float z, float[] dst)
	{
		dst[X] = src[X] / x;
		dst[Y] = src[Y] / y;
		dst[Z] = src[Z] / z;
	}
	static void Div(float[] xyz, float x, float y, float z)
	{
		xyz[X] /= x;
		xyz[Y] /= y;
		xyz[Z] /= z;
	}
	static void Div(float[] src, float v, float[] dst)
	{
		dst[X] = src[X] / v;
		dst[Y] = src[Y] / v;
		dst[Z] = src[Z] / v;
	}
	static void Div(float[] xyz, float v)
	{
		xyz[X] /= v;
		xyz[Y] /= v;
		xyz[Z] /= v;
	}
	Vec3 Div(float[] xyz)
	{
		Div(this.xyz, xyz, this.xyz);
		return this;
	}
	Vec3 Div(Vec3 vec)
	{
		Div(this.xyz, vec.xyz, this.xyz);
		return this;
	}
	Vec3 Div(float v)
	{
		Div(this.xyz, v, this.xyz);
		return this;
	}
	static void Cross(float[] a, float[] b, float[] result)
	{
		// All three components are computed into locals before any write, so result may alias a or
		// b; for example, X cross Y gives (0,0,1).
		float x = a[Y] * b[Z] - a[Z] * b[Y], y = a[Z] * b[X] - a[X] * b[Z], z = a[X] * b[Y] - a[Y] * b[X];
		result[X] = x;
		result[Y] = y;
		result[Z] = z;

	}
	static void Cross(Vec3 a, Vec3 b, Vec3 result)
	{
		Vec3.Cross(a.xyz, b.xyz, result.xyz);
	}
	Vec3 Cross(Vec3 a, Vec3 b)
	{
		Vec3.Cross(a.xyz, b.xyz, this.xyz);
		return this;
	}
	static double DotD(float[] xyz1, float[] xyz2)
	{
		// Each product is widened to double before summing.
		return xyz1[X] * (double) xyz2[X] + xyz1[Y] * (double) xyz2[Y] + xyz1[Z] * (double) xyz2[Z];
	}
	static float DotF(float[] xyz1, float[] xyz2)
	{
		return xyz1[X] * xyz2[X] + xyz1[Y] * xyz2[Y] + xyz1[Z] * xyz2[Z];
	}
	static double DotD(Vec3 xyz1, Vec3 xyz2)
	{
		return Vec3.DotD(xyz1.xyz, xyz2.xyz);
	}
	static float DotF(Vec3 xyz1, Vec3 xyz2)
	{
		return Vec3.DotF(xyz1.xyz, xyz2.xyz);
	}
	/**
	 * With rotate true the matrix is read row-major (dst[i] = sum of matrix[i*3+j]*src[j]); with
	 * false it is read transposed (matrix[j*3+i]). Sums are kept in locals until the end, so src
	 * and dst may be the same array.
	 */
	static void MulMat3(boolean rotate, float[] matrix, float[] src, float[] dst)
	{
		double x = 0, y = 0, z = 0;
		for(int i = 0; i < 3; ++i)
		{
			double v = 0;
			if(rotate)
			{
				for(int j = 0; j < 3; ++j)
					v += matrix[i * 3 + j] * src[j];
			}
			else
			{
				for(int j = 0; j < 3; ++j)
					v += matrix[j * 3 + i] * src[j];
			}
			if(i == X)
				x = v;
			else if(i == Y)
				y = v;
			else
				z = v;
		}
		dst[X] = (float)x;
		dst[Y] = (float)y;
		dst[Z] = (float)z;
	}
	static void MulMat3(boolean rotate, float[] matrix, Vec3 src, Vec3 dst)
	{
		Vec3.MulMat3(rotate, matrix, src.xyz, dst.xyz);
	}
	Vec3 MulMat3(boolean rotate, float[] matrix)
	{
		Vec3.MulMat3(rotate, matrix, this.xyz, this.xyz);
		return this;
	}
	static void MulMat4(boolean rotate, float[] matrix, float[] src, float[] dst)
	{
		double x = 0, y = 0, z = 0;
		for(int i = 0; i < 3; ++i)
		{
			double v = 0;
			if(rotate)
			{
				for(int j = 0; j < 3; ++j)
					v += matrix[i * 4 + j] * src[j];
				// Row-major case: the fourth element of each row is added as translation, so
				// elements 3, 7 and 11 shift x, y and z.
				v += (double) matrix[i * 4 + 3];
			}
			else
			{
				for(int j = 0; j < 3; ++j)
					v += matrix[j * 4 + i] * src[j];
				// Transposed case: the translation comes from elements 12, 13 and 14.
				v += matrix[12 + i];
			}
			if(i == X)
				x = v;
			else if(i == Y)
				y = v;
			else
				z = v;
		}
		dst[X] = (float)x;
		dst[Y] = (float)y;
		dst[Z] = (float)z;
	}
	static void MulMat4(boolean rotate, float[] matrix, Vec3 src, Vec3 dst)
	{
		Vec3.MulMat4(rotate, matrix, src.xyz, dst.xyz);
	}
	Vec3 MulMat4(boolean rotate, float[] matrix)
	{
		Vec3.MulMat4(rotate, matrix, this.xyz, this.xyz);
		return this;
	}
	/**
	 * The three indices pick the rotation plane. Passing 0,1,2 rotates in the X-Y plane about Z,
	 * and passing 1,2,0 rotates about X. The angle is in radians; for example, (1,0,0) at π/2
	 * becomes (0,1,0). Outputs are computed before writing, so result may alias xyz.
	 */
	static void RotateAroundZ(float[] xyz, int x, int y, int z, float angle, float[] result)
	{
		float sin = (float)Math.sin(angle);
		float cos = (float)Math.cos(angle);
		float rx = cos * xyz[x] - sin * xyz[y];
		float ry = sin * xyz[x] + cos * xyz[y];
		float rz = xyz[z];
		result[x] = rx;
		result[y] = ry;
		result[z] = rz;
	}
	static void RotateAroundZ(float[] xyz, int x, int y, int z, float angle)
	{
		Vec3.RotateAroundZ(xyz, x, y, z, angle, xyz);
	}
	Vec3 RotateAroundZ(int x, int y, int z, float angle)
	{
		RotateAroundZ(xyz, x, y, z, angle, xyz);
		return this;
	}
	static double AngleBetweenD(float[] xyz1, float[] xyz2)
	{
		double dot = DotD(xyz1, xyz2);
		// The dot product is used directly as the cosine, so both inputs must already be unit
		// length; clamping to 0 or π keeps acos from returning NaN when rounding pushes the value
		// past ±1.
		return dot >= 1.0 ? 0.0 : (dot <= -1.0 ? Math.PI : Math.acos(dot));
	}
	static float AngleBetweenF(float[] xyz1, float[] xyz2)
	{
		float dot = DotF(xyz1, xyz2);
		return dot >= 1.0f ? 0.0f : (dot <= -1.0f ? (float) Math.PI : (float) Math.acos(dot));

	}
	double AngleBetweenD(float[] xyz)
	{
		return Vec3.AngleBetweenD(this.xyz, xyz);
	}
	float AngleBetweenF(float[] xyz)
	{
		return Vec3.AngleBetweenF(this.xyz, xyz);
	}
	double AngleBetweenD(Vec3 xyz)
	{
		return Vec3.AngleBetweenD(this.xyz, xyz.xyz);
	}
	float AngleBetweenF(Vec3 xyz)
	{
		return Vec3.AngleBetweenF(this.xyz, xyz.xyz);
	}
	/**
	 * Returns the component of xyz along onAxis and writes what remains after removing it. onAxis
	 * must be unit length. For example, xyz (2,3,0) on axis (1,0,0) returns 2 and writes (0,3,0).
	 * The dot is taken before any write, so result may alias xyz.
	 */
	static float Project(float[] xyz, float[] onAxis, float[] result) // 'xyz' on 'axis'
	{
		float dot = Vec3.DotF(onAxis, xyz);// same as xyz dot axis because dot is commutative
		result[X] = xyz[X] - onAxis[X] * dot;
		result[Y] = xyz[Y] - onAxis[Y] * dot;
		result[Z] = xyz[Z] - onAxis[Z] * dot;
		return dot;
	}
	static float Project(float[] xyz, float[] onAxis)
	{
		// Replaces xyz in place with its part perpendicular to the axis.
		return Vec3.Project(xyz, onAxis, xyz);
	}
	float Project(float[] onAxis)
	{
		return Vec3.Project(this.xyz, onAxis, this.xyz);
	}
	float Project(Vec3 onAxis)
	{
		return Vec3.Project(this.xyz, onAxis.xyz, this.xyz);
	}

};
