/*
 * Runs a Unity player inside an Android activity and connects it to Bluetooth devices, either
 * through classic RFCOMM sockets managed here or through a BleHelper when isBtClassic is false.
 * Lifecycle and screen callbacks feed DoPauseWork and DoResumeWork, which keep the screen-on flag
 * and the MyExecutor pause state in step. Classic connections live in a fixed table of BlueInfo
 * slots addressed by an idd. Client and server tasks run on their own threads, fill a slot's
 * socket and streams under its Sync lock, and report through a one-shot listener, while the
 * receive, send and framed-packet methods use those streams. The public String methods serve the
 * Unity side with status, device lists and value strings, and popups pass through a single-popup
 * gate whose adapters forward to the caller's listeners.
 */
package com.symeren.smartmat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class MainActivity extends UnityPlayerActivity {

	////////////////////////////////////////////////////////////////////////////////
	/// Android : Basic
	////////////////////////////////////////////////////////////////////////////////
	final String ClassName = getClass().getSimpleName(); // Test Log
	/**
	 * Refers to this same instance; inner classes and listeners use it in place of
	 * MainActivity.this.
	 */
	MainActivity mActivity = MainActivity.this; // Main Activity

	static final int ANDROID_BUILD_GINGERBREAD = 9;
	static final int ANDROID_BUILD_HONEYCOMB = 11;

	FrameLayout mLayoutMain;
	Handler mHandler; // Main Thread Handler
	long mUnityPlayerStartTime; // Debug
	/**
	 * Set in onCreate and cleared inside FinishActivity's posted runnable, so a static reader sees
	 * null once the finish is under way; being weak, it does not keep the activity alive.
	 */
	static WeakReference<MainActivity> mActivityStatic; // to access from main thread static (C#)

	/**
	 * Index of the last slot in BT_Conns; BT_GetInfo sends any out-of-range idd here, so a bad id
	 * lands on a shared spare slot instead of throwing.
	 */
	static final int Bt_InvalidConn = 128;
	/**
	 * Starts true; while true the Unity calls go through the classic sockets and MyExecutor, and
	 * onCreate skips creating the BleHelper.
	 */
	boolean isBtClassic = true;

	/**
	 * Set in onPause; cleared by onResume, onStart, onRestart and DoResumeWork.
	 */
	boolean mHintSnooze;
	/**
	 * Makes the exit path post FinishActivity at most once, however many exit selections arrive.
	 */
	private boolean mFinishing;

	////////////////////////////////////////////////////////////////////////////////
	/// Screen [Off/User] Restriction
	////////////////////////////////////////////////////////////////////////////////
	private boolean mRestricted;
	private ScreenReceiver mReceiver;
	/**
	 * Screen-off pauses work at once. Screen-on alone resumes nothing; resuming waits for the
	 * user-present event, and only when onResume found the keyguard up and set mRestricted.
	 */
	private ScreenReceiver.ScreenListener ScreenCb = new ScreenReceiver.ScreenListener()
	{
		public void OnScreenOff()
		{
			DoPauseWork(true);
		}

		public void OnScreenOn()
		{
			// do nothing
		}

		public void OnUserPresent()
		{
			if (mRestricted)
			{
				mRestricted = false;
				DoResumeWork(true);
			}
		}
	};

	/**
	 * Returns true only when external storage is mounted and, if needSpace, has at least 16 MB
	 * free. On either failure it shows a toast and finishes the activity, so callers just stop on
	 * false. onCreate asks for space; onStart and onRestart only check the mount.
	 */
	boolean EnsureExternalStorage(boolean needSpace)
	{
		if (Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState()))
		{
			if (!needSpace)
			{
				return true;
			}
			else
			{
				// The 16L keeps the product in long arithmetic: 16 * 1024 * 1024 = 16,777,216
				// bytes.
				final long MinRequiredSpace = 16L * 1024 * 1024; // 16 MB
				if (Environment.getExternalStorageDirectory()
						.getFreeSpace() >= MinRequiredSpace)
				{
					return true;
				}
				else
				{
					new Toaster(getApplicationContext(), null,
							"Requires more external storage space."
							, false, false).DoShow();
					mActivity.finish();
				}
			}
		}
		else
		{
			new Toaster(getApplicationContext(), null,
					"External storage is not ready."
					, false, false).DoShow();
			mActivity.finish();
		}
		return false;
	}

	boolean _Wake_Acquired;

	/**
	 * Uses the window's keep-screen-on flag rather than a wake lock. _Wake_Acquired turns repeat
	 * calls into no-ops and pairs with Wake_Release, and synchronized keeps the flag and the
	 * window in step across threads.
	 */
	synchronized void Wake_Acquire()
	{
		try
		{
			if (!_Wake_Acquired)
			{
				_Wake_Acquired = true;
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
		catch (Exception ex)
		{
			if (Config.logging)
			{
				TLog.logException(ex);
			}
		}
	}

	/**
	 * Clears the window flag only if Wake_Acquire set it; any exception is logged and swallowed.
	 */
	synchronized void Wake_Release()
	{
		try
		{
			if (_Wake_Acquired)
			{
				_Wake_Acquired = false;
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
		catch (Exception ex)
		{
			if (Config.logging)
			{
				TLog.logException(ex);
			}
		}
	}

	/**
	 * Records whether mExecutor was last told OnPause, so OnPause and OnResume alternate and
	 * neither is sent twice in a row.
	 */
	boolean statePaused = false;

	/**
	 * Called on screen-off and from onStop. mLayoutMain is null when onCreate returned early after
	 * a storage failure, and mExecutor is then unset, so the executor is touched only once the
	 * layout exists. The screen-on flag is released either way.
	 */
	void DoPauseWork(boolean byScreenOff)
	{
		if ((mLayoutMain != null) && (!statePaused))
		{
			statePaused = true;
			mExecutor.OnPause();
		}
		mRestricted = false;

		Wake_Release();
	}

	/**
	 * Called from onResume, onRestart and OnUserPresent, which can follow one another. The
	 * statePaused check resumes mExecutor only after a recorded pause, while the screen-on flag is
	 * taken again on every call.
	 */
	void DoResumeWork(boolean byScreenOn)
	{
		mRestricted = false;
		mHintSnooze = false;

		Wake_Acquire();

		if ((mLayoutMain != null) && (statePaused))
		{
			statePaused = false;
			mExecutor.OnResume();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Posts the finish to the main-thread handler, so it can be called from any thread. The static
	 * reference is dropped first, so static callers stop reaching this instance.
	 */
	void FinishActivity()
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				mActivityStatic = null;
				mActivity.finish(); // remove from foreground
			}
		});
	}

	/**
	 * With show true, the first call allocates the player through CreateUnityPlayer and adds it
	 * full-size to the content layout, a later call re-shows a hidden player, and a visible player
	 * is left alone. With show false, a visible player is hidden, paused and unfocused.
	 * mUnityPlayerVisible records the current state, so each transition happens once.
	 */
	void UnityPlayer_Configure(final boolean show)
	{
		String Tag = "UPlayer_Config(" + show + ") ";
		TLog.v(Tag + "{");

		if (show)
		{
			if (mUnityPlayer == null)
			{
				TLog.v(Tag + "allocating..");
				CreateUnityPlayer();
				mLayoutMain.addView(mUnityPlayer); // Note: (size=fill_parent)
				mUnityPlayer.requestFocus();
				// The focus and resume calls are posted, so they run on a later main-thread
				// message after the view has been added.
				mHandler.post(new Runnable()
				{
					public void run()
					{
						mUnityPlayer.windowFocusChanged(true);
						mUnityPlayer.resume();
					}
				});
				mUnityPlayerVisible = true;
				TLog.v(Tag + "allocate done");
			}
			else if (!mUnityPlayerVisible)
			{
				TLog.v(Tag + "configuring visibility..");
				mUnityPlayer.windowFocusChanged(true);
				mUnityPlayer.resume();
				mUnityPlayer.setVisibility(View.VISIBLE);
				mUnityPlayerVisible = true;
				TLog.v(Tag + "configure visibility done");
			}
			// Records only the first time the player is shown; onCreate resets it to zero.
			if (mUnityPlayerStartTime == 0)
			{
				mUnityPlayerStartTime = System.currentTimeMillis();
			}
		}
		else
		{
			if (mUnityPlayerVisible)
			{
				mUnityPlayer.setVisibility(View.INVISIBLE);
				mUnityPlayer.pause();
				mUnityPlayer.windowFocusChanged(false);
				mUnityPlayerVisible = false;
			}
		}

		TLog.v(Tag + "}");
	}

	////////////////////////////////////////////////////////////////////////////////
	/// Android : LifeCycle
	////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mActivityStatic = new WeakReference<MainActivity>(this);
		mUnityPlayerStartTime = 0;

		TLog.e("Activity.onCreate()");

		mHandler = new Handler();

		// On failure EnsureExternalStorage has already called finish, and this return skips every
		// setup step below; onDestroy's null checks cover the fields left unset.
		if (!EnsureExternalStorage(true))
		{
			return;
		}

		Wake_Acquire();

		// Both app-specific directories are created up front, after the mount and space check
		// above has passed.
		mActivity.getExternalFilesDir(null).mkdirs(); // e.g. "Android/data/<package>/files"
		mActivity.getExternalCacheDir().mkdirs(); // e.g. "Android/data/<package>/cache"

		// Screen events reach ScreenCb from here on; onDestroy unregisters the receiver.
		mReceiver = new ScreenReceiver(MainActivity.this, ScreenCb);
		mReceiver.Register();

		// BT_Conns is filled before anything can call BT_GetInfo.
		BT_Initialize();
		mExecutor = new MyExecutor(mActivity);
		if (!isBtClassic)
		{
			mLe = new BleHelper();
			mLe.Init(mActivity, mHandler);
		}

		// android.R.id.content is the root FrameLayout that the Unity view is later added to.
		mLayoutMain = (FrameLayout) findViewById(android.R.id.content); // Get main layout
		mLayoutMain.setBackgroundColor(Color.TRANSPARENT);
		setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_PORTRAIT); // Configure orientation
		// The Unity player is created 500 ms later on the main thread, after onCreate has
		// returned.
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				UnityPlayer_Configure(true);
			}
		}, 500L);
	}

	/**
	 * Each resource is released only if onCreate got far enough to create it. Exceptions are
	 * logged and passed to ExceptionLogger rather than rethrown.
	 */
	@Override
	protected void onDestroy()
	{
		TLog.enter(ClassName + ".onDestroy");
		try
		{
			Wake_Release();
			if (mExecutor != null)
			{
				mExecutor.OnDestroy();
			}
			if (mLe != null)
			{
				mLe.DisconnectAll();
				mLe = null;
			}
			if (mReceiver != null)
			{
				mReceiver.Unregister();
				mReceiver = null;
			}
			super.onDestroy();
		}
		catch (Exception ex)
		{
			if (Config.logging)
			{
				TLog.logException(ex);
			}
			ExceptionLogger.Log(mActivity, ex);
		}
		finally
		{
			TLog.leave();
		}
	}

	/**
	 * Does no pause work itself; DoPauseWork runs from onStop and on screen-off.
	 */
	@Override
	protected void onPause()
	{
		TLog.enter(ClassName + ".onPause");
		try
		{
			super.onPause();
			mHintSnooze = true;
		}
		catch (Exception ex)
		{
			if (Config.logging)
			{
				TLog.logException(ex);
			}
			ExceptionLogger.Log(mActivity, ex);
		}
		finally
		{
			TLog.leave();
		}
	}

	/**
	 * When the keyguard is blocking input, resuming is deferred: mRestricted is set and
	 * ScreenCb.OnUserPresent calls DoResumeWork after unlock. Otherwise work resumes at once.
	 */
	@Override
	protected void onResume()
	{
		TLog.enter(ClassName + ".onResume");
		try
		{
			super.onResume();
			mHintSnooze = false;
			KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
			if ((km != null) && km.inKeyguardRestrictedInputMode())
			{
				mRestricted = true;
			}
			else
			{
				mRestricted = false;
				DoResumeWork(true);
			}
		}
		catch (Exception ex)
		{
			if (Config.logging)
			{
				TLog.logException(ex);
			}
			ExceptionLogger.Log(mActivity, ex);
		}
		finally
		{
			TLog.leave();
		}
	}

	/**
	 * Only checks that storage is mounted, not free space; a failure finishes the activity.
	 */
	@Override
	protected void onStart()
	{
		TLog.enter(ClassName + ".onStart");
		try
		{
			super.onStart();
			if (EnsureExternalStorage(false))
			{
				mHintSnooze = false;
			}
		}
		catch (Exception ex)
		{
			if (Config.logging)
			{
				TLog.logException(ex);
			}
			ExceptionLogger.Log(mActivity, ex);
		}
		finally
		{
			TLog.leave();
		}
	}

	/**
	 * Every stop pauses work and drops the screen-on flag, so a hidden activity holds neither.
	 */
	@Override
	protected void onStop()
	{
		TLog.enter(ClassName + ".onStop");
		try
		{
			super.onStop();
			DoPauseWork(true);
		}
		catch (Exception ex)
		{
			if (Config.logging)
			{
				TLog.logException(ex);
			}
			ExceptionLogger.Log(mActivity, ex);
		}
		finally
		{
			TLog.leave();
		}
	}

	/**
	 * Resumes work after a stop, before onStart and onResume run; the statePaused check in
	 * DoResumeWork keeps the following onResume from resuming the executor a second time.
	 */
	@Override
	protected void onRestart()
	{
		TLog.enter(ClassName + ".onRestart");
		try
		{
			super.onRestart();
			if (EnsureExternalStorage(false))
			{
				mHintSnooze = false;
				DoResumeWork(true);
			}
		}
		catch (Exception ex)
		{
			if (Config.logging)
			{
				TLog.logException(ex);
			}
			ExceptionLogger.Log(mActivity, ex);
		}
		finally
		{
			TLog.leave();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}

	////////////////////////////////////////////////////////////////////////////////
	/// Java : Executor..
	////////////////////////////////////////////////////////////////////////////////
	MyExecutor mExecutor;
    /**
     * Created in onCreate only when isBtClassic is false; the Unity calls use it only on their BLE
     * branch.
     */
    BleHelper mLe;
    /**
     * Address of the BLE device the Unity side last connected; Disconnect clears it, and
     * GetDeviceStatus and PumpValues look the device up by it.
     */
    String mConnAddr;

	////////////////////////////////////////////////////////////////////////////////
	/// Android : Popup
	////////////////////////////////////////////////////////////////////////////////
	boolean PopupOpen;
	/**
	 * The caller's listeners for the popup that is open; the adapters below read and clear them.
	 */
	private TextDialog.OnSelectListener mTextDialog_OnSelectReal;
	private TextDialog.OnCancelListener mTextDialog_OnCancelReal;
	private YesNoDialog.OnSelectListener mYesNoDialog_OnClickReal;
	private SelectDialog.OnSelectListener mSelectDialog_OnClickSelectReal;
	private SelectDialog.OnCancelListener mSelectDialog_OnClickCancelReal;

	/**
	 * Each adapter delivers at most one callback per popup: PopupOpen is tested and cleared first,
	 * so a later select or cancel for the same popup is dropped. Both stored listeners are cleared
	 * before the caller's listener runs, so that listener may open a new popup without its own
	 * listeners being wiped.
	 */
	private TextDialog.OnSelectListener mTextDialog_OnSelectAdapter = new TextDialog.OnSelectListener()
	{
		public void onSelect(String text)
		{
			try
			{
				if (PopupOpen == true)
				{
					PopupOpen = false;

					TextDialog.OnSelectListener Listener = mTextDialog_OnSelectReal;
					mTextDialog_OnSelectReal = null;
					mTextDialog_OnCancelReal = null;

					if (Listener != null)
					{
						Listener.onSelect(text);
					}
				}
			}
			catch (Exception ex)
			{
				ExceptionLogger.Log(mActivity, ex);
			}
		}
	};

	/**
	 * Same one-shot rule as the select adapter; a select after a cancel, or the reverse, finds
	 * PopupOpen false and does nothing.
	 */
	private TextDialog.OnCancelListener mTextDialog_OnCancelAdapter = new TextDialog.OnCancelListener()
	{
		@Override
		public void onCancel()
		{
			try
			{
				if (PopupOpen == true)
				{
					PopupOpen = false;

					TextDialog.OnCancelListener Listener = mTextDialog_OnCancelReal;
					mTextDialog_OnSelectReal = null;
					mTextDialog_OnCancelReal = null;

					if (Listener != null)
					{
						Listener.onCancel();
					}
				}
			}
			catch (Exception ex)
			{
				ExceptionLogger.Log(mActivity, ex);
			}
		}
	};

	/**
	 * Yes/no popups have a single listener, so only that field is taken and cleared.
	 */
	private YesNoDialog.OnSelectListener mYesNoDialog_OnClickAdapter = new YesNoDialog.OnSelectListener()
	{
		@Override
		public void onSelect(boolean yes)
		{
			try
			{
				if (PopupOpen == true)
				{
					PopupOpen = false;

					YesNoDialog.OnSelectListener Listener = mYesNoDialog_OnClickReal;
					mYesNoDialog_OnClickReal = null;

					if (Listener != null)
					{
						Listener.onSelect(yes);
					}
				}
			}
			catch (Exception ex)
			{
				ExceptionLogger.Log(mActivity, ex);
			}
		}
	};

	/**
	 * Passes the chosen index and text straight through to the caller's listener.
	 */
	private SelectDialog.OnSelectListener mSelectDialog_OnClickSelectAdapter = new SelectDialog.OnSelectListener()
	{
		@Override
		public void onSelect(int index, String text)
		{
			try
			{
				if (PopupOpen == true)
				{
					PopupOpen = false;

					SelectDialog.OnSelectListener Listener = mSelectDialog_OnClickSelectReal;
					mSelectDialog_OnClickSelectReal = null;
					mSelectDialog_OnClickCancelReal = null;

					if (Listener != null)
					{
						Listener.onSelect(index, text);
					}
				}
			}
			catch (Exception ex)
			{
				ExceptionLogger.Log(mActivity, ex);
			}
		}
	};

	private SelectDialog.OnCancelListener mSelectDialog_OnClickCancelAdapter = new SelectDialog.OnCancelListener()
	{
		@Override
		public void onCancel()
		{
			try
			{
				if (PopupOpen == true)
				{
					PopupOpen = false;

					SelectDialog.OnCancelListener Listener = mSelectDialog_OnClickCancelReal;
					mSelectDialog_OnClickSelectReal = null;
					mSelectDialog_OnClickCancelReal = null;

					if (Listener != null)
					{
						Listener.onCancel();
					}
				}
			}
			catch (Exception ex)
			{
				ExceptionLogger.Log(mActivity, ex);
			}
		}
	};

	/**
	 * Returns false without storing anything if a popup is already open, so the caller's listeners
	 * never run for that request. The cancel adapter is installed only when a cancel listener was
	 * given; otherwise null is passed to TextDialog.show.
	 */
	boolean TextDialog(int mode, String titleString, String text, String targetPackageName,
			int exData, TextDialog.OnSelectListener listener, TextDialog.OnCancelListener onCancelListener)
	{
		if (PopupOpen == true) { return false; }
		PopupOpen = true;
		mTextDialog_OnSelectReal = listener;
		mTextDialog_OnCancelReal = onCancelListener;
		final TextDialog.OnSelectListener adapterListener = mTextDialog_OnSelectAdapter;
		final TextDialog.OnCancelListener adapterCancel = ((onCancelListener != null)
				? mTextDialog_OnCancelAdapter : onCancelListener);

		TextDialog.show(mActivity, mHandler, mode, titleString, text, targetPackageName,
				exData, adapterListener, adapterCancel);
		return true;
	}

	/**
	 * Same gate and listener handling as the string-title overload, with the title given as a
	 * resource id.
	 */
	boolean TextDialog(int mode, int titleStringId, String textString, String text,
			int exData, TextDialog.OnSelectListener listener, TextDialog.OnCancelListener onCancelListener)
	{
		if (PopupOpen == true) { return false; }
		PopupOpen = true;
		mTextDialog_OnSelectReal = listener;
		mTextDialog_OnCancelReal = onCancelListener;
		final TextDialog.OnSelectListener adapterListener = mTextDialog_OnSelectAdapter;
		final TextDialog.OnCancelListener adapterCancel = ((onCancelListener != null)
				? mTextDialog_OnCancelAdapter : onCancelListener);

		TextDialog.show(mActivity, mHandler, mode, titleStringId, textString, text,
				exData, adapterListener, adapterCancel);
		return true;
	}

	/**
	 * Message popups store and pass only a select listener; no cancel adapter is given to
	 * TextDialog.showMessage.
	 */
	boolean MessageDialog(int mode, String titleString, String text,
			TextDialog.OnSelectListener listener)
	{
		if (PopupOpen == true) { return false; }
		PopupOpen = true;
		mTextDialog_OnSelectReal = listener;
		final TextDialog.OnSelectListener adapterListener = mTextDialog_OnSelectAdapter;

		TextDialog.showMessage(mActivity, mHandler, mode, titleString, text,
				adapterListener);
		return true;
	}

	boolean MessageDialog(int mode, int titleStringId, String text,
			TextDialog.OnSelectListener listener)
	{
		if (PopupOpen == true) { return false; }
		PopupOpen = true;
		mTextDialog_OnSelectReal = listener;
		final TextDialog.OnSelectListener adapterListener = mTextDialog_OnSelectAdapter;

		TextDialog.showMessage(mActivity, mHandler, mode, titleStringId, text,
				adapterListener);
		return true;
	}

	/**
	 * Passing null button strings, as YesNoDialog does, leaves the labels to YesNoDialog.showEx.
	 */
	boolean YesNoDialogEx(int icon, String title, String text, String yesString, String noString,
			YesNoDialog.OnSelectListener listener)
	{
		if (PopupOpen == true) { return false; }
		PopupOpen = true;
		mYesNoDialog_OnClickReal = listener;
		final YesNoDialog.OnSelectListener adapterListener = mYesNoDialog_OnClickAdapter;

		YesNoDialog.showEx(mActivity, mHandler, icon, title, text, yesString, noString,
				adapterListener);
		return true;
	}

	boolean YesNoDialog(int icon, String title, String text, YesNoDialog.OnSelectListener listener)
	{
		return YesNoDialogEx(icon, title, text, null, null, listener);
	}

	boolean YesNoDialogEx(int icon, int titleId, String text, String yesString, String noString,
			YesNoDialog.OnSelectListener listener)
	{
		if (PopupOpen == true) { return false; }
		PopupOpen = true;
		mYesNoDialog_OnClickReal = listener;
		final YesNoDialog.OnSelectListener adapterListener = mYesNoDialog_OnClickAdapter;

		YesNoDialog.showEx(mActivity, mHandler, icon,
				titleId, text, yesString, noString, adapterListener);
		return true;
	}

	boolean YesNoDialog(int icon, int titleId, String text, YesNoDialog.OnSelectListener listener)
	{
		return YesNoDialogEx(icon, titleId, text, null, null, listener);
	}

	/**
	 * Same gate as TextDialog: false when a popup is open, and the cancel adapter is passed only
	 * when onCancelListener is non-null.
	 */
	boolean SelectDialog(String title, ArrayList<String> menuList,
			int flags, SelectDialog.OnSelectListener listener, SelectDialog.OnCancelListener onCancelListener)
	{
		if (PopupOpen == true) { return false; }
		PopupOpen = true;
		mSelectDialog_OnClickSelectReal = listener;
		mSelectDialog_OnClickCancelReal = onCancelListener;
		final SelectDialog.OnSelectListener adapterListener = mSelectDialog_OnClickSelectAdapter;
		final SelectDialog.OnCancelListener adapterCancel = ((onCancelListener != null)
				? mSelectDialog_OnClickCancelAdapter : onCancelListener);

		SelectDialog.show(mActivity, mHandler, title, menuList,
				flags,
				adapterListener, adapterCancel);
		return true;
	}

	/**
	 * flags is 0 here, so FLAG_CANCEL_ON_TOUCH_OUTSIDE is not set.
	 */
	boolean SelectDialog(String title, ArrayList<String> menuList,
			SelectDialog.OnSelectListener listener, SelectDialog.OnCancelListener onCancelListener)
	{
		return SelectDialog(title, menuList, 0, listener, onCancelListener);
	}

	/**
	 * Index of the single "Exit the application" entry that ShowCustomDialog lists first.
	 */
	private static final int OnSelectExit_IdExit = 0;


	/**
	 * Passing this instead of null makes SelectDialog install the cancel adapter, which clears
	 * PopupOpen on cancel while doing nothing else.
	 */
	SelectDialog.OnCancelListener SelectDialogOnCancelDummy = new SelectDialog.OnCancelListener()
	{
		@Override
		public void onCancel()
		{

		}
	};

	/**
	 * Only a yes answer exits, and mFinishing lets the first one through.
	 */
	private YesNoDialog.OnSelectListener OnClickExit = new YesNoDialog.OnSelectListener()
	{
		@Override
		public void onSelect(boolean yes)
		{
			if (yes)
			{
				if (mFinishing == false)
				{
					mFinishing = true;
					mActivity.FinishActivity();
				}
			}
		}
	};

	/**
	 * Only index 0 exits; any other index is ignored.
	 */
	private SelectDialog.OnSelectListener OnSelectExit = new SelectDialog.OnSelectListener()
	{
		@Override
		public void onSelect(int id, String text)
		{
			if (id == OnSelectExit_IdExit)
			{
				OnClickExit.onSelect(true);
			}
		}
	};

	/**
	 * Empty, but being non-null it makes SelectDialog install the cancel adapter, so cancelling
	 * the exit menu still clears PopupOpen.
	 */
	private SelectDialog.OnCancelListener OnCancelExit = new SelectDialog.OnCancelListener()
	{
		@Override
		public void onCancel()
		{

		}
	};

	/**
	 * Both start true, so ShowCustomDialog(-1) shows the one-item select menu; the yes/no prompt
	 * and the immediate exit run only if these are changed.
	 */
	private boolean Main_IntentOnBack = true;
	private boolean Intent_UseSelect = true;

	/**
	 * Only id -1 is handled; other ids are just logged. If a popup is already open, the dialog
	 * call returns false and nothing is shown.
	 */
	void ShowCustomDialog(int dialogId)
	{
		TLog.i("CUSTOM-DLG : " + dialogId);
		if (dialogId == -1) // exit dialog
		{
			if (Main_IntentOnBack)
			{
				if (Intent_UseSelect)
				{
					ArrayList<String> menuList = new ArrayList<String>();
					menuList.add("Exit the application");
					mActivity.SelectDialog("Select...", menuList, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE,
							OnSelectExit, OnCancelExit);
				}
				else
				{
					String title = "Exit?";
					mActivity.YesNoDialogEx(
							android.R.drawable.ic_dialog_alert,
							android.R.string.dialog_alert_title,
							title,
							"Exit",
							"Cancel",
							OnClickExit);
				}
			}
			else
			{
				OnClickExit.onSelect(true);
			}
			return;
		}

		TLog.v("Unknown Custom-Dialog: " + dialogId);
	}

	// For Unity
	void App_Notify(boolean sound, long millis)
	{
		Context context = mActivity.getApplicationContext();
		if (sound)
		{
			try
			{
				Uri notifyUri = RingtoneManager.getActualDefaultRingtoneUri(context,
						RingtoneManager.TYPE_NOTIFICATION);
				Ringtone ringtone = RingtoneManager.getRingtone(context, notifyUri);
				ringtone.play();
			}
			catch (Exception ex)
			{
				TLog.logException(ex);
			}
		}
		if (millis > 0L)
		{
			try
			{
				// vibrate
				Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
				if (vibrator != null)
				{
					vibrator.vibrate(millis);
				}
			}
			catch (Exception ex)
			{
				TLog.logException(ex);
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	/// Bluetooth : Common
	////////////////////////////////////////////////////////////////////////////////
	static final String SDP_NAME = "UnityPlugin1Exam";
	/**
	 * The same UUID is used to connect as a client and to listen as a server, so both ends of a
	 * link must use this value.
	 */
	static final UUID APP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Marker meaning no device: written to preferences and slot fields on disconnect, and turned
	 * into null by BT_ClientStartTask so that the device list is shown.
	 */
	static final String BT_NullDevice = "---";
	/**
	 * Poll interval, in milliseconds, of the receive loops.
	 */
	static final long BT_RECV_SLEEP = 50L;
	/**
	 * As a retry count it means retry forever; used as a timeout by BT_RecvFully it becomes
	 * Integer.MAX_VALUE ms, about 24.8 days.
	 */
	static final int BT_TRY_INFINITE = Integer.MAX_VALUE;
	static final int BT_MaxConn = 129; // 128 slots + invalid(128)
	/**
	 * Indexed by slot offset; BT_Initialize fills all 129 entries.
	 */
	final ArrayList<BlueInfo> BT_Conns = new ArrayList<BlueInfo>(BT_MaxConn);

	/**
	 * Held by BT_ClientStartTask.run for its whole run, so client setups, including their
	 * device-selection wait, run one at a time.
	 */
	final Object BT_DeviceAccessLock = new Object();
	/**
	 * Monitor the client task waits on while the selection dialog is up; OnCancelDevice, a failed
	 * onSelect and ConnectThread's finally block notify it.
	 */
	final Object BT_DeviceAccessLockUnlocker = new Object();

	/**
	 * Last progress message and its time, updated by BT_LogInfo.
	 */
	String BT_LastInfo = "";
	long BT_LastInfoTime;

	/**
	 * Must run before any BT_GetInfo call; each BlueInfo gets its own list position as its
	 * constructor argument.
	 */
	void BT_Initialize()
	{
		for (int iCls = 0; iCls < BT_MaxConn; ++iCls)
		{
			BlueInfo info = new BlueInfo(iCls);
			BT_Conns.add(info);
		}
	}

	/**
	 * Maps an idd to slot class * 32 + index, with BlueInfo splitting the idd. Class 2, index 5
	 * gives 69; class 4, index 0 gives 128, the spare slot itself, and anything negative or above
	 * 128 is redirected to it, so callers always get a BlueInfo.
	 */
	BlueInfo BT_GetInfo(int idd)
	{
		int iCls = BlueInfo.IddClass(idd);
		int index = BlueInfo.IddIndex(idd);

		int offset = (iCls * 32) + index;
		if ((offset < 0) || (offset >= BT_MaxConn))
		{
			offset = Bt_InvalidConn;
		}
		return (BT_Conns.get(offset));
	}

	/**
	 * Reads the last address saved for this idd in the private "bt_addrs" preferences, or
	 * defaultAddr if none was ever saved.
	 */
	String BT_GetConnAddrHistory(int idd, String defaultAddr)
	{
		SharedPreferences prefs = mActivity.getSharedPreferences("bt_addrs", MODE_PRIVATE);
		String key = "addr_" + idd;
		String addr = prefs.getString(key, defaultAddr);
		return addr;
	}

	/**
	 * Overwrites the entry rather than removing it, so later reads return BT_NullDevice instead of
	 * the caller's default.
	 */
	void BT_ClearConnAddrHistory(int idd)
	{
		SharedPreferences prefs = mActivity.getSharedPreferences("bt_addrs", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		String key = "addr_" + idd;
		editor.putString(key, BT_NullDevice);
		editor.apply();
	}

	void BT_LogInfo(String text)
	{
		TLog.i(text);
		BT_LastInfoTime = System.currentTimeMillis();
		BT_LastInfo = text;
	}

	/**
	 * Errors are shown as a toast, while progress goes through BT_LogInfo into BT_LastInfo.
	 */
	void BT_LogError(String text)
	{
		Toaster.Show(mActivity, mHandler, text, false);
	}

	////////////////////////////////////////////////////////////////////////////////
	/// Bluetooth : Common
	////////////////////////////////////////////////////////////////////////////////
	void BT_DisconnectAll()
	{
		for (int iCls = 0; iCls < BT_MaxConn; ++iCls)
		{
			BT_Disconnect(iCls);
		}
	}

	@SuppressLint("NewApi")
	void BT_Disconnect(int idd)
	{
		BlueInfo info = BT_GetInfo(idd);
		BT_ConnectListener callback = null;
		synchronized (info.Sync)
		{
			TLog.enter("BT_Disconnect:" + idd + "()");
			try
			{
				if (info.ServerSocket != null)
				{
					try { info.ServerSocket.close(); info.ServerSocket = null; } catch (Exception ex) { }
				}
				if (info.bt_os != null)
				{
					try { info.bt_os.close(); info.bt_os = null; } catch (Exception ex) { }
				}
				if (info.bt_is != null)
				{
					try { info.bt_is.close(); info.bt_is = null; } catch (Exception ex) { }
				}
				if (info.Socket != null)
				{
					try { info.Socket.close(); info.Socket = null; } catch (Exception ex) { }
				}
			}
			catch (Exception ex)
			{
				TLog.logException(ex);
			}
			finally
			{
				info.Connected = false;
				info.InProgress = false;
				info.ClientTargetAddr = BT_NullDevice;
				info.ClientTargetName = BT_NullDevice;
				if (info.Listener != null)
				{
					callback = info.Listener;
					info.Listener = null;
				}
			}
		}
		if (callback != null)
		{
			BT_ClearConnAddrHistory(idd);
			try
			{
				callback.OnConnect(idd, false);
			}
			catch (Exception ex)
			{
				TLog.logException(ex);
			}
		}
		TLog.leave();
	}

	/**
	 * Called once per client start: with true from ConnectThread on success, with false from
	 * BT_Disconnect on failure or cancel.
	 */
	interface BT_ConnectListener
	{
		void OnConnect(int idd, boolean success);
	}

	/**
	 * Marks the slot as a client in progress and stores the listener before the thread starts, so
	 * an early failure in the task finds it and reports false. A targetAddr of BT_NullDevice leads
	 * to the device-selection dialog.
	 */
	void BT_StartClient(int idd, String targetAddr, BT_ConnectListener listener)
	{
		BlueInfo info = BT_GetInfo(idd);
		info.ServerMode = false;
		info.InProgress = true;
		info.Listener = listener;

		BT_ClientStartTask task = new BT_ClientStartTask(idd, SDP_NAME, APP_UUID, targetAddr);
		Thread thread = new Thread(task);
		thread.start();
	}

	/**
	 * No listener is set, so the outcome of a server start shows only in the slot's Connected and
	 * InProgress fields.
	 */
	void BT_StartServer(int idd)
	{
		BlueInfo info = BT_GetInfo(idd);
		info.ServerMode = true;
		info.InProgress = true;

		BT_ServerStartTask task = new BT_ServerStartTask(idd, SDP_NAME, APP_UUID);
		Thread thread = new Thread(task);
		thread.start();
	}

	/**
	 * Polls available() every 50 ms until bytes arrive or maxRetry polls are used, and
	 * BT_TRY_INFINITE never counts down; with maxRetry 20 it waits about one second, then throws
	 * if nothing arrived. Sync is taken per stream call, not across the sleep, so senders can use
	 * the slot meanwhile. The buffer is trimmed to the count read returns.
	 */
	byte[] BT_RecvAvail(int idd, int maxRetry) throws Exception
	{
		BlueInfo info = BT_GetInfo(idd);
		TLog.enter("BT_RecvAvail:" + idd + "()", false);

		int available;
		byte[] buffer;
		try
		{
			synchronized (info.Sync)
			{
				available = info.bt_is.available();
			}
			while ((available == 0) && (maxRetry > 0))
			{
				Thread.sleep(BT_RECV_SLEEP, 0); // sleep (50ms)
				synchronized (info.Sync)
				{
					available = info.bt_is.available();
				}
				if (maxRetry != BT_TRY_INFINITE)
				{
					--maxRetry;
				}
			}
			if (available > 0)
			{
				buffer = new byte[available];
				synchronized (info.Sync)
				{
					buffer = Arrays.copyOf(buffer, info.bt_is.read(buffer));
				}
			}
			else
			{
				throw (new Exception("Available is negative"));
			}
		}
		finally
		{
			TLog.leave();
		}

		return (buffer);
	}

	byte[] BT_RecvFully(int idd, int toRecvBytes) throws Exception
	{
		return (BT_RecvFullyEx(idd, toRecvBytes, BT_TRY_INFINITE));
	}

	/**
	 * Allocates exactly toRecvBytes and returns it only when completely filled; otherwise the
	 * exception propagates.
	 */
	byte[] BT_RecvFullyEx(int idd, int toRecvBytes, long timOutMs) throws Exception
	{
		byte[] buffer = new byte[toRecvBytes];
		BT_RecvFullyEx(idd, buffer, 0, toRecvBytes, timOutMs);
		return (buffer);
	}

	void BT_RecvFully(int idd, byte[] buffer, int offset, int toRecvBytes) throws Exception
	{
		BT_RecvFullyEx(idd, buffer, offset, toRecvBytes, BT_TRY_INFINITE);
	}

	/**
	 * Loops until toRecvBytes bytes are in buffer from offset on, never asking for more than
	 * remain. The timeout counts from the last successful read: waitStartTime is reset after every
	 * read, so a slow but steady sender never times out. Example: 10 wanted, 4 available, read 4,
	 * offset grows by 4, 6 remain and the timer restarts.
	 */
	void BT_RecvFullyEx(int idd, byte[] buffer, int offset, int toRecvBytes,
			long timOutMs) throws Exception
	{
		BlueInfo info = BT_GetInfo(idd);
		TLog.enter("BT_RecvFullyEx:" + idd + "(" + toRecvBytes + ")", false);

		long waitStartTime = System.currentTimeMillis();
		long elapsedTime;

		try
		{
			while (toRecvBytes > 0)
			{
				int available;
				synchronized (info.Sync)
				{
					available = info.bt_is.available();
				}
				while (available == 0)
				{
					elapsedTime = (System.currentTimeMillis() - waitStartTime);
					if (elapsedTime >= timOutMs)
					{
						throw new SocketTimeoutException("Bluetooth read timout (" + timOutMs + "ms)");
					}
					Thread.sleep(BT_RECV_SLEEP, 0); // sleep (50ms)
					synchronized (info.Sync)
					{
						available = info.bt_is.available();
					}
				}

				if (available < 0)
				{
					throw new Exception("Available is negative");
				}
				else if (available > toRecvBytes)
				{
					available = toRecvBytes;
				}

				synchronized (info.Sync)
				{
					// read may return fewer bytes than requested; the returned count drives offset
					// and the remaining total.
					available = info.bt_is.read(buffer, offset, available);
				}
				offset += available;
				toRecvBytes -= available;
				waitStartTime = System.currentTimeMillis();
			}
		}
		finally
		{
			TLog.leave();
		}

		return;
	}

	void BT_Send(int idd, byte[] buffer, boolean flush) throws Exception
	{
		BT_Send(idd, buffer, 0, buffer.length, flush);
	}

	/**
	 * Write and optional flush happen under Sync, so one call's bytes are not interleaved with
	 * another sender's on the same slot.
	 */
	void BT_Send(int idd, byte[] buffer, int offset, int length, boolean flush) throws Exception
	{
		BlueInfo info = BT_GetInfo(idd);
		TLog.enter("BT_Send", false);
		try
		{
			synchronized(info.Sync)
			{
				info.bt_os.write(buffer, offset, length);
				if (flush)
				{
					info.bt_os.flush();
				}
			}
		}
		finally
		{
			TLog.leave();
		}
	}

	// packet = magic + hex length + data + hex checksum
	static final int SIZE_MAGIC = 1;
	static final int SIZE_PKLEN = 8;
	static final int SIZE_CKSUM = 2;
	/**
	 * Magic byte plus length field: 9 bytes in front of the data.
	 */
	static final int SIZE_PREFIX = SIZE_MAGIC + SIZE_PKLEN;
	static final int MAGIC = '#';
	/**
	 * Idle timeout for each read in BTX_RecvPacket.
	 */
	static final long BTX_READ_TIMOUT = 8000L;

	/**
	 * Reads one frame: skip to '#', read the 8-character length, then the data and, except for Emg
	 * ids, the 2-character checksum. The length counts the whole frame, so with a checksum dataLen
	 * = packetLen - 9 - 2: a frame of 16 carries 5 data bytes, or 7 without a checksum. Returns
	 * null on a checksum mismatch and the data otherwise; timeouts propagate as exceptions.
	 */
	byte[] BTX_RecvPacket(int idd) throws Exception
	{
		boolean isEmg = BlueInfo.IsEmg(idd);
		boolean doCksum = !isEmg;
		boolean isPus = BlueInfo.IsPus(idd);
		boolean isPul = BlueInfo.IsPul(idd);
		boolean isSln = isPus || isPul;
		TLog.enter("BTX_RecvPacket", false);

		byte[] packet, data, cksum = null;
		try
		{
			int packetLen, dataLen, binary;
			byte calcCksum;
			int i;

			packet = new byte[SIZE_PREFIX];
			// packet[0] starts at 0, so at least one byte is read, and every byte before the magic
			// byte is discarded one at a time.
			while (packet[0] != MAGIC)
			{
				BT_RecvFullyEx(idd, packet, 0, 1, BTX_READ_TIMOUT);
			}
			int toRecvBytes = packet.length; // SIZE_PREFIX
			BT_RecvFullyEx(idd, packet, SIZE_MAGIC, (toRecvBytes - SIZE_MAGIC), BTX_READ_TIMOUT);

			// Data
			int idx = SIZE_MAGIC;
			packetLen = DataUtils.GetHexInt(packet, idx, SIZE_PKLEN);
			dataLen = packetLen - SIZE_PREFIX - (doCksum ? SIZE_CKSUM : 0);

			// Recv data packet
			data = BT_RecvFullyEx(idd, dataLen, BTX_READ_TIMOUT);
			if (doCksum)
			{
				cksum = BT_RecvFullyEx(idd, SIZE_CKSUM, BTX_READ_TIMOUT);
			}

			// Calc cksum
			calcCksum = 0;
			// The sum runs over the magic, length and data bytes in a byte, wrapping past 127. The
			// received checksum is cast to byte so both sides compare in the same signed range: a
			// sum of 200 is held as -56, and a received value of 200 casts to -56 as well.
			for (i = 0; i < SIZE_PREFIX; ++i)
			{
				calcCksum += packet[i];
			}
			for (i = 0; i < dataLen; ++i)
			{
				calcCksum += data[i];
			}

			// Check
			binary = (isSln ? (data[0] != '!') : (data[0] == '$')) ? 0 : 1;
			if ((data.length <= 64) && (binary == 0))
			{
				String string = new String(data);
				TLog.i("BTX: Rcvd " + data.length + " bytes (" + string + ")");
			}
			if (doCksum && (calcCksum != (byte)DataUtils.GetHexInt(cksum, 0, SIZE_CKSUM)))
			{
				TLog.e("BTX: Invalid checksum");
			}
			else
			{
				return (data);
			}
		}
		finally
		{
			TLog.leave();
		}

		return (null);
	}

	void BTX_SendPacket(int idd, byte[] packet) throws Exception
	{
		BTX_SendPacket(idd, packet, 0, packet.length);
	}

	/**
	 * Builds the frame BTX_RecvPacket expects, always with a checksum: for 5 data bytes the length
	 * field holds 5 + 9 + 2 = 16. The three parts go out as separate writes, flushed only after
	 * the checksum.
	 */
	void BTX_SendPacket(int idd, byte[] packet, int offset, int length) throws Exception
	{
		TLog.enter("BTX_SendPacket");
		try
		{
			byte[] pkLen, cksum;
			int packetLen = length + SIZE_PREFIX + SIZE_CKSUM;
			byte calcCksum;
			int i;

			// Packet
			pkLen = new byte[SIZE_PREFIX];
			pkLen[0] = (byte)MAGIC;
			Base16Crypto.EncodeInt(pkLen, SIZE_MAGIC, SIZE_PKLEN, packetLen, false);

			// Calc cksum
			cksum = new byte[SIZE_CKSUM];
			calcCksum = 0;
			for (i = 0; i < SIZE_PREFIX; ++i)
			{
				calcCksum += pkLen[i];
			}
			for (i = 0; i < length; ++i)
			{
				calcCksum += packet[offset + i];
			}
			Base16Crypto.EncodeInt(cksum, 0, SIZE_CKSUM, calcCksum, false);

			// Send
			BT_Send(idd, pkLen, 0, pkLen.length, false);
			BT_Send(idd, packet, offset, length, false);
			BT_Send(idd, cksum, 0, cksum.length, true);

			// Log
			if (packet.length <= 32)
			{
				String string = new String(packet);
				TLog.i("BTX: Sent " + packet.length + " bytes (" + string + ")");
			}
			else
			{
				TLog.i("BTX: Sent " + packet.length + " bytes");
			}
		}
		finally
		{
			TLog.leave();
		}
	}

	/**
	 * Runs a client connect for one idd on a worker thread. It lists bonded devices, then either
	 * connects straight to the given address or shows a selection dialog and blocks until the
	 * choice has been handled; the socket connect itself runs on a further ConnectThread.
	 */
	class BT_ClientStartTask implements Runnable
	{
		String SdpName;
		UUID AppUuid;
		String TargetAddr;
		int IDD;
		String Tag;

		BT_ClientStartTask(int idd, String sdpName, UUID appUuid, String targetAddr)
		{
			// BT_NullDevice, as saved by BT_ClearConnAddrHistory, becomes null so that the device
			// list is shown.
			if (BT_NullDevice.equals(targetAddr))
			{
				targetAddr = null;
			}

			SdpName = sdpName;
			AppUuid = appUuid;
			TargetAddr = targetAddr;
			IDD = idd;

			int iCls = BlueInfo.IddClass(IDD);
			int index = BlueInfo.IddIndex(IDD);
			Tag = "IDD{" + iCls + ":" + index + "}: ";
		}

		@Override
		public void run()
		{
			Locale locale = Locale.getDefault();
			TLog.enter(getClass().getSimpleName());
			try
			{
				String targetName = "(Unknown)";
				if (TargetAddr != null)
				{
					TargetAddr = TargetAddr.trim();
				}

				// Listing, connect start and any selection wait all happen under this lock.
				synchronized (BT_DeviceAccessLock)
				{
					BT_LogInfo(Tag + "Getting adapter");
					BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
					if (adapter == null)
					{
						throw (new Exception("Bluetooth adapter not found"));
					}

					BT_LogInfo(Tag + "Getting bonded devices");
					Devices = adapter.getBondedDevices();

					BT_LogInfo(Tag + "Creating device list");
					NameList = new ArrayList<String>();
					for (BluetoothDevice eachDevice : Devices)
					{
						String addr = eachDevice.getAddress();
						String name = eachDevice.getName();
						if (TargetAddr != null)
						{
							if (TargetAddr.toLowerCase(locale).equals(addr.trim().toLowerCase(locale)))
							{
								targetName = name;
							}
						}

						// Each entry is "address = name"; OnSelectDevice splits it at the first
						// '='.
						String id = addr + AddrAndNameSeparatorString + name;
						NameList.add(id);
					}

					// With no bonded devices a placeholder entry keeps the list non-empty;
					// choosing it fails in ConnectThread with "Device not found", since Devices is
					// empty.
					if (Devices.size() == 0)
					{
						NameList.add("00:00:00:00:00:00 = No device found");
					}

					if (TargetAddr != null)
					{
						BT_LogInfo(Tag + "Direct connect..");
						// Direct connect returns as soon as ConnectThread starts, so the lock is
						// released before the socket connects.
						Connect(TargetAddr, targetName);
					}
					else
					{
						BT_LogInfo(Tag + "Device selection..");
						// Fails when another popup is open; the catch block then disconnects the
						// slot, which reports false to the listener.
						if (!mActivity.SelectDialog("Select Device", NameList, SelectDialog.FLAG_CANCEL_ON_TOUCH_OUTSIDE,
								OnSelectDevice,OnCancelDevice))
							throw (new Exception("Another popup is open"));
						synchronized (BT_DeviceAccessLockUnlocker)
						{
							try
							{
								// Blocks this thread, still holding BT_DeviceAccessLock, until a
								// dialog handler or ConnectThread calls notify; an interrupt also
								// ends the wait.
								BT_DeviceAccessLockUnlocker.wait();
							}
							catch (Exception ex)
							{

							}
						}
						BT_LogInfo(Tag + "Returning..");
					}
				}
			}
			catch (Exception ex)
			{
				String text = TLog.logException(ex);
				BT_LogError(Tag + text);
				BT_Disconnect(IDD);
			}
			finally
			{
				TLog.leave();
			}
		}

		private static final char AddrAndNameSeparator = '=';
		private static final String AddrAndNameSeparatorString = " " + AddrAndNameSeparator + " ";

		ArrayList<String> NameList;
		AlertDialog Dlg;
		Set<BluetoothDevice> Devices;

		/**
		 * Splits the chosen text at the first '=': "A1 = Mat" gives address "A1" and name "Mat".
		 * On success the waiting task is released later by ConnectThread; on failure it is
		 * released here.
		 */
		private SelectDialog.OnSelectListener OnSelectDevice = new SelectDialog.OnSelectListener()
		{
			@Override
			public void onSelect(int id, String text)
			{
				TLog.enter("ClientSelect.onSelect");
				try
				{
					String addr, name;

					BT_LogInfo(Tag + "Extracting address for selected device");
					int index = text.indexOf(AddrAndNameSeparator);
					addr = text.substring(0, index).trim();
					name = text.substring(index + 1).trim();

					Connect(addr, name);
				}
				catch (Exception ex)
				{
					String err = TLog.logException(ex);
					BT_LogError(Tag + err);
					BT_Disconnect(IDD);

		            synchronized (BT_DeviceAccessLockUnlocker)
		            {
		            	BT_DeviceAccessLockUnlocker.notify();
		            }
				}
				finally
				{
					TLog.leave();
				}
			}
		};

		/**
		 * Cancelling fails the connect, so the listener gets false, and finally wakes the waiting
		 * task even if the disconnect throws.
		 */
		private SelectDialog.OnCancelListener OnCancelDevice = new SelectDialog.OnCancelListener()
		{
			@Override
			public void onCancel()
			{
				TLog.enter("ClientSelect.onCancel");
				try
				{
					BT_LogError(Tag + "Canceled.");
					BT_Disconnect(IDD);
				}
				catch (Exception ex)
				{
					TLog.logException(ex);
				}
				finally
				{
					TLog.leave();
		            synchronized (BT_DeviceAccessLockUnlocker)
		            {
		            	BT_DeviceAccessLockUnlocker.notify();
		            }
				}
			}
		};

		@SuppressLint("NewApi")
		private void Connect(String addr, String name)
		{
			// connect on a separate thread
			Thread thread = new Thread(new ConnectThread(addr, name));
			thread.start();
		}

		/**
		 * Looks the address up, ignoring case, in the bonded set the task captured, opens an
		 * RFCOMM socket for AppUuid and connects, which blocks. On success it fills the slot's
		 * streams and flags under Sync and saves the address under "addr_" + idd; any failure goes
		 * to BT_Disconnect. The finally notify releases a task waiting on the selection.
		 */
		class ConnectThread implements Runnable
		{
			String Addr, Name;

			ConnectThread(String addr, String name)
			{
				Addr = addr;
				Name = name;
			}

			@Override
			public void run()
			{
				TLog.enter("ConnectThread.run");
				try
				{
					BlueInfo info = BT_GetInfo(IDD);
					info.ClientTargetAddr = Addr;
					info.ClientTargetName = Name;

					BT_LogInfo(Tag + "Getting adapter");
					BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
					if (adapter == null)
					{
						throw (new Exception("Bluetooth adapter not found"));
					}

					BT_LogInfo(Tag + "Finding relevant device");
					info.RemoteDevice = null;
					for (BluetoothDevice iter : Devices )
					{
						if ((Addr.equalsIgnoreCase(iter.getAddress())))
						{
							info.RemoteDevice = iter;
							break;
						}
					}
					if (info.RemoteDevice == null)
					{
						throw (new Exception("Device not found (" + Addr + ")"));
					}

					BT_LogInfo(Tag + "Creating socket");
					info.Socket = info.RemoteDevice.createRfcommSocketToServiceRecord(AppUuid);

					BT_LogInfo(Tag + "InProgress");
					// Discovery is cancelled before connecting, since an active scan on the
					// adapter slows connections.
					adapter.cancelDiscovery();
					info.Socket.connect();
					synchronized (info.Sync)
					{
						BT_LogInfo(Tag + "Retrieving streams");
						info.bt_is = info.Socket.getInputStream();
						info.bt_os = info.Socket.getOutputStream();
						BT_LogInfo(Tag + "Ready to communicate");
						info.Connected = true;
						info.InProgress = false;
						info.EverSucceededToConnect = true;
						SharedPreferences prefs = mActivity.getSharedPreferences("bt_addrs", MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						String key = "addr_" + IDD;
						editor.putString(key, Addr);
						editor.apply();
						// The listener is called while Sync is held and then cleared, so a later
						// BT_Disconnect finds none and neither calls it nor clears the saved
						// address.
						if (info.Listener != null)
						{
							info.Listener.OnConnect(IDD, true);
							info.Listener = null;
						}
					}
				}
				catch (Exception ex)
				{
					String err = TLog.logException(ex);
					BT_LogError(Tag + err);
					BT_Disconnect(IDD);
				}
				finally
				{
					TLog.leave();
		            synchronized (BT_DeviceAccessLockUnlocker)
		            {
		            	BT_DeviceAccessLockUnlocker.notify();
		            }
				}
			}
		}
	}

	/**
	 * Listens with SdpName and AppUuid and blocks in accept until one client connects; the
	 * listening socket is then closed, so each start serves one connection. If BT_Disconnect
	 * closes ServerSocket meanwhile, accept throws and the catch block disconnects the slot again.
	 */
	class BT_ServerStartTask implements Runnable
	{
		String SdpName;
		UUID AppUuid;
		int IDD;

		BT_ServerStartTask(int idd, String sdpName, UUID appUuid)
		{
			SdpName = sdpName;
			AppUuid = appUuid;
			IDD = idd;
		}

		@Override
		public void run()
		{
			BlueInfo info = BT_GetInfo(IDD);

			TLog.enter(getClass().getSimpleName());
			try
			{
				BT_LogInfo("Getting adapter");
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				if (adapter == null)
				{
					throw (new Exception("Bluetooth adapter not found"));
				}

				synchronized (info.Sync)
				{
					BT_LogInfo("Creating server socket");
					info.ServerSocket = adapter.listenUsingRfcommWithServiceRecord(SdpName, AppUuid);
				}
				BT_LogInfo("Accepting");
				// accept runs outside Sync, so BT_Disconnect can take the lock and close the
				// server socket while it waits.
				info.Socket = info.ServerSocket.accept();
				synchronized (info.Sync)
				{
					info.ServerSocket.close(); info.ServerSocket = null;
					BT_LogInfo("Retrieving streams");
					info.RemoteDevice = info.Socket.getRemoteDevice();
					info.bt_is = info.Socket.getInputStream();
					info.bt_os = info.Socket.getOutputStream();
					BT_LogInfo("Ready to communicate");
					info.Connected = true;
					info.InProgress = false;
				}
			}
			catch (Exception ex)
			{
				String err = TLog.logException(ex);
				BT_LogError(err);
				BT_Disconnect(IDD);
			}
			finally
			{
				TLog.leave();
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	/// Unity Interfaces
	////////////////////////////////////////////////////////////////////////////////

	public String GetDeviceList(String param)
	{
		// Returns "" in classic mode or when BleHelper has no devices; otherwise comma-separated
		// entries of Base64 name, '@' and address, skipping devices lacking either. The device
		// list is locked while read and unlocked on both return paths.
		if (isBtClassic)
		{
			return "";
		}

		mLe.LockDeviceList();
		HashMap<String, BluetoothDevice> devices = mLe.GetDeviceList();

		// Make
		if ((devices == null) || (devices.size() == 0))
		{
			mLe.UnlockDeviceList();
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (BluetoothDevice device : devices.values())
		{
			String name = device.getName();
			String addr = device.getAddress();
			if ((name == null) || (addr == null))
			{
				continue;
			}
			if (sb.length() > 0)
			{
				sb.append(',');
			}

			// (e.g. <base64 name>@<address>)
			sb.append(Base64.encodeToString(name.getBytes(), Base64.DEFAULT));
			sb.append('@');
			sb.append(addr);
		}
		mLe.UnlockDeviceList();

		return (sb.toString());
	}

	/**
	 * Classic mode ignores addr, asks MyExecutor to connect the IddBasePul device and returns "1".
	 * BLE mode drops every connection, forgets earlier data and stores each incoming serial packet
	 * with its arrival time for GetDeviceStatus and PumpValues; it returns "1" when mLe.Connect
	 * returns true.
	 */
	public String Connect(String addr)
	{
		if (isBtClassic)
		{
			mExecutor.Dev_Connect(BlueInfo.IddBasePul);
			return ("1");
		}
		else
		{
			mLe.DisconnectAll();
			mConnAddr = addr;
			_recentData = null;
			_recentDataTime = 0;
			boolean connecting = mLe.Connect(mConnAddr, new BleHelper.Listener()
			{
				@Override
				public void OnConnect(BleHelper.BlueInfo info)
				{
					// do nothing..
				}

				@Override
				public void OnDisconnect(BleHelper.BlueInfo info)
				{
					// do nothing..
				}

				@Override
				public void OnSerialData(BleHelper.BlueInfo info, byte[] array)
				{
					_recentData = array;
					_recentDataTime = System.currentTimeMillis();
				}
			});
			return (connecting ? "1" : "0");
		}
	}

	/**
	 * Classic mode always returns "1". BLE mode returns "0" when nothing was connected, and
	 * otherwise forgets the address and data whatever mLe.Disconnect reports.
	 */
	public String Disconnect(String param)
	{
		if (isBtClassic)
		{
			mExecutor.Dev_Disconnect(BlueInfo.IddBasePul);
			return ("1");
		}
		else
		{
			boolean disconnected = false;
			if (mConnAddr == null)
			{
				return ("0");
			}

			disconnected = mLe.Disconnect(mConnAddr);
			mConnAddr = null;
			_recentData = null;
			_recentDataTime = 0;
			return (disconnected ? "1" : "0");
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	/// Unity Interfaces / Dev Status
	////////////////////////////////////////////////////////////////////////////////
	private byte[] _recentData;
	private long _recentDataTime;
	/**
	 * Time the current run of "Delay" status began; 0 while not timing.
	 */
	private long _delayStartMs;
	/**
	 * Set while a delay disconnect is posted, so OnUnityUpdate does not post another before it
	 * runs.
	 */
	private boolean _isDisconnectingByDelay = false;

	/**
	 * In BLE mode: Connected until the first packet, Running while the last packet is under 2000
	 * ms old, Delay after that; without a connection, Connecting while in progress and
	 * Disconnected otherwise, which also covers an unknown address.
	 */
	public String GetDeviceStatus(String param)
	{
		if (isBtClassic)
		{
			return mExecutor.GetDeviceStatusString(BlueInfo.IddBasePul);
		}
		else
		{
			BleHelper.BlueInfo info = mLe.GetInfo(mConnAddr);
			if (info == null)
			{
				return "Disconnected";
			}
			if (info.mConnected)
			{
				if (_recentData == null)
				{
					return "Connected";
				}
				if ((System.currentTimeMillis() - _recentDataTime) < 2000L)
				{
					return "Running";
				}
				return "Delay";
			}
			return info.mInProgress ? "Connecting" : "Disconnected";
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	/// Unity Interfaces / Update Values
	////////////////////////////////////////////////////////////////////////////////
	public String OnUnityUpdate(int param)
	{
		// In classic mode, a Delay status that lasts 3000 ms from the first update seeing it posts
		// a disconnect to the main thread; any other status resets the timer. Example: Delay seen
		// at t=0 starts timing, and an update at t=3000 or later posts the disconnect.
		if (isBtClassic && !_isDisconnectingByDelay)
		{
			String status = GetDeviceStatus("");
			if (status == "Delay")
			{
				long nowMs = System.currentTimeMillis();
				if (_delayStartMs == 0)
				{
					// start timing
					_delayStartMs = nowMs;
				}
				else if ((nowMs - _delayStartMs) >= 3000L)
				{
					// disconnect on the main thread
					_isDisconnectingByDelay = true;
					_delayStartMs = 0;
					mHandler.post(new Runnable()
					{
						public void run()
						{
							_isDisconnectingByDelay = false;
							String status = GetDeviceStatus("");
							// Checked again when the runnable runs, since the link may have
							// changed in between.
							if (status != "Disconnected")
							{
								// disconnect
								mActivity.BT_Disconnect(BlueInfo.IddBasePul);
							}
						}
					});
				}
			}
			else
			{
				_delayStartMs = 0;
			}
		}

		return "";
	}

	/**
	 * Values for setRequestedOrientation; onCreate uses the portrait one.
	 */
	static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = 6;
	static final int SCREEN_ORIENTATION_SENSOR_PORTRAIT = 7;

	/**
	 * FinishActivity posts again, so the finish runs two main-thread messages later; the result
	 * string is always empty.
	 */
	public String ExitApplication(String param)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				FinishActivity();
			}
		});
		return "";
	}

	/**
	 * Keeps the last values between calls, so a call with nothing queued reports them again.
	 */
	private float[] floatValues = new float[10];
	private byte[] hexChars = new byte[4 * 10]; // 10 values * 4 hex chars

	/**
	 * Classic mode pops at most one float array from the first Pul device's queue, copies up to 10
	 * values, rounds each and encodes it into 4 characters, giving 40 characters; with 3 new
	 * values, positions 3 to 9 repeat earlier ones. BLE mode returns "" unless a 16-byte packet is
	 * stored, and the packet is not consumed, so repeated calls return the same string.
	 */
	@SuppressLint("DefaultLocale")
	public String PumpValues(String param)
	{
		if (isBtClassic)
		{
			int pulDevIdx = 0;
			Pul_Dev pul = mExecutor.Pul_Devs[pulDevIdx];

			synchronized (pul.AllValuesQueue)
			{
				float[] values = (float[])pul.AllValuesQueue.Pop();
				if (values != null)
				{
					float[] dst = floatValues;
					int srcLen = values.length;
					int dstLen = dst.length;
					int valuesToCopy = Math.min(srcLen, dstLen);

					System.arraycopy(values, 0, dst, 0, valuesToCopy);
				}
			}

			// convert to hex chars (4 per value)
			for (int i = 0; i < 10; ++i)
			{
				int itemValue = Math.round(floatValues[i]);
				Base16Crypto.EncodeInt(hexChars, (4 * i), 4, itemValue, false);
			}

			// convert to string
			return new String(hexChars);
		}
		else
		{
			BleHelper.BlueInfo info = mLe.GetInfo(mConnAddr);
			if (info == null)
			{
				return "";
			}

			byte[] pkg = _recentData;
			if (pkg == null)
			{
				return "";
			}

			// ==== entire pkg ...
			if (pkg.length != 16)
			{
				return "";
			}

			// bytes above 13 are stored one higher; shift them back, in a copy: the stored packet
			// is read again on the next call
			pkg = pkg.clone();
			// For example 14 becomes 13 and 200 becomes 199, while 13 and below stay as they are,
			// so 13 and 14 both end up as 13.
			for (int i = 0; i < pkg.length; i++)
			{
				int val = (pkg[i] & 0xff);
				if (val > 13)
				{
					val--;
					pkg[i] = (byte)val;
				}
			}
			return new String(Base16Crypto.Encrypt(pkg, false, false));
		}
	}

	public String GetVersionName(String param)
	{
		return "1.0.0 (190316a-50cf)";
	}

	/**
	 * Not calling super keeps the back key from finishing the activity; exit goes through
	 * ShowCustomDialog or ExitApplication.
	 */
	@Override
	public void onBackPressed()
	{
		// prevent calling super.onBackPressed()
	}
}
