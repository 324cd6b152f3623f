/*
 * Receives Bluetooth packets that serve a pair of EMG devices, decodes them and queues the samples
 * for each device. Start on an even-IDD device starts its odd partner too, and launches a
 * DataPumper thread unless one already fills that slot. That thread alone reads the link and feeds
 * both devices, and it shares BtSync with Start and Stop. Each packet is Base64 text that decodes
 * into 10-byte blocks of 16 samples, sometimes followed by a battery voltage. BTC_Decode expands
 * each block, and the first half of the samples goes to Emg_Devs[IDD - IddBaseEmg], the second
 * half to the next entry.
 */
package com.symeren.smartmat;

import android.util.Base64;

import java.io.InterruptedIOException;
import java.util.Arrays;

class Emg_Dev extends Base_Dev {

    static final int NumDevices = 8; // 设备数

    /**
     * Capacity of the queue in blocks; when it fills, only entries at or beyond max(NumDataUsed,
     * SensorDataCutoff) survive, so at most 512 blocks are kept.
     */
    static final int SensorDataCutoff = 256, SensorDataBufferSize = 768;
    final Object[] SensorDatas = new Object[SensorDataBufferSize]; // 每项为一个 short[] 样本块
    /**
     * NumDataRead is the next free slot and NumDataUsed marks consumed entries; both are guarded
     * by the SensorDatas monitor and are reset to 0 or shifted by compaction.
     */
    int NumDataRead, NumDataUsed; // 缓冲区读取数量s

    static final int Stats_PpsIdx = 0; // Packets/s = 数据包接收速度
    static final int Stats_SpsIdx = 1; // Samples/s = 采样速度
    static final int Stats_CpsIdx = 2; // 蓝牙收到的字符流速度（未解码）
    static final int Stats_BpsIdx = 3; // 字节流速度
    static final int Stats_XpsIdx = 4; // Num_BadSams/s
    static final int Stats_NumIdx = 5;
    float[] Stats_Values = new float[Stats_NumIdx];
    /**
     * The un-suffixed counters restart every rate window of at least 3 s; the Total counters clear
     * only in ResetData.
     */
    long Stats_PrevMs, Stats_NumChars, Stats_NumPackets, Stats_NumPacketsTotal, Stats_NumSamples, Stats_NumSamplesTotal, Stats_NumBadSams;

    /**
     * Scratch output for BTC_Decode, reused for every packet; 576 shorts cap a packet at 36 blocks
     * of 16 samples.
     */
    private final short[] BTC_RawBlocks = new short[576];

    private static final int BTC_BtcNumBits = 3; // 每个样本的编码位数
    private static final int BTC_RawBlockSize = 2 * (0 + 8); // 每块的样本数
    /**
     * 4 header bytes plus 16 samples of 3 bits each (6 bytes) give 10.
     */
    private static final int BTC_BtcCodesSize = 10; // 每块的编码字节数

    // *** PUBLIC *************************************************************************************

    Emg_Dev(MainActivity activity, int idd) {
        // IDD is offset from BlueInfo.IddBaseEmg; the log name is 1-based, so idd 0 becomes E[1].
        super(activity, BlueInfo.IddBaseEmg + idd, "E[" + (idd + 1) + "]");
        ResetData();
    }

    @Override
    void ResetData() {
        // Uses the monitor the pumper holds while appending, so a reset never interleaves with an
        // append.
        synchronized (SensorDatas) {
            NumDataUsed = NumDataRead = 0;
            Arrays.fill(SensorDatas, null);
            Stats_PrevMs = 0;
            Stats_NumChars = Stats_NumPackets = Stats_NumSamples = Stats_NumPacketsTotal = Stats_NumSamplesTotal = 0;
            Stats_NumBadSams = 0;
            Arrays.fill(Stats_Values, 0.0f);
        }
    }

    // *** PRIVATE ************************************************************************************

    DataPumper mPumper;
    /**
     * Slots indexed by BlueInfo.IddIndex(IDD); Start fills a slot only when it is empty, and run()
     * clears it on exit so a later Start can launch a new pumper.
     */
    final DataPumper[] UndyingPumpers = new DataPumper[NumDevices];

