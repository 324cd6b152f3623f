/*
 * Robolectric tests that drive MainActivity and its executor's A3_Command through the calls Unity
 * scripts make: exiting, the quit menu, popup dialogs, vibration, property queries, pausing
 * devices on screen-off, and Bluetooth server mode. Each test gets a fresh activity from
 * Host.start in setUp. The helpers call Host.idle before reading or after clicking a dialog, so
 * that posted work has run before any assertion. Dialog listeners append to the shared answers
 * list, whose full order the popup test checks at the end.
 */
package com.symeren.smartmat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

/** The Unity scripts' other calls into MainActivity and A3_Command. */
@RunWith(RobolectricTestRunner.class)
public class UnityInterfaceTest {
	MainActivity activity;
	/**
	 * Every listener in the popup test appends here, so the final assertion checks both which
	 * answers arrived and the order in which they arrived.
	 */
	final List<Object> answers = new ArrayList<>();

	@Before
	public void setUp() {
		activity = Host.start();
	}

	/**
	 * Idles first so a dialog the activity posted is already shown. It then returns the most
	 * recently shown dialog, which is why each popup is read right after it is opened.
	 */
	AlertDialog shownDialog() {
		Host.idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Idling after the click lets the dialog's listener run before the caller asserts on answers.
	 */
	void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		Host.idle();
	}

