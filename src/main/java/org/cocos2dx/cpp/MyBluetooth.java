/*
 * Bridges Android Bluetooth LE to native game code. The constructor enables the adapter, registers
 * one receiver for adapter and link broadcasts, creates a BluetoothLeService wired to mHandler and
 * the two listeners, and starts a 300 ms send loop. Scan hits, connection changes, discovered
 * characteristics and incoming bytes go to the native callbacks through queueEvent on the Cocos2dx
 * GL thread, and only while AppActivity.mAppActivity is non-null. Callers reach the instance
 * through getMyBluetooth and use scanLeDevice, connectDevice and sendData. Outgoing bytes wait in
 * the static mMsgArray until sendDataTimer writes them to the characteristic chosen in
 * displayGattServices.
 */
package org.cocos2dx.cpp;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

@SuppressLint({ "NewApi", "HandlerLeak" })
public class MyBluetooth {
	
	// Bundle keys that mHandler reads from msg.getData() for the device name and address.
	public static final String DEVICE_NAME = "device_name";
	public static final String DEVICE_ADDRESS = "device_address";
	
	// What codes handled by mHandler: only MESSAGE_CONNECTED and MESSAGE_DISCONNECTE are acted on,
	// and the other two fall to the default branch.
	public static final int MESSAGE_CONNECTED = 1;
	public static final int MESSAGE_DISCONNECTE = 2;
	public static final int MESSAGE_DISCOVERED = 3;
	public static final int MESSAGE_AVAILABLE = 4;
	
	private static final String TAG = "MyBluetooth";
	
	// UUID of the characteristic that displayGattServices picks as the write target for
	// sendDataTimer.
	private final static String UUID_WRITE_KEY_DATA = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";		// NO2
	
	private static final String BLE_SAVE_KEY = "BLE NAME";
	private static final long SCAN_PERIOD = 10000;
	
	// Used only on mSendTimerHandler, so sharing the value 1 with MESSAGE_CONNECTED causes no
	// clash.
	private static final int MESSAGE_SEND_TIMER = 1;
	
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothLeService mBluetoothLeService;
	// Tracks whether startLeScan is active, so scanLeDevice can stop a running scan before it
	// starts a new one.
	private boolean mScanning;
	// Set and cleared only by mHandler. While true, scanLeDevice does not restart a scan that is
	// already running.
	private boolean mConnected = false;

	// 设备地址
	private String mDeviceAddress = null;
	private String mDeviceName = null;
	
	// 特征值
	private BluetoothGattCharacteristic mCharacteristic = null;
	private BluetoothGattCharacteristic mNotificationCharacteristic = null;
	
	// Devices already reported in the current scan. scanLeDevice clears it, so each device reaches
	// scanBack once per scan.
	private ArrayList<BluetoothDevice> mLeDevices;
	public static Context mContext;
	public static MyBluetooth mBluetoothActivity;
	// FIFO of pending outgoing messages. sendMsgCount is the byte offset already sent from the
	// head entry.
	public static ArrayList<byte[]> mMsgArray;
	public static int sendMsgCount = 0;
	
