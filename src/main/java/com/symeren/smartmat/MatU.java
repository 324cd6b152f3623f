/*
 * Wraps a flat float array as a 3x3 or 4x4 matrix, with the dimension chosen only by the array
 * length: under 16 elements means 3x3 with 9 entries used, otherwise 4x4 with 16. Constructors and
 * the Set overloads fill, copy or reset that many entries, and Mul writes a product into the
 * instance's own array.
 */
package com.symeren.smartmat;

import java.util.Arrays;

class MatU
{
	final float[] _m;

	//---------------------------------------------------------------------------
	MatU(int nSize)
	{
		_m = new float[nSize];
		MatU.Identity(_m);
	}

	//---------------------------------------------------------------------------
	MatU(int nSize, float fFill)
	{
		_m = new float[nSize];
		MatU.Fill(_m, fFill);
	}

	//---------------------------------------------------------------------------
	MatU(float[] fSrc)
	{
		_m = new float[MatU.ArraySize(fSrc)];
		MatU.Copy(fSrc, _m);
	}

	//---------------------------------------------------------------------------
	MatU(MatU rhs)
	{
		int nSize = rhs.ArraySize();
		_m = new float[nSize];
		System.arraycopy(rhs._m, 0, _m, 0, nSize);
	}

	//---------------------------------------------------------------------------
	static int ArraySize(float[] p)
	{
		return (p.length < 16) ? 9 : 16;
	}

	//---------------------------------------------------------------------------
	int ArraySize()
	{
		return (_m.length < 16) ? 9 : 16;
	}

	//---------------------------------------------------------------------------
	static int Size(float[] p)
	{
		return (p.length < 16) ? 3 : 4;
	}

	//---------------------------------------------------------------------------
	int Size()
	{
		return (_m.length < 16) ? 3 : 4;
	}

	//---------------------------------------------------------------------------
	static void Fill(float[] p, float fill)
	{
		Arrays.fill(p, fill);
	}

	//---------------------------------------------------------------------------
	static void Identity(float[] rot)
	{
		Arrays.fill(rot, 0);
		// With Size 3 the diagonal is indices 0, 4 and 8; with Size 4 it is 0, 5, 10 and 15.
		int size = Size(rot);
		for (int j = 0; j < size; ++j)
		{
			rot[j * size + j] = 1;
		}
	}

	//---------------------------------------------------------------------------
	MatU Identity()
	{
		MatU.Identity(_m);
		return this;
	}

	//---------------------------------------------------------------------------
	static void Copy(float[] p1, float[] p2)
	{
		System.arraycopy(p1, 0, p2, 0, (p1.length < 16) ? 9 : 16);
	}

	//---------------------------------------------------------------------------
	MatU Set(float[] p1)
	{
		MatU.Copy(p1, _m);
		return this;
	}

	//---------------------------------------------------------------------------
	MatU Set(float v)
	{
		MatU.Fill(_m, v);
		return this;
	}

	//---------------------------------------------------------------------------
	MatU Set(MatU m)
	{
		MatU.Copy(m._m, _m);
		return this;
	}

	//---------------------------------------------------------------------------
	static float[] Mul(boolean useTransposed, float[] m1, float[] m2, float[] r)
	{
		// The dimension comes from r when one is given, else from m1, so a null r with a 9-element
		// m1 yields a new 9-element result.
		int n = ((r == null) ? m1.length : r.length) < 16 ? 3 : 4;
		// compute into a separate buffer when the target aliases an operand
		float[] res = r;
		if ((r == null) || (r == m1) || (r == m2))
		{
			res = new float[n*n];
		}

		if (useTransposed)
		{
			for (int i = 0; i < n; i++)
				for (int j = 0; j < n; j++)
				{
					double sum = 0;
					for (int k = 0; k < n; k++)
					{
						// This is the row-major product m1 times m2: entry (i,j) sums row i of m1
						// against column j of m2, and each float product is accumulated in a
						// double.
						sum += m1[i * n + k] * m2[k * n + j];
					}
					res[i * n + j] = (float) sum;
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
						// Both operands are read column-major, with entry (i,j) at j*n+i, which
						// gives m1 times m2 in that layout; in row-major terms that is m2 times
						// m1.
						sum += m1[k * n + i] * m2[j * n + k];
					}
					res[j * n + i] = (float) sum;
				}
		}

		// An aliased r is refilled from the scratch buffer, and that scratch array, which holds
		// the same values, is what gets returned.
		if ((r != null) && (r != res))
			System.arraycopy(res, 0, r, 0, n * n);

		return res;

	}

	//---------------------------------------------------------------------------
	// this = m1.Mul(m2)
	MatU Mul(boolean useTransposed, MatU m1, MatU m2)
	{
		MatU.Mul(useTransposed, m1._m, m2._m, _m);
		return this;
	}

	// this = m1.Mul(m2)
	MatU Mul(boolean useTransposed, float[] m1, float[] m2)
	{
		MatU.Mul(useTransposed, m1, m2, _m);
		return this;
	}

}
