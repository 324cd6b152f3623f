/*
 * Feeds the two EMG channels, IDDs 256 and 257, through one socket and reads them back with
 * A3_Command. Each payload holds one coded block per channel, sometimes followed by a 3-byte
 * battery field, and each block comes back as sixteen 16-bit values. DataCount gives the unread
 * blocks per channel, and DataPump returns them as hex and empties that channel. DataClear empties
 * one channel without touching the other.
 */
package com.symeren.smartmat;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothSocket;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The EMG pair (IDDs 256 and 257 on one link) through A3_Command. */
@RunWith(RobolectricTestRunner.class)
public class EmgTest {
	MainActivity activity;
	MyExecutor executor;
	BluetoothSocket socket;

	@Before
	public void setUp() {
		activity = Host.start();
		executor = activity.mExecutor;
		Host.bond("00:11:22:33:44:10", "EMG");
		socket = Host.connect(activity, 256);
	}

	/** A coded block: start and end (little-endian 16-bit), then sixteen 3-bit codes. */
	static void block(byte[] out, int at, int start, int end, int[] codes) {
		out[at] = (byte) start;
		out[at + 1] = (byte) (start >> 8);
		out[at + 2] = (byte) end;
		out[at + 3] = (byte) (end >> 8);
		// The sixteen codes take 48 bits, written as six little-endian bytes after the start and
		// end values.
		long bits = 0;
		for (int i = 0; i < 16; ++i) {
			bits |= ((long) codes[i]) << (3 * i);
		}
		for (int i = 0; i < 6; ++i) {
			out[at + 4 + i] = (byte) (bits >> (8 * i));
		}
	}

	/** An EMG packet: no checksum, Base64 payload with '^' for '+'. */
	static byte[] emgPacket(byte[] payload) {
		// NO_WRAP keeps the text on one line, and passing false to Host.packet adds no checksum
		// digits.
		String text = Base64.encodeToString(payload, Base64.NO_WRAP).replace('+', '^');
		return Host.packet(text.getBytes(), false);
	}

	String a3(String key, String value) {
		return executor.A3_Command(key, value);
	}

	@Test
	public void aPacketFillsBothChannelsAndReportsTheBattery() {
		int[] codes = {0, 1, 2, 3, 4, 5, 6, 7, 7, 6, 5, 4, 3, 2, 1, 0};
		byte[] payload = new byte[23];
		block(payload, 0, 1000, 1700, codes); // 1000 + 100 * code
		block(payload, 10, 2000, 1300, codes); // 2000 - 100 * code
		// 0x0f0a is 3850, and the toast below reports this voltage as 50 %.
		payload[20] = (byte) 0x0a; // 3850 mV, low byte first
		payload[21] = (byte) 0x0f;
		payload[22] = 0;
		Host.feed(socket, emgPacket(payload));

		// Waits for the second channel, then checks the first.
		Host.until("a block", () -> "1".equals(a3("A3_Emg_DataCount", "257")));
		assertEquals("1", a3("A3_Emg_DataCount", "256"));
		// Sixteen hex values per channel: code 0 gives 03e8 (1000) and code 7 gives 06a4 (1700).
		assertEquals("03e8044c04b005140578" + "05dc064006a406a40640" + "05dc0578051404b0044c03e8",
				a3("A3_Emg_DataPump", "256"));
		assertEquals("07d0076c070806a40640" + "05dc0578051405140578" + "05dc064006a40708076c07d0",
				a3("A3_Emg_DataPump", "257"));
		// Pumping again returns nothing, and DataCount drops to 0 once a channel has been pumped.
		assertEquals("", a3("A3_Emg_DataPump", "256"));
		assertEquals("0", a3("A3_Emg_DataCount", "257"));
		Host.until("battery toast", () -> ShadowToast.showedToast("E[1] : Battery 50%"));
	}

	@Test
	public void clearDropsUnreadBlocksAndOversizedPacketsAreIgnored() {
		int[] codes = new int[16];
		// Twenty bytes hold two blocks and no battery field.
		byte[] payload = new byte[20];
		block(payload, 0, 10, 10, codes);
		block(payload, 10, 20, 20, codes);
		Host.feed(socket, emgPacket(payload));
		Host.feed(socket, emgPacket(payload));
		Host.until("two blocks", () -> "2".equals(a3("A3_Emg_DataCount", "256")));
		assertEquals("1", a3("A3_Emg_DataClear", "256"));
		assertEquals("0", a3("A3_Emg_DataCount", "256"));
		assertEquals("2", a3("A3_Emg_DataCount", "257"));

		// 370 bytes would be 37 blocks; the counts below show this packet adds nothing to either
		// channel.
		Host.feed(socket, emgPacket(new byte[370])); // 37 blocks
		Host.feed(socket, emgPacket(payload));
		Host.until("next block", () -> "3".equals(a3("A3_Emg_DataCount", "257")));
		assertEquals("1", a3("A3_Emg_DataCount", "256"));
	}
}