    // 接收蓝牙数据包，解码后按两路放入对应设备的缓存；缓存满时丢弃较早的数据。

    class DataPumper implements Runnable {

        String Tag = LogName + "Pumper: ";

        DataPumper() {
            TLog.i(Tag + "Start.");
            // Resolves to the outer Emg_Dev.ResetData, clearing this device's queue and counters
            // before any read.
            ResetData();
        }

        private boolean IsThreadAlive() {
            // An undying pumper runs until the executor is destroying, so it outlives Stop;
            // otherwise it ends once mRunning clears or another pumper replaces it in mPumper.
            return UseUndyingPumpers() ? !mExecutor.Destroying : mRunning && mPumper == this;
        }

        private void runBlue() {

            final int NumSets = 2; // 每个数据包包含的通道数
            final BlueInfo info = mActivity.BT_GetInfo(IDD);

            while (IsThreadAlive()) {

                // While disconnected the loop polls slowly and never takes BtSync.
                if (!info.Connected) {
                    try {
                        Thread.sleep(200);
                    } catch (Exception ex) {
                    }
                    continue;
                }

                try {
                    Thread.sleep(5);
                } catch (java.lang.Exception ex) {
                }

                synchronized (BtSync) {
                    // Not the active reader: an undying pumper either claims the reader role when
                    // the device is running, or reads and drops packets that arrive while it is
                    // stopped.
                    if (!info.Connected || !mRunning || mPumper != this) {
                        if (UseUndyingPumpers()) {

                            if (info.Connected && mRunning) {
                                // With undying pumpers Start leaves mPumper null, so the thread
                                // claims it here and resets the data once before its first read.
                                mPumper = this;
                                Emg_Dev.this.ResetData();
                            } else if (info.Connected) {
                                try { // 丢弃未在运行时收到的数据
                                    mActivity.BTX_RecvPacket(IDD);
                                } catch (Exception ex) {
                                    mExecutor.OnBtError(IDD, ex);
                                }
                            }
                        } // if(UseUndyingPumpers())

                        continue;
                    }
                    try {
                        // The rate window starts lazily at the first read, because ResetData sets
                        // Stats_PrevMs to 0.
                        if (Stats_PrevMs == 0)
                            Stats_PrevMs = System.currentTimeMillis();

                        final byte[] packet = mActivity.BTX_RecvPacket(IDD);
                        if (packet == null) {
                            String msg = Tag + "Ignored invalid checksum..";
                            if (Config.BlueToast)
                                Toaster.Show(mActivity, mHandler, msg, false);
                            TLog.e(msg);
                            continue;
                        }

                        // '^' travels in place of '+', so it is swapped back before Base64
                        // decoding.
                        for (int i = 0; i < packet.length; ++i) { // '^' 还原为 Base64 的 '+'
                            if (packet[i] == '^')
                                packet[i] = '+';
                        }
                        final byte[] get = Base64.decode(packet, Base64.DEFAULT); // 对字节流解码

                        final int size = get.length;
                        // Integer division, so spare bytes never form a block; e.g. 43 decoded
                        // bytes give 4 blocks plus 3 spare bytes.
                        final int nBlocksPerSet = size / BTC_BtcCodesSize; // 编码块数
                        // More than 36 blocks would overrun BTC_RawBlocks, so such a packet is
                        // dropped whole.
                        if (nBlocksPerSet > BTC_RawBlocks.length / BTC_RawBlockSize) {
                            String msg = Tag + "Ignored oversized packet..";
                            if (Config.BlueToast)
                                Toaster.Show(mActivity, mHandler, msg, false);
                            TLog.e(msg);
                            continue;
                        }
                        final int nSams = nBlocksPerSet * BTC_RawBlockSize; // 所有通道的样本总数
                        // E.g. 4 blocks give 64 samples, 32 for each channel.
                        final int nSamsPerSet = nSams / NumSets; // 一路的样本数
                        int i = get.length;

                        // 编码块之后若剩余至少3字节，则末尾3字节为电池电压（mV，低字节在前）
                        if (i - nBlocksPerSet * BTC_BtcCodesSize >= 3) {
                            // Read backwards, so the last byte is the most significant of 24 bits;
                            // e.g. trailing bytes 0x0A 0x0F 0x00 give 0x000F0A = 3850 mV.
                            int vbat = (get[--i] & 255);
                            vbat = ((vbat << 8) | (get[--i] & 255));
                            vbat = ((vbat << 8) | (get[--i] & 255));

                            if (vbat > 0) {
                                mVBatMv = vbat;
                                // Maps 3600–4100 mV linearly onto 0–1 and clamps; 3850 mV gives
                                // 0.5, shown as 50%.
                                mBattery = Utils.ConstrainF(0.0f, 1.0f, (float) (mVBatMv - 3600) / 500.0f);
                                // OnConnect sets this flag, so the battery toast appears once
                                // after each successful connection.
                                if (mShouldNotifyBattery) {
                                    mShouldNotifyBattery = false;
                                    Toaster.Show(mActivity, mHandler, LogName + " : Battery " + Math.round(mBattery * 100) + "%", true);
                                }
                            }
                        }

                        // Block j reads its codes from byte j*10 and writes its samples at j*16;
                        // the fixed stride means the header size BTC_Decode returns isn't needed.
                        for (int j = 0; j < nBlocksPerSet; ++j)
                            BTC_Decode(BTC_BtcNumBits, BTC_RawBlockSize, get, j * BTC_BtcCodesSize, BTC_RawBlocks, j * BTC_RawBlockSize);

                        // 将解码后的数据按通道复制到各设备的缓存
                        for (int channel = 0; channel < NumSets; ++channel) {
                            final Emg_Dev dev = mActivity.mExecutor.Emg_Devs[IDD + channel - BlueInfo.IddBaseEmg];
                            // A copy is required because the next packet overwrites BTC_RawBlocks.
                            final short[] samples = new short[nSamsPerSet];
                            // Channel 0 takes the first half of the decoded samples and channel 1
                            // the second; with 4 blocks, blocks 0–1 feed channel 0 and blocks 2–3
                            // feed channel 1.
                            System.arraycopy(BTC_RawBlocks, channel * nSamsPerSet, samples, 0, nSamsPerSet);
                            synchronized (dev.SensorDatas) {
                                dev.SensorDatas[dev.NumDataRead++] = samples;
                                dev.Stats_NumChars += packet.length;
                                // Each of the two devices adds the sample count of the whole
                                // packet, not just its own half.
                                dev.Stats_NumSamples += nSams;
                                dev.Stats_NumSamplesTotal += nSams;
                                // Full queue: drop everything before max(NumDataUsed, 256) and
                                // shift the rest to the front. E.g. NumDataUsed=100 keeps entries
                                // 256..767 as 0..511, so unread entries 100..255 are lost;
                                // NumDataUsed=600 keeps 168.
                                if (dev.NumDataRead >= dev.SensorDataBufferSize) {
                                    int dstIdx = dev.NumDataUsed;
                                    if (dstIdx < SensorDataCutoff)
                                        dstIdx = SensorDataCutoff;
                                    int kept = dev.NumDataRead - dstIdx;
                                    System.arraycopy(dev.SensorDatas, dstIdx, dev.SensorDatas, 0, kept);
                                    // Nulls the vacated tail so dropped blocks are no longer
                                    // referenced.
                                    Arrays.fill(dev.SensorDatas, kept, dev.SensorDatas.length, null);
                                    dev.NumDataUsed = 0;
                                    dev.NumDataRead = kept;
                                }
                            }
                        }

                        // These unqualified counters belong to the outer device, so packet rates
                        // are tracked on it alone.
                        Stats_NumPackets += 1;
                        Stats_NumPacketsTotal += 1;


                        long now = System.currentTimeMillis();
                        long deltaMs = (now - Stats_PrevMs);

                        // Rates are recomputed only once at least 3 s have passed; e.g. 6000 chars
                        // over 3.0 s give Cps 2000 and Bps 1500, since 4 Base64 chars carry 3
                        // bytes.
                        if (deltaMs >= 3000) {
                            double deltaS = deltaMs / 1000.0;

                            Stats_Values[Stats_PpsIdx] = (float) (Stats_NumPackets / deltaS);
                            Stats_Values[Stats_SpsIdx] = (float) (Stats_NumSamples / deltaS);
                            Stats_Values[Stats_CpsIdx] = (float) (Stats_NumChars / deltaS);
                            Stats_Values[Stats_BpsIdx] = (float) ((Stats_NumChars * 3) / 4 / deltaS);

                            Stats_Values[Stats_XpsIdx] = (float) (Stats_NumBadSams / deltaS);

                            Stats_NumChars = Stats_NumPackets = Stats_NumSamples = Stats_NumBadSams = 0;
                            Stats_PrevMs = now;

                            TLog.i(String.format(Tag + "No.P=%d No.S=%d Pps=%.1f Sps=%.1f Cps=%.1f", //
                                    Stats_NumPacketsTotal, Stats_NumSamplesTotal, //
                                    Stats_Values[Stats_PpsIdx], Stats_Values[Stats_SpsIdx], Stats_Values[Stats_CpsIdx]));
                        }

                        for (int channel = 0; channel < NumSets; ++channel) {
                            final Emg_Dev dev = mActivity.mExecutor.Emg_Devs[IDD + channel - BlueInfo.IddBaseEmg];
                            dev.RecentDataMs = now;
                        }
                    } catch (java.io.InterruptedIOException ex) {
                        // A read timeout is only reported, and the loop keeps reading.
                        String msg = Tag + "Delay...";
                        if (Config.BlueToast)
                            Toaster.Show(mActivity, mHandler, msg, false);
                        TLog.e(msg);
                    } catch (java.lang.Exception ex) {
                        try {
                            // Other failures go to the executor's Bluetooth error handling;
                            // anything that handler throws is swallowed so the loop survives.
                            mExecutor.OnBtError(IDD, ex);
                        } catch (Exception ex2) {
                            // ignore exceptions when resetting
                        }
                    }
                } // blueSync
            } // while
        } // runBlue()

