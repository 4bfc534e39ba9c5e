/*
 * Keeps one GATT client connection to a BLE device and passes its events on. connect opens a
 * connection or reuses the one to the same address, after initialize has found the adapter.
 * Connection changes reach the Handler as messages carrying the device name and address under
 * MyBluetooth's keys. On connect, service discovery is posted to the same Handler, and found
 * services go to the OnServiceDiscoverListener. Reads, write completions and notifications go to
 * the OnDataAvailableListener, and the read, write and notification calls do nothing until a
 * connection exists.
 */
package org.cocos2dx.cpp;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;
import java.util.UUID;

// 管理与BLE设备的GATT连接, 把连接状态交给MyBluetooth的handler, 把数据交给监听器
@SuppressLint({ "NewApi", "MissingPermission" })
public class BluetoothLeService {
	
	private static final String TAG = "BluetoothLeService";
	
	// Client Characteristic Configuration: writing it makes the device start notifying
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	public interface OnServiceDiscoverListener {
		void onServiceDiscover(BluetoothGatt gatt);
	}
	
	public interface OnDataAvailableListener {
		void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
		void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
	}
	
	private final Context mContext;
	private final Handler mHandler;
	private BluetoothAdapter mBluetoothAdapter;
	// Address of the latest connect call, compared on the next call to decide whether to reuse
	// mBluetoothGatt.
	private String mBluetoothDeviceAddress;
	// The only client kept; connecting to another address closes it and replaces it.
	private BluetoothGatt mBluetoothGatt;
	private OnServiceDiscoverListener mOnServiceDiscoverListener;
	private OnDataAvailableListener mOnDataAvailableListener;
	
	// One callback object is shared by every connection this instance opens, so all of them report
	// to the same listeners and Handler.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.i(TAG, "Connected to GATT server");
				sendStateMessage(MyBluetooth.MESSAGE_CONNECTED, gatt);
				// Discovery is queued behind the message, so MyBluetooth holds the device's name
				// before it reports the connection.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						gatt.discoverServices();
					}
				});
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Other states, such as connecting or disconnecting, produce no message.
				Log.i(TAG, "Disconnected from GATT server");
				sendStateMessage(MyBluetooth.MESSAGE_DISCONNECTE, gatt);
			}
		}
		
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery, or no listener set, drops the event, so the listener never
			// learns the services.
			if (status == BluetoothGatt.GATT_SUCCESS && mOnServiceDiscoverListener != null) {
				mOnServiceDiscoverListener.onServiceDiscover(gatt);
			}
		}
		
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (mOnDataAvailableListener != null) {
				mOnDataAvailableListener.onCharacteristicRead(gatt, characteristic, status);
			}
		}
		
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// The GATT status is not passed on, so the listener sees a completed write whether or
			// not it succeeded.
			if (mOnDataAvailableListener != null) {
				mOnDataAvailableListener.onCharacteristicWrite(gatt, characteristic);
			}
		}
		
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Notifications go through the listener's onCharacteristicWrite, the same method as
			// write completions.
			if (mOnDataAvailableListener != null) {
				mOnDataAvailableListener.onCharacteristicWrite(gatt, characteristic);
			}
		}
	};
	
	public BluetoothLeService(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}
	
	// getName can be null for a device without a name, so the bundle may carry a null name next to
	// the address.
	private void sendStateMessage(int what, BluetoothGatt gatt) {
		Message msg = mHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString(MyBluetooth.DEVICE_NAME, gatt.getDevice().getName());
		bundle.putString(MyBluetooth.DEVICE_ADDRESS, gatt.getDevice().getAddress());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}
	
	// Returns false and leaves the adapter null when the Bluetooth service or adapter is missing;
	// connect then always returns false.
	public boolean initialize() {
		BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null) {
			mBluetoothAdapter = bluetoothManager.getAdapter();
		}
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}
	
	public boolean connect(String address) {
		// checkBluetoothAddress accepts only upper-case colon-separated addresses such as
		// "11:22:33:44:55:66"; null or any other form fails here.
		if (mBluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		// 同一设备, 重用已有的连接
		if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
			// Returns whether the reconnect request was started, not whether the device is
			// connected.
			return mBluetoothGatt.connect();
		}
		if (mBluetoothGatt != null) {
			// The old client is closed before the new one is opened, so two connections never run
			// at once.
			mBluetoothGatt.close();
		}
		// autoConnect is false, so this is a single direct attempt rather than a background wait
		// for the device.
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(mContext, false, mGattCallback);
		mBluetoothDeviceAddress = address;
		// True only means the attempt began; the result arrives later in onConnectionStateChange.
		return mBluetoothGatt != null;
	}
	
	// Keeps the client and address, so a later connect to the same address reuses it through
	// mBluetoothGatt.connect().
	public void disconnect() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}
	
	public List<BluetoothGattService> getSupportedGattServices() {
		// Null before any connect; the list stays empty until discovery has finished.
		return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
	}
	
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.readCharacteristic(characteristic);
		}
	}
	
	public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.writeCharacteristic(characteristic);
		}
	}
	
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothGatt == null) {
			return;
		}
		// This only changes local routing; the descriptor write below is what tells the device to
		// send. A characteristic without the 0x2902 descriptor gets the local change alone.
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		if (descriptor != null) {
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}
	
	// A listener can be replaced at any time; null stops forwarding for that kind of event.
	public void setOnServiceDiscoverListener(OnServiceDiscoverListener listener) {
		mOnServiceDiscoverListener = listener;
	}
	
	public void setOnDataAvailableListener(OnDataAvailableListener listener) {
		mOnDataAvailableListener = listener;
	}
}
