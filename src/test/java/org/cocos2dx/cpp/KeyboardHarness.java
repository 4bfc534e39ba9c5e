package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// Starts the app as Android does and plays the keyboard through Robolectric's Bluetooth shadows,
// in the role of the game's C++ side; what C++ heard is read from the stand-in's log.
@RunWith(RobolectricTestRunner.class)
public abstract class KeyboardHarness {
	
	static final String WRITE = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
	static final String NOTIFY = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
	static final String A = "11:22:33:44:55:66";
	
	BluetoothAdapter adapter;
	MyBluetooth bluetooth;
	BluetoothGatt gatt;
	
	// Launches the manifest's launcher activity on a device with or without BLE.
	Activity start(boolean ble) throws Exception {
		AppActivity.mAppActivity = null;
		MyBluetooth.mBluetoothActivity = null;
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();
		idle();
		adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		bluetooth = (MyBluetooth) MyBluetooth.getMyBluetooth();
		return activity;
	}
	
	BluetoothDevice device(String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}
	
	static BluetoothGattCharacteristic characteristic(String uuid) {
		return new BluetoothGattCharacteristic(UUID.fromString(uuid), BluetoothGattCharacteristic.PROPERTY_WRITE
				| BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
	}
	
	// C++ connects to the device, which comes up offering the given characteristics.
	void connect(String address, String name, BluetoothGattCharacteristic... characteristics) {
		BluetoothDevice device = device(address, name);
		bluetooth.connectDevice(address, true);
		gatt = shadowOf(device).getBluetoothGatts().get(0);
		BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (BluetoothGattCharacteristic c : characteristics) {
			service.addCharacteristic(c);
			shadowOf(gatt).allowCharacteristicNotification(c);
		}
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).notifyConnection(address);
		idle();
	}
	
	void startConnected() throws Exception {
		start(true);
		connect(A, "Piano A", characteristic(WRITE));
	}
	
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	// One tick of MyBluetooth's send loop.
	static void tick() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}
	
	// The calls C++ heard, in order, since the last clear.
	static List<String> cpp() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ShadowMyBluetooth.TAG)) {
			calls.add(item.msg);
		}
		return calls;
	}
}
