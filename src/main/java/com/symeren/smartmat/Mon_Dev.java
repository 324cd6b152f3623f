package com.symeren.smartmat;

import java.io.InterruptedIOException;

/**
 * One motion monitor (IDDs 0 to 7). Both ways it speaks MainActivity's framed packets with a
 * checksum: commands are ASCII payloads starting with '$', and the monitor answers with text
 * replies ('$...') or binary packets of whole samples.
 */
class Mon_Dev extends Base_Dev {

    static final int Mon_BtCmdMagCal = 1;

    /**
     * A sample is nine little-endian signed 16-bit values: accel X Y Z, gyro X Y Z, magn X Y Z.
     */
    static final int NumValues = 9;
    static final int MagnOfs = 6;
    static final int SampleSize = 2 * NumValues;

    Mon_Cfg Cfg = new Mon_Cfg();
    MCal Cal = new MCal();
    DataPumper mPumper;
    private final float[] mSample = new float[NumValues];

    Mon_Dev(MainActivity activity, int idx) {
        // Monitor IDDs start at 0. The label is 1-based, so index 0 gives "M[1]".
        super(activity, BlueInfo.IddBaseMon + idx, "M[" + (idx + 1) + "]");
        Cal.Init(activity, "M" + (idx + 1), 1.0F);
    }

    /**
     * Drives one Bluetooth read loop per Start. The thread exits once the device disconnects,
     * mRunning goes false, or mPumper points at a newer pumper.
     */
    class DataPumper implements Runnable {
        String Tag = LogName + "Pumper: ";

        DataPumper() {
            TLog.i(Tag + "Start.");
        }

        private void runBlue() {
            BlueInfo blueInfo = mActivity.BT_GetInfo(IDD);

            while (true) {
                try {
                    Thread.sleep(mExecutor.IntendedStop ? 250 : 5);
                } catch (Exception ex) {
                }

                synchronized (BtSync) {
                    if (!blueInfo.Connected || !mRunning || mPumper != this)
                        return;
                    try {
                        final byte[] packet = mActivity.BTX_RecvPacket(IDD);
                        // A null packet failed its checksum and is skipped.
                        if (packet == null) {
                            TLog.e(Tag + "Ignored invalid checksum..");
                        } else if (packet.length > 0 && packet[0] == '$') {
                            TLog.i(Tag + "Reply: " + new String(packet));
                        } else {
                            OnSamples(packet);
                        }
                    } catch (InterruptedIOException ex) {
                        TLog.e(Tag + "Delay...");
                    } catch (Exception ex) {
                        // Any other error is passed to the executor and ends this thread.
                        mExecutor.OnBtError(IDD, ex);
                        return;
                    }
                }
            }
        }

        @Override
        public void run() {
            runBlue();
            TLog.e(Tag + "Terminated.");
        }
    }

    /**
     * Feeds each whole sample's magnetometer triple to the calibration; a trailing partial sample
     * is dropped.
     */
    private void OnSamples(byte[] packet) {
        final int numSamples = packet.length / SampleSize;
        if (numSamples == 0)
            return;
        final int msPerSample = 1000 / Mon_Cfg.SamplingFreqs[Cfg.Values[Mon_Cfg.SamplingIdx]];
        for (int n = 0; n < numSamples; ++n) {
            for (int i = 0; i < NumValues; ++i)
                mSample[i] = (short) DataUtils.Get16(packet, n * SampleSize + 2 * i);
            if (Cal.OnMagn(mSample, MagnOfs, msPerSample))
                Toaster.Show(mActivity, mHandler, LogName + ".Cal: done", false);
        }
        RecentDataMs = System.currentTimeMillis();
    }

    private boolean SendText(String text, boolean verbose) {
        try {
            if (!IsConnected(false))
                throw new Exception("No connection.");
            mActivity.BTX_SendPacket(IDD, text.getBytes());
        } catch (Exception ex) {
            String err = TLog.logException(ex);
            if (verbose)
                Toaster.Show(mActivity, mHandler, LogName + ".Send: " + err, false);
            return false;
        }
        return true;
    }

    boolean BtCommand(int cmd, boolean verbose) {
        if (cmd != Mon_BtCmdMagCal || !SendText("$MAGCAL", verbose))
            return false;
        Cal.Start();
        return true;
    }

    boolean Cfg_Set(Mon_Cfg cfg) {
        int[] v = cfg.Values;
        if (!SendText("$CFG_" + v[0] + "_" + v[1] + "_" + v[2] + "_" + v[3], false))
            return false;
        Cfg.From(cfg);
        return true;
    }

    void Cfg_SetNewReportMsDesired() {
        Mon_Cfg cfg = new Mon_Cfg(Cfg);
        cfg.Values[Mon_Cfg.ReportMsIdx] = mExecutor.Mon_ReportMsDesiredIdx;
        Cfg_Set(cfg);
    }

    @Override
    void OnStop() {
        super.OnStop();
        mPumper = null;
    }

    @Override
    void OnConnect(boolean Connected) {
        if (Connected) {
            String s = LogName + ".OnConnect: ";
            if (Start()) {
                s += "Start: success";
                TLog.i(s);
            } else {
                s += "Start: failed";
                TLog.e(s);
            }
            Toaster.Show(mActivity, mHandler, s, false);
        } else {
            Toaster.Show(mActivity, mHandler, RSTR.ConnectionFailed, false);
        }
    }

    @Override
    boolean Start() {
        BlueInfo blueInfo = mActivity.BT_GetInfo(IDD);
        String s = LogName + ".Start: ";

        TLog.i(s + "Starting...");
        if (!blueInfo.Connected) {
            TLog.e(s + "No connection.");
            return false;
        }
        if (mRunning) {
            TLog.e(s + "Already running.");
            return true;
        }

        synchronized (BtSync) {
            mRunning = true;
            StartMs = System.currentTimeMillis();
            mPumper = new DataPumper();
            new Thread(mPumper).start();
            TLog.i(s + "Started.");
        }
        return true;
    }

    @Override
    void Stop() {
        BlueInfo blueInfo = mActivity.BT_GetInfo(IDD);
        String s = LogName + ".Stop: ";

        TLog.i(s + "Terminating...");
        if (!mRunning) {
            TLog.e(s + "Not running.");
            return;
        }

        // OnStop clears mPumper, and the pumper thread returns on its next pass.
        OnStop();
        if (!blueInfo.Connected) {
            TLog.e(s + "No connection.");
            return;
        }

        // Taking BtSync waits for any packet read that is still in progress.
        synchronized (BtSync) {
            TLog.i(s + "Terminated.");
        }
    }
}
