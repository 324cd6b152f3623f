package com.symeren.smartmat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.GetChars;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.json.JSONException;
import org.json.JSONObject;

// ############
// ###  Projects Misc.

@SuppressLint("DefaultLocale")
class Utils
{
	/**
	 * Capacity of CachedCharArray and the number of oldest entries it drops in one go when full;
	 * with 1024 and 256, an eviction leaves 768 entries.
	 */
	private static final int MaxCachedCharArray = 1024;
	private static final int CutCachedCharArray = 256;

	/**
	 * HPI is pi/2 and QPI is pi/4; HPI turns a 0..1 progress into a quarter turn for the COS and
	 * SIN transitions.
	 */
	static final double HPI = 1.5707963267948966;
	static final double QPI = 0.7853981633974483;

	// Anchor bits: x in bits 0..1, y in bits 4..5 (0 = start, H = half, 1 = end).
	static final int XAncShift = 0;
	static final int XAncMask = 3;
	static final int XAnc0 = 0;
	static final int XAncH = 1;
	static final int XAnc1 = 2;

	static final int YAncShift = 4;
	static final int YAncMask = 48;
	static final int YAnc0 = 0;
	static final int YAncH = 16;
	static final int YAnc1 = 32;

	/**
	 * Combined anchors are an x value ORed with a y value: UAncHH = XAncH | YAncH = 1 | 16 = 17
	 * centres on both axes, and UAnc11 = 2 | 32 = 34 places the given point at the right and
	 * bottom edges of the box.
	 */
	static final int UAnc00 = 0;
	static final int UAncH0 = 1;
	static final int UAnc10 = 2;
	static final int UAnc0H = 16;
	static final int UAncHH = 17;
	static final int UAnc1H = 18;
	static final int UAnc01 = 32;
	static final int UAncH1 = 33;
	static final int UAnc11 = 34;

	// ############
	// ###  Basic, Advanced

	static long CalendarMillis(Calendar obj)
	{
		// The getter and setter pairs share a name so one symbol reads or writes each Calendar
		// field.
		return obj.getTimeInMillis();
	}

	static void CalendarMillis(Calendar obj, long value)
	{
		obj.setTimeInMillis(value);
	}

	static int CalendarDateY(Calendar obj)
	{
		return obj.get(Calendar.YEAR);
	}

	static void CalendarDateY(Calendar obj, int value)
	{
		obj.set(Calendar.YEAR, value + 0);
	}

	static int CalendarDateM(Calendar obj)
	{
		// Calendar.MONTH counts from 0, so the getter adds 1 and the setter below subtracts 1;
		// March reads as 3 and is stored as 2.
		return obj.get(Calendar.MONTH) + 0 + 1;
	}

	static void CalendarDateM(Calendar obj, int value)
	{
		// Inverse of the getter above: passing 1 stores MONTH 0, passing 12 stores 11.
		obj.set(Calendar.MONTH, value + 0 - 1);
	}

	static int CalendarDateD(Calendar obj)
	{
		return obj.get(Calendar.DATE);
	}

	static void CalendarDateD(Calendar obj, int value)
	{
		// Values are stored as given; a lenient Calendar (the default) normalises out-of-range
		// fields on the next read, so day 32 rolls into the following month.
		obj.set(Calendar.DATE, value + 0);
	}

	static int CalendarTimeH(Calendar obj)
	{
		// HOUR_OF_DAY is the 24-hour field, so results run 0..23 rather than 1..12.
		return obj.get(Calendar.HOUR_OF_DAY);
	}

	static void CalendarTimeH(Calendar obj, int value)
	{
		obj.set(Calendar.HOUR_OF_DAY, value + 0);
	}

	static int CalendarTimeM(Calendar obj)
	{
		return obj.get(Calendar.MINUTE);
	}

	static void CalendarTimeM(Calendar obj, int value)
	{
		obj.set(Calendar.MINUTE, value + 0);
	}

	static int CalendarTimeS(Calendar obj)
	{
		return obj.get(Calendar.SECOND);
	}

	static void CalendarTimeS(Calendar obj, int value)
	{
		obj.set(Calendar.SECOND, value + 0);
	}

	static int CalendarTimeL(Calendar obj)
	{
		return obj.get(Calendar.MILLISECOND);
	}

	static void CalendarTimeL(Calendar obj, int value)
	{
		obj.set(Calendar.MILLISECOND, value + 0);
	}

	static int StepWithSize(int WhlSize, int ItmSize, int ItmStep, int ItmCount, boolean Alternate)
	{
		// Alternate spreads equal gaps before, between and after the items. Example: WhlSize 100,
		// ItmSize 20, ItmCount 3 leaves 40 free, so steps 0, 1, 2 start at 10, 40 and 70, with a
		// gap of 10 around each item.
		if (Alternate)
			return (WhlSize - ItmSize * ItmCount) * (ItmStep + 1) / (ItmCount + 1) + ItmSize * ItmStep;

		// Otherwise the first item sits at 0 and the last flush with the end; a single item is
		// centred. With the same numbers, steps 0, 1, 2 start at 0, 40 and 80.
		if (ItmCount <= 1)
			return (WhlSize - ItmSize) / 2;
		else
			return (WhlSize - ItmSize) * ItmStep / (ItmCount - 1);
	}

	static int StepWithGap(int Size, int Gap, int Step, int Count, boolean Alternate)
	{
		// Example with Size 90, Gap 10, Count 4, Step 2: the alternate form gives 90*2/4 + 10 =
		// 55, the other form gives 100*2/4 = 50. Integer division truncates each result.
		if (Alternate)
			return Size * Step / Count + Gap;
		else
			return (Size + Gap) * Step / Count;
	}

	static void memcpy_num(byte[] dst, byte[] src, int num)
	{
		// Copies the first num elements from index 0 to index 0; System.arraycopy throws
		// IndexOutOfBoundsException when num exceeds either array's length.
		System.arraycopy(src, 0, dst, 0, num);
	}

	static void memcpy_num(short[] dst, short[] src, int num)
	{
		System.arraycopy(src, 0, dst, 0, num);
	}

	static void memcpy_num(int[] dst, int[] src, int num)
	{
		System.arraycopy(src, 0, dst, 0, num);
	}

	static void memcpy_num(long[] dst, long[] src, int num)
	{
		System.arraycopy(src, 0, dst, 0, num);
	}

	static void memcpy_num(float[] dst, float[] src, int num)
	{
		System.arraycopy(src, 0, dst, 0, num);
	}

	static void memcpy_num(double[] dst, double[] src, int num)
	{
		System.arraycopy(src, 0, dst, 0, num);
	}

	static void FloatArrays_Fill(float[] V, float X)
	{
		Arrays.fill(V, X);
	}

	static void FloatArrays_Fill(float[][] V, float X)
	{
		// Fills every innermost row; rows of different lengths are each filled to their own
		// length.
		for (float[] P : V)
			Arrays.fill(P, X);
	}

	static void FloatArrays_Fill(float[][][] V, float X)
	{
		for (float[][] S : V)
			for (float[] P : S)
				Arrays.fill(P, X);
	}

	static void FloatArrays_Fill(float[][][][] V, float X)
	{
		for (float[][][] T : V)
			for (float[][] S : T)
				for (float[] P : S)
					Arrays.fill(P, X);
	}

	static void FloatArrays_Copy(float[] src, float[] dst)
	{
		// Only the overlapping prefix is copied; the tail of a longer dst keeps its old values.
		System.arraycopy(src, 0, dst, 0, Math.min(src.length, dst.length));
	}

	static void FloatArrays_Copy(float[][] src, float[][] dst)
	{
		// At each nesting level only the indices both arrays share are visited, so extra rows in
		// dst are left as they were.
		for (int i = 0, c = Math.min(src.length, dst.length); i < c; i++)
		{
			final float[] srcI = src[i];
			final float[] dstI = dst[i];
			System.arraycopy(srcI, 0, dstI, 0, Math.min(srcI.length, dstI.length));
		}
	}

	static void FloatArrays_Copy(float[][][] src, float[][][] dst)
	{
		for (int i = 0, c = Math.min(src.length, dst.length); i < c; i++)
		{
			final float[][] srcI = src[i];
			final float[][] dstI = dst[i];
			for (int j = 0, d = Math.min(srcI.length, dstI.length); j < d; j++)
			{
				final float[] srcIJ = srcI[j];
				final float[] dstIJ = dstI[j];
				System.arraycopy(srcIJ, 0, dstIJ, 0, Math.min(srcIJ.length, dstIJ.length));
			}
		}
	}

	static void FloatArrays_Copy(float[][][][] src, float[][][][] dst)
	{
		for (int i = 0, c = Math.min(src.length, dst.length); i < c; i++)
		{
			final float[][][] srcI = src[i];
			final float[][][] dstI = dst[i];
			for (int j = 0, d = Math.min(srcI.length, dstI.length); j < d; j++)
			{
				final float[][] srcIJ = srcI[j];
				final float[][] dstIJ = dstI[j];
				for (int k = 0, e = Math.min(srcIJ.length, dstIJ.length); k < e; k++)
				{
					final float[] srcIJK = srcIJ[k];
					final float[] dstIJK = dstIJ[k];
					System.arraycopy(srcIJK, 0, dstIJK, 0, Math.min(srcIJK.length, dstIJK.length));
				}
			}
		}
	}

	// ############
	// ###  Calculus

	static float PlanetaryF(float X, float R)
	{
		// Returns X plus twice R, for example X 10 and R 5 give 20.
		return X + R + R;
	}

	static int PlanetaryI(int X, int R)
	{
		return X + R + R;
	}

	static float CenterF(float A, float B)
	{
		return (A + B) * .5f;
	}

	static int CenterI(int A, int B)
	{
		// Integer division truncates toward zero: CenterI(1, 4) is 2 and CenterI(-1, -4) is -2.
		return (A + B) / 2;
	}

	static float CenteringF(float WhlSize, float BlkSize)
	{
		return (WhlSize - BlkSize) * .5f;
	}

	static int CenteringI(int WhlSize, int BlkSize)
	{
		// Offset that centres a block inside a whole: (100 - 30) / 2 = 35; the result is negative
		// when the block is larger.
		return (WhlSize - BlkSize) / 2;
	}

	static float SpacingF(float BlkSizeA, float WhlSize)
	{
		// Plain difference of the two values; the parameter names do not change the arithmetic.
		return BlkSizeA - WhlSize;
	}

	static int SpacingI(int BlkSizeA, int WhlSize)
	{
		return BlkSizeA - WhlSize;
	}

	static float TableSizeI(float ItmSize, float ItmInt, int ItmCount)
	{
		// Total length of ItmCount items joined by ItmCount - 1 gaps: size 20, gap 5, count 3
		// gives 25*3 - 5 = 70. A count of 0 gives -ItmInt.
		return (ItmSize + ItmInt) * ItmCount - ItmInt;
	}

	static int TableSizeI(int ItmSize, int ItmInt, int ItmCount)
	{
		return (ItmSize + ItmInt) * ItmCount - ItmInt;
	}

	static double Lerp(double A, double B, double X)
	{
		// X = 0 gives A and X = 1 gives B; X outside 0..1 extrapolates past the ends.
		return A + (B - A) * X;
	}

	static float Lerp(float A, float B, float X)
	{
		return A + (B - A) * X;
	}

	static double Lerp(double A, double B, double X, double F)
	{
		// F scales the interpolated value after the blend, so Lerp(2, 4, .5, 10) is 30.
		return (A + (B - A) * X) * F;
	}

	static float Lerp(float A, float B, float X, float F)
	{
		return (A + (B - A) * X) * F;
	}

	static int LerpRound(float A, float B, float X)
	{
		// Math.round rounds halves up, so a blend of 2.5 gives 3 and -2.5 gives -2.
		return Math.round(A + (B - A) * X);
	}

	static long LerpRound(double A, double B, double X)
	{
		return Math.round(A + (B - A) * X);
	}

	static int LerpRound(float A, float B, float X, float F)
	{
		return Math.round((A + (B - A) * X) * F);
	}

	static long LerpRound(double A, double B, double X, double F)
	{
		return Math.round((A + (B - A) * X) * F);
	}

	static int LerpColor(int A, int B, float X)
	{
		// X is turned into a 0..256 fixed-point factor; X 0.5 gives 128 and X 1 gives 256, which
		// returns B exactly.
		return LerpColor(A, B, Utils.Round(X * 256));
	}

	static int LerpColorEx(int RA, int GA, int BA, int RB, int GB, int BB, float X)
	{
		return LerpColorEx(RA, GA, BA, RB, GB, BB, Utils.Round(X * 256));
	}

	static int LerpColorAlpha(int A, int B, float X)
	{
		return LerpColorAlpha(A, B, Utils.Round(X * 256));
	}

	static int LerpColorAlphaEx(int AA, int RA, int GA, int BA, int AB, int RB, int GB, int BB, float X)
	{
		return LerpColorAlphaEx(AA, RA, GA, BA, AB, RB, GB, BB, Utils.Round(X * 256));
	}

	private static final double _1_d_2 = 0.5;
	private static final double _1_d_3 = 1.0 / 3;
	private static final double _1_d_6 = 1.0 / 6;
	private static final double _2_d_3 = 2.0 / 3;

	static boolean IsNullOrEmpty(CharSequence S)
	{
		return S == null || S.length() == 0;
	}

	static <T> T ValueAt(T[] V, int I, T D)
	{
		// Returns D for a null array or an index outside 0..length-1 instead of throwing.
		return V != null && I >= 0 && I < V.length ? V[I] : D;
	}

	static byte ValueAt(byte[] V, int I, byte D)
	{
		return V != null && I >= 0 && I < V.length ? V[I] : D;
	}

	static short ValueAt(short[] V, int I, short D)
	{
		return V != null && I >= 0 && I < V.length ? V[I] : D;
	}

	static char ValueAt(char[] V, int I, char D)
	{
		return V != null && I >= 0 && I < V.length ? V[I] : D;
	}

	static int ValueAt(int[] V, int I, int D)
	{
		return V != null && I >= 0 && I < V.length ? V[I] : D;
	}

	static long ValueAt(long[] V, int I, long D)
	{
		return V != null && I >= 0 && I < V.length ? V[I] : D;
	}

	static float ValueAt(float[] V, int I, float D)
	{
		return V != null && I >= 0 && I < V.length ? V[I] : D;
	}

	static double ValueAt(double[] V, int I, double D)
	{
		return V != null && I >= 0 && I < V.length ? V[I] : D;
	}

	static int Round(float V)
	{
		return Math.round(V);
	}

	static int Round(double V)
	{
		// Math.round(double) yields a long, which is narrowed to int here.
		return (int) Math.round(V);
	}

	static int Random(int min, int max)
	{
		// Both ends are included: min 1 and max 6 give 1 + (int)(6 * r) with r in [0, 1), so 1..6.
		return min + (int) ((max - min + 1) * Math.random());
	}

	static float Random(float min, float max)
	{
		// The float and double versions never reach max, since Math.random() stays below 1.
		return min + (float) ((max - min) * Math.random());
	}

	static double Random(double min, double max)
	{
		return min + (max - min) * Math.random();
	}

	static float EstimateTextWidth(CharSequence S)
	{
		// Rough width in em-like units: characters at or above 128 count 1, others 0.6, so "ab" is
		// 1.2 and two CJK characters are 2.
		int len = S.length();
		float W = 0;
		for (int i = 0; i < len; i++)
			W += (S.charAt(i) & 0xffff) >= 128 ? 1 : .6f;
		return W;
	}

