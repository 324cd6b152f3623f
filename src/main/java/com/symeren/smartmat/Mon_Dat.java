/*
 * Keeps per-sensor sample buffers, processing counters and timing marks for a monitor device, plus
 * packet and sample statistics. The constructor only sizes the per-sensor arrays. Reset must run
 * before use, because it creates each buffer and restarts every counter, timestamp and statistic.
 */
package com.symeren.smartmat;

import java.util.ArrayList;
import java.util.Arrays;

class Mon_Dat {

    static final int NumSensor = 1;

    static final int SensorDataBufferSize = 2256;
    static final int SensorDataCutoff = 256;
    static final int SensorDataProcMsReduction = 20;
    static final int SensorDataProcMsInterleaving = 100;

    /**
     * Each entry stays null until Reset creates a list with capacity SensorDataBufferSize.
     */
    final ArrayList[] SensorDatas;
    final long[] SensorDataProcTotal;
    final int[] SensorDataProcCutoff;
    final long[] SensorDataProcMs, SensorDataProcMsInterleaved;

    long Stats_PrevMs, Stats_NumPackets, Stats_NumSamples, Stats_NumBadSams;
    /**
     * Positions within Stats_Values. Stats_NumIdx sizes that array, so any new statistic needs an
     * index below it.
     */
    static final int Stats_PpsIdx = 0, Stats_SpsIdx = 1, Stats_CpsIdx = 2, Stats_BpsIdx = 3, Stats_XpsIdx = 4, Stats_NumIdx = 5;
    float[] Stats_Values = new float[Stats_NumIdx];

    Mon_Dat() {
        SensorDatas = new ArrayList[NumSensor];
        SensorDataProcTotal = new long[NumSensor];
        SensorDataProcMs = new long[NumSensor];
        SensorDataProcMsInterleaved = new long[NumSensor];
        SensorDataProcCutoff = new int[NumSensor];
    }

    void Reset() {
        long nnms = System.currentTimeMillis();
        int idx;
        for (idx = 0; idx < NumSensor; ++idx) {
            SensorDatas[idx] = new ArrayList(SensorDataBufferSize);
            SensorDataProcCutoff[idx] = 0;
            SensorDataProcTotal[idx] = 0;
            SensorDataProcMs[idx] = nnms;
            // Time in 100 ms units, e.g. 1,234,567 ms becomes 12,345.
            SensorDataProcMsInterleaved[idx] = nnms / SensorDataProcMsInterleaving;
        }
        Stats_PrevMs = 0;
        Stats_NumPackets = 0;
        Stats_NumSamples = 0;
        Stats_NumBadSams = 0;
        Arrays.fill(Stats_Values, 0);
    }
}
