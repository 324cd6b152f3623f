package com.symeren.smartmat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Environment;
import android.os.Looper;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Test helper: plays the Android host (Robolectric) and the Bluetooth sensors (bytes written into
 * the socket the app reads, through Robolectric's Bluetooth shadows).
 */
class Host {
	static ActivityController<MainActivity> controller;

	static MainActivity start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	static void bond(String... addrAndNames) {
		Set<BluetoothDevice> devices = new HashSet<>();
		for (int i = 0; i < addrAndNames.length; i += 2) {
			BluetoothDevice device = ShadowBluetoothDevice.newInstance(addrAndNames[i]);
			shadowOf(device).setName(addrAndNames[i + 1]);
			devices.add(device);
		}
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, as the app's threads work on. */
	static void until(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
			sleep(10);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ex) {
			throw new RuntimeException(ex);
		}
	}

	/** Waits for the device dialog that a connect opens. */
	static AlertDialog deviceDialog() {
		until("device dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		sleep(50); // the connect task waits for the pick once it has posted the dialog
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Picks a device in the open device dialog and waits until its link is up. */
	static BluetoothSocket pick(MainActivity activity, int item, int idd) {
		shadowOf(deviceDialog()).clickOnItem(item);
		BlueInfo info = activity.BT_GetInfo(idd);
		until("link " + idd, () -> info.Connected);
		return info.Socket;
	}

	/** Connects the device through A3_Dev_Connect and the device dialog. */
	static BluetoothSocket connect(MainActivity activity, int idd) {
		activity.mExecutor.A3_Command("A3_Dev_Connect", "" + idd);
		return pick(activity, 0, idd);
	}

	static void feed(BluetoothSocket socket, String bytes) {
		feed(socket, bytes.getBytes());
	}

	static void feed(BluetoothSocket socket, byte[] bytes) {
		try {
			shadowOf(socket).getInputStreamFeeder().write(bytes);
			shadowOf(socket).getInputStreamFeeder().flush();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/** What the app has written into the link so far. */
	static String sent(BluetoothSocket socket) {
		try {
			InputStream sink = shadowOf(socket).getOutputStreamSink();
			byte[] bytes = new byte[sink.available()];
			sink.read(bytes);
			return new String(bytes);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/** A pad frame: '\n', then 3 hex digits a value. */
	static String padFrame(int... values) {
		StringBuilder sb = new StringBuilder("\n");
		for (int v : values) {
			sb.append(String.format("%03x", v));
		}
		return sb.toString();
	}

	/** A framed packet: '#', 8 hex digits of the whole length, payload, then 2 checksum digits. */
	static byte[] packet(byte[] payload, boolean checksum) {
		int length = 9 + payload.length + (checksum ? 2 : 0);
		byte[] packet = new byte[length];
		byte[] head = String.format("#%08x", length).getBytes();
		System.arraycopy(head, 0, packet, 0, 9);
		System.arraycopy(payload, 0, packet, 9, payload.length);
		if (checksum) {
			byte sum = 0;
			for (int i = 0; i < 9 + payload.length; ++i) {
				sum += packet[i];
			}
			System.arraycopy(String.format("%02x", sum & 0xff).getBytes(), 0, packet, length - 2, 2);
		}
		return packet;
	}
}