	@Test
	public void exitApplicationFinishesTheActivityAndDestroysItOnce() {
		// A one-element array lets the anonymous callback change the count, since a captured local
		// must be effectively final.
		int[] destroyed = {0};
		activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityDestroyed(Activity a) { destroyed[0]++; }
			public void onActivityCreated(Activity a, Bundle b) {}
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
		});
		assertEquals("", activity.ExitApplication(""));
		Host.idle();
		assertTrue(activity.isFinishing());
		// The activity is driven to destroyed through the lifecycle controller; a count of exactly
		// 1 shows that finishing did not trigger a second destroy.
		Host.controller.pause().stop().destroy();
		assertEquals(1, destroyed[0]);
	}

	@Test
	public void quitMenuFinishesOnlyWhenExitIsPicked() {
		// A3_Quit answers "1" and opens a menu with a single item. Canceling that menu must leave
		// the activity running; only picking item 0 finishes it.
		assertEquals("1", activity.mExecutor.A3_Command("A3_Quit", ""));
		AlertDialog menu = shownDialog();
		assertArrayEquals(new CharSequence[] {"Exit the application"}, shadowOf(menu).getItems());
		menu.cancel();
		Host.idle();
		assertFalse(activity.isFinishing());

		activity.mExecutor.A3_Command("A3_Quit", "");
		shadowOf(shownDialog()).clickOnItem(0);
		Host.idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void popupsHandTheAnswerToTheCallerAndBlockASecondPopup() {
		TextDialog.OnSelectListener onText = answers::add;
		TextDialog.OnCancelListener onTextCancel = () -> answers.add("text canceled");
		YesNoDialog.OnSelectListener onYesNo = answers::add;
		SelectDialog.OnSelectListener onPick = (index, text) -> answers.add(index + ":" + text);
		SelectDialog.OnCancelListener onPickCancel = () -> answers.add("select canceled");

		// A true result means the popup was shown. While it is open, a second popup is refused
		// with false and never reaches answers.
		assertTrue(activity.TextDialog(0, "Name", "Who?", "abc", 0, onText, onTextCancel));
		assertFalse(activity.MessageDialog(0, "Busy", "second popup", onText));
		AlertDialog dialog = shownDialog();
		((EditText) shadowOf(dialog).getView()).setText("typed");
		click(dialog, DialogInterface.BUTTON_POSITIVE);

		// A null default text is accepted, and canceling this dialog yields "text canceled" as the
		// second answer.
		activity.TextDialog(0, "Name", "Who?", null, 0, onText, onTextCancel);
		shownDialog().cancel();
		Host.idle();

		// The title may be a string resource id. The positive click hands null to onText, which is
		// the third entry in answers.
		assertTrue(activity.MessageDialog(0, android.R.string.dialog_alert_title, "Hello", onText));
		click(shownDialog(), DialogInterface.BUTTON_POSITIVE);

		// Custom labels replace the yes/no captions; positive gives true here and negative on the
		// plain YesNoDialog gives false.
		assertTrue(activity.YesNoDialogEx(0, "Exit?", "Sure?", "Exit", "Stay", onYesNo));
		dialog = shownDialog();
		assertEquals("Stay", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		activity.YesNoDialog(0, "Exit?", "Sure?", onYesNo);
		click(shownDialog(), DialogInterface.BUTTON_NEGATIVE);

		ArrayList<String> menu = new ArrayList<>(Arrays.asList("one", "two"));
		assertTrue(activity.SelectDialog("Pick", menu, onPick, onPickCancel));
		// This call is refused while the select dialog is showing, so no boolean is added for it.
		assertFalse(activity.YesNoDialog(0, "Exit?", "Sure?", onYesNo));
		shadowOf(shownDialog()).clickOnItem(1);
		Host.idle();
		activity.SelectDialog("Pick", menu, onPick, onPickCancel);
		dialog = shownDialog();
		dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
		assertTrue(dialog.isShowing()); // only the cancel button cancels it
		dialog.cancel();
		Host.idle();

		// Trace of the answers: typed text, text cancel, null from the message, true, false, index
		// 1 paired with "two", then the select cancel.
		assertEquals(Arrays.asList("typed", "text canceled", null, true, false, "1:two", "select canceled"),
				answers);
	}

	@Test
	public void appNotifyVibratesForTheGivenMillis() {
		activity.App_Notify(false, 250L);
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(250L, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void a3PropertyAnswersKnownNamesAndZeroOtherwise() throws Exception {
		MyExecutor executor = activity.mExecutor;
		// Unknown property names, unknown keys, and A3_Dev_Disconnect for IDDs matching no device
		// all answer "0".
		assertEquals("0", executor.A3_Command("A3_Property", "IsWifi"));
		assertEquals("0", executor.A3_Command("A3_Property", "IsSpecialHeadBuild"));
		assertEquals("0", executor.A3_Command("A3_Property", "NoSuchName"));
		assertEquals("0", executor.A3_Command("A3_NoSuchKey", "0"));
		assertEquals("0", executor.A3_Command("A3_Dev_Disconnect", "8")); // IDDs of no device
		assertEquals("0", executor.A3_Command("A3_Dev_Disconnect", "640"));

		// After a marker file is created in external storage, a newly started activity reports "1"
		// for IsSpecialHeadBuild.
		new File(Environment.getExternalStorageDirectory(), "SpHeadBuild").createNewFile();
		assertEquals("1", Host.start().mExecutor.A3_Command("A3_Property", "IsSpecialHeadBuild"));
	}

	@Test
	public void screenOffPausesAndUserPresentResumesTheDevices() {
		Host.bond("00:11:22:33:44:01", "Pad");
		activity.Connect("");
		BluetoothSocket socket = Host.pick(activity, 0, 768);
		Pul_Dev pad = activity.mExecutor.Pul_Devs[0];
		// The pad must be streaming before the pause and resume transitions below mean anything.
		Host.until("running", () -> pad.mRunning);

		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.idle();
		assertFalse(pad.mRunning);

		KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
		// While input is restricted, a lifecycle resume alone must not restart the pad; only
		// ACTION_USER_PRESENT does.
		shadowOf(keyguard).setInRestrictedInputMode(true);
		Host.controller.pause().resume();
		assertFalse(pad.mRunning);
		shadowOf(keyguard).setInRestrictedInputMode(false);
		activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		Host.idle();
		assertTrue(pad.mRunning);
		// Feeding a frame whose first value is 5 proves that data flows again after the resume,
		// not just that the flag flipped.
		Host.feed(socket, Host.padFrame(5, 1, 2, 3, 4, 5, 6, 7, 8, 50));
		Host.until("streams again", () -> pad.Values[0] == 5);

		// Stopping the activity pauses the pad, and restart resumes it without any broadcast.
		Host.controller.pause().stop();
		assertFalse(pad.mRunning);
		Host.controller.restart();
		assertTrue(pad.mRunning);
	}

	@Test
	public void serverModeAcceptsAPeerAndReceivesItsPackets() throws Exception {
		int idd = 1;
		BlueInfo info = activity.BT_GetInfo(idd);
		activity.BT_StartServer(idd);
		// BT_StartServer listens in the background, so the test waits for the server socket before
		// simulating a peer.
		Host.until("listening", () -> info.ServerSocket != null);
		shadowOf(info.ServerSocket).deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:20"));
		// Once the peer is accepted, Connected is set and InProgress has been cleared.
		Host.until("connected", () -> info.Connected);
		assertFalse(info.InProgress);

		// A packet built from "$PING" is fed into the accepted socket, and BTX_RecvPacket returns
		// that same payload.
		Host.feed(info.Socket, Host.packet("$PING".getBytes(), true));
		assertEquals("$PING", new String(activity.BTX_RecvPacket(idd)));
	}
}