	static int CompareDate(int y, int m, int d, long Stamp)
	{
		// The stamp is read in the default time zone and its month is made 1-based to match y, m,
		// d.
		Calendar C = Calendar.getInstance();
		C.setTimeInMillis(Stamp);
		return CompareDate(y, m, d, C.get(Calendar.YEAR), C.get(Calendar.MONTH) + 1, C.get(Calendar.DATE));
	}

	static int CompareDate(int y0, int m0, int d0, int y1, int m1, int d1)
	{
		// Only the sign is a comparison: negative when the first date is earlier, zero when equal.
		// The magnitude is the difference in the first field that differs.
		int S = y0 - y1;
		if (S == 0)
		{
			S = m0 - m1;
			if (S == 0)
				S = d0 - d1;
		}
		return S;
	}

	private static float CalcTransitionCore(Transition A, float C)
	{
		// Maps a progress C in 0..1 through the chosen curve; LINEAR falls through unchanged. COS
		// is 1 - cos(C·π/2), which starts slowly, and SIN is sin(C·π/2), which ends slowly; both
		// reach 1 at C = 1.
		if (A == Transition.ACCELERATE)
			C = C * C;
		else if (A == Transition.DECELERATE)
			C = (float) Math.sqrt(C);
		else if (A == Transition.ACC_DEC)
		{
			// ACC_DEC squares the first half and takes a square root in the second: C 0.25 becomes
			// 0.5, then 0.25 * 0.5 = 0.125; C 0.75 becomes 1.5, then (1 + √0.5) * 0.5 ≈ 0.854.
			C = 2 * C;
			C = (C <= 1 ? C * C : (float) (1.0 + (float) Math.sqrt(C - 1))) * .5f;
		} else if (A == Transition.DEC_ACC)
		{
			// DEC_ACC mirrors it: C 0.25 gives √0.5 * 0.5 ≈ 0.354 and C 0.75 gives (1 + 0.25) *
			// 0.5 = 0.625.
			C = 2 * C;
			C = (C <= 1 ? (float) Math.sqrt(C) : (float) (1.0 + ((C - 1) * (C - 1)))) * .5f;
		} else if (A == Transition.COS)
			C = 1 - (float) Math.cos(C * HPI);
		else if (A == Transition.SIN)
			C = (float) Math.sin(C * HPI);
		return C;
	}

	static float AddTransition(Transition A, float C)
	{
		// Progress is clamped to 0..1 first, and the curve is skipped at the ends so every
		// transition returns exactly 0 or 1 there.
		if (C <= 0)
			C = 0;
		else if (C >= 1)
			C = 1;
		else if (A != Transition.LINEAR)
			C = CalcTransitionCore(A, C);
		return C;
	}

	static float AddAngularTransitionUnit(Transition A, boolean R, float M, float C)
	{
		// M is the length of one quarter unit; dividing by M and multiplying back lets callers
		// pass raw time.
		return Utils.AddAngularTransition(A, R, C / M) * M;
	}

	static float AddAngularTransition(Transition A, boolean R, float C)
	{
		// Wraps C into [0, 4): -1 becomes 3, 0 becomes 4 and then 0, 9 becomes 1.
		if (C <= 0)
			C = 4 - (-C) % 4;
		if (C >= 4)
			C %= 4;

		if (R)
		{
			// R folds the four-unit cycle into [0, 1] as a back-and-forth ramp: 3 becomes 1, and
			// 2.5 becomes 1.5 and then 0.5.
			if (C >= 2)
				C = 4 - C;
			if (C >= 1)
				C = 2 - C;
		}

		// LINEAR and COS build a triangle wave 0 → 1 → 0 → -1 → 0 over the four units; the other
		// transitions apply their curve directly to the wrapped or folded value.
		if (A == Transition.LINEAR || A == Transition.COS)
		{
			int I = (int) Math.floor(C);
			C = C - I;
			I++;
			if ((I & 1) == 0)
				C = 1 - C;

			if (A == Transition.COS)
				C = CalcTransitionCore(A, C);

			// Units three and four form the negative half of the wave.
			if (I >= 3)
				C = -C;
		} else
			C = CalcTransitionCore(A, C);

		// When folding is requested the result is kept non-negative.
		if (R && C < 0)
			C = -C;

		return C;
	}

	static float AddTransitionUnit(Transition A, float M, float S)
	{
		// S is raw progress in units of M; the clamped and shaped fraction is scaled back by M.
		return AddTransition(A, S / M) * M;
	}

	static float Animate1(float V0, float V1, float D1, boolean R, Transition A, float S)
	{
		// With R the time repeats every D1; a negative S still maps to the start below.
		if (R)
			S = S % D1;
		// Example: V0 10, V1 20, D1 4, S 1, LINEAR gives 10 + 10 * 0.25 = 12.5.
		return V0 + (V1 - V0) * AddTransition(A, S <= 0 ? 0 : (S < D1 ? S / D1 : 1));
	}

	static float AnimateN(float V0, float[] VN, float[] DN, int N, boolean R, Transition A, float S)
	{
		// The accumulated-duration array is shared scratch, so the whole calculation holds its
		// lock; N must not exceed its length of 10.
		synchronized (Utils.__AnimateAccumDurations)
		{
			float T1 = 0;
			float[] DA = Utils.__AnimateAccumDurations;
			// DA[i] becomes the end time of segment i: durations {1, 3} give {1, 4}.
			for (int i = 0; i < N; i++)
			{
				T1 += DN[i];
				DA[i] = T1;
			}

			// With R the timeline repeats over the total of all durations.
			if (R)
				S = S % T1;

			if (S <= 0)
				return V0;

			// Finds the first segment whose end lies after S. Example: V0 0, VN {10, 20}, DN {1,
			// 3}, S 2 lands in segment 1, x = 2 - 1 = 1, and LINEAR gives 10 + 10 * (1/3) ≈ 13.3.
			for (int i = 0; i < N; i++)
			{
				if (S < DA[i])
				{
					float v0 = i != 0 ? VN[i - 1] : V0;
					float v1 = VN[i];
					// Equal endpoints return at once, so a hold segment needs no curve.
					if (v0 == v1)
						return v0;

					float x = i != 0 ? S - DA[i - 1] : S;
					return (v0 + (v1 - v0) * AddTransition(A, x / DN[i]));
				}
			}

			// S at or past the total duration yields the last value.
			return VN[N - 1];
		}
	}

	static float Animate2(float V0, float V1, float V2, float D1, float D2, boolean R, Transition A, float S)
	{
		// Fills the shared value and duration arrays under the same lock AnimateN takes; Java
		// monitors are re-entrant, so the nested lock in AnimateN does not block.
		synchronized (Utils.__AnimateAccumDurations)
		{
			float[] VN = Utils.__AnimateValues;
			float[] DN = Utils.__AnimateDurations;
			VN[0] = V1;
			VN[1] = V2;
			DN[0] = D1;
			DN[1] = D2;
			return AnimateN(V0, VN, DN, 2, R, A, S);
		}
	}

	static float Animate3(float V0, float V1, float V2, float V3, float D1, float D2, float D3, boolean R, Transition A, float S)
	{
		synchronized (Utils.__AnimateAccumDurations)
		{
			float[] VN = Utils.__AnimateValues;
			float[] DN = Utils.__AnimateDurations;
			VN[0] = V1;
			VN[1] = V2;
			VN[2] = V3;
			DN[0] = D1;
			DN[1] = D2;
			DN[2] = D3;
			return AnimateN(V0, VN, DN, 3, R, A, S);
		}
	}

	static float Animate4(float V0, float V1, float V2, float V3, float V4, float D1, float D2, float D3, float D4, boolean R, Transition A, float S)
	{
		synchronized (Utils.__AnimateAccumDurations)
		{
			float[] VN = Utils.__AnimateValues;
			float[] DN = Utils.__AnimateDurations;
			VN[0] = V1;
			VN[1] = V2;
			VN[2] = V3;
			VN[3] = V4;
			DN[0] = D1;
			DN[1] = D2;
			DN[2] = D3;
			DN[3] = D4;
			return AnimateN(V0, VN, DN, 4, R, A, S);
		}
	}

	static float Animate5(float V0, float V1, float V2, float V3, float V4, float V5, float D1, float D2, float D3, float D4, float D5, boolean R, Transition A, float S)
	{
		synchronized (Utils.__AnimateAccumDurations)
		{
			float[] VN = Utils.__AnimateValues;
			float[] DN = Utils.__AnimateDurations;
			VN[0] = V1;
			VN[1] = V2;
			VN[2] = V3;
			VN[3] = V4;
			VN[4] = V5;
			DN[0] = D1;
			DN[1] = D2;
			DN[2] = D3;
			DN[3] = D4;
			DN[4] = D5;
			return AnimateN(V0, VN, DN, 5, R, A, S);
		}
	}

	static float AnimateOnOff(float OD, float DR, float DH, float CD, boolean R, Transition A, float S)
	{
		// Runs 0 → 1 over OD, holds 1 for DR, falls 1 → 0 over DH and stays at 0 for CD, all
		// through the same transition.
		return Animate4(0, 1, 1, 0, 0, OD, DR, DH, CD, R, A, S);
	}

	/**
	 * Scratch arrays for the Animate helpers, all guarded by the lock on __AnimateAccumDurations.
	 */
	private static final float[] __AnimateAccumDurations = new float[10];
	private static final float[] __AnimateValues = new float[10];
	private static final float[] __AnimateDurations = new float[10];

	static Transition GetTransitionFromShortenString(String S, Transition emDefault)
	{
		Transition em = emDefault;
		// Matches upper-cased three-letter codes such as "lin" or "A_D"; any other text returns
		// emDefault.
		String s = S.toUpperCase();

		if ("LIN".equals(s))
			em = Transition.LINEAR;
		else if ("ACC".equals(s))
			em = Transition.ACCELERATE;
		else if ("DEC".equals(s))
			em = Transition.DECELERATE;
		else if ("A_D".equals(s))
			em = Transition.ACC_DEC;
		else if ("D_A".equals(s))
			em = Transition.DEC_ACC;
		else if ("COS".equals(s))
			em = Transition.COS;
		else if ("SIN".equals(s))
			em = Transition.SIN;

		return em;
	}

	static double ConstrainD(double Mi, double Ma, double C)
	{
		// Clamps C into Mi..Ma; if Mi exceeds Ma the upper bound wins and Ma is returned.
		double V = C < Mi ? Mi : C;
		return V > Ma ? Ma : V;
	}

	static long ConstrainL(long Mi, long Ma, long C)
	{
		long V = C < Mi ? Mi : C;
		return V > Ma ? Ma : V;
	}

	static float ConstrainF(float Mi, float Ma, float C)
	{
		float V = C < Mi ? Mi : C;
		return V > Ma ? Ma : V;
	}

	static int ConstrainI(int Mi, int Ma, int C)
	{
		int V = C < Mi ? Mi : C;
		return V > Ma ? Ma : V;
	}

	static float LimitScrollMaxF(float StrucX, float WhlSize, float BlkSize)
	{
		// If BlkSize reaches past StrucX + WhlSize the result is BlkSize - WhlSize, otherwise
		// StrucX: StrucX 50, WhlSize 100, BlkSize 200 gives 100.
		return BlkSize > StrucX + WhlSize ? BlkSize - WhlSize : StrucX;
	}

	static int LimitScrollMaxI(int StrucX, int WhlSize, int BlkSize)
	{
		return BlkSize > StrucX + WhlSize ? BlkSize - WhlSize : StrucX;
	}

	static float LimitScrollMinF(float StrucX, float WhlSize, float BlkSize)
	{
		// Returns the smaller of BlkSize and StrucX.
		return BlkSize < StrucX ? BlkSize : StrucX;
	}

	static int LimitScrollMinI(int StrucX, int WhlSize, int BlkSize)
	{
		return BlkSize < StrucX ? BlkSize : StrucX;
	}

	static Object NonNull(Object C, Object D)
	{
		// Returns C unless it is null, in which case D is returned.
		return C == null ? D : C;
	}

	static String NonNullStr(String C, String D)
	{
		return C == null ? D : C;
	}

	// #######
	// ###  @ Draw Base

	@SuppressWarnings("ProhibitedExceptionCaught")
	static void DrawRectInf(Canvas g, float sx, float sy, float fx, float fy, int color, float padx, float pady, boolean fill, Paint bp)
	{
		// Grows the rectangle by padx and pady on every side before drawing.
		Utils.DrawRect(g, sx - padx, sy - pady, fx + padx, fy + pady, color, fill, bp);
	}

	@SuppressWarnings("ProhibitedExceptionCaught")
	static void DrawRect(Canvas g, float x1, float y1, float x2, float y2, int color, boolean fill, Paint bp)
	{
		// A fully transparent colour draws nothing and leaves the Paint untouched.
		if ((color & 0xff000000) == 0)
			return;

		// The style is switched only when it differs, and put back after drawing; the colour set
		// below stays on bp.
		Paint.Style oldstt = bp.getStyle();
		Paint.Style newstt = fill ? Paint.Style.FILL : Paint.Style.STROKE;

		if (oldstt != newstt)
			bp.setStyle(newstt);

		bp.setColor(color);
		g.drawRect(x1, y1, x2, y2, bp);

		if (oldstt != newstt)
			bp.setStyle(oldstt);
	}

	@SuppressWarnings("ProhibitedExceptionCaught")
	static void DrawRect(Canvas g, int color, boolean fill, Paint bp)
	{
		// Covers the whole canvas from 0,0 to its width and height.
		DrawRect(g, 0, 0, g.getWidth(), g.getHeight(), color, fill, bp);
	}

	static void DrawRect(Canvas g, Rect RectA, int color, boolean fill, Paint bp)
	{
		DrawRect(g, RectA.left, RectA.top, RectA.right, RectA.bottom, color, fill, bp);
	}

	static void DrawRect(Canvas g, RectF RectA, int color, boolean fill, Paint bp)
	{
		DrawRect(g, RectA.left, RectA.top, RectA.right, RectA.bottom, color, fill, bp);
	}

	@SuppressWarnings("ProhibitedExceptionCaught")
	static void OutFillRect(Canvas g, float left, float top, float right, float bottom, int color, Paint bp)
	{
		// Paints everything inside the clip bounds outside the given rectangle as four filled
		// bands: full-width strips above and below, then left and right strips between top and
		// bottom.
		Rect cgi = new Rect();
		g.getClipBounds(cgi);

		Utils.DrawRect(g, cgi.left, cgi.top, cgi.right, top, color, true, bp);
		Utils.DrawRect(g, cgi.left, bottom, cgi.right, cgi.bottom, color, true, bp);
		Utils.DrawRect(g, cgi.left, top, left, bottom, color, true, bp);
		Utils.DrawRect(g, right, top, cgi.right, bottom, color, true, bp);
	}

	static int __DrawRound_iRect = 0;
	/**
	 * Ring of 20 reusable RectF objects so DrawRound and DrawRoundDouble avoid allocating per
	 * call; the counter picks the next slot.
	 */
	static final RectF[] __DrawRound_Rects = new RectF[] { new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF() };

	@SuppressWarnings("ProhibitedExceptionCaught")
	static void DrawRound(Canvas g, float x1, float y1, float x2, float y2, float a, int color, boolean fill, Paint bp)
	{
		if ((color & 0xff000000) == 0)
			return;

		Paint.Style oldstt = bp.getStyle();
		Paint.Style newstt = fill ? Paint.Style.FILL : Paint.Style.STROKE;

		if (oldstt != newstt)
			bp.setStyle(newstt);

		RectF rect;
		synchronized (Utils.__DrawRound_Rects)
		{
			// The counter is advanced before use and wraps to 0 at the array length, so the first
			// call takes slot 1; only picking the slot is locked.
			final int ia = ++Utils.__DrawRound_iRect;
			Utils.__DrawRound_iRect = ia >= Utils.__DrawRound_Rects.length ? 0 : ia;
			rect = Utils.__DrawRound_Rects[Utils.__DrawRound_iRect];
		}

		bp.setColor(color);

		// Both corner radii are a, so corners are circular.
		rect.set(x1, y1, x2, y2);
		g.drawRoundRect(rect, a, a, bp);

		if (oldstt != newstt)
			bp.setStyle(oldstt);
	}