        @Override
        public void run() {
            // The slot index is computed up front so the finally block can clear it.
            final int sub = BlueInfo.IddIndex(IDD);

            try {
                runBlue();
            } catch (Exception ex) {
                TLog.logException(ex);
            } finally {
                // Frees the slot so a later Start can launch a replacement pumper.
                if (UseUndyingPumpers()) {
                    synchronized (UndyingPumpers) {
                        UndyingPumpers[sub] = null;
                    }
                    TLog.e(Tag + "Terminated permanently.");
                } else
                    TLog.e(Tag + "Terminated.");
            }
        } // run()
    } // DataPumper

    @Override
    void OnStop() {
        super.OnStop();
        // Clearing mPumper stops the current pumper from reading: a non-undying one exits, and an
        // undying one drops into its idle branch.
        mPumper = null;
    }

    // ********** Connect **********

    @Override
    void OnConnect(final boolean success) {
        final String funqua = LogName + ".OnConnect: ";

        if (success) {
            mShouldNotifyBattery = true;

            if (Start()) {
                String msg = funqua + "Start: success";
                TLog.i(msg);
                Toaster.Show(mActivity, mHandler, msg, false);
            } else {
                String msg = funqua + "Start: failed";
                TLog.e(msg);
                Toaster.Show(mActivity, mHandler, msg, false);
            }
        } else {
            Toaster.Show(mActivity, mHandler, "Connection failed", false);
        }
    }

