/*
 * Reads sensor frames from a Bluetooth link and keeps the recent ones in a ring of reused float
 * arrays. Start launches a DataPumper thread. That thread loops under BtSync, waits for a newline
 * marker, then decodes ten values of three hex digits each into Values and copies them into
 * AllValuesQueue. The loop ends when the link drops, mRunning is false, or mPumper no longer
 * points to that pumper; OnStop clears mPumper. OnConnect starts the device and arms a one-time
 * battery toast.
 */
package com.symeren.smartmat;

import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

@SuppressWarnings("unused")
class Pux_Dev extends Base_Dev {
    /**
     * Each started pumper checks that mPumper is still itself, so a replaced or detached pumper
     * exits on its next pass.
     */
    class DataPumper implements Runnable {
        String Tag;
        int mNumSamples;

        DataPumper() {
            Tag = LogName + "Pumper: ";
            TLog.i(Tag + "Start.");
            // Clears the queue and Values so a new run never sees samples from the previous one.
            ResetData();
        }

        private void runBlue() {
            BlueInfo blueInfo = mActivity.BT_GetInfo(IDD);

            // Each sensor value arrives as 3 hex digits
            byte[] buffer = new byte[3 * NumSensor];

            while (true) {
                try {
                    long delayMs;
                    // Polls slowly while a stop is intended and quickly otherwise; an interrupted
                    // sleep is ignored.
                    if (mExecutor.IntendedStop) {
                        delayMs = 250;
                    } else {
                        delayMs = 5;
                    }
                    Thread.sleep(delayMs);
                } catch (Exception ex) {
                }

                // BtSync is held for a whole frame read, so Start and Stop cannot change mRunning
                // or mPumper partway through a frame.
                synchronized (BtSync) {
                    if (blueInfo.Connected &&
                            mRunning &&
                            mPumper == this) {

                        try {

                            // Skip ahead to the start-of-frame marker
                            do {
                                // Discards bytes one at a time until a newline, so the following
                                // read starts on a frame boundary.
                                mActivity.BT_RecvFullyEx(IDD, buffer, 0, 1, 500);
                            } while (buffer[0] != '\n');

                            // Reads 3 × 10 = 30 bytes, overwriting the newline in buffer[0].
                            mActivity.BT_RecvFullyEx(IDD, buffer, 0, buffer.length, 500);

                            for (int i = 0; i < NumSensor; ++i) {
                                // Sensor i uses bytes 3i to 3i+2; for example, sensor 2 decodes
                                // bytes 6 to 8.
                                Values[i] = DataUtils.DecodeHex(buffer, i * 3, 3);
                            }

                            // Runs once after each connect; index 9 is the last of the ten decoded
                            // values.
                            if(mShouldNotifyBattery) {
                                mShouldNotifyBattery = false;
                                Toaster.Show(mActivity, mHandler, LogName + " : Battery " + (int)Values[9] + "%", true);
                            }

                            synchronized (AllValuesQueue) {
                                // Add hands back a pooled array to overwrite; once the ring is
                                // full, this is the oldest sample's array.
                                float[] values = (float[]) AllValuesQueue.Add();
                                Arrays.fill(values, 0);
                                System.arraycopy(Values, 0, values, 0, NumSensor);
                            }
                            ++mNumSamples;

                            RecentDataMs = System.currentTimeMillis();

                            // Logs once every 1000 samples, for example at 1000 and 2000.
                            if (mNumSamples % 1000 == 0)
                                TLog.i(Tag + "Got " + mNumSamples + " samples");

                        } catch (SocketTimeoutException ex) {

                        } catch (InterruptedIOException ex) {
                            // Timeouts do not reach here, because SocketTimeoutException is a
                            // subclass of InterruptedIOException and its earlier catch ignores it.
                            // Only other interrupted reads log and retry.
                            String s = Tag + "Delay...";
                            if (Config.BlueToast)
                                Toaster.Show(mActivity, mHandler, s, false);
                            TLog.e(s);
                        } catch (Exception ex) {
                            // Any other failure is reported to the executor and ends this thread.
                            mExecutor.OnBtError(IDD, ex);
                            return;
                        }
                    } else {
                        // The connection is gone, the device is stopped, or a newer pumper has
                        // taken over.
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

    static final int ValuesQueueSize = 10;
    float[] Values = new float[10];

    static final int NumSensor = 10;
    DataPumper mPumper;

    final float[][] AllValuesQueueBuffer = new float[ValuesQueueSize][NumSensor];
    /**
     * Wraps ten preallocated arrays. The ring drops its oldest entry when it wraps, so at most
     * nine samples are counted at once.
     */
    final ReuseRingPool AllValuesQueue = new ReuseRingPool(AllValuesQueueBuffer);

    Pux_Dev(MainActivity activity, int idd, String logicalName) {
        super(activity, idd, logicalName);
        ResetData();
    }

    @Override
    void ClearQueue() {
        synchronized (AllValuesQueue) {
            AllValuesQueue.Clear();
        }
    }

    @Override
    void ResetData() {
        ClearQueue();
        Arrays.fill(Values, 0);
    }

    @Override
    void OnStop() {
        super.OnStop();
        // Detaches the pumper; its next identity check fails and it returns.
        mPumper = null;
    }

    @Override
    void OnConnect(boolean Connected) {
        if (Connected) {
            // Set before Start so the first decoded frame triggers the battery toast.
            mShouldNotifyBattery = true;
            String s = LogName + ".OnConnect: ";
            if (Start()) {
                s += "Start: success";
                TLog.i(s);
                Toaster.Show(mActivity, mHandler, s, false);
            } else {
                s += "Start: failed";
                TLog.e(s);
                Toaster.Show(mActivity, mHandler, s, false);
            }
        } else {
            Toaster.Show(mActivity, mHandler, RSTR.ConnectionFailed, false);
        }
    }

    @Override
    boolean Start() {
        BlueInfo blueInfo = mActivity.BT_GetInfo(IDD);
        String s = LogName + ".Start: ";

        TLog.i(s + "Starting...");

        synchronized (BtSync) {
            // mRunning with no pumper is treated as stale and cleared, so a restart is possible.
            if (mRunning && mPumper == null)
                mRunning = false;
        }

        if (!blueInfo.Connected) {
            TLog.e(s + "No connection.");
            return false;
        }

        if (mRunning) {
            TLog.e(s + "Already running.");
            // A live run counts as success without starting a second thread.
            return true;
        }

        synchronized (BtSync) {
            mExecutor.All_InitDataAndVars(IDD);
            mRunning = true;
            StartMs = System.currentTimeMillis();
            // mPumper is assigned before the thread starts, so the new pumper's first check sees
            // itself.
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

        // Detaches the pumper even when the link is already down, before the connection check
        // returns.
        OnStop();

        if (!blueInfo.Connected) {
            TLog.e(s + "No connection.");
            return;
        }

        synchronized (BtSync) {

            TLog.i(s + "Terminated.");
        }
    }
}
