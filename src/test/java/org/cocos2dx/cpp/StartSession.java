package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.Test;

// The README's start example, not a test: the app starts as Android starts it, then one short
// session of the game's C++ side with a simulated keyboard.
public class StartSession extends KeyboardHarness {
	
	@Test
	public void session() throws Exception {
		start(true);
		bluetooth.scanLeDevice(true);
		BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
		scan.onLeScan(device(A, "Piano A"), -48, new byte[0]);
		scan.onLeScan(device("11:22:33:44:55:77", "Piano B"), -71, new byte[0]);
		idle();
		BluetoothGattCharacteristic notify = characteristic(NOTIFY);
		connect(A, "Piano A", characteristic(WRITE), notify);
		bluetooth.sendData("a message of more than twenty bytes".getBytes());
		tick();
		tick();
		notify.setValue(new byte[] { (byte) 0x90, 60, 100 });
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
		bluetooth.connectDevice(null, false);
		idle();
	}
}