	@SuppressWarnings("ProhibitedExceptionCaught")
	static void DrawRoundInf(Canvas g, float sx, float sy, float fx, float fy, float a, int color, float padx, float pady, boolean fill, Paint bp)
	{
		Utils.DrawRound(g, sx - padx, sy - pady, fx + padx, fy + pady, a, color, fill, bp);
	}

	static void DrawRound(Canvas g, Rect RectA, float a, int color, boolean fill, Paint bp)
	{
		DrawRound(g, RectA.left, RectA.top, RectA.right, RectA.bottom, a, color, fill, bp);
	}

	static void DrawRound(Canvas g, RectF RectA, float a, int color, boolean fill, Paint bp)
	{
		DrawRound(g, RectA.left, RectA.top, RectA.right, RectA.bottom, a, color, fill, bp);
	}

	@SuppressWarnings("ProhibitedExceptionCaught")
	static void DrawRoundDouble(Canvas g, float x1, float y1, float x2, float y2, float a, float xyadj, int color1, int color2, boolean fill, Paint bp)
	{
		// Each colour is tested separately; the call returns early only when both are transparent.
		boolean color1n = (color1 & 0xff000000) == 0;
		boolean color2n = (color2 & 0xff000000) == 0;

		if (color1n && color2n)
			return;

		Paint.Style oldstt = bp.getStyle();
		Paint.Style newstt = fill ? Paint.Style.FILL : Paint.Style.STROKE;

		if (oldstt != newstt)
			bp.setStyle(newstt);

		RectF rect;
		synchronized (Utils.__DrawRound_Rects)
		{
			final int ia = ++Utils.__DrawRound_iRect;
			Utils.__DrawRound_iRect = ia >= Utils.__DrawRound_Rects.length ? 0 : ia;
			rect = Utils.__DrawRound_Rects[Utils.__DrawRound_iRect];
		}

		// The same RectF serves both passes; the inset below shrinks it for the inner box.
		rect.set(x1, y1, x2, y2);

		if (!color1n)
		{
			bp.setColor(color1);
			g.drawRoundRect(rect, a, a, bp);
		}

		if (!color2n)
		{
			bp.setColor(color2);

			// The inner box is inset by xyadj on every side, for example a 100-wide box with xyadj
			// 4 becomes 92 wide.
			rect.inset(xyadj, xyadj);
			g.drawRoundRect(rect, a, a, bp);
		}

		if (oldstt != newstt)
			bp.setStyle(oldstt);
	}

	static void DrawRoundDouble(Canvas g, Rect RectA, float a, float xyadj, int color1, int color2, boolean fill, Paint bp)
	{
		DrawRoundDouble(g, RectA.left, RectA.top, RectA.right, RectA.bottom, a, xyadj, color1, color2, fill, bp);
	}

	static void DrawRoundDouble(Canvas g, RectF RectA, float a, float xyadj, int color1, int color2, boolean fill, Paint bp)
	{
		DrawRoundDouble(g, RectA.left, RectA.top, RectA.right, RectA.bottom, a, xyadj, color1, color2, fill, bp);
	}

	@SuppressWarnings("ProhibitedExceptionCaught")
	static void ConfigTextPaint(Paint dp, Context ctx, boolean bold, float size, int color)
	{
		// Sets a stroke width of 1, the colour, a bold or normal default typeface, and the size in
		// pixels.
		dp.setStrokeWidth(1);
		dp.setColor(color);
		dp.setTypeface(Typeface.create(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL));
		Utils.SetTextSizeInPx(dp, ctx, size);
	}

	static void SetTextSizeInPx(Paint dp, Context ctx, float size)
	{
		// The size is applied unchanged as pixels.
		dp.setTextSize(size);
	}

	static void SetTextSizeInDp(Paint dp, Context ctx, float size)
	{
		// Multiplies by display density: 14 dp at density 2 becomes 28 px.
		dp.setTextSize(size * ctx.getResources().getDisplayMetrics().density);
	}

	static void SetTextSizeInSp(Paint dp, Context ctx, float size)
	{
		// scaledDensity also carries the user's font-scale setting.
		dp.setTextSize(size * ctx.getResources().getDisplayMetrics().scaledDensity);
	}

	static float GetTextHeight(Paint dp)
	{
		// The text size itself serves as the line height in the layout helpers.
		return dp.getTextSize();
	}

	static float GetTextDrawYAnchor(float y, int yanchor, float Asc_Y, float Dec_Y, float Hei_Y)
	{
		// Turns a top edge into a baseline: ascent and descent are taken as magnitudes and the
		// excess of their sum over Hei_Y is split evenly. Example: ascent -28, descent 7, size 32
		// gives h 35 and baseline top + 28 - 1.5 = top + 26.5.
		float a = Asc_Y < 0 ? -Asc_Y : Asc_Y;
		float d = Dec_Y < 0 ? -Dec_Y : Dec_Y;
		float h = a + d;
		int yan = yanchor & YAncMask;
		// A non-zero y anchor first moves the point from the middle or bottom of a Hei_Y-tall box
		// to its top.
		float ys = yan != YAnc0 ? Utils.YAnchorF(Hei_Y, y, yan) : y;
		return ys + a - (h - Hei_Y) * .5f;
	}

	static float GetTextDrawYAnchorEx(float y, int yanchor, Paint dp)
	{
		return GetTextDrawYAnchor(y, yanchor, dp.ascent(), dp.descent(), dp.getTextSize());
	}

	static int GetTextBreakingIndex(CharSequence str, int pos, int remlen, float maxWidth, Paint dp)
	{
		// Binary search for how many characters from pos fit in maxWidth, assuming width grows
		// with length. Example with 10 characters where 6 fit: im 4 fits, 7 fails, 5 fits, 6
		// fails, ending with i0 = 6.
		int i0 = 0;
		int i1 = remlen - 1;

		while (i0 <= i1)
		{
			int im = (i0 + i1) / 2;
			float WA0 = dp.measureText(str, pos, pos + im + 1);
			if (WA0 <= maxWidth)
				i0 = im + 1;
			else
				i1 = im - 1;
		}

		// Returns an absolute end index; pos itself when nothing fits or remlen is 0.
		return pos + i0;
	}

	/**
	 * Scratch for the hard line ends found by SplitStringLines2, guarded by its own lock in
	 * BreakTextEx; the shown code allows up to 256 entries.
	 */
	private final static int[] BreakText_CrlfLineEnds = new int[256];

	static int BreakText(CharSequence srcstr, int apos, int aend, float maxWidth, int[] lineEnds, Paint dp)
	{
		return BreakTextEx(srcstr, apos, aend, maxWidth, null, lineEnds, dp);
	}

	static int BreakTextEx(CharSequence srcstr, int apos, int aend, float maxWidth, float[] maxLineWidth, int[] lineEnds, Paint dp)
	{
		// lineEnds[] receives absolute end indices into srcstr; maxLineWidth[0], if given, the widest line.

		synchronized (Utils.BreakText_CrlfLineEnds)
		{
			final int[] crlfLineEnds = Utils.BreakText_CrlfLineEnds;
			// First splits at CR, LF and CRLF, then wraps each hard line by width.
			int lc0 = SplitStringLines2(srcstr, apos, aend, crlfLineEnds);
			int lc1 = 0;
			float maxW = 0;
			int pos = apos;

			for (int i = 0; i < lc0; i++)
			{
				int EndL = crlfLineEnds[i];

				// pos starts at the previous line's end, which is the break character, so CR and
				// LF are skipped before measuring.
				while (pos < EndL)
				{
					int ch = srcstr.charAt(pos);
					if (!((ch == '\r' || ch == '\n')))
						break;

					pos++;
				}

				// A blank line still produces one entry. Example "a\n\nb": hard ends 1, 2, 4
				// become lines ending at 1, 2 (blank) and 4.
				if (pos == EndL)
					lineEnds[lc1++] = EndL;
				else
				{
					while (pos < EndL)
					{
						// i1 is an absolute index, used both as this line's end and as the next
						// line's start. A character wider than maxWidth still takes a line.
						int i1 = Math.max(GetTextBreakingIndex(srcstr, pos, EndL - pos, maxWidth, dp), pos + 1);
						if (maxLineWidth != null)
						{
							float lineW = dp.measureText(srcstr, pos, i1);
							if (lineW > maxW)
								maxW = lineW;
						}
						lineEnds[lc1++] = i1;
						pos = i1;
					}
				}

				// Any break characters left at the end of the hard line are passed over.
				pos = EndL;
			}

			// maxLineWidth is written only when given; blank lines add no width.
			if (maxLineWidth != null)
				maxLineWidth[0] = maxW;

			return lc1;
		}
	}

	@SuppressWarnings("ProhibitedExceptionCaught")
	static String[] SplitStringLines__(String str)
	{
		// Splits on CR, LF or CRLF: "a\r\nb\nc" gives {"a", "b", "c"}. A trailing break adds no
		// empty last line, and an empty string yields an empty array.
		int strl = str.length();
		ArrayList<String> strs = new ArrayList<>(20);

		int ix = 0;
		int jx = 0;
		while (ix < strl)
		{
			char ch = str.charAt(ix);
			if (ch == '\r' || ch == '\n')
			{
				strs.add(str.substring(jx, ix));

				ix++;
				// A CR directly followed by LF counts as one break.
				if (ch == '\r' && ix < strl && str.charAt(ix) == '\n')
					ix++;

				jx = ix;
			} else
				ix++;
		}

		// A string without breaks is returned as the same String object instead of a substring.
		if (ix > jx)
			strs.add(jx == 0 ? str : str.substring(jx, ix));

		return strs.toArray(new String[strs.size()]);
	}

	static int SplitStringLines__(String str, String[] strs)
	{
		int strl = str.length();
		// Same splitting rules, writing into the caller's array, which must be large enough for
		// every line; returns the count.
		int lc5 = 0;

		int ix = 0;
		int jx = 0;
		while (ix < strl)
		{
			char ch = str.charAt(ix);
			if (ch == '\r' || ch == '\n')
			{
				strs[lc5++] = str.substring(jx, ix);

				ix++;
				if (ch == '\r' && ix < strl && str.charAt(ix) == '\n')
					ix++;

				jx = ix;
			} else
				ix++;
		}

		if (ix > jx)
			strs[lc5++] = jx == 0 ? str : str.substring(jx, ix);

		return lc5;
	}

	/**
	 * Shared scratch for the array-returning SplitStringLines2, guarded by its own lock.
	 */
	private static final int[] SplitStringLines2_LineEnds = new int[128];

	static int[] SplitStringLines2(CharSequence str)
	{
		return SplitStringLines2(str, 0, str.length());
	}

	static int[] SplitStringLines2(CharSequence str, int pos, int end)
	{
		int ix = pos;
		int lc5 = 0;
		synchronized (Utils.SplitStringLines2_LineEnds)
		{
			final int[] lineEnds = Utils.SplitStringLines2_LineEnds;
			while (ix < end)
			{
				char ch = str.charAt(ix);
				if (ch == '\r' || ch == '\n')
				{
					// Records the index of the break character itself, which is the exclusive end
					// of the line's text.
					lineEnds[lc5++] = ix;

					ix++;
					if (ch == '\r' && ix < end && str.charAt(ix) == '\n')
						ix++;

					pos = ix;
				} else
					ix++;
			}

			// The final line is recorded only if text follows the last break, so "a\n" gives {1}.
			if (ix > pos)
				lineEnds[lc5++] = ix;

			// Copies the ends into a fresh array so the caller keeps no reference to the shared
			// scratch.
			int[] lens = new int[lc5];
			System.arraycopy(lineEnds, 0, lens, 0, lc5);
			return lens;
		}
	}

	static int SplitStringLines2(CharSequence str, int[] lens)
	{
		return SplitStringLines2(str, 0, str.length(), lens);
	}

	static int SplitStringLines2(CharSequence str, int pos, int end, int[] lens)
	{
		// Same scan writing into the caller's array; returns the number of line ends.
		int ix = pos;
		int lc5 = 0;
		while (ix < end)
		{
			char ch = str.charAt(ix);
			if (ch == '\r' || ch == '\n')
			{
				lens[lc5++] = ix;

				ix++;
				if (ch == '\r' && ix < end && str.charAt(ix) == '\n')
					ix++;

				pos = ix;
			} else
				ix++;
		}

		if (ix > pos)
			lens[lc5++] = ix;

		return lc5;
	}

	static void DrawTextMulti__(Canvas g, float x, float y, int anchor, String str, float linespc, Paint dp)
	{
		// Splits into the shared 128-entry LinesForMultilineText and draws while still holding its
		// lock, since the array is overwritten by the next call.
		synchronized (Utils.LinesForMultilineText)
		{
			final String[] lines;
			lines = LinesForMultilineText;
			int lc = SplitStringLines__(str, lines);
			DrawTextMulti(g, x, y, anchor, lines, lc, linespc, dp);
		}
	}

	static void DrawTextMulti__(Canvas g, float x, float y, int anchor, String[] lines, float linespc, Paint dp)
	{
		// Forces left alignment because x offsets are computed here; the caller's alignment is
		// restored at the end.
		Paint.Align oldstt = dp.getTextAlign();
		dp.setTextAlign(Paint.Align.LEFT);

		float textX = x;
		float textY = y;

		float textH0 = Utils.GetTextHeight(dp);
		float textH1 = textH0 * linespc;

		int lc = lines.length;
		// Block height counts full spacing for every line but only the text height for the last: 3
		// lines, size 20, spacing 1.5 gives 90 - 10 = 80.
		float textHS = lc * textH1;

		// Moves to the block's top for the y anchor, then down to the first baseline.
		textY = Utils.YAnchorF(textHS - (textH1 - textH0), textY, anchor);
		textY = Utils.GetTextDrawYAnchorEx(textY, YAnc0, dp);

		int xan = anchor & XAncMask;
		for (String line : lines)
		{
			float ty = textY;
			// A non-zero x anchor shifts each line by half or all of its own rounded width.
			float tx = xan != XAnc0 ? Utils.XAnchorF(Utils.Round(dp.measureText(line, 0, line.length())), textX, anchor) : textX;
			if (line.length() > 0)
				g.drawText(line, tx, ty, dp);
			textY += textH1;
		}
		dp.setTextAlign(oldstt);
	}

	private final static int[] DrawTextMultiRect_LineEnds = new int[128];

	static void DrawTextMultiRect(Canvas g, float sx, float sy, float fx, float fy, int anchor, CharSequence str, float linespc, Paint dp)
	{
		// Draws the whole string wrapped inside the box from sx,sy to fx,fy.
		DrawTextMultiRect(g, sx, sy, fx, fy, anchor, str, 0, str.length(), linespc, dp);
	}

