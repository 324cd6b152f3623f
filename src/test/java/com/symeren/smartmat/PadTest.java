/*
 * Exercises the pads end to end. Connect or A3_Dev_Connect opens a dialog of bonded devices,
 * Host.pick chooses one and waits for the link, and pad frames written into the socket are read
 * back through PumpValues, GetDeviceStatus and the A3 value queries. Other tests cover cancelling
 * the dialog, connecting while another dialog is open, the order in which PumpValues returns
 * frames, and how OnUnityUpdate drops a link left in Delay. The Unity-facing calls act on the Pul
 * pad, IDD 768.
 */
package com.symeren.smartmat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothSocket;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/** The pads (Pul 768, Pus 512) through MainActivity's Unity interface and A3_Command. */
@RunWith(RobolectricTestRunner.class)
public class PadTest {
	static final String PadA = "00:11:22:33:44:01", PadB = "00:11:22:33:44:02";

	MainActivity activity;
	MyExecutor executor;

	@Before
	public void setUp() {
		activity = Host.start();
		executor = activity.mExecutor;
		Host.bond(PadA, "Pad A", PadB, "Pad B");
	}

	/**
	 * Ten values: the first varies, then 1 to 8, and the last is read as the battery percentage.
	 */
	static String frame(int first, int battery) {
		return Host.padFrame(first, 1, 2, 3, 4, 5, 6, 7, 8, battery);
	}

	@Test
	public void connectListsBondedDevicesAndThePickedPadStreams() {
		assertEquals("Disconnected", activity.GetDeviceStatus(""));
		assertEquals("1", activity.Connect(""));
		AlertDialog dialog = Host.deviceDialog();
		// Dialog items read "address = name"; their order is not fixed, so they are sorted before
		// checking.
		CharSequence[] items = shadowOf(dialog).getItems();
		String[] names = {items[0].toString(), items[1].toString()};
		Arrays.sort(names);
		assertEquals(PadA + " = Pad A", names[0]);
		assertEquals(PadB + " = Pad B", names[1]);
		assertEquals("Connecting", activity.GetDeviceStatus(""));

		// Finds which index holds Pad B so that the pick does not depend on that order.
		int itemB = items[0].toString().startsWith(PadB) ? 0 : 1;
		BluetoothSocket socket = Host.pick(activity, itemB, 768);
		assertEquals(PadB, activity.BT_GetInfo(768).ClientTargetAddr);
		Host.feed(socket, frame(10, 73));
		Host.until("battery toast", () -> ShadowToast.showedToast("P[1] : Battery 73%"));
		assertEquals("Running", activity.GetDeviceStatus(""));
	}

	@Test
	public void cancellingTheDeviceDialogOrAnOpenPopupLeavesTheLinkDown() {
		activity.Connect("");
		Host.deviceDialog().cancel();
		// Cancelling toasts the IDD as {3:0}, then the general connection failure, and clears
		// InProgress.
		Host.until("cancel toast", () -> ShadowToast.showedToast("IDD{3:0}: Canceled."));
		assertTrue(ShadowToast.showedToast(RSTR.ConnectionFailed));
		assertEquals("Disconnected", activity.GetDeviceStatus(""));
		assertFalse(activity.BT_GetInfo(768).InProgress);

		// An open dialog keeps the device dialog from showing, so this connect attempt ends on its
		// own with the link down.
		activity.YesNoDialog(0, "Exit?", "Sure?", yes -> {}); // no device dialog can open now
		activity.Connect("");
		Host.until("link down", () -> !activity.BT_GetInfo(768).InProgress);
		assertEquals("Disconnected", activity.GetDeviceStatus(""));
	}

	@Test
	public void pumpValuesReturnsFramesOldestFirstThenTheLastAgain() {
		activity.Connect("");
		BluetoothSocket socket = Host.pick(activity, 0, 768);
		Host.feed(socket, frame(0x123, 50) + frame(0xfff, 50));
		Host.until("two frames", () -> executor.Pul_Devs[0].AllValuesQueue.Size() == 2);

		// Each value becomes four hex digits: 0x123, then 1 to 8, then battery 50 as 0032.
		assertEquals("0123000100020003000400050006000700080032", activity.PumpValues(""));
		assertEquals("0fff000100020003000400050006000700080032", activity.PumpValues(""));
		// With the queue empty, the last frame is returned again.
		assertEquals("0fff000100020003000400050006000700080032", activity.PumpValues(""));

		assertEquals("1", activity.Disconnect(""));
		Host.idle();
		assertEquals("Disconnected", activity.GetDeviceStatus(""));
		assertFalse(executor.Pul_Devs[0].mRunning);
		assertNull(executor.Pul_Devs[0].mPumper);
	}

	@Test
	public void onUnityUpdateDropsALinkThatStaysDelayedFor3s() {
		activity.Connect("");
		BluetoothSocket socket = Host.pick(activity, 0, 768);
		Host.feed(socket, frame(1, 50));
		Host.until("running", () -> "Running".equals(activity.GetDeviceStatus("")));

		// 1.6 s without a frame already reads as Delay.
		Host.sleep(1600);
		assertEquals("Delay", activity.GetDeviceStatus(""));
		activity.OnUnityUpdate(0); // starts timing
		Host.sleep(2000);
		Host.feed(socket, frame(2, 50));
		Host.until("running again", () -> "Running".equals(activity.GetDeviceStatus("")));
		// The frame that arrived resets the timing, so this update starts nothing.
		activity.OnUnityUpdate(0); // a frame in between resets the timing

		Host.sleep(1600);
		activity.OnUnityUpdate(0);
		Host.sleep(1500);
		// This update comes 1.5 s after the one that started timing, so the link stays up.
		activity.OnUnityUpdate(0);
		Host.idle();
		assertEquals("Delay", activity.GetDeviceStatus(""));

		Host.sleep(1600);
		// Now about 3.1 s have passed since timing started, so this update disconnects. The 3 s
		// count from the first update that saw Delay, not from the last frame.
		activity.OnUnityUpdate(0);
		Host.idle();
		assertEquals("Disconnected", activity.GetDeviceStatus(""));
	}

	@Test
	public void a3CommandsReachThePads() {
		assertEquals("1", executor.A3_Command("A3_Dev_Connect", "768"));
		Host.deviceDialog();
		// While a connect is in progress or the link is up, another request returns "0".
		assertEquals("0", executor.A3_Command("A3_Dev_Connect", "768")); // in progress
		BluetoothSocket socket = Host.pick(activity, 0, 768);
		assertEquals("0", executor.A3_Command("A3_Dev_Connect", "768")); // connected

		Host.feed(socket, frame(100, 50) + frame(250, 50));
		// Both value queries return the first value of the newest frame.
		Host.until("last frame", () -> "250".equals(executor.A3_Command("A3_Pul_Value", "768")));
		assertEquals("250", executor.A3_Command("A3_Apr_Value", "768"));
		assertEquals("3", executor.A3_Command("A3_Dev_Status", "768"));

		assertEquals("1", executor.A3_Command("A3_Dev_Disconnect", "768"));
		Host.idle();
		assertEquals("0", executor.A3_Command("A3_Dev_Status", "768"));

		ShadowBluetoothDevice.reset();
		// The same flow works for the Pus pad on IDD 512.
		socket = Host.connect(activity, 512);
		Host.feed(socket, frame(77, 50));
		Host.until("pus value", () -> "77".equals(executor.A3_Command("A3_Pus_Value", "512")));
	}
}
