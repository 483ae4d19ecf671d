/*
 * Keeps process-wide Bluetooth state, filled once by init from the Application: the system
 * BluetoothManager, its adapter, and whether classic Bluetooth and BLE are usable. Most accessors
 * call isInited first, which throws until init has finished. It also lazily shares one
 * DeviceScanner. It exposes a restart flag that restartBluetooth sets and the connectors read
 * before deciding to retry.
 */
package cn.lorrovel.bluetoothle;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.lorrovel.bluetoothle.scanner.DeviceScanner;

public class BluetoothLeApp {
	private static final String LOG_TAG = "BLE App";
	 
	/**
	 * Set at the end of init; any later init call returns at once, so the first Application's
	 * context stays in use.
	 */
	private static boolean initialized = false;
	
	private static boolean bluetoothSupported = false;
	
	private static boolean bluetoothLeFeature = false;
	
	private static BluetoothManager bluetoothManager = null;
	
	private static Context appContext = null;
	
	
	/** Set while Bluetooth is being restarted */
	static volatile boolean restarting=false;
	
	static BluetoothAdapter bluetoothAdapter = null;
	
	/**
	 * Volatile so that a thread skipping the lock in getDeviceScanner sees the scanner only after
	 * its construction is complete.
	 */
	private static volatile DeviceScanner deviceScanner = null;
	
	public static void askUserToEnableBluetoothIfNeeded(Activity activity, int requestCodeEnableBluetooth) {
		isInited();
		// Offer to enable Bluetooth when BLE is supported but the adapter is off
		if (isBluetoothLeSupported() &&
				!bluetoothAdapter.isEnabled()) {
			Intent intentEnableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			activity.startActivityForResult(intentEnableBluetooth, requestCodeEnableBluetooth);
		}
	}

	/**
	 * 
	 * @return {@link BluetoothAdapter}
	 */
	public static BluetoothAdapter getBluetoothAdapter() {
		isInited();
		return bluetoothAdapter;
	}

	/**
	 * 
	 * @return {@link BluetoothManager}
	 */
	public static BluetoothManager getBluetoothManager() {
		isInited();
		return bluetoothManager;
	}

	public static Context getContext() {
		isInited();
		return appContext;
	}

	
	/**
	 * Returns null when BLE is unsupported; otherwise creates the scanner once with the
	 * application context, checking again under the class lock so concurrent first calls build
	 * only one.
	 */
	public static DeviceScanner getDeviceScanner(){
		if(!isBluetoothLeSupported()){
			return null;
		}
		if(deviceScanner==null){
			synchronized (BluetoothLeApp.class) {
				if(deviceScanner==null){
					deviceScanner = DeviceScanner.newInstance(appContext);
				}
			}
		}
		return deviceScanner;
	}
	

	public static void init(Application application) {
		if (initialized) return;
		appContext = application;
		bluetoothManager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager == null) {
			bluetoothAdapter = null;
			bluetoothSupported = false;
			bluetoothLeFeature = false;
		} else {
			bluetoothAdapter = bluetoothManager.getAdapter();

			// Bluetooth counts as supported only when an adapter exists and reports a non-empty
			// address.
			bluetoothSupported = bluetoothAdapter != null &&
					!TextUtils.isEmpty(bluetoothAdapter.getAddress());

			bluetoothLeFeature = application.getPackageManager()
					.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		}

		// Must be set before the check below, because isBluetoothLeSupported calls isInited and
		// would throw otherwise.
		initialized = true;

		if(isBluetoothLeSupported()){
			appContext.registerReceiver(new BluetoothStateReceiver(), new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		}
	}

	public static boolean isBluetoothLeSupported() {
		isInited();
		return bluetoothSupported && bluetoothLeFeature;
	}
	
	public static boolean isBluetoothOn(){
		isInited();
		return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
	}
	
	public static boolean isBluetoothSupported() {
		isInited();
		return bluetoothSupported;
	}

	public static void isInited() {
		if (!initialized) {
			throw new IllegalArgumentException("Please init BluetoothLeApp in  <Your>Application class");
		}
	}

	
	public static boolean isRestarting(){
		return restarting;
	}
	
	public static void restartBluetooth(){
		// The flag is set before disabling so connectors that fail during the restart report the
		// failure instead of retrying.
		restarting=true;
		bluetoothAdapter.disable();
	}

}