	static void DrawTextMultiRect(Canvas g, float sx, float sy, float fx, float fy, int anchor, CharSequence str, int strP, int strE, float linespc, Paint dp)
	{
		synchronized (Utils.DrawTextMultiRect_LineEnds)
		{
			final Paint.Align oldstt = dp.getTextAlign();
			final float textHeight = Utils.GetTextHeight(dp);
			final float lineSpacing = textHeight * linespc;

			// Lines wrap at the box width fx - sx into the shared 128-entry end array held under
			// this lock.
			int lc = Utils.BreakText(str, strP, strE, fx - sx, Utils.DrawTextMultiRect_LineEnds, dp);
			// Same height rule as the other multiline helpers: spacing between lines plus one text
			// height.
			float fullHeight = lineSpacing * (lc - 1) + textHeight;
			float fullY = 0;

			int xan = anchor & XAncMask;
			int yan = anchor & YAncMask;

			// Top, centre or bottom alignment of the whole block inside the box.
			if (yan == YAnc0)
				fullY = sy;
			else if (yan == YAncH)
				fullY = (sy + fy) * .5f - fullHeight * .5f;
			else
				fullY = fy - fullHeight;

			float thisY = Utils.GetTextDrawYAnchorEx(fullY, YAnc0, dp);
			float thisX;

			// With the flag set, Paint's own alignment does horizontal placement from the left
			// edge, midpoint or right edge; otherwise each line is measured below.
			if (DrawTextMultiRect_UseApiAlignH)
			{
				Paint.Align apiah;
				if (xan == XAnc0)
				{
					apiah = Paint.Align.LEFT;
					thisX = sx;
				} else if (xan == XAncH)
				{
					apiah = Paint.Align.CENTER;
					thisX = (sx + fx) * .5f;
				} else
				{
					apiah = Paint.Align.RIGHT;
					thisX = fx;
				}
				dp.setTextAlign(apiah);
			} else
			{
				dp.setTextAlign(Paint.Align.LEFT);
				thisX = 0;
			}

			for (int i = 0; i < lc; i++)
			{
				int yj = Utils.DrawTextMultiRect_LineEnds[i];

				// strP sits on the previous line's break, so leading CR and LF are skipped before
				// drawing.
				while (strP < yj)
				{
					int ch = str.charAt(strP);
					if (!(ch == '\r' || ch == '\n'))
						break;

					strP++;
				}

				// Blank lines draw nothing but still advance thisY below.
				if (strP < yj)
				{
					if (!DrawTextMultiRect_UseApiAlignH)
					{
						if (xan == XAnc0)
							thisX = sx;
						else
						{
							float line_width = dp.measureText(str, strP, yj);
							if (xan == XAncH)
								thisX = (sx + fx) * .5f - line_width * .5f;
							else
								thisX = fx - line_width;
						}
					}

					// draw thisline
					g.drawText(str, strP, yj, thisX, thisY, dp);
				}

				strP = yj;
				thisY += lineSpacing;
			}
			dp.setTextAlign(oldstt);
		}
	}

	// NOTE: use api setting of align-h as default.
	private static boolean DrawTextMulti2_UseApiAlignH = true;
	/**
	 * Each flag chooses between Paint.Align (true) and measuring each line to place it (false) for
	 * its group of helpers.
	 */
	private static boolean DrawTextMultiRect_UseApiAlignH = true;
	private static boolean DrawTextSingle_UseApiAlignH = true;

	/**
	 * Shared line-end scratch for the single-argument DrawTextMulti2, guarded by its own lock.
	 */
	private final static int[] DrawTextMulti2_LineEnds = new int[128];

	static void DrawTextMulti2(Canvas g, float x, float y, int anchor, CharSequence str, float linespc, Paint dp)
	{
		synchronized (Utils.DrawTextMulti2_LineEnds)
		{
			final int[] sepPos = Utils.DrawTextMulti2_LineEnds;
			int line_cnt = SplitStringLines2(str, sepPos);
			DrawTextMulti2(g, x, y, anchor, str, sepPos, line_cnt, linespc, dp);
		}
	}

	static void DrawTextMulti2(Canvas g, float x, float y, int anchor, CharSequence str, int[] sepPos, int line_count, float linespc, Paint dp)
	{
		Paint.Align oldstt = dp.getTextAlign();

		float textX = x;
		float textY = y;

		{
			int beg_pos = 0;
			int lc1 = line_count;

			float textH0 = Utils.GetTextHeight(dp);
			float textH1 = textH0 * linespc;

			// Same block-height and baseline rules as DrawTextMulti__.
			textY = Utils.YAnchorF(lc1 * textH1 - (textH1 - textH0), textY, anchor);
			textY = Utils.GetTextDrawYAnchor(textY, YAnc0, dp.ascent(), dp.descent(), dp.getTextSize());

			// 0x03 is XAncMask.
			int xan = anchor & 0x03;

			Paint.Align apiah = Paint.Align.LEFT;
			if (DrawTextMulti2_UseApiAlignH)
			{
				if (xan == XAnc0)
					apiah = Paint.Align.LEFT;
				else if (xan == XAncH)
					apiah = Paint.Align.CENTER;
				else
					apiah = Paint.Align.RIGHT;
			}

			if (oldstt != apiah)
				dp.setTextAlign(apiah);

			// Equal strings map to the same cached char array, so redrawing the same text avoids a
			// copy each frame.
			char[] cstr = Utils.CachedCharArray.Get(str.toString());

			for (int i = 0; i < lc1; i++)
			{
				int end_pos = sepPos[i];
				// Skips the break characters that begin each segment after the first.
				while (beg_pos < end_pos)
				{
					char ch = cstr[beg_pos];
					if (!((ch == '\r' || ch == '\n')))
						break;

					beg_pos++;
				}

				if (beg_pos < end_pos)
				{
					if (DrawTextMulti2_UseApiAlignH)
						g.drawText(cstr, beg_pos, end_pos - beg_pos, textX, textY, dp);
					else
					{
						float tx = xan != XAnc0 ? Utils.XAnchorF(Utils.Round(dp.measureText(cstr, beg_pos, end_pos - beg_pos)), textX, anchor) : textX;
						g.drawText(cstr, beg_pos, end_pos - beg_pos, tx, textY, dp);
					}
				}

				beg_pos = end_pos;
				textY += textH1;
			}

			if (oldstt != apiah)
				dp.setTextAlign(oldstt);
		}
	}

	/**
	 * Shared line storage for DrawTextMulti__, used only under its lock.
	 */
	private static final String[] LinesForMultilineText = new String[128];

	static void DrawTextMulti(Canvas g, float x, float y, int anchor, String[] lines, int line_count, float linespc, Paint dp)
	{
		Paint.Align oldstt = dp.getTextAlign();

		float textX = x;
		float textY = y;

		float textH0 = Utils.GetTextHeight(dp);
		float textH1 = textH0 * linespc;

		textY = Utils.YAnchorF(line_count * textH1 - (textH1 - textH0), textY, anchor);
		textY = Utils.GetTextDrawYAnchor(textY, YAnc0, dp.ascent(), dp.descent(), dp.getTextSize());

		int xan = anchor & 0x03;

		{
			Paint.Align apiah;
			// Uses the DrawTextMulti2 flag to choose between Paint alignment and measured offsets.
			if (DrawTextMulti2_UseApiAlignH)
			{
				if (xan == XAnc0)
					apiah = Paint.Align.LEFT;
				else if (xan == XAncH)
					apiah = Paint.Align.CENTER;
				else
					apiah = Paint.Align.RIGHT;
			} else
				apiah = Paint.Align.LEFT;

			dp.setTextAlign(apiah);
		}

		for (int i = 0; i < line_count; i++)
		{
			String line = lines[i];
			// Empty lines draw nothing but still take their line height.
			if (line.length() > 0)
			{
				if (DrawTextMulti2_UseApiAlignH)
					g.drawText(line, textX, textY, dp);
				else
				{
					float tx = xan != XAnc0 ? Utils.XAnchorF(Utils.Round(dp.measureText(line, 0, line.length())), textX, anchor) : textX;
					g.drawText(line, tx, textY, dp);
				}
			}

			textY += textH1;
		}

		dp.setTextAlign(oldstt);
	}

	static void DrawTextSingle(Canvas g, float x, float y, int anchor, String str, Paint dp)
	{
		DrawTextSingle(g, x, y, anchor, str, 0, str.length(), dp);
	}

	static void DrawTextSingle(Canvas g, float x, float y, int anchor, String str, int strP, int strC, Paint dp)
	{
		// Nothing is drawn for an empty string, and the Paint is left as it was.
		if (str.length() <= 0)
			return;

		Paint.Align oldstt = dp.getTextAlign();

		float textX = x;
		float textY = y;

		float textH0 = Utils.GetTextHeight(dp);
		float textH1 = textH0;

		// A single line's box is one text size tall for the y anchor.
		textY = Utils.YAnchorF(textH1, textY, anchor);
		textY = Utils.GetTextDrawYAnchor(textY, YAnc0, dp.ascent(), dp.descent(), dp.getTextSize());

		int xan = anchor & 0x03;

		if (DrawTextSingle_UseApiAlignH)
		{
			Paint.Align apiah;
			if (xan == XAnc0)
				apiah = Paint.Align.LEFT;
			else if (xan == XAncH)
				apiah = Paint.Align.CENTER;
			else
				apiah = Paint.Align.RIGHT;

			dp.setTextAlign(apiah);
		} else
		{
			dp.setTextAlign(Paint.Align.LEFT);
			if (xan != XAnc0)
				textX = Utils.XAnchorF(Utils.Round(dp.measureText(str, strP, strP + strC)), textX, anchor);
		}

		// strP is the start and strC the count, so the end index passed is strP + strC.
		g.drawText(str, strP, strP + strC, textX, textY, dp);

		dp.setTextAlign(oldstt);
	}

	/**
	 * Off by default, so the DrawPosText helpers draw one character at a time.
	 */
	private static boolean DrawPosText_UseApi = false;

	static void DrawPosText(Canvas g, String str, float[] positions, Paint dp)
	{
		if (Utils.DrawPosText_UseApi)
			g.drawPosText(str, positions, dp);
		else
			Utils.DrawPosText(g, str, 0, str.length(), positions, dp);
	}

	static void DrawPosText(Canvas g, char[] str, int srcStart, int srcCnt, float[] positions, Paint dp)
	{
		// positions holds x, y pairs: character i is drawn at positions[2i] and positions[2i + 1],
		// counted from the start of positions whatever srcStart is.
		if (Utils.DrawPosText_UseApi)
			g.drawPosText(str, srcStart, srcCnt, positions, dp);
		else
			for (int i = 0; i < srcCnt; i++)
				g.drawText(str, srcStart + i, 1, positions[0 + (i + i)], positions[0 + (i + i) + 1], dp);
	}

	static void DrawPosText(Canvas g, CharSequence str, int srcStart, int srcCnt, float[] positions, Paint dp)
	{
		// The API path passes a whole String straight through; any other range goes through the
		// cached char array.
		if (Utils.DrawPosText_UseApi)
			if (str instanceof String && srcStart == 0 && srcCnt == str.length())
				DrawPosText(g, (String) str, positions, dp);
			else
				DrawPosText(g, Utils.CachedCharArray.Get(str.toString()), srcStart, srcCnt, positions, dp);
		else
			for (int i = 0; i < srcCnt; i++)
				g.drawText(str, srcStart + i, srcStart + i + 1, positions[0 + (i + i)], positions[0 + (i + i) + 1], dp);
	}

	static void DrawBitmap(Canvas g, Bitmap bmp, Paint dp, float x, float y, int anchor)
	{
		// Anchor bits shift by half or all of the bitmap's size; the offset is integer arithmetic,
		// so a 101-wide bitmap centred shifts by 50.
		g.drawBitmap(bmp, x - bmp.getWidth() * ((anchor & 0x03) >>> 0) / (2), y - bmp.getHeight() * ((anchor & 0x30) >>> 4) / (2), dp);
	}

	static void DrawBitmapXformEx(Canvas g, Bitmap bmp, Paint dp, float cx, float cy, float fx, float fy, float scaleX, float scaleY, float atg)
	{
		int bw = bmp.getWidth();
		int bh = bmp.getHeight();

		g.save();
		// Transforms apply in the order translate, scale, rotate, so scale and rotation pivot on
		// cx, cy; the angle is in degrees.
		g.translate(cx, cy);

		if (scaleX != 1 || scaleY != 1)
			g.scale(scaleX, scaleY);

		if (atg != 0)
			g.rotate(atg);

		// Draws so the point at fraction fx, fy of the bitmap lands on the pivot; 0.5, 0.5 centres
		// it.
		g.drawBitmap(bmp, fx * (-bw), fy * (-bh), dp);

		g.restore();
	}

	static void DrawBitmapXform(Canvas g, Bitmap bmp, Paint dp, float cx, float cy, float scaleX, float scaleY, float atg)
	{
		// Centres the bitmap on cx, cy.
		DrawBitmapXformEx(g, bmp, dp, cx, cy, .5f, .5f, scaleX, scaleY, atg);
	}

	static void DrawMixedBeginEx(Canvas gCurrent, Bitmap bmpCurrent, Canvas gMixed, Bitmap bmpMixed, Paint dp, int left, int top, int right, int bottom)
	{
		// Copies the current bitmap into the mixed canvas, clipped to the rectangle, at full
		// alpha; drawing then happens on gMixed and DrawMixedEndEx blends it back.
		dp.setAlpha(255);
		gMixed.save();
		gMixed.clipRect(left, top, right, bottom);
		gMixed.drawBitmap(bmpCurrent, 0, 0, dp);
		gMixed.restore();
	}

	static void DrawMixedBegin(Canvas gCurrent, Bitmap bmpCurrent, Canvas gMixed, Bitmap bmpMixed, Paint dp)
	{
		// Unclipped version of the copy step; dp keeps alpha 255 afterwards.
		dp.setAlpha(255);
		gMixed.drawBitmap(bmpCurrent, 0, 0, dp);
	}

	static void DrawMixedEndEx(Canvas gCurrent, Bitmap bmpCurrent, Canvas gMixed, Bitmap bmpMixed, Paint dp, int left, int top, int right, int bottom, int alpha)
	{
		// Blends the mixed bitmap back onto the current canvas at the given alpha within the
		// rectangle; dp keeps that alpha afterwards.
		dp.setAlpha(alpha);
		gCurrent.save();
		gCurrent.clipRect(left, top, right, bottom);
		gCurrent.drawBitmap(bmpMixed, 0, 0, dp);
		gCurrent.restore();
	}

	static void DrawMixedEnd(Canvas gCurrent, Bitmap bmpCurrent, Canvas gMixed, Bitmap bmpMixed, Paint dp, int alpha)
	{
		// An alpha of 0 or less skips the blend entirely.
		if (alpha > 0)
		{
			dp.setAlpha(alpha);
			gCurrent.drawBitmap(bmpMixed, 0, 0, dp);
		}
	}

	// #######
	// ###  @ Common

	// ###### 
	// ### Device
	static boolean IsEmulator()
	{
		// Tests Build.PRODUCT for the listed substrings in both lower and upper case.
		return Build.PRODUCT.contains("google_sdk") || Build.PRODUCT.contains("GOOGLE_SDK") || Build.PRODUCT.contains("sdk_x86") || Build.PRODUCT.contains("SDK_X86");
	}

	// ######
	// ### Thread

