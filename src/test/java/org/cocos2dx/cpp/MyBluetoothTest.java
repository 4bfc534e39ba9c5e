/*
 * Checks MyBluetooth from the outside: each test launches the app through the harness and drives
 * scans, connections, sends and notifications through Robolectric's Bluetooth shadows. It then
 * compares the ordered list of native callbacks from cpp() with expected strings.
 * ShadowLog.clear() before the step under test keeps start-up callbacks out of that comparison.
 * tick() moves the main looper on by one send interval, so chunked writes can be checked one at a
 * time.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;

public class MyBluetoothTest extends KeyboardHarness {
	
	@Test
	public void startCreatesMyBluetoothAndReportsAdapterOn() throws Exception {
		Activity activity = start(true);
		assertSame(activity, AppActivity.mAppActivity);
		assertNotNull(bluetooth);
		assertEquals("Song Piano", activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
		// contains rather than equals, because start-up may log other callbacks around this one.
		assertTrue(cpp().contains("stateChangedBack(true)"));
	}
	
	@Test
	public void adapterAndAclBroadcastsReachCppAsStateChanges() throws Exception {
		Activity activity = start(true);
		ShadowLog.clear();
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
		idle();
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		idle();
		// An ACL connect maps to true and an ACL disconnect to false, in the order sent.
		assertEquals(Arrays.asList("stateChangedBack(true)", "stateChangedBack(false)"), cpp());
		ShadowLog.clear();
		for (int state : new int[] { BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF,
				BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON }) {
			activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
			idle();
		}
		// Of the four adapter states, only two produce a callback: one false, then one true.
		assertEquals(Arrays.asList("stateChangedBack(false)", "stateChangedBack(true)"), cpp());
	}
	
	@Test
	public void scanReportsEachDeviceAndStops() throws Exception {
		start(true);
		ShadowLog.clear();
		bluetooth.scanLeDevice(true);
		BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
		// The RSSI passes through unchanged: -48 here appears as -48 in scanBack.
		scan.onLeScan(device(A, "Piano A"), -48, new byte[0]);
		scan.onLeScan(device("11:22:33:44:55:77", "Piano B"), -71, new byte[0]);
		bluetooth.scanLeDevice(false);
		assertEquals(Arrays.asList("scanBack(Piano A, " + A + ", -48)", "scanBack(Piano B, 11:22:33:44:55:77, -71)"), cpp());
		// Stopping the scan must unregister the callback with the adapter.
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}
	
	@Test
	public void deviceIsReportedOncePerScan() throws Exception {
		start(true);
		ShadowLog.clear();
		for (int scanRound = 0; scanRound < 2; scanRound++) {
			bluetooth.scanLeDevice(true);
			shadowOf(adapter).getSingleLeScanCallback().onLeScan(device(A, "Piano A"), -48, new byte[0]);
			shadowOf(adapter).getSingleLeScanCallback().onLeScan(device(A, "Piano A"), -50, new byte[0]);
		}
		// In each round the second sighting of A at -50 is dropped, and a new scan reports A
		// again. Two rounds give two -48 entries.
		assertEquals(Arrays.asList("scanBack(Piano A, " + A + ", -48)", "scanBack(Piano A, " + A + ", -48)"), cpp());
	}
	
	@Test
	public void connectReportsDeviceAndStopsScan() throws Exception {
		start(true);
		bluetooth.scanLeDevice(true);
		ShadowLog.clear();
		connect(A, "Piano A", characteristic(WRITE));
		// Connecting reports the device once and also stops the running scan.
		assertEquals(Arrays.asList("connectStateBack(Piano A, " + A + ", true)"), cpp());
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}
	
	@Test
	public void disconnectReportsDeviceAndStateOff() throws Exception {
		startConnected();
		ShadowLog.clear();
		// The address "any" shows that disconnecting ignores the address. The report names the
		// connected device and is followed by stateChangedBack(false).
		bluetooth.connectDevice("any", false);
		idle();
		assertEquals(Arrays.asList("connectStateBack(Piano A, " + A + ", false)", "stateChangedBack(false)"), cpp());
	}
	
	@Test
	public void sendWritesTwentyBytesATick() throws Exception {
		startConnected();
		byte[] message = new byte[45];
		for (int i = 0; i < message.length; i++) {
			message[i] = (byte) i;
		}
		bluetooth.sendData(message);
		// 45 bytes go out in three ticks as bytes 0–19, 20–39 and 40–44; Math.min caps the last
		// chunk at 5 bytes.
		for (int from = 0; from < 45; from += 20) {
			tick();
			assertArrayEquals(Arrays.copyOfRange(message, from, Math.min(from + 20, 45)), shadowOf(gatt).getLatestWrittenBytes());
		}
	}
	
	@Test
	public void notificationReachesCpp() throws Exception {
		start(true);
		BluetoothGattCharacteristic notify = characteristic(NOTIFY);
		notify.addDescriptor(new BluetoothGattDescriptor(
				UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
		connect(A, "Piano A", characteristic(WRITE), notify);
		// During connect, enabling the notify characteristic wrote the enable value to its 0x2902
		// descriptor.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
		ShadowLog.clear();
		notify.setValue(new byte[] { (byte) 0x90, 60, 100 });
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
		// 0x90 is 144, which a signed byte holds as -112; the length 3 is the array length.
		assertEquals(Arrays.asList("readDataBack(Piano A, " + A + ", [-112, 60, 100], 3)"), cpp());
	}
	
	@Test
	public void writesFallBackToLastCharacteristicWithoutWriteUuid() throws Exception {
		start(true);
		BluetoothGattCharacteristic other = characteristic("0000fff1-0000-1000-8000-00805f9b34fb");
		connect(A, "Piano A", characteristic("0000fff0-0000-1000-8000-00805f9b34fb"), other);
		bluetooth.sendData(new byte[] { 1, 2, 3 });
		tick();
		// Neither characteristic has the WRITE UUID, so the data lands on the one added last.
		assertArrayEquals(new byte[] { 1, 2, 3 }, other.getValue());
		assertArrayEquals(new byte[] { 1, 2, 3 }, shadowOf(gatt).getLatestWrittenBytes());
	}
	
	@Test
	public void emptyMessageLeavesQueue() throws Exception {
		startConnected();
		bluetooth.sendData(new byte[0]);
		bluetooth.sendData(new byte[] { 7 });
		tick();
		tick();
		// The empty message does not block the queue: after two ticks the latest write is {7}.
		assertArrayEquals(new byte[] { 7 }, shadowOf(gatt).getLatestWrittenBytes());
	}
	
	@Test
	public void queueDrainsWithoutWritesAfterDisconnect() throws Exception {
		startConnected();
		bluetooth.connectDevice(A, false);
		idle();
		bluetooth.sendData(new byte[] { 1, 2, 3 });
		tick();
		// After disconnect one tick empties the queue, yet nothing reaches the GATT, so the latest
		// written bytes stay null.
		assertTrue(MyBluetooth.mMsgArray.isEmpty());
		assertNull(shadowOf(gatt).getLatestWrittenBytes());
	}
	
	@Test
	public void withoutBleOrAdapterStartWorksAndConnectDoesNothing() throws Exception {
		Activity activity = start(false);
		assertSame(activity, AppActivity.mAppActivity);
		assertNotNull(bluetooth);
		assertTrue(cpp().contains("stateChangedBack(true)"));
		bluetooth.connectDevice(A, true);
		// Without the BLE feature, connectDevice opens no GATT client for the address.
		assertTrue(shadowOf(device(A, "Piano A")).getBluetoothGatts().isEmpty());
		// The second start has the BLE feature but no Bluetooth support; scanLeDevice passes only
		// if it returns without throwing.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		activity = start(true);
		assertSame(activity, AppActivity.mAppActivity);
		assertNotNull(bluetooth);
		bluetooth.scanLeDevice(true);
	}
}
