/*
 * Manages Bluetooth LE scanning and GATT connections to devices that expose the FBL770 services,
 * keyed by device address. Init checks LE support and the adapter, then starts a scan whose
 * callback fills a lock-guarded address-to-device map. Connect stops scanning, registers a
 * per-address BlueInfo and starts a GATT connection. The shared GATT callback then moves each
 * connection through service discovery, a check for the serial-read notification descriptor and a
 * read of the config characteristic. After a one-second delay on the handler it enables serial
 * notifications and only then calls OnConnect. Serial values reach the listener's OnSerialData,
 * any disconnect removes the entry and restarts scanning, and Send writes bytes to the
 * serial-write characteristic.
 */
package com.symeren.smartmat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint({"NewApi", "DefaultLocale"})
@SuppressWarnings("deprecation")
public class BleHelper
{
	//******************************************************************************************
	//	private 객체
	//******************************************************************************************
	private void ShowToast(String message)
	{
		// Prefixes each message with "BLE: " and passes the stored activity and handler to
		// Toaster.Show, so Init must have stored them first.
		Toaster.Show(mActivity, mHandler, "BLE: " + message, false);
	}
	// Used for the numbered connection-step messages; it routes through the same Toaster call as
	// ShowToast.
	private void LogConn(String message)
	{
		Toaster.Show(mActivity, mHandler, "BLE: " + message, false);
	}
	private void OnInternalException(Exception exception)
	{
		Log.wtf("BLE", exception);
	}

	//******************************************************************************************
	//	멤버 변수
	//******************************************************************************************
	Activity		mActivity;
	Handler             mHandler;
	BluetoothManager	mBluetoothManager;
	BluetoothAdapter	mBluetoothAdapter;
	// Tracks whether startLeScan is active, so Scan ignores a repeated start or stop request.
	boolean				mScanning;
	// Guards mBluetoothDevices, which the scan callback writes while callers read it between
	// LockDeviceList and UnlockDeviceList.
	final ReentrantLock	mBluetoothDevicesLock = new ReentrantLock();
	// Devices seen since the last scan start, keyed by address; a later sighting of the same
	// address overwrites the earlier entry.
	HashMap<String, BluetoothDevice> mBluetoothDevices;
	// Connection record per address, created in Init as a synchronized map so that single get, put
	// and remove calls are atomic; iteration is not covered by that wrapper.
	Map<String, BlueInfo>		  mInfoMap;

	// 16-bit GATT ids, compared against the first group of each UUID parsed as hex.
	static class FBL770
	{
		static final int ConfigService	= 0xFFC0;
		static final int ConfigRead		= 0xFFC1;
		static final int SerialService	= 0xFFF0;
		static final int SerialWrite	= 0xFFF1;
		static final int SerialRead		= 0xFFF2;
	}

	//******************************************************************************************
	//	멤버 함수
	//******************************************************************************************
	private void ProcessDisconnect(BlueInfo info)
	{
		if (info == null)
			return;
		// Saved before Reset, which sets mDeviceAddr to null, so the map removal still uses the
		// real key.
		String address = info.mDeviceAddr;
		// The listener is notified before Reset because Reset clears mListener.
		if (info.mListener != null)
			info.mListener.OnDisconnect(info);
		info.Reset();
		mInfoMap.remove(address);
		// Restarts scanning after every teardown; if a scan is already running, Scan only shows a
		// toast.
		Scan(true);
	}
	// Runs for each advertisement received and stores the device by address, so the map holds one
	// entry per address.
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback()
	{
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
		{
			if (device != null)
			{
				if (device.getAddress() != null)
				{
					mBluetoothDevicesLock.lock();
					mBluetoothDevices.put(device.getAddress(), device);
					mBluetoothDevicesLock.unlock();
				}
			}
		}
	};
	// Starts or stops the legacy LE scan. Starting clears the device list first, so it only holds
	// devices seen during the current scan.
	private void Scan(boolean enable)
	{
		if (enable)
		{
			if (mScanning)
			{
				ShowToast("Already scanning");
				return;
			}
			mBluetoothDevicesLock.lock();
			mBluetoothDevices.clear();
			mBluetoothDevicesLock.unlock();
			mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
			ShowToast("startLeScan()");
		}
		else
		{
			if (!mScanning)
			{
				ShowToast("Already not scanning");
				return;
			}
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			ShowToast("stopLeScan()");
		}
	}