	static boolean IsMainThread()
	{
		// True only when called on the main looper's thread.
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	static void RunOnMainThread(Handler MainHandler, Runnable RunnableA)
	{
		// Runs inline on the handler's own thread; elsewhere it is posted and runs later, after
		// this method has returned.
		if (MainHandler.getLooper().getThread() == Thread.currentThread())
			RunnableA.run();
		else
			MainHandler.post(RunnableA);
	}

	// ########
	// ### I/O

	private static final int ResourceOutput_Exists = 0;
	/**
	 * Selects what GetResourceCore returns: a Boolean for existence, an open InputStream, or the
	 * full byte contents.
	 */
	private static final int ResourceOutput_Stream = 1;
	private static final int ResourceOutput_Buffer = 2;

	private static Object GetResourceCore(Context ctx, String mpfile, int output_case, boolean check_mp3) throws Exception
	{
		// TLog.enter is paired with TLog.leave in the outer finally on every exit path.
		TLog.enter("Res@" + mpfile, false);

		try
		{
			if (check_mp3 && mpfile.endsWith(".mp3"))
				mpfile.lastIndexOf('.', mpfile.length() - 5);

			InputStream java_stream;

			// Read external first
			try
			{
				// The external files directory is tried first; any failure to open falls through
				// to assets.
				File exfir = ctx.getExternalFilesDir(null);
				java_stream = new FileInputStream(new File(exfir, mpfile));
			} catch (Exception ignored)
			{
				java_stream = null;
			}

			if (java_stream != null)
			{
				try
				{
					if (Config.logging)
						TLog.i("from exdir, raw");
					// An existence check closes the file it opened before answering.
					if (output_case == Utils.ResourceOutput_Exists)
					{
						Utils.ForceClose(java_stream);
						return true;
					}
				} catch (Exception ignored)
				{
				}
			}

			if (java_stream == null)
			{
				try
				{
					// Read asset secondly
					AssetManager am = ctx.getAssets();
					// The existence check opens and closes the asset instead of reading it.
					if (output_case == Utils.ResourceOutput_Exists)
						am.open(mpfile).close();
					else
						java_stream = am.open(mpfile);

					if (Config.logging)
						TLog.i("from asset, raw");
					// In the asset existence case java_stream is still null; ForceClose accepts
					// null.
					if (output_case == Utils.ResourceOutput_Exists)
					{
						Utils.ForceClose(java_stream);
						return true;
					}
				} catch (Exception ignored)
				{
				}
			}

			// A missing resource answers false for an existence check and throws
			// FileNotFoundException otherwise; in the stream case the open stream is returned and
			// the caller must close it.
			if (java_stream == null)
			{
				if (Config.logging)
					TLog.i("not found.");
				if (output_case == Utils.ResourceOutput_Exists)
				{
					return false;
				} else
					throw new FileNotFoundException(mpfile + " not found.");
			} else if (output_case == Utils.ResourceOutput_Stream)
				return java_stream;

			try
			{
				// The buffer case reads everything and always closes the stream in the finally
				// below.
				return Utils.ReadFully(java_stream);
			} catch (Exception ex)
			{
				if (Config.logging)
					TLog.logException(ex);
				throw ex;
			} finally
			{
				Utils.ForceClose(java_stream);
			}
		} finally
		{
			TLog.leave();
		}
	}

	static boolean IsResourceEx(Context ctx, String mpfile, boolean adv)
	{
		try
		{
			// The core returns a Boolean in this mode, unboxed here; any exception counts as
			// absent.
			return (boolean) GetResourceCore(ctx, mpfile, Utils.ResourceOutput_Exists, adv);
		} catch (Exception ex)
		{
			if (Config.logging)
				TLog.logException(ex);
			return false;
		}
	}

	static boolean IsResource(Context ctx, String mpfile)
	{
		// Passes true for the last flag.
		return IsResourceEx(ctx, mpfile, true);
	}

	static InputStream GetResourceAsStreamEx(Context ctx, String mpfile, boolean adv) throws Exception
	{
		// The returned stream is open and must be closed by the caller, as GetBitmapA does.
		return (InputStream) GetResourceCore(ctx, mpfile, Utils.ResourceOutput_Stream, adv);
	}

	static InputStream GetResourceAsStream(Context ctx, String mpfile) throws Exception
	{
		return GetResourceAsStreamEx(ctx, mpfile, true);
	}

	static byte[] GetResourceEx(Context ctx, String mpfile, boolean adv)
	{
		try
		{
			// Failures are logged when logging is on and reported as null.
			return (byte[]) GetResourceCore(ctx, mpfile, Utils.ResourceOutput_Buffer, adv);
		} catch (Exception ex)
		{
			if (Config.logging)
				TLog.logException(ex);
			return null;
		}
	}

	static byte[] GetResource(Context ctx, String mpfile)
	{
		return GetResourceEx(ctx, mpfile, true);
	}

	static String GetResourceString(Context ctx, String mpfile)
	{
		// The bytes are decoded with the platform's default charset.
		byte[] qBin = Utils.GetResource(ctx, mpfile);
		if (qBin == null)
			return null;
		else
			return new String(qBin);
	}

	static String CodeUUID_L1(String PlainUUID, boolean Encode)
	{
		// Each hex digit is chained with the previous coded digit, seeded by the length.
		int len = PlainUUID.length();
		StringBuilder sb = new StringBuilder(len);
		// Digits map to 0..9 and 'a'..'f' to 10..15; each output is 15 - ((digit + prev) mod 16)
		// written as a letter 'a'..'p'. Example "1": prev 1, (1 + 1) = 2, 15 - 2 = 13, output "n".
		int prev = len & 0xf;

		if (Encode)
		{
			for (int i = 0; i < len; i++)
			{
				int dv = PlainUUID.charAt(i);
				if (dv >= '0' && dv <= '9')
					dv -= '0';
				else
					dv = dv - 'a' + 10;

				prev = ~((dv + prev) & 0xf) & 0xf;
				sb.append((char) ('a' + prev));
			}
		} else
		{
			for (int i = 0; i < len; i++)
			{
				int ev = PlainUUID.charAt(i) - 'a';
				// Undoes the encoding using the coded character as the next prev: 'n' gives ev 13,
				// 15 - 13 = 2, (2 + 16 - 1) mod 16 = 1, output '1'.
				int dv = ((~ev & 0xf) + 16 - prev) & 0xf;

				char ch;
				if (dv < 10)
					ch = (char) ('0' + dv);
				else
					ch = (char) ('a' + dv - 10);

				sb.append(ch);
				prev = ev;
			}
		}

		return sb.toString();
	}

	static String CodeUUID_L2(String PlainUUID, boolean Encode)
	{
		// Encode: [len,str] is reversed and converted from base 20 to base 16.
		// Decode: the reverse, padding with '0' up to the stored length.

		if (Encode)
		{
			String vs = PlainUUID;

			// Example "a0": prefixed "02a0", reversed "0a20", read in base 20 as 4040 (the leading
			// 0 adds nothing), written in base 16 as "fc8".
			String rs0 = String.format(Locale.US, "%02x", vs.length()) + vs;
			StringBuilder v16 = new StringBuilder(rs0);
			v16.reverse();

			BigDecimal d10 = Utils.BigDecimalFromBaseString(v16.toString(), 0x14);
			String eUUID = Utils.BigDecimalToBaseString(d10, 16);
			return eUUID;
		} else
		{
			BigDecimal d10 = Utils.BigDecimalFromBaseString(PlainUUID, 16);
			String v16 = Utils.BigDecimalToBaseString(d10, 0x14);

			StringBuilder v16b = new StringBuilder(v16);
			v16b.reverse();

			String rs0 = v16b.toString();
			// Decoding "fc8" gives base 20 "a20", reversed "02a": length 2 from "02" and text "a".
			String rs1 = rs0.substring(0, 2);
			String rs2 = rs0.substring(2);
			int rc4 = Integer.parseInt(rs1, 16);
			int rc3 = rs2.length();

			// Zeros lost from the end of the original text are restored by padding with '0': "a"
			// becomes "a0".
			if (rc3 == rc4)
			{
				TLog.v("LEN_EQ");
				return rs2;
			} else
			{
				StringBuilder sb1 = new StringBuilder(rc4);
				sb1.append(rs2);
				int addc = rc4 - rc3;
				TLog.v("LEN_NEQ, Req=" + rc4 + ", Now=" + rc3 + ", Add=" + addc);
				for (int i = 0; i < addc; i++)
					sb1.append('0');

				return sb1.toString();
			}
		}
	}

	static String CorrectUUID(String realUUID, boolean SmallDec)
	{
		if (realUUID == null)
			return null;

		// These exact values are treated as no id.
		if ("9774d56d682e549c".equals(realUUID))
			return null;

		if ("null".equals(realUUID))
			return null;

		int len = realUUID.length();
		StringBuilder sb = new StringBuilder(32);

		boolean zx = false;
		boolean hx = false;

		for (int i = 0; i < len; i++)
		{
			char ch = realUUID.charAt(i);

			boolean digit = ch >= '0' && ch <= '9';

			// Non-digits are lower-cased by setting bit 0x20, so 'A' becomes 'a'.
			if (!digit)
				ch = (char) (ch | 0x20);

			if (!(digit || ch >= 'a' && ch <= 'f'))
			{
				// letters beyond hex reject the id; other characters are skipped
				if (ch >= 'g' && ch <= 'z')
					return null;
				continue;
			}

			// zx records any non-zero digit and hx any hex letter; an empty or all-zero result
			// returns null below.
			if (!zx && ch != '0')
				zx = true;
			if (!hx && !digit)
				hx = true;

			sb.append(ch);
		}

		if (!zx)
			return null;

		String corrected = sb.toString();
		// With SmallDec, an all-decimal id is read as a decimal number and rewritten in hex:
		// "1234" becomes "4d2".
		if (SmallDec && !hx)
			corrected = Utils.BigDecimalToBaseString(new BigDecimal(corrected), 0x10);

		return corrected;
	}

	static BigDecimal BigDecimalFromBaseString(CharSequence str, int base)
	{
		// Digits 0-9 and letters a-z (either case) give values 0..35; an empty string gives zero.
		BigDecimal v = BigDecimal.ZERO;
		int cnt = str.length();
		if (cnt == 0)
			return v;

		BigDecimal wbase = BigDecimal.valueOf(base);

		for (int i = 0; i < cnt; i++)
		{
			int dv;
			{
				char ch = str.charAt(i);
				if (ch >= '0' && ch <= '9')
					dv = ch - '0';
				else
				{
					ch = (char) (ch | 0x20);
					if (ch >= 'a' && ch <= 'z')
						dv = 10 + (ch - 'a');
					else
						dv = -1;
				}
			}

			// Characters whose value is not below the base are skipped silently rather than
			// rejected.
			if (dv >= 0 && dv < base)
				v = v.multiply(wbase).add(BigDecimal.valueOf(dv));
		}

		return v;
	}

	static String BigDecimalToBaseString(BigDecimal v, int base)
	{
		BigDecimal one = BigDecimal.ONE;
		BigDecimal wbase = BigDecimal.valueOf(base);
		StringBuilder sb = new StringBuilder();

		// Repeatedly takes the remainder and quotient; a value below 1 produces an empty string,
		// and 255 in base 16 gives "ff".
		while (v.compareTo(one) >= 0)
		{
			int i = v.remainder(wbase).intValue();
			v = v.divideToIntegralValue(wbase);

			char ch;
			if (i < 10)
				ch = (char) ('0' + i);
			else
				ch = (char) ('a' + i - 10);

			sb.append(ch);
		}

		return sb.reverse().toString();
	}

	static String GetUUID(Context context)
	{
		return Utils.GetUUIDEx(context, 2);
	}

	static String GetUUIDEx(Context context, int level)
	{
		// Reads ANDROID_ID and normalises it through CorrectUUID without decimal conversion.
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String toret = Utils.CorrectUUID(androidId, false);

		// Level 0 keeps the normalised id, level 1 applies CodeUUID_L1, and any higher level
		// applies CodeUUID_L2.
		if (level > 0)
		{
			if (level == 1)
				toret = Utils.CodeUUID_L1(toret, true);
			else
				toret = Utils.CodeUUID_L2(toret, true);
		}

		if (Config.logging)
			TLog.i("[UUID] FINAL: " + toret);
		return toret;
	}

	static int GetAppVersionCode(Context ctx)
	{
		try
		{
			String vnam = ctx.getPackageName();
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(vnam, 0);
			// Any failure returns -1.
			return pi.versionCode;
		} catch (Exception ex)
		{
			if (Config.logging)
				TLog.logException(ex);
			return -1;
		}
	}

	static String GetAppVersionText(Context ctx, boolean nameOnly)
	{
		try
		{
			String vnam = ctx.getPackageName();
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(vnam, 0);

			int vcode = pi.versionCode;
			String vname = pi.versionName.trim();

			// nameOnly returns just the trimmed name; otherwise the code followed by the name in
			// parentheses.
			if (nameOnly)
				return vname;
			else
				return vcode + "(" + vname + ")";
		} catch (Exception ex)
		{
			if (Config.logging)
				TLog.logException(ex);
			return "(Unknown)";
		}
	}

	static String GetOSVersionText()
	{
		int sdkver = Build.VERSION.SDK_INT;
		String rel_ver = Build.VERSION.RELEASE;
		// Formats as release, then "(SDK", the API level and ")".
		return rel_ver + "(SDK" + sdkver + ")";
	}

	static String GetModelText()
	{
		String manu = Build.MANUFACTURER.trim();
		String mode = Build.MODEL.trim();
		// When the model already begins with the manufacturer, compared ignoring case, that prefix
		// is removed so the name is not repeated.
		if (mode.toLowerCase(Locale.US).startsWith(manu.toLowerCase(Locale.US)))
			mode = mode.substring(manu.length()).trim();
		return manu + " " + mode;
	}

	static String CalcMD5(String text)
	{
		// The text is hashed as bytes in the platform default charset, and the bytes from
		// Base16Crypto.Encrypt become the returned String.
		byte[] hex = Base16Crypto.Encrypt(Utils.CalcMD5(text.getBytes()), false, false);
		return new String(hex);
	}

	static byte[] CalcMD5(byte[] data)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(data);
			return md.digest();
		} catch (Exception ex)
		{
			if (Config.logging)
				TLog.logException(ex);
			// An empty array is returned if MD5 cannot be computed.
			return new byte[0];
		}
	}

	// ########
	// ### JSON

	static void JsonPut(JSONObject obj, String key, Object value) throws JSONException
	{
		// Null is stored as JSONObject.NULL so the key stays present; org.json's put with null
		// would remove it.
		obj.put(key, value == null ? JSONObject.NULL : value);
	}

	static Object JsonGetObject(JSONObject obj, String key) throws JSONException
	{
		// isNull is true both for a missing key and for JSONObject.NULL, so both read as null.
		return obj.isNull(key) ? null : obj.get(key);
	}

	static String JsonGetString(JSONObject obj, String key) throws JSONException
	{
		return obj.isNull(key) ? null : obj.getString(key);
	}

	static boolean JsonGetBool(JSONObject obj, String key, boolean def) throws JSONException
	{
		// Missing or null keys yield def; a present value of the wrong type still throws
		// JSONException.
		return !obj.isNull(key) ? obj.getBoolean(key) : def;
	}

	static int JsonGetI32(JSONObject obj, String key, int def) throws JSONException
	{
		return !obj.isNull(key) ? obj.getInt(key) : def;
	}

	static long JsonGetI64(JSONObject obj, String key, long def) throws JSONException
	{
		return !obj.isNull(key) ? obj.getLong(key) : def;
	}

	static float JsonGetF32(JSONObject obj, String key, float def) throws JSONException
	{
		// Read as double and narrowed to float.
		return !obj.isNull(key) ? (float) obj.getDouble(key) : def;
	}

	static double JsonGetF64(JSONObject obj, String key, double def) throws JSONException
	{
		return !obj.isNull(key) ? obj.getDouble(key) : def;
	}

	static CharBuffer BytesToChars(byte[] bytes)
	{
		try
		{
			// A fresh decoder reports malformed input as an exception, so invalid UTF-8 falls
			// through to the lenient decoder below.
			return Charset.forName("UTF-8").newDecoder().decode(ByteBuffer.wrap(bytes));
		} catch (Exception ignored)
		{
		}

		// The fallback never throws on malformed bytes.
		return BytesToChars2(bytes, 0, bytes.length);
	}

	/**
	 * Decodes lead bytes 110xxxxx, 1110xxxx and 11110xxx by taking 6 bits from each following
	 * byte. Any other byte at or above 0x80, or a lead byte cut off by the end, becomes '?'.
	 * Example: 0xC3 0xA9 gives 0xE9.
	 */
	static CharBuffer BytesToChars2(byte[] bytes, int StartIndex, int Length)
	{
		int lst = StartIndex;
		int len = Length;

		// Each output char consumes at least one input byte, so a capacity of Length is enough;
		// the buffer is flipped before returning so it reads from its start.
		CharBuffer cbf = CharBuffer.allocate(len);
		for (int i = lst, ed = len + lst; i < ed; )
		{
			int c14 = 0;
			int c16 = bytes[i++] & 0xff;
			if ((c16 & 0x80) != 0)
			{
				if ((c16 & 0xe0) == 0xc0 && i < ed)
				{
					c14 = (c14 << 6) | ((c16 & 0x1f) << 6);
					c16 = bytes[i++] & 0xff;
					c14 = c14 | (c16 & 0x3f);
				} else if ((c16 & 0xf0) == 0xe0 && i + 1 < ed)
				{
					c14 = (c14 << 6) | ((c16 & 0x0f) << 12);
					c16 = bytes[i++] & 0xff;
					c14 = c14 | ((c16 & 0x3f) << 6);
					c16 = bytes[i++] & 0xff;
					c14 = c14 | (c16 & 0x3f);
				} else if ((c16 & 0xf8) == 0xf0 && i + 2 < ed)
				{
					c14 = (c14 << 6) | ((c16 & 0x07) << 18);
					c16 = bytes[i++] & 0xff;
					c14 = c14 | ((c16 & 0x3f) << 12);
					c16 = bytes[i++] & 0xff;
					c14 = c14 | ((c16 & 0x3f) << 6);
					c16 = bytes[i++] & 0xff;
					c14 = c14 | (c16 & 0x3f);
				} else
					c14 = '?';
				c16 = c14;
			}
			cbf.append((char) c16);
		}
		((Buffer) cbf).flip();
		return cbf;
	}

	static String[] ReadAllLines(byte[] bytes)
	{
		return ReadAllLinesEx(bytes, false, false);
	}

	static String[] ReadAllLinesEx(byte[] bytes, boolean TrimLine, boolean SkipEmpty)
	{
		// Splits on CR, LF or CRLF after UTF-8 decoding; any exception yields null.
		final ArrayList<String> ls = new ArrayList<>();
		try
		{
			CharBuffer cbf = BytesToChars(bytes);
			StringBuilder sb = new StringBuilder();
			int len = cbf.length();
			for (int i = 0; i < len; i++)
			{
				char ch = cbf.charAt(i);
				if (ch == '\r' || ch == '\n')
				{
					// A CR followed by LF ends only one line.
					if (ch == '\r')
					{
						if (i + 1 < len && cbf.charAt(i + 1) == '\n')
							i++;
					}

					String text = sb.toString();
					// TrimLine trims each line, and SkipEmpty drops lines that are empty after
					// trimming.
					if (TrimLine || SkipEmpty)
					{
						if (TrimLine)
							text = text.trim();
						if (!SkipEmpty || text.length() > 0)
							ls.add(text);
					} else
						ls.add(text);
					sb.setLength(0);
				} else
					sb.append(ch);
			}

			// The text after the last break is always considered, so "a\r\nb\n" gives {"a", "b",
			// ""} unless SkipEmpty is set.
			String text = sb.toString();
			if (TrimLine || SkipEmpty)
			{
				if (TrimLine)
					text = text.trim();
				if (!SkipEmpty || text.length() > 0)
					ls.add(text);
			} else
				ls.add(text);
		} catch (Exception ignored)
		{
			return null;
		}

		return ls.toArray(new String[ls.size()]);
	}

	static String[] ReadAllLines(InputStream is)
	{
		return ReadAllLinesEx(is, false, false);
	}

	static String[] ReadAllLinesEx(InputStream is, boolean TrimLine, boolean SkipEmpty)
	{
		try
		{
			// Reads the whole stream first; a read failure yields null. The stream is not closed
			// here.
			return ReadAllLinesEx(ReadFully(is), TrimLine, SkipEmpty);
		} catch (Exception ignored)
		{
			return null;
		}
	}

	// ########
	// ### Resource

	static Bitmap GetBitmapR(Context ctx, int resid)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Asks BitmapFactory for 32-bit ARGB pixels.
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeResource(ctx.getResources(), resid, options);
	}

	static Bitmap GetBitmapA(Context ctx, String mpfile)
	{
		InputStream ims = null;
		try
		{
			// Uses the external-then-asset lookup; the stream is closed in finally and failures
			// return null.
			ims = Utils.GetResourceAsStream(ctx, mpfile);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = true;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			return BitmapFactory.decodeStream(ims, null, options);
		} catch (Exception ex)
		{
			if (Config.logging)
				TLog.logException(ex);
			return null;
		} finally
		{
			Utils.ForceClose(ims);
		}
	}

	static Bitmap GetBitmap(Context ctx, String mpfile, int resid)
	{
		// A non-null file path wins over the resource id.
		if (mpfile != null)
			return Utils.GetBitmapA(ctx, mpfile);
		else
			return Utils.GetBitmapR(ctx, resid);
	}

	@SuppressWarnings("ProhibitedExceptionCaught")
	static Bitmap CreateScaledBitmapWrap(Bitmap bmpOld, int dw, int dh)
	{
		Bitmap b = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888);
		Canvas g = new Canvas(b);
		// A same-size copy uses a plain Paint; any resize uses anti-aliased, filtered drawing.
		Paint p = dw == bmpOld.getWidth() && dh == bmpOld.getHeight() ? Utils.__PaintNoFlags : Utils.__PaintAntiFilter;
		g.drawBitmap(bmpOld, null, new Rect(0, 0, dw, dh), p);
		return b;
	}

	static Bitmap GetBitmapResized(Context ctx, boolean recycleOld, boolean useId, int resid, String mpfile, BmpScaler... bmpScalers)
	{
		int dstW;
		int dstH;

		Bitmap bmp;
		if (useId)
		{
			if (Config.logging)
				TLog.i("bitmap from resource: " + resid);
			bmp = Utils.GetBitmapR(ctx, resid);
		} else
		{
			if (Config.logging)
				TLog.i("bitmap from asset: " + mpfile);

			// the part from '#' on is not part of the file name
			String fvname = mpfile;
			// Only the part before '#' names the file, while the scalers still receive the full
			// mpfile.
			int fp = mpfile.indexOf('#');
			if (fp >= 0)
				fvname = mpfile.substring(0, fp);

			bmp = Utils.GetBitmapA(ctx, fvname);
		}
		if (bmp == null)
			return null;
		dstW = bmp.getWidth();
		dstH = bmp.getHeight();

		// Scalers chain: each receives the size produced by the previous one and null entries are
		// skipped. Example: a 200x100 bitmap through scale 0.5 then a fixed 80x80 ends at 80x80.
		if (bmpScalers != null && bmpScalers.length > 0)
		{
			int[] v2 = null;
			for (BmpScaler bs : bmpScalers)
			{
				if (bs == null)
					continue;
				if (v2 == null)
					v2 = new int[2];
				bs.Resize(mpfile, resid, v2, dstW, dstH);
				// dstW & dstH will be new Width & new Height.
				dstW = v2[BmpScaler.IndexW];
				dstH = v2[BmpScaler.IndexH];
			}

		}

		// With recycleOld a new bitmap is made only when the size changed, and the old one is
		// recycled; without it a new copy is always returned and the source is left alone.
		if (recycleOld)
		{
			// Create bitmap for resized IF its size changed,
			if (bmp.getWidth() != dstW || bmp.getHeight() != dstH)
			{
				Bitmap bmpOld = bmp;
				bmp = Utils.CreateScaledBitmapWrap(bmpOld, dstW, dstH);
				if (bmpOld != bmp)
					Utils.RecycleBitmap(bmpOld);
			}
		} else
			bmp = Utils.CreateScaledBitmapWrap(bmp, dstW, dstH);

		return bmp;
	}

	static Bitmap GetBitmapResized(Bitmap bmpOld, boolean recycleOld, BmpScaler... bmpScalers)
	{
		int dstW;
		int dstH;

		dstW = bmpOld.getWidth();
		dstH = bmpOld.getHeight();

		if (bmpScalers != null && bmpScalers.length > 0)
		{
			int[] v2 = null;
			for (BmpScaler bs : bmpScalers)
			{
				if (bs == null)
					continue;
				if (v2 == null)
					v2 = new int[2];
				// No file name or resource id is known here, so null and 0 are passed.
				bs.Resize(null, 0, v2, dstW, dstH);
				// dstW & dstH will be new Width & new Height.
				dstW = v2[BmpScaler.IndexW];
				dstH = v2[BmpScaler.IndexH];
			}

		}

		// Same ownership rule as the loader above: with recycleOld the source comes back unchanged
		// when its size is unchanged.
		if (recycleOld)
		{
			// Create bitmap for resized IF its size changed,
			if (bmpOld.getWidth() != dstW || bmpOld.getHeight() != dstH)
			{
				Bitmap bmpNew = Utils.CreateScaledBitmapWrap(bmpOld, dstW, dstH);
				if (bmpOld != bmpNew)
					Utils.RecycleBitmap(bmpOld);
				return bmpNew;
			} else
				return bmpOld;
		} else
			return Utils.CreateScaledBitmapWrap(bmpOld, dstW, dstH);
	}

	/**
	 * A scaler writes its new width and height into sizes at IndexW and IndexH.
	 */
	interface BmpScaler
	{
		int IndexW = 0;
		int IndexH = 1;
		void Resize(String mpfile, int resid, int[] sizes, int srcW, int srcH);
	}

	/**
	 * Shared Paints: one with no flags for exact copies, one with anti-aliasing and bitmap
	 * filtering for resizing.
	 */
	private static final Paint __PaintNoFlags = new Paint(0);
	private static final Paint __PaintAntiFilter = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	static class BmpScalerWithScale implements BmpScaler
	{
		float ScaleX;
		float ScaleY;

		BmpScalerWithScale(float ScaleX, float ScaleY)
		{
			this.ScaleX = ScaleX;
			this.ScaleY = ScaleY;
		}

		@Override
		public void Resize(String mpfile, int resid, int[] sizes, int srcW, int srcH)
		{
			// Scales each side by its factor and rounds: 200x100 at 0.5 and 1.5 gives 100x150.
			sizes[BmpScaler.IndexW] = Utils.Round(srcW * this.ScaleX);
			sizes[BmpScaler.IndexH] = Utils.Round(srcH * this.ScaleY);
		}
	}

	static class BmpScalerWithAspect implements BmpScaler
	{
		float AspectRatio;
		boolean ModifyWidth;

		BmpScalerWithAspect(float AspectRatio, boolean ModifyWidth)
		{
			this.AspectRatio = AspectRatio;
			this.ModifyWidth = ModifyWidth;
		}

		@Override
		public void Resize(String mpfile, int resid, int[] sizes, int srcW, int srcH)
		{
			// AspectRatio is width over height; ratio 2 on 100x100 gives 200x100 when changing
			// width, or 100x50 when changing height.
			if (this.ModifyWidth)
				srcW = Utils.Round(this.AspectRatio * srcH);
			else
				srcH = Utils.Round(srcW / this.AspectRatio);
			sizes[BmpScaler.IndexW] = srcW;
			sizes[BmpScaler.IndexH] = srcH;
		}
	}

	static class BmpScalerWithAspectEx implements BmpScaler
	{
		float AspectRatio;
		boolean ScaleToBeLarger;

		BmpScalerWithAspectEx(float AspectRatio, boolean ScaleToBeLarger)
		{
			this.AspectRatio = AspectRatio;
			this.ScaleToBeLarger = ScaleToBeLarger;
		}

		@Override
		public void Resize(String mpfile, int resid, int[] sizes, int srcW, int srcH)
		{
			if (this.ScaleToBeLarger)
			{
				// Larger mode grows one side so the result covers the source at the ratio; smaller
				// mode shrinks one side so it fits inside. Ratio 2 on 100x100 gives 200x100 and
				// 100x50.
				int vW1 = Utils.Round(srcW / this.AspectRatio);
				if (srcH > vW1)
					srcW = Utils.Round(this.AspectRatio * srcH);
				else
					srcH = vW1;
			} else
			{
				int vW1 = Utils.Round(srcW / this.AspectRatio);
				if (srcH < vW1)
					srcW = Utils.Round(this.AspectRatio * srcH);
				else
					srcH = vW1;
			}

			sizes[BmpScaler.IndexW] = srcW;
			sizes[BmpScaler.IndexH] = srcH;
		}
	}

	static class BmpScalerWithSizeKeepAspect implements BmpScaler
	{
		int FitW;
		int FitH;

		BmpScalerWithSizeKeepAspect(int fitW, int fitH)
		{
			FitW = fitW;
			FitH = fitH;
		}

		@Override
		public void Resize(String fvname, int resid, int[] sizes, int srcW, int srcH)
		{
			int dstW;
			int dstH;

			dstW = FitW;
			// Fits inside FitW by FitH keeping proportions, with integer division: 400x300 into
			// 200x200 gives 200x150, while 300x400 first tries 200x266 and then settles on
			// 150x200.
			dstH = srcH * dstW / srcW;
			if (dstH > FitH)
			{
				dstH = FitH;
				dstW = srcW * dstH / srcH;
			}

			sizes[BmpScaler.IndexW] = dstW;
			sizes[BmpScaler.IndexH] = dstH;
		}
	}

	static class BmpScalerWithSizeA1KeepAspect implements BmpScaler
	{
		int SizeToFit;
		boolean IsFitWidth;

		BmpScalerWithSizeA1KeepAspect(int sizeToFit, boolean isFitWidth)
		{
			SizeToFit = sizeToFit;
			IsFitWidth = isFitWidth;
		}

		@Override
		public void Resize(String fvname, int resid, int[] sizes, int srcW, int srcH)
		{
			int dstW;
			int dstH;

			// Fixes only the chosen side and scales the other: width 100 on 400x300 gives 100x75.
			if (IsFitWidth)
			{
				dstW = SizeToFit;
				dstH = srcH * dstW / srcW;
			} else
			{
				dstH = SizeToFit;
				dstW = srcW * dstH / srcH;
			}

			sizes[BmpScaler.IndexW] = dstW;
			sizes[BmpScaler.IndexH] = dstH;
		}
	}

	static class BmpScalerWithSize implements BmpScaler
	{
		int DstW;
		int DstH;

		BmpScalerWithSize(int dstW, int dstH)
		{
			this.DstW = dstW;
			this.DstH = dstH;
		}

		@Override
		public void Resize(String mpfile, int resid, int[] sizes, int srcW, int srcH)
		{
			// Ignores the source size and always reports DstW by DstH.
			sizes[BmpScaler.IndexW] = this.DstW;
			sizes[BmpScaler.IndexH] = this.DstH;
		}
	}

	static Bitmap GetBitmapTransparent(Context ctx, String mpfile1, String mpfile2)
	{
		Bitmap bmp1 = Utils.GetBitmapA(ctx, mpfile1);
		if (bmp1 == null)
			return null;

		Bitmap bmp2 = Utils.GetBitmapA(ctx, mpfile2);
		if (bmp2 == null)
			return null;

		// The result takes the smaller of the two widths and heights.
		int width = Math.min(bmp1.getWidth(), bmp2.getWidth());
		int height = Math.min(bmp1.getHeight(), bmp2.getHeight());
		Bitmap bmp3 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		// the green channel of the second bitmap becomes the alpha of the first
		int[] row_pixels1 = new int[width];
		int[] row_pixels2 = new int[width];
		for (int y = 0; y < height; y++)
		{
			bmp1.getPixels(row_pixels1, 0, width, 0, y, width, 1);
			bmp2.getPixels(row_pixels2, 0, width, 0, y, width, 1);
			// Example: pixel 0xFF336699 with a mask pixel whose green byte is 0x80 becomes
			// 0x80336699; red and blue of the mask are ignored.
			for (int i = 0; i < width; i++)
				row_pixels1[i] = (row_pixels1[i] & 0x00ffffff) | ((row_pixels2[i] & 0x0000ff00) << 0x10);
			bmp3.setPixels(row_pixels1, 0, width, 0, y, width, 1);
		}

		// Both source bitmaps are recycled once the result is built.
		Utils.RecycleBitmap(bmp1);
		Utils.RecycleBitmap(bmp2);

		return bmp3;
	}

	static void DrawBitmapMesh(Canvas g, Bitmap bmp, int row, int col, float[] verts, Paint dp)
	{
		// row - 1 and col - 1 are passed as the mesh width and height, so verts needs row * col *
		// 2 floats.
		g.drawBitmapMesh(bmp, row - 1, col - 1, verts, 0, null, 0, dp);
	}

	@SuppressWarnings("ProhibitedExceptionCaught")
	static void RGB2HSL(int color, double[] hsl)
	{
		// Produces h, s and l in 0..1: pure red gives 0, 1, 0.5 and pure green gives h 1/3.
		double r = Color.red(color) / 255.0;
		double g = Color.green(color) / 255.0;
		double b = Color.blue(color) / 255.0;

		double max = Math.max(Math.max(r, g), b);
		double min = Math.min(Math.min(r, g), b);

		double h = 0.0;
		double s = 0.0;
		double l = (max + min) * 0.5;

		if (max == min)
		{
			h = 0.0;
			s = 0.0;
		} else
		{
			double s6 = max - min;
			// Saturation divides the range by max + min for light values up to 0.5 and by 2 - (max
			// + min) above.
			s = s6 / (l > 0.5 ? 2 - (max + min) : (max + min));

			// Hue picks a sector from the largest channel; the +6 keeps red-sector hues
			// non-negative before dividing by 6.
			if (max == r)
				h = (g - b) / s6 + (g < b ? 6 : 0);
			else if (max == g)
				h = (b - r) / s6 + 2;
			else
				h = (r - g) / s6 + 4;

			h /= 6;
		}

		hsl[0] = h;
		hsl[1] = s;
		hsl[2] = l;
	}

	private static double __Hue2RGB(double p, double q, double t)
	{
		// t is wrapped into 0..1 before picking one of the four ramp pieces.
		if (t < 0)
			t += 1;
		if (t > 1)
			t -= 1;
		if (t < _1_d_6)
			return p + (q - p) * 6 * t;
		else if (t < _1_d_2)
			return q;
		else if (t < _2_d_3)
			return p + (q - p) * (_2_d_3 - t) * 6;
		else
			return p;
	}

	@SuppressWarnings("ProhibitedExceptionCaught")
	static int HSL2RGB(double h, double s, double l, int a)
	{
		double red, green, blue;

		if (s == 0)
			red = green = blue = l;
		else
		{
			// Example h 0, s 1, l 0.5: q 1 and p 0 give red 1, green 0 and blue 0, so opaque red
			// for a = 255.
			double q = l < 0.5 ? l * (1 + s) : l + s - l * s;
			double p = 2 * l - q;

			red = Utils.__Hue2RGB(p, q, h + _1_d_3);
			green = Utils.__Hue2RGB(p, q, h);
			blue = Utils.__Hue2RGB(p, q, h - _1_d_3);
		}

		return Color.argb(a, (int) Math.round(red * 255), (int) Math.round(green * 255), (int) Math.round(blue * 255));
	}

	static int LerpColor(int color1, int color2, int f256)
	{
		// RGB only: the result carries no alpha.
		if (f256 <= 0)
			return color1;

		if (f256 >= 256)
			return color2;

		// Channels blend in 8-bit fixed point; red 0 to 255 at f256 128 gives (255 * 128) >> 8 =
		// 127.
		int r1 = (color1 >>> 0x10) & 0xff;
		int g1 = (color1 >>> 0x08) & 0xff;
		int b1 = (color1 >>> 0x00) & 0xff;

		int r2 = (color2 >>> 0x10) & 0xff;
		int g2 = (color2 >>> 0x08) & 0xff;
		int b2 = (color2 >>> 0x00) & 0xff;

		int x = (r1 + (((r2 - r1) * f256) >> 8) << 0x10) +
				(g1 + (((g2 - g1) * f256) >> 8) << 0x08) +
				(b1 + (((b2 - b1) * f256) >> 8) << 0x00);

		return x;
	}

	static int LerpColorEx(int r1, int g1, int b1, int r2, int g2, int b2, int f256)
	{
		// The ends return the packed channels directly; no alpha byte is added.
		if (f256 <= 0)
			return (r1 << 0x10) +
					(g1 << 0x08) +
					(b1 << 0x00);

		if (f256 >= 256)
			return (r2 << 0x10) +
					(g2 << 0x08) +
					(b2 << 0x00);

		int x = (r1 + ((r2 - r1) * f256 >> 8) << 0x10) +
				(g1 + ((g2 - g1) * f256 >> 8) << 0x08) +
				(b1 + (f256 * (b2 - b1) >> 8) << 0x00);

		return x;
	}

	static int LerpColorAlpha(int color1, int color2, int f256)
	{
		if (f256 <= 0)
			return color1;

		if (f256 >= 256)
			return color2;

		// The unsigned shift leaves only the alpha byte, so no mask is needed.
		int a1 = (color1 >>> 0x18);
		int r1 = (color1 >>> 0x10) & 0xff;
		int g1 = (color1 >>> 0x08) & 0xff;
		int b1 = (color1 >>> 0x00) & 0xff;

		int a2 = (color2 >>> 0x18);
		int r2 = (color2 >>> 0x10) & 0xff;
		int g2 = (color2 >>> 0x08) & 0xff;
		int b2 = (color2 >>> 0x00) & 0xff;

		// Alpha blends like the colour channels: 0x00 to 0xFF at 128 gives 0x7F.
		int x = (a1 + (((a2 - a1) * f256) >> 8) << 0x18) +
				(r1 + (((r2 - r1) * f256) >> 8) << 0x10) +
				(g1 + (((g2 - g1) * f256) >> 8) << 0x08) +
				(b1 + (((b2 - b1) * f256) >> 8) << 0x00);

		return x;
	}

	static int LerpColorAlphaEx(int ia1, int ir1, int ig1, int ib1, int ia2, int ir2, int ig2, int ib2, int f256)
	{
		if (f256 <= 0)
			return (ia1 << 0x18) +
					(ir1 << 0x10) +
					(ig1 << 0x08) +
					(ib1 << 0x00);

		if (f256 >= 256)
			return (ia2 << 0x18) +
					(ir2 << 0x10) +
					(ig2 << 0x08) +
					(ib2 << 0x00);
		int x = (ia1 + ((ia2 - ia1) * f256 >> 8) << 0x18) +
				(ir1 + ((ir2 - ir1) * f256 >> 8) << 0x10) +
				(ig1 + ((ig2 - ig1) * f256 >> 8) << 0x08) +
				(ib1 + (f256 * (ib2 - ib1) >> 8) << 0x00);

		return x;
	}

	static int Darken(int color)
	{
		// Halves each colour channel and keeps alpha; the masks drop bits shifted into the next
		// channel: 0xFF804020 becomes 0xFF402010.
		int a0 = color & 0xff000000;

		int r0 = (color & 0x00ff0000) >>> 1;
		r0 &= 0x00ff0000;

		int g0 = (color & 0x0000ff00) >>> 1;
		g0 &= 0x0000ff00;

		int b0 = (color & 0x000000ff) >>> 1;
		b0 &= 0x000000ff;

		int cx = a0 + r0 + g0 + b0;
		return cx;
	}

	static int Lighten(int color)
	{
		int a0 = color & 0xff000000;

		int r0 = (color & 0x00ff0000);

		int g0 = (color & 0x0000ff00);

		int b0 = (color & 0x000000ff);

		// Each channel moves half way toward 255: (255 - c) with its low bit cleared, shifted
		// right, is added; c 0x40 (64) gains 95 and becomes 159.
		int r1 = (~color & 0x00fe0000) >>> 1;
		r1 &= 0x00ff0000;
		r0 += r1;

		int g1 = (~color & 0x0000fe00) >>> 1;
		g1 &= 0x0000ff00;
		g0 += g1;

		int b1 = (~color & 0x000000fe) >>> 1;
		b1 &= 0x000000ff;
		b0 += b1;

		int cx = a0 + r0 + g0 + b0;
		return cx;
	}

	static int GetAlphaMask(int alpha)
	{
		// Alpha goes in the top byte with all colour bits set: 0x80 gives 0x80FFFFFF.
		return (alpha << 24) | 0x00ffffff;
	}

	private static final Paint __PaintOpacity = new Paint(0);

	static Bitmap Bmp_Opacity(Bitmap bmpOld, int opacity, boolean recycleOld)
	{
		// The copy starts transparent and is drawn at the given alpha 0..255; the shared Paint is
		// locked while its alpha is set and used.
		Bitmap bmp = Bitmap.createBitmap(bmpOld.getWidth(), bmpOld.getHeight(), Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.TRANSPARENT);
		Canvas g = new Canvas(bmp);
		synchronized (Utils.__PaintOpacity)
		{
			Utils.__PaintOpacity.setAlpha(opacity);
			g.drawBitmap(bmpOld, 0, 0, Utils.__PaintOpacity);
		}

		if (recycleOld)
			Utils.RecycleBitmap(bmpOld);

		return bmp;
	}

	static Bitmap Bmp_Rotate(Bitmap srcImg, float abAngle, boolean useFilter, boolean recycle)
	{
		// A zero angle returns the same bitmap and never recycles it.
		if (abAngle == 0)
			return srcImg;

		Paint p = useFilter ? Utils.__PaintAntiFilter : Utils.__PaintNoFlags;

		int dstW;
		int dstH;

		{
			// The corners are rotated about the centre and their bounding box gives the new size;
			// since the centre is the origin, starting min and max at 0 is enough.
			float cw = srcImg.getWidth() * .5f;
			float ch = srcImg.getHeight() * .5f;
			PointF[] ptT = new PointF[]{new PointF(), new PointF(), new PointF(), new PointF()};
			ptT[0].set(-cw, -ch);
			ptT[1].set(cw, -ch);
			ptT[2].set(-cw, ch);
			ptT[3].set(cw, ch);

			double arad = Math.toRadians(abAngle);
			float sioa = (float) Math.sin(arad);
			float coos = (float) Math.cos(arad);

			PointF ptMin = new PointF();
			PointF ptMax = new PointF();
			for (int i = 0; i < 4; i++)
			{
				float pX = ptT[i].x;
				float pY = ptT[i].y;
				float nX = coos * pX - sioa * pY;
				float nY = sioa * pX + coos * pY;
				ptT[i].set(nX, nY);
				if (nX < ptMin.x)
					ptMin.x = nX;
				if (nX > ptMax.x)
					ptMax.x = nX;

				if (nY < ptMin.y)
					ptMin.y = nY;
				if (nY > ptMax.y)
					ptMax.y = nY;
			}

			// Adding 0.99 before truncating rounds fractional sizes up: 100x50 at 90 degrees gives
			// 50x100.
			dstW = (int) (ptMax.x - ptMin.x + 0.99f);
			dstH = (int) (ptMax.y - ptMin.y + 0.99f);
		}

		Bitmap NSrcImg = Bitmap.createBitmap(dstW, dstH, Bitmap.Config.ARGB_8888);
		NSrcImg.eraseColor(Color.TRANSPARENT);

		Canvas g = new Canvas(NSrcImg);

		// Filter On
		int np = p.getFlags();
		// Filter flags are added only when the Paint lacks them and are restored afterwards; alpha
		// is forced to 255 on the shared Paint.
		if (useFilter && (np & (Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG)) != (Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG))
			p.setFlags(np | (Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		p.setAlpha(255);
		// Rotates about the centre of the new canvas so the whole image fits.
		DrawBitmapXformEx(g, srcImg, p, dstW * .5f, dstH * .5f, .5f, .5f, 1, 1, abAngle);
		// Filter Off
		if (useFilter && (np & (Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG)) != (Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG))
			p.setFlags(np);

		if (recycle)
			Utils.RecycleBitmap(srcImg);
		return NSrcImg;
	}

	static Bitmap ScaleBitmap(Bitmap bmpOld, int dw, int dh)
	{
		return Utils.ScaleBitmapEx(bmpOld, dw, dh, true);
	}

	static Bitmap ScaleBitmapEx(Bitmap bmpOld, int dw, int dh, boolean useFilter)
	{
		// Reuses one shared BmpScalerWithSize, locked while its target size is set and read; the
		// source is kept and a new bitmap returned.
		synchronized (_BmpScalerWithSize)
		{
			_BmpScalerWithSize.DstW = dw;
			_BmpScalerWithSize.DstH = dh;
			return Utils.GetBitmapResized(bmpOld, false, _BmpScalerWithSize);
		}
	}

	static Bitmap ScaleBitmapFitSize1(Bitmap bmpOld, int fitsize)
	{
		return Utils.ScaleBitmapFitSize2(bmpOld, fitsize, fitsize);
	}

	static Bitmap ScaleBitmapFitSize2(Bitmap bmpOld, int fitw, int fith)
	{
		return Utils.ScaleBitmapFitSize2Ex(bmpOld, fitw, fith, true);
	}

	static Bitmap ScaleBitmapFitSize2Ex(Bitmap bmpOld, int fitw, int fith, boolean useFilter)
	{
		synchronized (_BmpScalerWithSizeKeepAspect)
		{
			// Same locking pattern with the shared fit-inside scaler.
			_BmpScalerWithSizeKeepAspect.FitW = fitw;
			_BmpScalerWithSizeKeepAspect.FitH = fith;
			return Utils.GetBitmapResized(bmpOld, false, _BmpScalerWithSizeKeepAspect);
		}
	}

	static Bitmap ScaleBitmapFitOneSide(Bitmap bmpOld, int fitsize, boolean isFitW)
	{
		return Utils.ScaleBitmapFitOneSideEx(bmpOld, fitsize, isFitW, true);
	}

	static Bitmap ScaleBitmapFitOneSideEx(Bitmap bmpOld, int fitsize, boolean isFitW, boolean useFilter)
	{
		synchronized (_BmpScalerWithSizeA1KeepAspect)
		{
			// Same pattern with the shared one-side scaler.
			_BmpScalerWithSizeA1KeepAspect.IsFitWidth = isFitW;
			_BmpScalerWithSizeA1KeepAspect.SizeToFit = fitsize;
			return Utils.GetBitmapResized(bmpOld, false, _BmpScalerWithSizeA1KeepAspect);
		}
	}

	static Bitmap CropBitmap(Bitmap bmpOld, int sx, int sy, int dw, int dh, boolean recycleOld)
	{
		Paint p = Utils.__PaintNoFlags;
		Bitmap bmp = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888);
		Canvas g = new Canvas(bmp);
		p.setAlpha(255);
		Rect srcRect = new Rect();
		Rect dstRect = new Rect();
		// Source and destination rectangles are the same size, so the dw by dh region at sx, sy is
		// copied unscaled to the new bitmap's origin.
		srcRect.set(sx, sy, sx + dw, sy + dh);
		dstRect.set(0, 0, dw, dh);
		g.drawBitmap(bmpOld, srcRect, dstRect, p);

		if (recycleOld)
			Utils.RecycleBitmap(bmpOld);

		return bmp;
	}

	/**
	 * Shared scaler instances for the Scale helpers, each used only inside a lock on itself.
	 */
	private static final BmpScalerWithSize _BmpScalerWithSize = new BmpScalerWithSize(0, 0);
	private static final BmpScalerWithSizeKeepAspect _BmpScalerWithSizeKeepAspect = new BmpScalerWithSizeKeepAspect(0, 0);
	private static final BmpScalerWithSizeA1KeepAspect _BmpScalerWithSizeA1KeepAspect = new BmpScalerWithSizeA1KeepAspect(0, true);

	/**
	 * Progress curves used by AddTransition and the Animate helpers.
	 */
	enum Transition
	{
		LINEAR,
		ACCELERATE,
		DECELERATE,
		ACC_DEC,
		DEC_ACC,
		COS,
		SIN
	}

	/**
	 * Holds one progress value so many ranges can be blended by the same fraction.
	 */
	static class Lerper
	{
		// 方便Lerp
		float Variator;

		Lerper(float Variat)
		{
			this.Variator = Variat;
		}

		void SetVariator(float Variat)
		{
			this.Variator = Variat;
		}

		float Get(float L, float H)
		{
			return L + (H - L) * this.Variator;
		}

		float Get(float L, float H, float Factor)
		{
			return (L + (H - L) * this.Variator) * Factor;
		}

		double Get(double L, double H)
		{
			return L + (H - L) * this.Variator;
		}

		double Get(double L, double H, double Factor)
		{
			return (L + (H - L) * this.Variator) * Factor;
		}

		int Round(float L, float H)
		{
			return Utils.Round(L + (H - L) * this.Variator);
		}

		int Round(float L, float H, float Factor)
		{
			return Utils.Round((L + (H - L) * this.Variator) * Factor);
		}

		long Round(double L, double H)
		{
			return Math.round(L + (H - L) * this.Variator);
		}

		long Round(double L, double H, double Factor)
		{
			return Math.round((L + (H - L) * this.Variator) * Factor);
		}
	}

	/**
	 * Bounded cache mapping a source object to its converted form. Keys compare with equals and
	 * hashCode, and Indices maps each key to its slot, with slots 0..NumObjs-1 filled in insertion
	 * order.
	 */
	static class CachedResource<TSrc, TCvt>
	{
		interface ResourceConverter
		{
			Object Convert(Object src);
		}

		int MaxRes;
		int CutRes;
		int RstRes;

		Object[] SrcObjs;
		Object[] CvtObjs;
		int NumObjs;

		HashMap<Object, Integer> Indices;
		ResourceConverter Converter;

		CachedResource(ResourceConverter Converter, int maxRes, int cutRes)
		{
			this.Converter = Converter;

			this.MaxRes = maxRes;
			this.CutRes = cutRes;
			// RstRes is the number of entries kept after an eviction: MaxRes 1024 and CutRes 256
			// keep 768.
			this.RstRes = this.MaxRes - this.CutRes;

			this.SrcObjs = new Object[this.MaxRes];
			this.CvtObjs = new Object[this.MaxRes];
			this.NumObjs = 0;

			this.Indices = new HashMap<>(this.MaxRes);
		}

		void Clear()
		{
			Arrays.fill(this.SrcObjs, null);
			Arrays.fill(this.CvtObjs, null);
			this.NumObjs = 0;

			this.Indices.clear();
		}

		@SuppressWarnings({"MagicNumber", "EnumSwitchStatementWhichMissesCases", "unchecked"})
		TCvt Get(TSrc srcObject)
		{
			Object cvtObject;
			Object key = srcObject;
			Integer vindex = this.Indices.get(key);
			// A hit returns the stored result without calling the converter.
			if (vindex != null)
				cvtObject = this.CvtObjs[vindex];
			else
			{
				// when full, drop the oldest CutRes entries first
				if (this.NumObjs == this.MaxRes)
				{
					// mark the dropped entries
					Integer mm1 = -1;
					// The oldest CutRes keys are marked -1 so the rebuild below can skip them.
					for (int i = 0; i < this.CutRes; i++)
						this.Indices.put(this.SrcObjs[i], mm1);

					// reconstruct from restres
					HashMap<Object, Integer> pn = new HashMap<>(this.MaxRes);
					// Kept keys move from slots CutRes..MaxRes-1 to 0..RstRes-1, so their stored
					// index drops by CutRes.
					for (int i = 0; i < this.MaxRes; i++)
					{
						Integer ch = this.Indices.get(this.SrcObjs[i]);
						if (!mm1.equals(ch))
							pn.put(this.SrcObjs[i], ch - this.CutRes);
					}
					this.Indices = pn;

					// shift the kept entries to the front
					System.arraycopy(this.SrcObjs, this.CutRes, this.SrcObjs, 0, this.RstRes);
					// Shifting both arrays left keeps each key next to its converted value.
					System.arraycopy(this.CvtObjs, this.CutRes, this.CvtObjs, 0, this.RstRes);
					for (int i = this.RstRes; i < this.MaxRes; i++)
					{
						this.SrcObjs[i] = null;
						this.CvtObjs[i] = null;
					}
					this.NumObjs = this.RstRes;
				}

				// On a miss the converter runs once and its result fills the next free slot.
				cvtObject = this.Converter.Convert(srcObject);
				this.SrcObjs[this.NumObjs] = srcObject;
				this.CvtObjs[this.NumObjs] = cvtObject;
				this.Indices.put(key, this.NumObjs);
				this.NumObjs++;
			}

			return (TCvt) cvtObject;
		}
	}

	private static CachedResource.ResourceConverter CharSequenceToCharArrayConverter = new CachedResource.ResourceConverter()
	{
		@SuppressWarnings("RefusedBequest")
		@Override
		public Object Convert(Object src)
		{
			// Strings use toCharArray, GetChars implementations copy in bulk, and other sequences
			// are copied one char at a time.
			CharSequence Src = (CharSequence) src;

			char[] r;
			if (src instanceof String)
			{
				r = ((String) Src).toCharArray();
			} else if (src instanceof GetChars)
			{
				int Length = Src.length();
				r = new char[Length];
				((GetChars) Src).getChars(0, Length, r, 0);
			} else
			{
				int Length = Src.length();
				r = new char[Length];
				for (int i = 0; i < Length; i++)
					r[i] = Src.charAt(i);
			}

			return r;
		}
	};

	/**
	 * Shared char[] cache used by the text drawing helpers, holding up to 1024 strings.
	 */
	static CachedResource<CharSequence, char[]> CachedCharArray = new CachedResource<>(Utils.CharSequenceToCharArrayConverter, MaxCachedCharArray, CutCachedCharArray);

	// ########
	// ### ZIP and UID

	static byte[] CodeZip(byte[] src, boolean action)
		throws Exception
	{
		// true compresses and false decompresses, both with default Deflater and Inflater
		// settings, so the data is zlib-wrapped.
		if (action)
		{
			Deflater compress = new Deflater();

			compress.setInput(src);
			compress.finish();

			ByteArrayOutputStream bos = new ByteArrayOutputStream(src.length);
			byte[] buf;

			buf = new byte[Utils.CodeZip_TempBufferSize];
			while (!compress.finished())
			{
				int c = compress.deflate(buf);
				bos.write(buf, 0, c);
			}

			// end() releases each compressor's native memory once the output is collected.
			compress.end();
			bos.close();

			buf = bos.toByteArray();

			return buf;
		} else
		{
			Inflater decompress = new Inflater();

			decompress.setInput(src);

			ByteArrayOutputStream bos = new ByteArrayOutputStream(src.length);
			byte[] buf;

			buf = new byte[Utils.CodeZip_TempBufferSize];
			while (!decompress.finished())
			{
				int c = decompress.inflate(buf);
				// No output while more input or a dictionary is needed means the data stops short,
				// which is reported as DataFormatException.
				if (c == 0 && (decompress.needsInput() || decompress.needsDictionary()))
					throw new DataFormatException("Compressed data is incomplete");
				bos.write(buf, 0, c);
			}

			decompress.end();
			bos.close();

			buf = bos.toByteArray();

			return buf;
		}
	}

	/**
	 * Chunk size for each deflate and inflate call.
	 */
	private static int CodeZip_TempBufferSize = 8192;

	static byte[] CodeUid(String readableUid, byte[] src, boolean action)
	{
		// The key is the uid's default-charset bytes with every bit inverted; an empty uid makes
		// the modulo below throw ArithmeticException for any non-empty src.
		byte[] ukey = readableUid.getBytes();
		for (int i = 0, c = ukey.length; i < c; i++)
			ukey[i] ^= 0xff;
		if (action)
		{
			// encode
			for (int i = 0; i < src.length; i++)
				src[i] += ukey[i % ukey.length];
		} else
		{
			// decode
			for (int i = 0; i < src.length; i++)
				src[i] -= ukey[i % ukey.length];
		}
		return src;
	}

	static byte[] ReadFully(InputStream ims)
		throws Exception
	{
		byte[] bytes;

		// The first buffer is sized by available(), and further chunks are appended while
		// available() stays above zero; the result length follows those reports.
		bytes = new byte[ims.available()];
		ims.read(bytes);

		int av = ims.available();
		if (av > 0)
		{
			// 一次没读完
			ByteArrayOutputStream bos = new ByteArrayOutputStream(bytes.length + av);
			bos.write(bytes);

			do
			{
				bytes = new byte[av];
				ims.read(bytes);
				bos.write(bytes);

				// 再读available个字节。
				av = ims.available();
			} while (av > 0);

			bytes = bos.toByteArray();
		}

		return bytes;
	}

	// ########
	// ### File IO

	static byte[] Read(File file)
		throws Exception
	{
		InputStream ims = null;
		try
		{
			// The stream is closed in finally whether or not reading succeeds.
			ims = new FileInputStream(file);
			return ReadFully(ims);
		} finally
		{
			ForceClose(ims);
		}
	}

	static String ReadString(File file)
		throws Exception
	{
		// Decodes the file's bytes as UTF-8.
		return new String(Read(file), "UTF-8");
	}

	static void WriteEx(boolean Append, File file, byte[] contents)
		throws Exception
	{
		FileOutputStream oms = null;
		try
		{
			// Append true adds to the end of the file and false replaces its contents.
			oms = new FileOutputStream(file, Append);
			oms.write(contents);
		} finally
		{
			ForceClose(oms);
		}
	}

	static void Write(File file, byte[] contents)
		throws Exception
	{
		WriteEx(false, file, contents);
	}

	static void Append(File file, byte[] contents)
		throws Exception
	{
		WriteEx(true, file, contents);
	}

	static void WriteStringEx(boolean Append, File file, String content)
		throws Exception
	{
		// Writes the text encoded as UTF-8.
		WriteEx(Append, file, content.getBytes("UTF-8"));
	}

	static void WriteString(File file, String content)
		throws Exception
	{
		WriteStringEx(false, file, content);
	}

	static void AppendString(File file, String content)
		throws Exception
	{
		WriteStringEx(true, file, content);
	}

	static void ForceClose(Closeable oio)
	{
		// Null is allowed, and exceptions from close are swallowed so this can run in finally
		// blocks.
		if (oio != null)
			try
			{
				oio.close();
			} catch (Exception ignored)
			{
			}
	}

	// ########
	// ### Others

	static RectF AnchoredRectFInf(float frameW, float frameH, float posX, float posY, int anchor, float ofsX, float ofsY)
	{
		// Finds the top-left from the anchor and then grows the box by ofsX and ofsY on each side:
		// 100x40 at 200,100 centred with offset 2 gives 148, 78, 252, 122.
		float x9 = posX - frameW * ((anchor & 0x03) >>> 0) / (2);
		float y9 = posY - frameH * ((anchor & 0x30) >>> 4) / (2);
		return new RectF(x9 - ofsX, y9 - ofsY, x9 + frameW + ofsX, y9 + frameH + ofsY);
	}

	static RectF AnchoredRectF(float frameW, float frameH, float posX, float posY, int anchor)
	{
		return AnchoredRectFInf(frameW, frameH, posX, posY, anchor, 0, 0);
	}

	static RectF AnchoredBitmapRectFInf(Bitmap bitmap, float posX, float posY, int anchor, float ofsX, float ofsY)
	{
		return AnchoredRectFInf(bitmap.getWidth(), bitmap.getHeight(), posX, posY, anchor, ofsX, ofsY);
	}

	static RectF AnchoredBitmapRectFInf(Bitmap bitmap, float posX, float posY, int anchor, float ofs)
	{
		return AnchoredRectFInf(bitmap.getWidth(), bitmap.getHeight(), posX, posY, anchor, ofs, ofs);
	}

	static RectF AnchoredBitmapRectF(Bitmap bitmap, float posX, float posY, int anchor)
	{
		return AnchoredRectF(bitmap.getWidth(), bitmap.getHeight(), posX, posY, anchor);
	}

	static Rect AnchoredRectInf(int frameW, int frameH, int posX, int posY, int anchor, int ofsX, int ofsY)
	{
		// Integer division truncates, so a 101-wide frame centred on x 100 starts at 50.
		int x9 = posX - frameW * ((anchor & 0x03) >>> 0) / (2);
		int y9 = posY - frameH * ((anchor & 0x30) >>> 4) / (2);
		return new Rect(x9 - ofsX, y9 - ofsY, x9 + frameW + ofsX, y9 + frameH + ofsY);
	}

	static Rect AnchoredRect(int frameW, int frameH, int posX, int posY, int anchor)
	{
		return AnchoredRectInf(frameW, frameH, posX, posY, anchor, 0, 0);
	}

	static Rect AnchoredBitmapRectInf(Bitmap bitmap, int posX, int posY, int anchor, int ofsX, int ofsY)
	{
		return AnchoredRectInf(bitmap.getWidth(), bitmap.getHeight(), posX, posY, anchor, ofsX, ofsY);
	}

	static Rect AnchoredBitmapRectInf(Bitmap bitmap, int posX, int posY, int anchor, int ofs)
	{
		return AnchoredRectInf(bitmap.getWidth(), bitmap.getHeight(), posX, posY, anchor, ofs, ofs);
	}

	static Rect AnchoredBitmapRect(Bitmap bitmap, int posX, int posY, int anchor)
	{
		return AnchoredRect(bitmap.getWidth(), bitmap.getHeight(), posX, posY, anchor);
	}

	static int XAnchorI(int Width, int Sx, int Ex)
	{
		// Subtracts 0, half or all of the width for x anchor bits 0, 1 or 2.
		return Sx - Width * ((Ex & 0x03) >>> 0) / (2);
	}

	static int YAnchorI(int Width, int Sx, int Ex)
	{
		// Uses the y anchor bits 4..5 with the same halving rule; Width here is the height being
		// anchored.
		return Sx - Width * ((Ex & 0x30) >>> 4) / (2);
	}

	static float XAnchorF(float Width, float Sx, int Ex)
	{
		// Float version with no truncation: width 101 centred on x 100 starts at 49.5.
		return Sx - Width * ((Ex & 0x03) >>> 0) / 2.0f;
	}

	static float YAnchorF(float Width, float Sx, int Ex)
	{
		return Sx - Width * ((Ex & 0x30) >>> 4) / 2.0f;
	}

	// for recycle a bitmap
	static int RecycleBitmap(Bitmap bmp)
	{
		// Returns 1 when this call recycled the bitmap and 0 for null or an already recycled
		// bitmap.
		if (bmp != null && !bmp.isRecycled())
		{
			bmp.recycle();
			return 1;
		}
		return 0;
	}

	static int RecycleBitmaps(Bitmap[] arr)
	{
		int p = 0;
		if (arr != null)
			for (int i = 0; i < arr.length; i++)
			{
				// Counts the bitmaps recycled now and clears every slot so the array holds no
				// stale references.
				p += Utils.RecycleBitmap(arr[i]);
				arr[i] = null;
			}
		return p;
	}
}