    /**
     * Returns false only when there is no connection; an already running device still returns
     * true. An even IDD also starts its odd partner, whose own call skips that step, so the
     * recursion stops after one level.
     */
    @Override
    boolean Start() {
        final BlueInfo info = GetBlueInfo();
        final String funqua = LogName + ".Start: ";

        TLog.i(funqua + "Starting...");
        if (!info.Connected) {
            TLog.e(funqua + "No connection.");
            return false;
        }
        if (mRunning) {
            TLog.e(funqua + "Already running.");
        } else {
            synchronized (BtSync) {
                final Emg_Dev dev = this;

                mExecutor.All_InitDataAndVars(dev.IDD);
                dev.mRunning = true;
                dev.StartMs = System.currentTimeMillis();

                if (((dev.IDD & 1) == 0)) {
                    // 只有偶数 IDD 的设备启动数据线程，同时为相邻的奇数设备接收数据

                    if (!UseUndyingPumpers()) {
                        dev.mPumper = new DataPumper();
                        new Thread(dev.mPumper).start();
                    } else {
                        // mPumper stays null here; the undying pumper claims it on its next cycle
                        // once it sees mRunning.
                        dev.mPumper = null;
                        {
                            synchronized (UndyingPumpers) {
                                final int sub = BlueInfo.IddIndex(dev.IDD);
                                if (UndyingPumpers[sub] == null) {
                                    UndyingPumpers[sub] = new DataPumper();
                                    new Thread(UndyingPumpers[sub]).start();
                                }
                            }
                        }
                    }
                }
                TLog.i(funqua + "Started.");
            }
        }

        // True only for an even IDD.
        if (IDD == (IDD & ~1)) {
            Emg_Dev partner = mActivity.mExecutor.Emg_Devs[IDD + 1 - BlueInfo.IddBaseEmg];
            if (!partner.mRunning)
                partner.Start(); // Force sub device alive.
        }
        return true;
    }