	// Enables notifications by finding the characteristic's first descriptor whose 16-bit id is
	// 0x2902, turning on local notification, then writing ENABLE_NOTIFICATION_VALUE to that
	// descriptor. It returns true once such a descriptor is handled, because the individual call
	// results are only logged. It returns false when the characteristic has no such descriptor,
	// and it blocks the calling thread for about 400 ms through two sleeps.
	private boolean LeSetCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic chc)
	{
		String ChcUuid = chc.getUuid().toString();
		for (BluetoothGattDescriptor desc : chc.getDescriptors())
		{
			// 16-bit id taken from the first group of the UUID
			String DescUuid = desc.getUuid().toString();
			// For 00002902-0000-1000-8000-00805f9b34fb the text before the first '-' is
			// "00002902", which parses as hex to 0x2902.
			int iDesc = Integer.parseInt(DescUuid.substring(0, DescUuid.indexOf('-')), 16);
			// 0x2902: client characteristic configuration descriptor
			if (iDesc == 0x2902)
			{
				TLog.e("***** " + ChcUuid + ".setCharacteristicNotification: " + gatt.setCharacteristicNotification(chc, true) + " *****");
				try { Thread.sleep(200); } catch (Exception e) { }
				TLog.e("***** " + ChcUuid + ".ClientConf.setValue: " + desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) + " *****");
				TLog.e("***** " + ChcUuid + ".ClientConf.writeDescriptor: " + gatt.writeDescriptor(desc) + " *****");
				try { Thread.sleep(200); } catch (Exception e) { }
				return true;
			}
		}
		return false;
	}
	// Finds the first service whose 16-bit id equals LeSvc, then the first characteristic in it
	// that matches LeChc. Returns null if either one is absent, including before service discovery
	// has filled getServices.
	private BluetoothGattCharacteristic LeGetCharacteristic(BluetoothGatt gatt, int LeSvc, int LeChc)
	{
		BluetoothGattService Svc = null;
		for (BluetoothGattService _Svc : gatt.getServices())
		{
			String SvcUuid = _Svc.getUuid().toString();
			int iSvc = Integer.parseInt(SvcUuid.substring(0, SvcUuid.indexOf('-')), 16);
			if (iSvc == LeSvc)
			{
				Svc = _Svc;
				break;
			}
		}
		if (Svc == null)
			return null;

		BluetoothGattCharacteristic Chc = null;
		for (BluetoothGattCharacteristic _Chc : Svc.getCharacteristics())
		{
			String ChcUuid = _Chc.getUuid().toString();
			int iChc = Integer.parseInt(ChcUuid.substring(0, ChcUuid.indexOf('-')), 16);
			if (iChc == LeChc)
			{
				Chc = _Chc;
				break;
			}
		}
		return Chc;
	}
	// Only queues an asynchronous read; the value arrives later in onCharacteristicRead.
	private boolean LeRecv(BluetoothGatt gatt, int LeSvc, int LeChc)
	{
		BluetoothGattCharacteristic characteristic = LeGetCharacteristic(gatt, LeSvc, LeChc);
		if (characteristic == null)
		{
			OnInternalException(new Exception("LeGetCharacteristic returned null"));
			return false;
		}
		boolean success = gatt.readCharacteristic(characteristic);
		if (!success)
			TLog.i("***** readCharacteristic{" + LeSvc + "/" + LeChc + "} = " + success + " *****");
		return success;
	}
	// Sets the characteristic's local value and queues a write. Completion is not awaited, so true
	// means only that the write was queued.
	private boolean LeSend(BluetoothGatt gatt, int LeSvc, int LeChc, byte[] data)
	{
		BluetoothGattCharacteristic characteristic = LeGetCharacteristic(gatt, LeSvc, LeChc);
		if (characteristic == null)
		{
			OnInternalException(new Exception("LeGetCharacteristic returned null"));
			return false;
		}
		characteristic.setValue(data);
		boolean success = gatt.writeCharacteristic(characteristic);
		if (!success)
			TLog.e("***** writeCharacteristic{" + LeSvc + "/" + LeChc + "} [" + data.length + "] = " + success + " *****");
		return success;
	}
	// One callback is shared by every connection; each event finds its BlueInfo again by the
	// device address.
	private final BluetoothGattCallback mLeGattCallback = new BluetoothGattCallback()
	{
		private long BleNumBytes;
		private int BleNumPackets;
		private long BleCalcPrevMs;
		private float BleCalcBps;

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			String DeviceAddr = gatt.getDevice().getAddress();
			// Events for addresses no longer in mInfoMap, such as after Disconnect, are logged and
			// dropped.
			BlueInfo info = GetInfoLogErrorOnNotActive(DeviceAddr);
			if (info == null)
				return;
			if (newState == BluetoothProfile.STATE_CONNECTED)
			{
				// Step 2: discovery is started on the handle returned by connectGatt, and results
				// arrive in onServicesDiscovered.
				LogConn("2. GattCB: discoverServices()");
				info.mStep = ConnStep.DiscoverSvcs;
				info.mGatt.discoverServices();
			}
			else if (newState == BluetoothProfile.STATE_DISCONNECTED)
			{
				LogConn("GattCB: disconnected");
				// Handles remote drops as well as the disconnect() calls made after the failed
				// steps below.
				ProcessDisconnect(info);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			if (status == BluetoothGatt.GATT_SUCCESS)
			{

				String DeviceAddr = gatt.getDevice().getAddress();
				final BlueInfo info = GetInfoLogErrorOnNotActive(DeviceAddr);
				if (info == null)
					return;
				info.mStep = ConnStep.InterpretSvcs;
				LogConn("3. Discover ok, checking..");
				TLog.i(String.format("LE_Gatt for Address[%s] Name[%s]",
						gatt.getDevice().getAddress(), 
						gatt.getDevice().getName()));
				// The device is accepted only if some descriptor 0x2902 exists under SerialRead
				// (0xFFF2) in SerialService (0xFFF0). Every service, characteristic and descriptor
				// is logged along the way.
				boolean ok = false;
				for (BluetoothGattService Svc : info.mGatt.getServices())
				{
					TLog.i(String.format("LE_Service UUID[%s] InstanceId[%d] Type[%d]",
							Svc.getUuid().toString(),
							Svc.getInstanceId(),
							Svc.getType()));
					String SvcUuid = Svc.getUuid().toString();
					int iSvc = Integer.parseInt(SvcUuid.substring(0, SvcUuid.indexOf('-')), 16);
					for (BluetoothGattCharacteristic Chc : Svc.getCharacteristics())
					{
						TLog.i(String.format("LE_Char. UUID[%s] InstanceId[%d] Properties[%d] Permissions[%d] WriteType[%d]",
								Chc.getUuid().toString(),
								Chc.getInstanceId(),
								Chc.getProperties(),
								Chc.getPermissions(),
								Chc.getWriteType()));
						String ChcUuid = Chc.getUuid().toString();
						int iChc = Integer.parseInt(ChcUuid.substring(0, ChcUuid.indexOf('-')), 16);
						for (BluetoothGattDescriptor Desc : Chc.getDescriptors())
						{
							String Value =
									Desc.getValue() == null ? "null" :
										new String(Base16Crypto.Encrypt(Desc.getValue(), false, false));
							TLog.i(String.format("LE_Desc. UUID[%s] Permissions[%d] Value[%s]",
									Desc.getUuid().toString(),
									Desc.getPermissions(),
									Value));

							String DescUuid = Desc.getUuid().toString();
							int iDesc = Integer.parseInt(DescUuid.substring(0, DescUuid.indexOf('-')), 16);
							if (
									(iSvc == FBL770.SerialService) && 
									(iChc == FBL770.SerialRead) && 
									(iDesc == 0x2902))
								ok = true;
						}
					}
				}
				if (!ok)
				{
					LogConn("Check: no FBL770 service");
					// Rejects the device; cleanup happens once onConnectionStateChange sees
					// STATE_DISCONNECTED.
					gatt.disconnect();
					return;
				}

				LogConn("4. Check: FBL770 ConfigRead()");
				// Step 4: the reply to this read is handled by onReadOther, which schedules the
				// notification setup.
				if (!LeRecv(gatt, FBL770.ConfigService, FBL770.ConfigRead))
					gatt.disconnect();
			}
			else
			{
				LogConn("Discover fail = " + status);
				gatt.disconnect();
			}
		}

		// Passes the characteristic's current value to the listener while holding the
		// BluetoothGatt monitor. This serializes OnSerialData with any other code that
		// synchronizes on the same handle.
		private void onReadSerial(CharacteristicInfo info, int status)
		{
			String DeviceAddr = info.gatt.getDevice().getAddress();
			BlueInfo binfo = GetInfoLogErrorOnNotActive(DeviceAddr);
			if (binfo == null)
				return;
			synchronized (binfo.mGatt)
			{
				if (status == BluetoothGatt.GATT_SUCCESS)
				{
					byte[] data = info.characteristic.getValue();
					TLog.i("***** BLE recv data [" + data.length + "] *****");
					binfo.mListener.OnSerialData(binfo, data);
				}
				else
				{
					TLog.i("***** BLE recv fail = " + status + " *****");
				}
			}
		}

		// Logs the value of any non-serial characteristic. Only a ConfigRead result goes further,
		// scheduling step 6 on mHandler after 1000 ms, and status is not checked here.
		private void onReadOther(CharacteristicInfo info, int status)
		{
			byte[] value = info.characteristic.getValue();
			String ValueStr = value == null ? "null" : new String(Base16Crypto.Encrypt(value, false, false));
			TLog.e("***** " + info.ChcUuid + ".value = " + ValueStr + " *****");

			/* Config read done: enable serial notifications after a delay */
			if (
					(info.iSvc == FBL770.ConfigService) && 
					(info.iChc == FBL770.ConfigRead))
			{
				LogConn("5. ConfigRead ok, delay..");
				// Captured for the Runnable, which runs later on the handler's thread.
				final BluetoothGatt _gatt = info.gatt;
				mHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						// With no 0x2902 descriptor the link is dropped. Otherwise the record is
						// looked up again, since it may have been removed during the delay, then
						// marked connected and no longer in progress before OnConnect.
						if (LeSetCharacteristicNotification(
								_gatt,
								LeGetCharacteristic(_gatt, FBL770.SerialService, FBL770.SerialRead)))
						{
							LogConn("6. FBL770 CONNECT SUCCESS");
							String DeviceAddr = _gatt.getDevice().getAddress();
							BlueInfo info = GetInfoLogErrorOnNotActive(DeviceAddr);
							if (info == null)
								return;
							info.mConnected = true;
							info.mInProgress = false;
							info.mListener.OnConnect(info);
						}
						else
						{
							_gatt.disconnect();
						}
					}
				}, // Runnable
				1000); // Scheduled.milli
			}
		}

		// Routes by the 16-bit ids: serial-read values go to the listener and everything else goes
		// to onReadOther.
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			CharacteristicInfo info = new CharacteristicInfo(gatt, characteristic);

			/* Is serial? */
			if (
					(info.iSvc == FBL770.SerialService) && 
					(info.iChc == FBL770.SerialRead))
			{
				onReadSerial(info, status);
			}
			else
			{
				onReadOther(info, status);
			}
		}

		// Notifications reuse the read path with a success status.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
		{
			// Calling onCharacteristicRead() covers serial and any other data
			onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
		}
	};

	//******************************************************************************************
	//	Object classes
	//******************************************************************************************
	interface Listener
	{
		/**
		 * Called after serial notifications are enabled.
		 */
		void OnConnect(BlueInfo info);

		/**
		 * Called from ProcessDisconnect before the record is reset.
		 */
		void OnDisconnect(BlueInfo info);

		/**
		 * Receives each serial read or notification value, called while synchronized on that
		 * connection's BluetoothGatt.
		 */
		void OnSerialData(BlueInfo info, byte[] data);
	};
	// Progress markers set in order by Connect and the GATT callback; nothing in this class
	// branches on them.
	enum ConnStep
	{
		Disconnected,
		GetDevice,
		ConnectGatt,
		DiscoverSvcs,
		InterpretSvcs,
	};
	// Pairs a characteristic with its gatt and the 16-bit ids of it and its service. For example,
	// service 0000fff0-... gives iSvc 0xFFF0.
	static class CharacteristicInfo
	{
		BluetoothGatt gatt;
		BluetoothGattCharacteristic characteristic;

		String SvcUuid;
		int iSvc;
		String ChcUuid;
		int iChc;

		CharacteristicInfo(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
		{
			this.gatt = gatt;
			this.characteristic = characteristic;

			SvcUuid = characteristic.getService().getUuid().toString();
			iSvc = Integer.parseInt(SvcUuid.substring(0, SvcUuid.indexOf('-')), 16);
			ChcUuid = characteristic.getUuid().toString();
			iChc = Integer.parseInt(ChcUuid.substring(0, ChcUuid.indexOf('-')), 16);
		}
	}
	// Per-address connection record stored in mInfoMap.
	static class BlueInfo
	{
		//******************************************************************************************
		//	멤버 변수
		//******************************************************************************************
		BluetoothGatt		mGatt;
		ConnStep			mStep;
		String				mDeviceAddr;
		String				mDeviceName;
		BluetoothDevice		mDevice;
		/**
		 * True from Connect until step 6 succeeds.
		 */
		boolean				mInProgress;
		boolean				mConnected;
		Listener			mListener;

		//******************************************************************************************
		//	멤버 함수
		//******************************************************************************************
		BlueInfo(Listener listener)
		{
			Reset();
			mListener = listener;
		}
		/**
		 * Returns the record to Disconnected, clears the listener and device fields, and closes
		 * the GATT handle. The catch absorbs the NullPointerException when mGatt was never set.
		 */
		void Reset()
		{
			mStep = ConnStep.Disconnected;
			mInProgress = false;
			mConnected = false;
			mListener = null;
			mDeviceAddr = null;
			mDeviceName = null;
			mDevice = null;
			try
			{
				mGatt.close();
			}
			catch (Exception e)
			{
			}
			mGatt = null;
		}
	}
	// Must run before any other method. It stores the activity and handler used for toasts and
	// delayed work, creates both maps, and checks LE support, the BluetoothManager and the
	// adapter. Any failure finishes the activity and returns false; success starts a scan.
	boolean Init(Activity activity, Handler handler)
	{
		mActivity = activity;
		mHandler = handler;
		mBluetoothManager = null;
		mBluetoothAdapter = null;
		mScanning = false;
		mBluetoothDevicesLock.lock();
		mBluetoothDevices = new HashMap<String, BluetoothDevice>();
		mBluetoothDevicesLock.unlock();
		mInfoMap = Collections.synchronizedMap(new HashMap<String, BlueInfo>());

		if (!mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{
			ShowToast("error: FEATURE_BLUETOOTH_LE");
			mActivity.finish();
			return false;
		}
		mBluetoothManager = (BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
		if (mBluetoothManager == null)
		{
			ShowToast("Unable to initialize BluetoothManager");
			mActivity.finish();
			return false;
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null)
		{
			ShowToast("Unable to obtain a BluetoothAdapter");

			mActivity.finish();
			return false;
		}
		Scan(true);
		return true;
	}
	// Hold this while reading the map from GetDeviceList and release it with UnlockDeviceList on
	// the same thread, since the scan callback adds entries concurrently.
	void LockDeviceList()
	{
		mBluetoothDevicesLock.lock();
	}
	void UnlockDeviceList()
	{
		mBluetoothDevicesLock.unlock();
	}
	HashMap<String, BluetoothDevice> GetDeviceList()
	{
		// Returns the live map itself, which is why LockDeviceList must be held while using it.
		return mBluetoothDevices;
	}
	Map<String, BlueInfo> GetInfoMap()
	{
		return mInfoMap;
	}
	BlueInfo GetInfo(String address)
	{
		return mInfoMap.get(address);
	}
	BlueInfo GetInfoLogErrorOnNotActive(String DeviceAddr)
	{
		BlueInfo info = mInfoMap.get(DeviceAddr);
		if (info == null)
		{
			OnInternalException(new Exception("Not an active device(" + DeviceAddr + ")"));
			return null;
		}
		return info;
	}
	// Stops scanning, replaces any record for the address with a fresh one, and calls connectGatt
	// without autoConnect. A true return only means the attempt began; the outcome comes through
	// the listener.
	boolean Connect(String DeviceAddr, Listener listener)
	{
		Scan(false);
		/* Start connection */
		BlueInfo info = new BlueInfo(listener);
		mInfoMap.put(DeviceAddr, info);
		TLog.i("ConnStep.GetDevice");
		info.mInProgress = true;
		info.mStep = ConnStep.GetDevice;
		info.mDeviceAddr = DeviceAddr;
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(DeviceAddr);
		if (device == null)
		{
			OnInternalException(new Exception("Device not found"));
			// Removes the new record, notifies the listener and restarts scanning.
			ProcessDisconnect(info);
			return false;
		}
		LogConn("1. connectGatt()");
		info.mStep = ConnStep.ConnectGatt;
		info.mDeviceName = device.getName();
		if (info.mDeviceName == null)
			info.mDeviceName = "(null)";
		info.mDevice = device;
		info.mGatt = device.connectGatt(mActivity, false, mLeGattCallback);
		return true;
	}
	boolean Disconnect(String DeviceAddr)
	{
		BlueInfo info = GetInfoLogErrorOnNotActive(DeviceAddr);
		if (info == null)
			return false;
		ProcessDisconnect(info);
		return true;
	}
	void DisconnectAll()
	{
		// Copies the keys first because Disconnect removes entries from the map during the loop.
		ArrayList<String> al = new ArrayList<String>(mInfoMap.keySet());
		for (int i = al.size() - 1; i >= 0; i--)
			Disconnect(al.get(i));
	}

	// Writes requestBytes to SerialWrite (0xFFF1). Returns false if the address has no record or
	// the write was not queued.
	boolean Send(String DeviceAddr, byte requestBytes[]) throws Exception
	{
		BlueInfo info = GetInfoLogErrorOnNotActive(DeviceAddr);
		if (info == null)
			return false;
		return LeSend(info.mGatt, FBL770.SerialService, FBL770.SerialWrite, requestBytes);
	}
}