	// mSendTimerHandler reschedules itself every 300 ms. The loop starts only at the end of the
	// constructor, so it never runs if BLE is missing or initialize() fails.
	private final Handler mSendTimerHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch (msg.what) {
			case MESSAGE_SEND_TIMER:
				sendDataTimer();
				mSendTimerHandler.sendEmptyMessageDelayed(MESSAGE_SEND_TIMER, 300);
				break;

			default:
				break;
			}
		}
	};
	
	// 蓝牙状态变化检测
	private BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			mBluetoothAdapter.isEnabled();

			// Link-level connect and disconnect are reported to native code as adapter state true
			// or false.
			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				// 连接上设备
				if(AppActivity.mAppActivity != null){
					Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
						@Override
						public void run() {
							stateChangedBack(true);
						}
					});
				}
			}

			if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				// 未连接上设备
				if(AppActivity.mAppActivity != null){
					Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
						@Override
						public void run() {
							stateChangedBack(false);
						}
					});
				}
			}

			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// 蓝牙开启状态
				Log.i("vivianTag","vivianTagsss");
				// A missing extra yields ERROR, which matches neither ON nor OFF, so nothing is
				// reported. The TURNING_ON and TURNING_OFF states are ignored for the same reason.
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				if((state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) && AppActivity.mAppActivity != null){
					Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
						@Override
						public void run() {
							stateChangedBack(state == BluetoothAdapter.STATE_ON);
						}
					});
				}
			}
		}

	};
	
	// 扫描回调
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				byte[] scanRecord) {
			Log.i(TAG, "name: " + device.getName() + " rssi: " + rssi);
			// List membership uses BluetoothDevice equality, which compares hardware addresses.
			// Repeat advertisements from one device only log their RSSI.
			if (mLeDevices.contains(device) == false) {
				mLeDevices.add(device);
				String addr = device.getAddress();
				
				Log.i(TAG, "name: " + device.getName() + " address: " + addr);
				if(AppActivity.mAppActivity != null){
					Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
						@Override
						public void run() {
							scanBack(device.getName(),device.getAddress(), rssi);
						}
					});
				}
			}
		}
	};
	
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// An initialization failure is only logged, and the connect to the address stored by
			// connectDevice is still attempted.
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
			}
			mBluetoothLeService.connect(mDeviceAddress);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Log.e(TAG, "Unable to initialize Bluetooth");
		}
	};
	
	private BluetoothLeService.OnServiceDiscoverListener mOnServiceDiscover = new BluetoothLeService.OnServiceDiscoverListener() {

		@Override
		public void onServiceDiscover(BluetoothGatt gatt) {
			// Runs when GATT service discovery completes and chooses the write and notification
			// characteristics from the services found.
			displayGattServices(mBluetoothLeService.getSupportedGattServices());
		}

	};
	
	private BluetoothLeService.OnDataAvailableListener mOnDataAvailable = new BluetoothLeService.OnDataAvailableListener() {

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			Log.i(TAG, "onCharWrite " + gatt.getDevice().getName()
					+ " write " + characteristic.getUuid().toString() + " -> "
					+ new String(characteristic.getValue()));
			// Every write callback forwards the characteristic's current value to native code
			// through readDataFromBLE.
			readDataFromBLE(gatt, characteristic);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if(status==BluetoothGatt.GATT_SUCCESS){
				Log.i(TAG, "onCharRead " + gatt.getDevice().getName()
						+ " read " + characteristic.getUuid().toString() + " -> "
						+ characteristic.getValue());
			}
		}
		
	};
	
	// 处理连接状态消息
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler(){
		
		public void handleMessage(Message msg){
			boolean isHandle = false;
			String deviceName = null;
			switch (msg.what) {
			case MESSAGE_CONNECTED:
				isHandle = true;
				// Connection is recorded here, but connectStateBack(true) is only sent later from
				// displayGattServices, once a known characteristic is found.
				mConnected = true;
				deviceName = msg.getData().getString(DEVICE_NAME);
				break;
			case MESSAGE_DISCONNECTE:
				isHandle = true;
				mCharacteristic = null;
				mConnected = false;
				deviceName = msg.getData().getString(DEVICE_NAME);
				final String deviceAddress = msg.getData().getString(DEVICE_ADDRESS);
				if(AppActivity.mAppActivity != null){
					// Captured before the null-to-"null" replacement below, so the native
					// disconnect callback can receive a null name.
					final String finalName = deviceName;
					Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
						@Override
						public void run() {
							connectStateBack(finalName, deviceAddress, false);
						}
					});
				}
				break;
			default:
				break;
			}
			if(isHandle){
				if(deviceName == null){
					deviceName = "null";
				}
				// After a disconnect native code also gets stateChangedBack(false), the same
				// signal it gets when the adapter turns off.
				if(mConnected == false){
					if(AppActivity.mAppActivity != null){
						Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
							@Override
							public void run() {
								stateChangedBack(false);
							}
						});
					}
					
				}
				// A new connection stops any running scan and stores the name that
				// displayGattServices later passes to connectStateBack.
				if(mConnected == true){
					mDeviceName = deviceName;
					mScanning = false;
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
				}
				
				
			}
		}
	};
	
	/* 注册广播监听器 */
	private void registerBoradcastReceiver(){
		IntentFilter butooth_state = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		IntentFilter action_acl_connected = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
		IntentFilter action_acl_disconnected = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		
		// A single receiver handles all three actions. Each filter is registered separately on the
		// same receiver object.
		mContext.registerReceiver(stateChangeReceiver, butooth_state);
		mContext.registerReceiver(stateChangeReceiver, action_acl_connected);	
		mContext.registerReceiver(stateChangeReceiver, action_acl_disconnected);
	}
	
	// 桥接方式获取bluetooth
	public static Object getMyBluetooth(){
		// Returns Object for the native bridge. It is null until the first constructor call and
		// afterwards always holds the most recently constructed instance.
		return mBluetoothActivity;
	}

	public MyBluetooth(Context context) {
		Log.i(TAG, mBluetoothActivity + " " + mContext);
		mBluetoothActivity = this;
		mContext = context;
		mLeDevices = new ArrayList<BluetoothDevice>();
		// The send queue is static and is emptied, with its offset, by every new instance.
		mMsgArray = new ArrayList<byte[]>();
		sendMsgCount = 0;
		// initial bluetooth
		BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		// enable() only starts turning the adapter on. The later STATE_ON arrives through
		// stateChangeReceiver, registered just below.
		if(mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()){
			mBluetoothAdapter.enable();
		}
		
		// register state
		registerBoradcastReceiver();
		// An adapter that is already on sends no state broadcast, so native code is told at once.
		if(mBluetoothAdapter != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON){
			if(AppActivity.mAppActivity != null){
				Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						stateChangedBack(true);
					}
				});
			}
		}
		
		// Ensures Bluetooth is available on the devices.
		if(!mContext.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)){
			// Early returns leave mBluetoothLeService null and the send loop stopped.
			// connectDevice checks for this, and scanLeDevice needs only the adapter.
			return;
		}
		
		// Checks if Bluetooth is supported on the device.
		if(mBluetoothAdapter == null){
			return;
		}

		mBluetoothLeService = new BluetoothLeService(mContext,mHandler);
		if(!mBluetoothLeService.initialize()){
			return;
		}
		
		// 非activity方式,设置设备发现的监听器
		mBluetoothLeService.setOnServiceDiscoverListener(mOnServiceDiscover);
		
		// 非activity方式,设置数据交换的监听器
		mBluetoothLeService.setOnDataAvailableListener(mOnDataAvailable);
		
		mSendTimerHandler.sendMessage(mSendTimerHandler.obtainMessage(MESSAGE_SEND_TIMER));
	}
	
	// 调用（java---jni--C++---jni---java）
	public native void scanBack(String name, String address, int rssi);
	public native void connectStateBack(String name, String address, boolean state);
	public native void readDataBack(String name, String address, byte[] data, int length);
	public native void stateChangedBack(boolean state);
	
	// 查找写入与通知特征值
	@SuppressLint("NewApi")
	private void displayGattServices(List<BluetoothGattService> gattServices){
		// Any of the three known UUIDs triggers connectStateBack(true), so one discovery can
		// report "connected" more than once.
		if(gattServices == null) return;
		
		for(BluetoothGattService gattService : gattServices){
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
			BluetoothGattCharacteristic backUpCharas = null;
			for(BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics){
				// 打印特征值
				backUpCharas = gattCharacteristic;
				Log.i(TAG, "uuid: " + gattCharacteristic.getUuid().toString());
				// The UUID match always wins. The per-service fallback below applies only while no
				// write characteristic has been picked.
				if(gattCharacteristic.getUuid().toString().equals(UUID_WRITE_KEY_DATA)){
					mCharacteristic = gattCharacteristic;
					// 选择一个特征值来读取
					mBluetoothLeService.readCharacteristic(gattCharacteristic);
					if(AppActivity.mAppActivity != null){
						Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
							@Override
							public void run() {
								connectStateBack(mDeviceName, mDeviceAddress, true);
							}
						});
					}
					
				}
				if(gattCharacteristic.getUuid().toString().equals("6e400003-b5a3-f393-e0a9-e50e24dcca9e")){
					mNotificationCharacteristic = gattCharacteristic;
					mBluetoothLeService.setCharacteristicNotification(mNotificationCharacteristic, true);
					if(AppActivity.mAppActivity != null){
						Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
							@Override
							public void run() {
								connectStateBack(mDeviceName, mDeviceAddress, true);
							}
						});
					}
				}
				// When both notification UUIDs are present, the one found later becomes
				// mNotificationCharacteristic.
				if(gattCharacteristic.getUuid().toString().equals("7772e5db-3868-4112-a1a9-f2669d106bf3")){
					mNotificationCharacteristic = gattCharacteristic;
					mBluetoothLeService.setCharacteristicNotification(mNotificationCharacteristic, true);
					if(AppActivity.mAppActivity != null){
						Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
							@Override
							public void run() {
								connectStateBack(mDeviceName, mDeviceAddress, true);
							}
						});
					}
				}
			}
			// Example: service A has a1 and a2 and service B holds the write UUID. After A,
			// mCharacteristic is a2, and in B the exact match replaces it. A service with no
			// characteristics leaves backUpCharas null and changes nothing.
			if(mCharacteristic == null && backUpCharas != null){
				mCharacteristic = backUpCharas;
			}
		}
	}
	
	void readDataFromBLE(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic){
		final String name = gatt.getDevice().getName();
		final String address = gatt.getDevice().getAddress();
		final byte[] data = characteristic.getValue();
		final int len = data.length;
		char[] chars = new char[len];
		// The loop only logs. Bytes are signed, so 0xFF widens to char 65535 in the log, while
		// native code gets the raw array.
		for(int i=0;i<len;i++){
			chars[i] = (char)data[i];
			Log.i("readDataFromBLE", " " + (int)chars[i]);
		}
		if(AppActivity.mAppActivity != null){
			Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
				@Override
				public void run() {
					readDataBack(name,address, data, len);
				}
			});
		}
		
	}
	
	// 扫描
	public void scanLeDevice(final boolean enable){
		Log.i(TAG, "scanLeDevice " + enable + " " + mConnected);
		if(mBluetoothAdapter == null) return;
		if(enable){
			// 扫描的时候 是否连接了目标设备
			if(mConnected == false){
				if(mScanning){
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
				}
				
				mLeDevices.clear();
				mScanning = true;
				Log.i(TAG, "scanLeDevice  mBluetoothAdapter " + mBluetoothAdapter);
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			}
			if(mScanning==false){
				mLeDevices.clear();
				mScanning = true;
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			}
			
		}else{
			// Stopping always clears mScanning, even if no scan was running.
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}
	
	// 连接
	public void connectDevice(String address,boolean isConnect){
		if(isConnect){
			// The address is kept for mServiceConnection and the connectStateBack reports.
			// Disconnect ignores the address argument.
			mDeviceAddress = address;
			if(mBluetoothLeService != null){
				mBluetoothLeService.connect(mDeviceAddress);
			}
		}else{
			if(mBluetoothLeService != null){
				mBluetoothLeService.disconnect();
			}
		}
		
	}
	
	
	// 发送数据到BLE设备
	void sendDataTimer(){
		// Runs once per mSendTimerHandler tick and sends at most one piece of the head message.
		int sendLen = 0;
		if(mMsgArray.size() > 0){
			byte[] msg = mMsgArray.get(0);
			// Example: a 45-byte message goes out as 20, 20 and 5 bytes over three ticks, about
			// 900 ms, then is removed and the offset resets. An empty message logs an error,
			// writes an empty buffer and is removed.
			sendLen = min((msg.length - sendMsgCount), 20);
			if(sendLen <= 0){
				Log.e("sendDataTimer", "sendLen = " + sendLen);
			}
			byte[] sendBuffer = new byte[sendLen];
			System.arraycopy(msg, sendMsgCount, sendBuffer, 0, sendLen);
			sendMsgCount += sendLen;
			// The head entry is removed before the write, so the offset always refers to the entry
			// now at index 0.
			if(sendMsgCount >= msg.length){
				mMsgArray.remove(0);
				sendMsgCount = 0;
			}
			if(mCharacteristic != null){
				// Notification on the write characteristic is switched off before each write of
				// the new piece.
				mBluetoothLeService.setCharacteristicNotification(mCharacteristic, false);
				mCharacteristic.setValue(sendBuffer);
				mBluetoothLeService.writeCharacteristic(mCharacteristic);
			}
		}
	}
	// 写入数据队列
	public void sendData(byte[] data){
		// Stores the caller's array itself. Changing it before it is fully sent changes the bytes
		// that go out.
		mMsgArray.add(data);
	}
	
	int min(int a,int b){
		return (a>b) ? b : a;
	}
}
