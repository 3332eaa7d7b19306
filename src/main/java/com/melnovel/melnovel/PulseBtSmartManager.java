/*
 * Exposes Bluetooth Smart control through static methods that forward to the most recently
 * constructed instance, which in turn forwards to a bound PulseBtSmartService. Events flow the
 * other way: gattUpdateReceiver turns the service's broadcasts for connection, disconnection,
 * received data and device-not-found into calls on the native PulseBtSmartCallbacks. The
 * constructor binds the service and registers the receiver only when Bluetooth LE is available.
 * Until the service connects, every forwarded call does nothing and the boolean queries return
 * false.
 */
package com.melnovel.melnovel;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

public class PulseBtSmartManager implements IBtSmart {
	
	private static final String TAG = PulseBtSmartManager.class.getSimpleName();
	
	private PulseBtSmartCallbacks nativeCallbacks = null;
	private PulseBtSmartService btSmartService = null;
	private boolean isServiceConnected = false;	
	private Context appContext;
	/**
	 * Every constructor sets this, so the static methods always use the last manager created;
	 * before any exists they do nothing or return false.
	 */
	public static PulseBtSmartManager m_instance = null;	
	
		
	/**
	 * Created on the first event, so no native callback object exists until a broadcast arrives.
	 */
	private PulseBtSmartCallbacks getNativeCallbacks() {
		if (nativeCallbacks == null) {
			nativeCallbacks = new PulseBtSmartCallbacks();
		}
		return nativeCallbacks;
	}
		
	public PulseBtSmartManager(Context context) {
		appContext = context;
		m_instance = this;
		// Without LE support nothing is bound or registered, so isServiceConnected stays false and
		// every Impl method stays inert.
		if (isAvailableImpl()) {
			Intent startService = new Intent(appContext, PulseBtSmartService.class);
			appContext.bindService(startService, serviceConnection, Context.BIND_AUTO_CREATE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				appContext.registerReceiver(gattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
			} else {
				// Only senders holding this app's signature permission reach the receiver.
				appContext.registerReceiver(gattUpdateReceiver, makeGattUpdateIntentFilter(), appContext.getPackageName() + ".permission.BT_SMART_BROADCAST", null);
			}
		}					
	}
	
	/**
	 * Sets and clears btSmartService together with isServiceConnected, which every Impl method
	 * checks before using the service.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() { 
        @Override 
        public void onServiceDisconnected(ComponentName name) { 
        	Log.d(TAG, "onServiceDisconnected");
        	btSmartService = null;
        	isServiceConnected = false;
        	
        } 
        @Override 
        public void onServiceConnected(ComponentName name, IBinder service) {
        	Log.d(TAG, "onServiceConnected");
            btSmartService = ((PulseBtSmartService.LocalBinder) service).getService();        
            isServiceConnected = true;
        } 
    };
    
    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d(TAG, String.format("PulseBtSmartService action = %s received", action));
            if (PulseBtSmartService.ACTION_GATT_CONNECTED.equalsIgnoreCase(action)) {            	
            	String addr = intent.getStringExtra(PulseBtSmartService.DATA_STRING_DEVICE_ADDRESS);
            	String name = intent.getStringExtra(PulseBtSmartService.DATA_STRING_DEVICE_NAME);
            	// A missing class extra arrives as -1.
            	int btDevClass = intent.getIntExtra(PulseBtSmartService.DATA_INT_DEVICE_CLASS, -1);            	
            	getNativeCallbacks().deviceConnected(addr, name, btDevClass);
            } else if (PulseBtSmartService.ACTION_GATT_DISCONNECTED.equalsIgnoreCase(action)) {
            	getNativeCallbacks().deviceDisconnected();
            } else if (PulseBtSmartService.ACTION_DATA_AVAILABLE.equalsIgnoreCase(action)) {
            	// The payload is passed to native code as received, including null if the extra is
            	// missing.
            	final byte [] data = intent.getByteArrayExtra(PulseBtSmartService.DATA_BYTE_PAYLOAD);
            	getNativeCallbacks().packetReceived(data);
            } else if (PulseBtSmartService.ACTION_DEVICE_NOT_FOUND.equalsIgnoreCase(action)) {
            	getNativeCallbacks().deviceNotFound();
            }  else {
            	Log.e(TAG, String.format("Unhandled action received: %s", action));
            }
        }
    };
	
	private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PulseBtSmartService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(PulseBtSmartService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(PulseBtSmartService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(PulseBtSmartService.ACTION_DEVICE_NOT_FOUND);
        return intentFilter;
    }		
	
	// Static methods
	
	public static void sendData(final byte [] data) {
		// The copy is taken while holding the caller's array lock, so a caller that also
		// synchronizes on the array cannot change it mid-copy, and the service gets its own array.
		// A null array throws before the instance check.
		final byte [] dataCopy = new byte[data.length]; 
		synchronized (data) {
			System.arraycopy(data, 0, dataCopy, 0, data.length);
		}		
		// With no manager yet, the copied data is dropped.
		if (m_instance != null) {
			m_instance.sendDataImpl(dataCopy);
		}
	}
	
	public static void reconnectDevice() {
		if (m_instance != null) {
			m_instance.reconnectDeviceImpl();
		}
	}
	
	public static void disconnect() {
		if (m_instance != null) {
			m_instance.disconnectImpl();
		}
	}
	
	public static boolean isAvailable() {
		if (m_instance != null) {
			return m_instance.isAvailableImpl();
		}
		return false;
	}
		
	public static boolean hasDevicePaired() {
		if (m_instance != null) {
			return m_instance.hasDevicePairedImpl();
		}
		return false;
	}
	
	public static void forgetPairedDevices() {
		if (m_instance != null) {
			m_instance.forgetPairedDevicesImpl();
		}
	}
	
	public static void searchAndConnect() {		
		if (m_instance != null) {
			m_instance.searchAndConnectImpl();
		}
	}
	
	@Override
	public void sendDataImpl(final byte [] data) {		
		// Data sent before the service connects, or after it disconnects, is silently dropped.
		if (isServiceConnected) {	
			btSmartService.sendDataImpl(data);
		}		
	}
	
	@Override
	public void reconnectDeviceImpl() {
		if (isServiceConnected) {			
			btSmartService.reconnectDeviceImpl();
		}		
	}
	
	@Override
	public boolean hasDevicePairedImpl() {
		if (isServiceConnected) {
			return btSmartService.hasDevicePairedImpl();
		}
		return false;
	}
	
	@Override
	public void forgetPairedDevicesImpl() {
		if (isServiceConnected) {			
			btSmartService.forgetPairedDevicesImpl();
		}	
	}
	
	@Override
	public void disconnectImpl() {
		if (isServiceConnected) {					
			btSmartService.disconnectImpl();
		}
	}
	
	@Override
	public boolean isAvailableImpl() {
		// True only from API 21 on and only when the device reports the Bluetooth LE feature; this
		// depends on the context alone, not on the service connection.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				return true;
			}			
		}
		return false;
	}
	
	@Override
	public void searchAndConnectImpl() {
		Log.d(TAG, "searchAndConnectImpl");
		if (isServiceConnected) {
			btSmartService.searchAndConnectImpl();
		}
	}
}
