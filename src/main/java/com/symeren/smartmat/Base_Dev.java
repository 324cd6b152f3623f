/*
 * Holds state shared by a Bluetooth-linked device: the activity's handler and executor, an id, a
 * log name, timestamps, a running flag, and battery readings that start at 4100 mV and full
 * charge. Start, Stop and OnConnect throw here, so a usable device type has to override them.
 */
package com.symeren.smartmat;

import android.os.Handler;

class Base_Dev {
	MainActivity mActivity;
	Handler mHandler;
	MyExecutor mExecutor;
	int IDD;
	String LogName;
	long StartMs = 0, RecentDataMs = 0;
	final Object BtSync = new Object();
	boolean mRunning;
	boolean mShouldNotifyBattery;
	int mVBatMv;
	float mBattery;

	Base_Dev(MainActivity activity, int idd, String logName) {
		mActivity = activity;
		mHandler = mActivity.mHandler;
		mExecutor = mActivity.mExecutor;
		IDD = idd;
		LogName = logName;
		mVBatMv = 4100;
		mBattery = 1f;
	}
	void OnStop() {
		mRunning = false; 
	}
	boolean Start() {
		throw new RuntimeException("Unimplemented [Start]!");
	}
	void Stop() {
		throw new RuntimeException("Unimplemented [Stop]!");
	}
	void ResetData() {
	}
	void ClearQueue() {
	}
	void OnConnect(boolean con) {
		throw new RuntimeException("Unimplemented [OnConnect]!");
	}
	static BlueInfo GetBlueInfo(MainActivity activity, int idd) {
		return activity.BT_GetInfo(BlueInfo.GetHardwareIdd(idd)); 
	}
	BlueInfo GetBlueInfo() {
		return GetBlueInfo(mActivity, IDD);
	}
	/**
	 * Connection state comes from the activity's BlueInfo for this id; with checkRunning set, the
	 * device must also be running.
	 */
	boolean IsConnected(boolean checkRunning) {
		BlueInfo info = GetBlueInfo();
		if(!info.Connected) return false;
		return checkRunning? mRunning : true;
	}
}
