// Stand-in for the game's C++ side, which is not rebuilt here: a Robolectric shadow that gives
// MyBluetooth's four native callbacks their bodies. Each logs its call and arguments under
// the tag "C++", so a run shows what C++ received and a test reads it from ShadowLog.
package org.cocos2dx.cpp;

import android.util.Log;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MyBluetooth.class)
public class ShadowMyBluetooth {
	
	public static final String TAG = "C++";
	
	@Implementation
	protected void scanBack(String name, String address, int rssi) {
		Log.i(TAG, "scanBack(" + name + ", " + address + ", " + rssi + ")");
	}
	
	@Implementation
	protected void connectStateBack(String name, String address, boolean state) {
		Log.i(TAG, "connectStateBack(" + name + ", " + address + ", " + state + ")");
	}
	
	@Implementation
	protected void readDataBack(String name, String address, byte[] data, int length) {
		Log.i(TAG, "readDataBack(" + name + ", " + address + ", " + Arrays.toString(data) + ", " + length + ")");
	}
	
	@Implementation
	protected void stateChangedBack(boolean state) {
		Log.i(TAG, "stateChangedBack(" + state + ")");
	}
}
