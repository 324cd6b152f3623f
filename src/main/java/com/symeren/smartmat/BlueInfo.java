/*
 * Holds the state of one classic Bluetooth socket link: its streams, sockets, listener and status
 * flags. It also provides static helpers for a 16-bit IDD whose high byte is a class and whose low
 * byte is an index.
 */
package com.symeren.smartmat;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;

class BlueInfo
{
	static final int IddBaseMon = 0;
	static final int IddBaseEmg = 256;
	static final int IddBasePus = 512;
	static final int IddBasePul = 768;
	static final int ClassMon = IddBaseMon >>> 8;
	static final int ClassEmg = IddBaseEmg >>> 8;
	static final int ClassPus = IddBasePus >>> 8;
	static final int ClassPul = IddBasePul >>> 8;
	static boolean IsPux(int IDD)
	{
		return IsPus(IDD) || IsPul(IDD);
	}
	/**
	 * Checks the class byte and bounds the index; for example, 0x0203 has class 2 (Pus) and index
	 * 3 < 6, so it is true.
	 */
	static boolean IsPus(int IDD)
	{
		return ((byte)(IDD >>> 8) == ClassPus && IddIndex(IDD) < 6);
	}
	static boolean IsPul(int IDD)
	{
		return ((byte)(IDD >>> 8) == ClassPul && IddIndex(IDD) < 6);
	}
	static boolean IsEmg(int IDD)
	{
		return ((byte)(IDD >>> 8) == ClassEmg && IddIndex(IDD) < 8);
	}
	static boolean IsMon(int IDD)
	{
		return ((byte)(IDD >>> 8) == ClassMon && IddIndex(IDD) < 8);
	}
	static int IddClass(int IDD)
	{
		return 0xFF & (IDD >>> 8);
	}
	static int IddIndex(int IDD)
	{
		return 0xFF & (IDD);
	}
	/**
	 * Clears bit 0 for Emg ids, so indexes 4 and 5 both give 4 (0x0105 becomes 0x0104); other ids
	 * are returned unchanged.
	 */
	static int GetHardwareIdd(int IDD)
	{
		return IsEmg(IDD) ? IDD & ~1 : IDD;
	}
	static int MakeIdd(int classId, int index)
	{
		return (classId << 8) + index;
	}
	BlueInfo(int IDD)
	{
		this.IDD = IDD;
	}
	final Object Sync = this;
	InputStream bt_is;
	OutputStream bt_os;
	BluetoothServerSocket ServerSocket;
	BluetoothSocket Socket;
	BluetoothDevice RemoteDevice;
	MainActivity.BT_ConnectListener Listener;
	int IDD;
	boolean EverSucceededToConnect;
	boolean ServerMode;
	boolean InProgress;
	boolean Connected;
	String ClientTargetAddr = "---";
	String ClientTargetName = "---";
}
