/*
 * Tracks screen on/off and unlock broadcasts for an activity and forwards them to an optional
 * listener. Register must come before Unregister; Android rejects unregistering a receiver that is
 * not registered. mScreenOn changes only on screen-on and screen-off events.
 */
package com.symeren.smartmat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

@SuppressWarnings("unused, CanBeFinal")
class ScreenReceiver extends BroadcastReceiver {
    interface ScreenListener {
        void OnScreenOn();

        void OnScreenOff();

        void OnUserPresent();
    }

    private boolean mScreenOn;
    private Activity mActivity;
    private ScreenListener mListener;

    ScreenReceiver(Activity activity, ScreenListener l) {
        mActivity = activity;
        // Assumed on at creation; only later broadcasts change it.
        mScreenOn = true;
        mListener = l;
    }

    void Register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        mActivity.registerReceiver(this, filter);
    }

    void Unregister() {
        mActivity.unregisterReceiver(this);
    }

    boolean IsScreenOn() {
        return mScreenOn;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        TLog.enter(action);

        try {
            // The screen-off branch is tested first, and user-present leaves mScreenOn unchanged.
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                mScreenOn = false;
                if (mListener != null)
                    mListener.OnScreenOff();
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                mScreenOn = true;
                if (mListener != null)
                    mListener.OnScreenOn();
            } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
                if (mListener != null)
                    mListener.OnUserPresent();
            }
        } catch (Exception ex) {
            // Listener failures are swallowed and logged only when logging is enabled, so a
            // broadcast never propagates an exception.
            if (Config.logging)
                TLog.logException(ex);
        } finally {
            // Pairs with TLog.enter on every path, including exceptions.
            TLog.leave();
        }

    }
}
