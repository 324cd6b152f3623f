/*
 * Collects the per-axis minimum and maximum of three-axis sensor readings during a timed run and
 * turns them into stored offsets. Init prepares the object in an idle state, and Start clears all
 * values and begins a run. Each OnMagn call low-pass filters the sample. While a run is active it
 * also feeds the sample to _CalExam and adds its increment to mElapsed until the total reaches
 * 10000. Finish then derives per-axis centres, marks the data loaded and saves it as JSON in the
 * app's external files directory. LoadValues restores saved data, and Apply subtracts each axis's
 * min/max midpoint from a sample once data is loaded and no run is active.
 */
package com.symeren.smartmat;

import android.content.Context;

import java.io.File;

import org.json.JSONObject;
import org.json.JSONTokener;

public class MCal {
    String mDevName;
    /**
     * Row 0 holds each axis's smallest value seen and row 1 its largest.
     */
    float[][] mMinMax = new float[2][3];
    /**
     * Index [k][i][j] is the raw value of axis j recorded when axis i last set its minimum (k 0)
     * or maximum (k 1); the entry where j equals i is kept at zero.
     */
    float[][][] mCenVal = new float[2][3][3];
    float[] mCen = new float[3];
    float[] mNow = new float[3];
    float[] mLpf = new float[3];
    float mPreFilterCoeff;
    boolean mFirstSample;
    /**
     * Zero means idle; during a run it starts at 1 and accumulates the increments passed to
     * OnMagn.
     */
    int mElapsed;
    boolean mLoaded;
    Context mContext;

    void Init(Context context, String devName, float filterCoeff) {
        mContext = context;
        mPreFilterCoeff = filterCoeff;
        mDevName = devName;
        _ResetValues();
        mElapsed = 0; // disabled
        mLoaded = false; // not loaded
    }

    void Start() {
        _ResetValues();
        mFirstSample = true;
        // Must be nonzero so that OnMagn treats the object as running rather than idle.
        mElapsed = 1;
    }

    private void _ResetValues() {
        Utils.FloatArrays_Fill(mMinMax, 0);
        Utils.FloatArrays_Fill(mCenVal, 0);
        Utils.FloatArrays_Fill(mCen, 0);
        Utils.FloatArrays_Fill(mNow, 0);
        Utils.FloatArrays_Fill(mLpf, 0);
    }

    private void _Offset(final float[] xyz) {
        for (int i = 0; i < 3; ++i) {
            if (xyz[i] != 0) {
                mMinMax[0][i] += xyz[i];
                mMinMax[1][i] += xyz[i];
                mCen[i] += xyz[i];
            }
        }
    }

    /**
     * Example: a min of -20 and a max of 40 give a midpoint of 10, so a reading of 25 becomes 15;
     * xyz[ofs..ofs+2] is changed in place.
     */
    void Apply(float[] xyz, int ofs) {
        if (!mLoaded || (mElapsed != 0)) return; //not loaded or on action
        for (int i = 0; i < 3; ++i) {
            float m = (mMinMax[0][i] + mMinMax[1][i]) * 0.5F;
            xyz[ofs + i] -= m;
        }
    }

    private void _CalExam(final float[] xyzRaw) {
        float a = mPreFilterCoeff;
        float b = 1.0F - a;
        float xyzVal;
        for (int i = 0; i < 3; ++i) {
            // These are the other two axes in cyclic order: i 0 gives 1 and 2, i 1 gives 2 and 0,
            // i 2 gives 0 and 1.
            int u = (i + 1) % 3;
            int v = (i + 2) % 3;
            // A coefficient of 1 uses raw values. Otherwise mNow is a first-order filter, a*raw +
            // (1-a)*previous, seeded with the first sample.
            if (mPreFilterCoeff == 1.0F)
                xyzVal = xyzRaw[i];
            else
                xyzVal = (mNow[i] = mFirstSample ? xyzRaw[i] : a * xyzRaw[i] + b * mNow[i]);
            boolean minDetected = xyzVal < mMinMax[0][i];
            boolean maxDetected = xyzVal > mMinMax[1][i];
            // The first sample of a run seeds both extremes, since the zeros left by _ResetValues
            // are not real readings.
            if (mFirstSample || minDetected) {
                mCenVal[0][i][i] = 0.0F;
                // The other axes are stored raw, not filtered, even when the compared value is
                // filtered.
                mCenVal[0][i][u] = xyzRaw[u];
                mCenVal[0][i][v] = xyzRaw[v];
                mMinMax[0][i] = xyzVal;
            }
            if (mFirstSample || maxDetected) {
                mCenVal[1][i][i] = 0.0F;
                mCenVal[1][i][u] = xyzRaw[u];
                mCenVal[1][i][v] = xyzRaw[v];
                mMinMax[1][i] = xyzVal;
            }
            if (mFirstSample) {
                mLpf[i] = xyzVal;
            }
        }
        mFirstSample = false;
    }

