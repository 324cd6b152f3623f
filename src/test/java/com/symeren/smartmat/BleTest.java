/*
 * Drives MainActivity in its BLE mode under Robolectric. A device reported by the LE scan callback
 * shows up in GetDeviceList, and Connect opens a GATT client. The test then adds services to that
 * client and simulates the connection and notifications through the shadows. The first test
 * follows the status string from Connecting through Connected, Running and Delay to Disconnected,
 * and checks the bytes PumpValues returns. The second shows that a device lacking the 0xFFC0
 * service ends Disconnected.
 */
package com.symeren.smartmat;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Base64;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** BLE mode (isBtClassic false): scan, GATT connect, serial data and status. */
@RunWith(RobolectricTestRunner.class)
public class BleTest {
	static final String Addr = "00:11:22:33:44:30";

	/**
	 * Places a 16-bit id into the Bluetooth base UUID, so 0x2902 gives
	 * 00002902-0000-1000-8000-00805f9b34fb, the standard client characteristic configuration
	 * descriptor.
	 */
	static UUID uuid(int id) {
		return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
	}

	static BluetoothGattService service(int id, BluetoothGattCharacteristic chc) {
		BluetoothGattService service = new BluetoothGattService(uuid(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(chc);
		return service;
	}

	/** The serial characteristic that notifies, with its client configuration descriptor. */
	static BluetoothGattCharacteristic serialRead() {
		BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(uuid(0xFFF2),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		serial.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
		return serial;
	}

	MainActivity activity;
	BluetoothAdapter adapter;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		// isBtClassic is set on the built activity before setup() runs its lifecycle, so creation
		// already takes the BLE path.
		controller.get().isBtClassic = false;
		activity = controller.setup().get();
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	@Test
	public void scannedDeviceConnectsThroughGattAndPumpsSerialData() {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(Addr);
		shadowOf(device).setName("Mat");
		// One scan result, with RSSI -40 and an empty scan record, is enough for the device to be
		// listed.
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -40, new byte[0]);
		// Each entry is the Base64 of the device name, then '@', then its address.
		String[] listed = activity.GetDeviceList("").split("@");
		assertEquals("Mat", new String(Base64.decode(listed[0], Base64.DEFAULT)));
		assertEquals(Addr, listed[1]);

		assertEquals("1", activity.Connect(Addr));
		assertEquals("Connecting", activity.GetDeviceStatus(""));
		// Connect created a GATT client on the shadow device; services are attached to it before
		// the connection change below.
		BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(Addr)).getBluetoothGatts().get(0);
		BluetoothGattCharacteristic serial = serialRead();
		// A readable characteristic under service 0xFFC0; the second test shows that a device
		// without this service is dropped.
		BluetoothGattCharacteristic config = new BluetoothGattCharacteristic(uuid(0xFFC1),
				BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
		config.setValue(new byte[] {1});
		shadowOf(gatt).addDiscoverableService(service(0xFFF0, serial));
		shadowOf(gatt).addDiscoverableService(service(0xFFC0, config));
		shadowOf(adapter.getRemoteDevice(Addr)).simulateGattConnectionChange(
				BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		// Lets the main looper run the posted connection work before the status is read.
		ShadowLooper.idleMainLooper(1000, MILLISECONDS);
		assertEquals("Connected", activity.GetDeviceStatus(""));

		// Against the expected string below, 0x00 and 0x0d come back unchanged and every later
		// byte comes back one lower, so 0x80 0xff becomes 7ffe.
		serial.setValue(new byte[] {0, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, (byte) 0x80, (byte) 0xff});
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, serial);
		assertEquals("Running", activity.GetDeviceStatus(""));
		String lowered = "000d0d0e0f101112131415161718" + "7ffe";
		assertEquals(lowered, activity.PumpValues(""));
		// A second pump with no new notification returns the same values again.
		assertEquals(lowered, activity.PumpValues(""));

		// After two seconds with no notification, the status reports Delay while the link is still
		// up.
		Host.sleep(2000);
		assertEquals("Delay", activity.GetDeviceStatus(""));
		assertEquals("1", activity.Disconnect(""));
		assertEquals("Disconnected", activity.GetDeviceStatus(""));
	}

	@Test
	public void aDeviceWithoutTheConfigServiceIsDropped() {
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(ShadowBluetoothDevice.newInstance(Addr), -40, new byte[0]);
		activity.Connect(Addr);
		BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(Addr)).getBluetoothGatts().get(0);
		shadowOf(gatt).addDiscoverableService(service(0xFFF0, serialRead()));
		// Only the serial service was added, so the connection ends with status Disconnected.
		shadowOf(gatt).notifyConnection(Addr);
		assertEquals("Disconnected", activity.GetDeviceStatus(""));
	}
}
