/*
 * Pairs the wrist device over classic Bluetooth and manages its existing bonds. pairDevice
 * registers a PulseBluetoothReceiver for discovery and bond broadcasts, then starts discovery. The
 * receiver reports the outcome back through the two wrapper methods, which pass it to a
 * PulsePairingCallbacks created on first use. hasPulseDevicePaired and removePairedDevice scan the
 * adapter's bonded devices and match names case-insensitively against
 * PulseClient.getWristDeviceName().
 */
package com.melnovel.melnovel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Set;

public class PulseBluetoothManager implements PulseBluetoothCB {

	private static final String TAG = PulseBluetoothManager.class.getSimpleName();

	private BluetoothAdapter adapter;
	private PulseBluetoothReceiver btr = null;
	private boolean btFilterRegistered = false;
	private Context appContext = null;
	private Handler mHandler;
	private PulsePairingCallbacks pairingCbs = null;

	public PulseBluetoothManager(Handler handler, Context context) {
		Log.d(TAG, "PulseBluetoothManager");
		appContext = context;		
		// May be null on hardware without Bluetooth; the bond queries check for that.
		adapter = BluetoothAdapter.getDefaultAdapter();		
		mHandler = handler;
	}

	/**
	 * PulseBluetoothReceiver calls this either while handling a broadcast or from its pairing
	 * thread, so the calling thread varies.
	 */
	public void qtDevicePairedWrapper(String deviceAddr, String deviceName, int bluetoothClass) {
		Log.d(TAG, String.format("Calling qtDevicePaired with args %s, %s, %d", deviceAddr, deviceName, bluetoothClass));
		if (pairingCbs == null) {
			pairingCbs = new PulsePairingCallbacks();
		}
		pairingCbs.qtDevicePaired(deviceAddr, deviceName, bluetoothClass);
	}

	public void qtPairingErrorWrapper() {
		Log.d(TAG, String.format("Calling qtPairingError"));		
		if (pairingCbs == null) {
			pairingCbs = new PulsePairingCallbacks();
		}
		pairingCbs.qtPairingError();
	}

	public void pairDevice() {
		// The receiver is registered only on the first call; later calls reuse that receiver and
		// its filter and just restart discovery.
		if (!btFilterRegistered) {
			if (btr == null) {
				btr = new PulseBluetoothReceiver(mHandler, this);
			}
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			appContext.registerReceiver(btr, filter);
			btFilterRegistered = true;
		}		
		adapter.startDiscovery();
	}

	public boolean hasPulseDevicePaired() {
		boolean isPaired = false;
		if (adapter != null) {
			Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
			// Returns at the first bonded device whose name matches; an empty bond set or no match
			// gives false.
			for (BluetoothDevice dev : pairedDevices) {
				String name = dev.getName();
				if (name != null && name.equalsIgnoreCase(PulseClient.getWristDeviceName())) {					
					return true;
				}
			}
		} else {
			Log.e(TAG, "Bluetooth adapter not found!");
		}
		return isPaired;
	}

	public void removePairedDevice() {
		if (adapter == null) {
			Log.e(TAG, "Bluetooth adapter not found!");			
		} else {
			Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();					
			// Every matching bond is removed, not just the first, so all paired wrist devices are
			// forgotten.
			for (BluetoothDevice dev : pairedDevices) {
				String name = dev.getName();
				if (name != null && name.equalsIgnoreCase(PulseClient.getWristDeviceName())) {					
					Log.d(TAG, String.format("Removing device %s", dev.getAddress()));
					unpairDevice(dev);					 
				}
			}	
		}
	}


	private void unpairDevice(BluetoothDevice device) {
		try {
			// removeBond is looked up by reflection; any failure, including a missing method, is
			// only logged and the device stays bonded.
			Method m = device.getClass().getMethod("removeBond", (Class[]) null);
			m.invoke(device, (Object[]) null);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}
}