    private File _GetSavedFile() {
        return new File(mContext.getExternalFilesDir(null), mDevName + ".json");
    }

    /**
     * Floats are stored as their int bit patterns so saved values round-trip exactly; a missing or
     * unreadable key yields the preset.
     */
    private static float _GetJFloat(JSONObject jo, String name, float preset) {
        try {
            return Float.intBitsToFloat(jo.getInt(name));
        } catch (Exception ignored) {
        }
        return preset;
    }

    private static boolean _SetJFloat(JSONObject jo, String name, float val) {
        try {
            jo.put(name, Float.floatToIntBits(val));
        } catch (Exception ignored) {
            return false;
        }
        return true;
    }

    boolean SaveValues() {
        try {
            JSONObject jo = new JSONObject();
            for (int i = 0; i < 3; ++i) {
                _SetJFloat(jo, "Min" + i, mMinMax[0][i]);
                _SetJFloat(jo, "Max" + i, mMinMax[1][i]);
                _SetJFloat(jo, "Cen" + i, mCen[i]);
            }
            String json = jo.toString(1);
            Utils.WriteString(_GetSavedFile(), json);
        } catch (Exception ex) {
            TLog.logException(ex);
            return false;
        }
        return true;
    }

    boolean LoadValues() {
        try {
            File f = _GetSavedFile();
            // A missing or empty file goes through the same catch path, so the method returns
            // false and mLoaded is left as it was.
            if (!f.exists() || f.length() <= 0)
                throw new RuntimeException("Calibration file not found for " + mDevName);
            String json = Utils.ReadString(f);
            JSONObject jo = (JSONObject) new JSONTokener(json).nextValue();
            for (int i = 0; i < 3; ++i) {
                mMinMax[0][i] = _GetJFloat(jo, "Min" + i, 0.0F);
                mMinMax[1][i] = _GetJFloat(jo, "Max" + i, 0.0F);
                mCen[i] = _GetJFloat(jo, "Cen" + i, 0.0F);
            }
        } catch (Exception ex) {
            TLog.logException(ex);
            return false;
        }
        mLoaded = true;
        return true;
    }

    void Finish() {
        for (int i = 0; i < 3; ++i) {
            int u = (i + 1) % 3;
            int v = (i + 2) % 3;
            // center averaged from the other two axes' extremes (i==0:Y/Z), (i==1:Z/X), (i==2:X/Y)
            mCen[i] = (mCenVal[0][u][i] + mCenVal[1][u][i] + mCenVal[0][v][i] + mCenVal[1][v][i]) * 0.25F;
        }
        mElapsed = 0;
        mLoaded = true;
        // The save result is ignored, so the in-memory calibration is used even if writing fails.
        SaveValues();
    }

    private final float[] _MRaw = new float[3];

    boolean OnMagn(float[] values, int ofs, int increment) {
        //apply low-pass filter
        System.arraycopy(values, ofs, _MRaw, 0, 3);
        for (int i = 0; i < 3; ++i)
            mLpf[i] = mLpf[i] * 0.8F + _MRaw[i] * 0.2F;
        if (mElapsed == 0) {
            if (mLoaded)
                _Idle(mLpf);
            return false;
        }
        _CalExam(_MRaw);
        // Example: with an increment of 20, a run starting at 1 reaches 10001 on its 500th sample
        // and finishes there; only that call returns true.
        mElapsed += increment;
        if (mElapsed >= 10000) {
            Finish();
            return true;
        }
        return false;
    }

    private final float[] _Idle_Offsets = new float[3];

    private void _Idle(final float[] lpf) {
    }
}
