package com.symeren.smartmat;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: the app under Robolectric as its Android host. It builds MainActivity, lets the Unity
 * view appear, bonds one stand-in Pul pad and plays the Unity scripts' part, printing each call and
 * what it returned. Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	static void print(String call, Object result) {
		System.out.println(call + " -> " + result);
	}

	@Test
	public void run() {
		MainActivity activity = Host.start();
		ShadowLooper.idleMainLooper(500, MILLISECONDS);
		print("Unity view visible", activity.mUnityPlayerVisible);
		Host.bond("00:11:22:33:44:55", "SmartMat Pad");

		print("GetVersionName(\"\")", activity.GetVersionName(""));
		print("Connect(\"\")", activity.Connect(""));
		BluetoothSocket socket = Host.pick(activity, 0, 768);
		print("picked in the device dialog", "00:11:22:33:44:55 = SmartMat Pad");

		// the pad sends two frames of ten values (the tenth is its battery percentage)
		Host.feed(socket, Host.padFrame(100, 200, 300, 400, 500, 600, 700, 800, 900, 80)
				+ Host.padFrame(101, 202, 303, 404, 505, 606, 707, 808, 909, 80));
		Host.until("two frames", () -> activity.mExecutor.Pul_Devs[0].AllValuesQueue.Size() == 2);

		print("GetDeviceStatus(\"\")", activity.GetDeviceStatus(""));
		print("PumpValues(\"\")", activity.PumpValues(""));
		print("PumpValues(\"\")", activity.PumpValues(""));
		print("A3_Command(\"A3_Property\", \"IsWifi\")", activity.mExecutor.A3_Command("A3_Property", "IsWifi"));
		print("Disconnect(\"\")", activity.Disconnect(""));
		Host.until("link down", () -> !activity.BT_GetInfo(768).Connected);
		print("GetDeviceStatus(\"\")", activity.GetDeviceStatus(""));
		print("ExitApplication(\"\")", activity.ExitApplication(""));
		Host.idle();
		print("activity finishing", activity.isFinishing());
	}
}
