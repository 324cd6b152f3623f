/*
 * Hosts a Unity player inside an Android activity and forwards the activity's lifecycle, memory,
 * configuration, focus and input callbacks to it. The player is created lazily by
 * CreateUnityPlayer, not in onCreate, which leaves it null. Most forwarding is gated on both a
 * non-null player and the mUnityPlayerVisible flag. Low-memory notices and multiple-key events
 * only need the player to exist. onDestroy quits the player and clears both fields, so callbacks
 * that arrive after it do nothing.
 */
package com.symeren.smartmat;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity
{
	protected UnityPlayer mUnityPlayer;
	boolean mUnityPlayerVisible;
	/**
	 * Creates the player at most once; a repeat call returns early so an existing player is never
	 * replaced, and it also drops the fullscreen window flag.
	 */
	protected void CreateUnityPlayer()
	{
		if (mUnityPlayer != null) {
			return;
		}
		mUnityPlayer = new UnityPlayer(this);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState)
	{
		// Requested before super.onCreate and before any content is set, which Android requires
		// for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBX_8888);
		// Starts with no player and not visible, so every forwarding callback skips the player
		// until one is created.
		mUnityPlayer = null;
		mUnityPlayerVisible = false;
	}

	@Override protected void onNewIntent(Intent intent)
	{
		// Keep the latest intent so later getIntent() calls see it.
		setIntent(intent);
	}

	@Override protected void onDestroy()
	{
		// Quit first, then drop the reference, so later callbacks see null and skip the player.
		if (mUnityPlayer != null) {
			mUnityPlayer.quit();
			mUnityPlayer = null;
		}
		mUnityPlayerVisible = false;
		super.onDestroy();
	}

	@Override protected void onPause()
	{
		super.onPause();
		if (mUnityPlayer != null && mUnityPlayerVisible)
			mUnityPlayer.pause();
	}
	@Override protected void onResume()
	{
		super.onResume();
		if (mUnityPlayer != null && mUnityPlayerVisible)
			mUnityPlayer.resume();
	}
	@Override public void onLowMemory()
	{
		super.onLowMemory();
		if (mUnityPlayer != null)
			mUnityPlayer.lowMemory();
	}

	@Override public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
                // Only the critical running trim level reaches the player; every other level is
                // handled by the base class alone.
                if (mUnityPlayer != null && level == TRIM_MEMORY_RUNNING_CRITICAL) {
                        mUnityPlayer.lowMemory();
                }
    }

	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (mUnityPlayer != null && mUnityPlayerVisible)
			mUnityPlayer.configurationChanged(newConfig);
	}
	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (mUnityPlayer != null && mUnityPlayerVisible)
			mUnityPlayer.windowFocusChanged(hasFocus);
	}

	@Override public boolean dispatchKeyEvent(KeyEvent event)
	{
		if(mUnityPlayer != null)
		{
			// ACTION_MULTIPLE events go straight to the player even when it is not visible; all
			// other key events take normal dispatch, which leads to onKeyDown and onKeyUp below.
			if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
				return mUnityPlayer.injectEvent(event);
		}
		return super.dispatchKeyEvent(event);
	}
	@Override public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// With no visible player this returns false, reporting the key as unhandled.
		if (mUnityPlayer != null && mUnityPlayerVisible)
			return mUnityPlayer.injectEvent(event);
		return false;
	}
	@Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (mUnityPlayer != null && mUnityPlayerVisible)
			return mUnityPlayer.injectEvent(event);
		return false;
	}
	@Override public boolean onTouchEvent(MotionEvent event)
	{
		if (mUnityPlayer != null && mUnityPlayerVisible)
			return mUnityPlayer.injectEvent(event);
		return false;
	}
	@Override public boolean onGenericMotionEvent(MotionEvent event)
	{
		if (mUnityPlayer != null && mUnityPlayerVisible)
			return mUnityPlayer.injectEvent(event);
		return false;
	}
}
