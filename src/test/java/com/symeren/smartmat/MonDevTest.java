/*
 * Connects monitor 0 through A3_Command and writes framed, checksummed packets into its socket.
 * The first test starts the pump with one sample, then checks that config goes out as '$CFG_'
 * packets and that a disconnected monitor refuses new config but keeps the old one. The second
 * starts magnetometer calibration, feeds a corrupted packet and 250 samples, and reads back the
 * extremes saved to M1.json. Host.sent consumes what it reads, so each check sees only the latest
 * command.
 */
package com.symeren.smartmat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothSocket;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Motion monitor 0 through A3_Command, a stand-in monitor writing into the link. */
@RunWith(RobolectricTestRunner.class)
public class MonDevTest {
	MainActivity activity;
	MyExecutor executor;
	BluetoothSocket socket;

	@Before
	public void setUp() {
		activity = Host.start();
		executor = activity.mExecutor;
		Host.bond("00:11:22:33:44:40", "Monitor");
		socket = Host.connect(activity, 0);
	}

	String a3(String key, String value) {
		return executor.A3_Command(key, value);
	}

	/** Samples of nine little-endian 16-bit values; only the magnetometer triple is set. */
	static byte[] samples(int[]... magn) {
		// Each sample takes 18 bytes, and the magnetometer triple starts at byte 12, the seventh
		// 16-bit value.
		byte[] out = new byte[18 * magn.length];
		for (int n = 0; n < magn.length; ++n) {
			for (int i = 0; i < 3; ++i) {
				out[18 * n + 12 + 2 * i] = (byte) magn[n][i];
				out[18 * n + 13 + 2 * i] = (byte) (magn[n][i] >> 8);
			}
		}
		return out;
	}

	static String command(String text) {
		return new String(Host.packet(text.getBytes(), true));
	}

	@Test
	public void samplesRunTheMonitorAndTheConfigGoesOverTheLink() {
		Host.feed(socket, Host.packet(samples(new int[] {1, 2, 3}), true));
		Host.until("running", () -> "3".equals(a3("A3_Dev_Status", "0")));

		// The first field picks monitor 0; the other four are sent as the config values.
		assertEquals("1", a3("A3_Mon_SetCfg", "0_3_4_2_2"));
		assertEquals(command("$CFG_3_4_2_2"), Host.sent(socket));
		assertEquals("3_4_2_2", a3("A3_Mon_GetCfg", "0"));

		// A preferred report time of 180 ms turns the first config field from 3 into 2.
		assertEquals("1", a3("A3_Mon_SetPrefReportMs", "0_180"));
		assertEquals(command("$CFG_2_4_2_2"), Host.sent(socket));
		assertEquals("2_4_2_2", a3("A3_Mon_GetCfg", "0"));

		assertEquals("1", a3("A3_Dev_Disconnect", "0"));
		Host.idle();
		assertEquals("0", a3("A3_Dev_Status", "0"));
		assertFalse(executor.Mon_Devs[0].mRunning);
		assertNull(executor.Mon_Devs[0].mPumper);
		// With the link down the send fails, so "0" is returned and the stored config stays
		// 2_4_2_2.
		assertEquals("0", a3("A3_Mon_SetCfg", "0_1_1_1_1"));
		assertEquals("2_4_2_2", a3("A3_Mon_GetCfg", "0"));
	}

	@Test
	public void magnCalibrationEndsAfterTheSweepAndSavesItsExtremes() throws Exception {
		assertEquals("1", a3("A3_Mon_StartMagnCal", "0"));
		assertEquals(command("$MAGCAL"), Host.sent(socket));

		byte[] bad = Host.packet(samples(new int[] {-9999, 9999, 9999}), true);
		// Flipping a bit of the last checksum digit makes the packet fail its check, so its ±9999
		// values must not reach the saved extremes.
		bad[bad.length - 1] ^= 1;
		Host.feed(socket, bad);
		// 25 Hz: 40 ms a sample, so 250 samples end the run
		for (int p = 0; p < 5; ++p) {
			int[][] magn = new int[50][];
			for (int k = 0; k < 50; ++k) {
				int n = 50 * p + k;
				// Over n = 0..249 the axes span -200..290, 300 down to -180 (300 - 24 * 20), and
				// -100..149, which are the values expected below.
				magn[k] = new int[] {(n % 50) * 10 - 200, 300 - (n % 25) * 20, n - 100};
			}
			Host.feed(socket, Host.packet(samples(magn), true));
		}
		Host.until("calibration done", () -> ShadowToast.showedToast("M[1].Cal: done"));

		File file = new File(activity.getExternalFilesDir(null), "M1.json");
		JSONObject saved = new JSONObject(Utils.ReadString(file));
		float[] expected = {-200, 290, -180, 300, -100, 149};
		for (int i = 0; i < 3; ++i) {
			// The file stores each float as its int bit pattern.
			assertEquals(expected[2 * i], Float.intBitsToFloat(saved.getInt("Min" + i)), 0);
			assertEquals(expected[2 * i + 1], Float.intBitsToFloat(saved.getInt("Max" + i)), 0);
		}
	}
}