    @Override
    void Stop() {
        final BlueInfo info = mActivity.BT_GetInfo(IDD);
        final String funqua = LogName + ".Stop: ";

        TLog.i(funqua + "Terminating...");
        if (!mRunning) {
            TLog.e(funqua + "Not running.");
        } else {
            OnStop();
            if (!info.Connected) {
                TLog.e(funqua + "No connection.");
            } else {
                // Taking BtSync waits until the packet the pumper is handling is finished.
                synchronized (BtSync) {
                    TLog.i(funqua + "Terminated.");
                }
            }
        }

        // An even device also stops its odd partner if it is running.
        if (IDD == (IDD & ~1)) {
            Emg_Dev partner = mActivity.mExecutor.Emg_Devs[IDD + 1 - BlueInfo.IddBaseEmg];
            if (partner.mRunning)
                partner.Stop();
        }
    }

    // ********** Utils **********

    // 解码一个编码块：2字节起点、2字节终点，随后每个样本 btcNumBits 位；返回块头字节数
    static int BTC_Decode(final int btcNumBits, int numCodes, final byte bytes[], int byteIdx, final short shorts[], int shortPos) {
        // With 3 bits, codes run from 0 to 7.
        final int MaxCode = (1 << btcNumBits) - 1;
        final int startIdx = byteIdx;

        int p0, p1, p, s, i, x0, x1, l;

        // Both endpoints are little-endian 16-bit values.
        p0 = (0 + (bytes[byteIdx++] & 255)) | ((bytes[byteIdx++] & 255) << 8);
        p1 = (0 + (bytes[byteIdx++] & 255)) | ((bytes[byteIdx++] & 255) << 8);

        int base = byteIdx;

        x0 = p0;
        // Fixed-point step: (p1-p0) shifted left by 16, or by 15 when bit 15 of the difference is
        // set, then divided by MaxCode; e.g. p0=1000, p1=1700 gives (700<<16)/7 = 100<<16.
        x1 = (int) ((int) (p1 - p0) << ((((int) (p1 - p0) & 0x8000) != 0) ? 15 : 16)) / (int) (MaxCode);

        i = 0;
        do {
            l = i & 7;
            // Codes are packed from the low bit up; a code at bit offset l above 5 spills into the
            // next byte, e.g. i=6 takes 2 bits here and 1 from the next byte.
            s = (bytes[base + (i >> 3)] & 255) >>> l;
            if (l + btcNumBits > 8)
                s |= ((int) (bytes[(base + (i >> 3)) + 1] & 255) << (8 - l));

            // Sample = p0 + s*(p1-p0)/MaxCode: in the example, s=3 gives 1300 and s=7 gives 1700.
            // For p0=1700, p1=1000, s=7, the 15-bit path yields 132072, which the short cast wraps
            // to 1000.
            shorts[shortPos++] = (short) (x0 + ((int) (x1 * (s &= MaxCode)) >>> ((((int) (p1 - p0) & 0x8000) != 0) ? 15 : 16)));

            i += btcNumBits;
        } while (--numCodes != 0);

        return base - startIdx;
    }

    /**
     * Always true, so every check takes the undying-pumper path.
     */
    static boolean UseUndyingPumpers() {
        return true;
    }

    // ********** Misc **********

}
