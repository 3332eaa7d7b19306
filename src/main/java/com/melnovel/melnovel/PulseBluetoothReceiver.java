/*
 * Runs one discover-and-pair cycle for the wrist device, driven by system Bluetooth broadcasts.
 * When discovery starts, the candidate map is reset and a cancel is scheduled after
 * BT_SCAN_PERIOD. Each found device with the wrist name is recorded with its signal strength. When
 * discovery finishes, the strongest candidate is paired, either by an RFCOMM connection on a
 * PairingThread or by bonding. Bond-state broadcasts and the pairing thread report the outcome
 * through the PulseBluetoothCB.
 */
package com.melnovel.melnovel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PulseBluetoothReceiver extends BroadcastReceiver {

	private static final String TAG = "PulseBluetoothReceiver";
	/**
	 * Value 15000 ms: discovery is cancelled 15 seconds after it starts, and that cancellation
	 * ends with the discovery-finished broadcast that triggers pairing.
	 */
	private static long BT_SCAN_PERIOD = 15000;

	/**
	 * Maps the wrist-named devices seen in the current scan to their RSSI; it is replaced with an
	 * empty map at every discovery start.
	 */
	private Map<BluetoothDevice, Integer> melnoVelDevices;		
	private PulseBluetoothCB btCb = null;
	private Handler mHandler = null;
	private Runnable stopScanRunnable = new Runnable() {
		@Override
		public void run() {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter.isDiscovering())
				adapter.cancelDiscovery();
		}
	};

	public PulseBluetoothReceiver(Handler handler, PulseBluetoothCB cb) {
		super();
		btCb = cb;
		mHandler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, String.format("onReceive action %s", action));

		if (action.equalsIgnoreCase(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {			
			melnoVelDevices = new HashMap<BluetoothDevice, Integer>();
			// Removing the pending cancel first keeps only one scheduled, so the 15-second window
			// counts from the latest start.
			mHandler.removeCallbacks(stopScanRunnable);
			mHandler.postDelayed(stopScanRunnable, BT_SCAN_PERIOD);

		} else if (action.equalsIgnoreCase(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {			
			BluetoothDevice closestDevice = getClosestMelnoVelDevice();
			if (closestDevice != null) {
				pairDevice(closestDevice);
			} else {
				btCb.qtPairingErrorWrapper();
			}			
		} else if (action.equalsIgnoreCase(android.bluetooth.BluetoothDevice.ACTION_FOUND)) {
			// Stays Short.MIN_VALUE when the broadcast carries no RSSI, which ranks the device
			// below any measured signal.
			short rssi = Short.MIN_VALUE;
			BluetoothDevice device = intent.getParcelableExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE);
			if (intent.hasExtra(android.bluetooth.BluetoothDevice.EXTRA_RSSI)) {
				rssi = intent.getShortExtra(android.bluetooth.BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);				
			}	

			if (device.getName() != null && device.getName().equalsIgnoreCase(PulseClient.getWristDeviceName())) {				
				Log.e(TAG, String.format("Device found name: %s, address: %s, rssi: %d, class: %d", 
						device.getName(), device.getAddress(), rssi, device.getBluetoothClass().getDeviceClass()));
				// A device found twice keeps only its latest RSSI, because the device is the map
				// key.
				melnoVelDevices.put(device, (int)rssi);			
			}

		} else if (action.equalsIgnoreCase(android.bluetooth.BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
			final BluetoothDevice device = intent.getParcelableExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE);
			int bondState  = intent.getIntExtra(android.bluetooth.BluetoothDevice.EXTRA_BOND_STATE, -1);
			int bondPreviousState  = intent.getIntExtra(android.bluetooth.BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);

			Log.d(TAG, String.format("BOND_CHANGED %d to %d", bondState, bondPreviousState));
			// Only the wrist device's bond is the pairing's result.
			if (device.getName() == null || !device.getName().equalsIgnoreCase(PulseClient.getWristDeviceName())) {
				return;
			}

			if (bondState == BluetoothDevice.BOND_BONDED) {
				btCb.qtDevicePairedWrapper(device.getAddress(), device.getName(), device.getBluetoothClass().getDeviceClass());
				Log.e(TAG, "Device bonded!");
			} 			
			else if (bondState== BluetoothDevice.BOND_NONE) {
				// Only a failed bonding attempt counts as an error; a bond dropped from the bonded
				// state passes silently.
				if (bondPreviousState == BluetoothDevice.BOND_BONDING) {
					btCb.qtPairingErrorWrapper();
					Log.e(TAG, "Device not bonded!");													
				}
			}
		}
	}


	/**
	 * Example: candidates at -70 and -50 give the -50 device. A device stored with Short.MIN_VALUE
	 * (-32768) never beats the starting -9999, so if no candidate was found or none had an RSSI,
	 * the result is null and the caller reports a pairing error.
	 */
	private BluetoothDevice getClosestMelnoVelDevice() {
		BluetoothDevice closestDevice = null;		
		int maxRssi = -9999;		

		for (Map.Entry<BluetoothDevice, Integer> entry : melnoVelDevices.entrySet()) {
			BluetoothDevice dev = entry.getKey();
			int rssi = entry.getValue();
			if (rssi > maxRssi) {
				maxRssi = rssi;
				closestDevice = dev;
			}
		}
		return closestDevice;
	}

	/**
	 * When PulseClient.hasBTLE() is true, the device is paired by a blocking RFCOMM connect on a
	 * new thread; otherwise by bonding, whose result arrives later as a bond-state broadcast.
	 */
	private void pairDevice(final BluetoothDevice device) {
		Log.d(TAG, "pairDevice native");		
		boolean hasbtle = PulseClient.hasBTLE();
		if (hasbtle) {
			PairingThread p = new PairingThread(device);
			p.start();
		} else {
			pairDeviceByBonding(device);
		}		

	}

	private void pairDeviceByBonding(final BluetoothDevice device) {
		Log.d(TAG, "pairDeviceByBonding");

		try {
			Method m = device.getClass().getMethod("createBond", (Class[]) null);			
			Boolean ret = (Boolean) m.invoke(device, (Object[]) null);
			// createBond returning false means bonding never started, so no bond broadcast will
			// follow and the error must be reported here.
			if (!ret) {
				Log.e(TAG, "Can't start bonding process");
				btCb.qtPairingErrorWrapper();
			}
		} catch (Exception e) {
			Log.e(TAG, String.format("pairWithDevice error %s", e.getMessage()));							
			btCb.qtPairingErrorWrapper();
		}
	}


	// This is blocking method, please run this in background thread
	private boolean pairDeviceByConnection(final BluetoothDevice device) {
		Log.d(TAG, "pairDeviceByConnection");
		boolean result = false;
		// The result is true only when both connect and the four-byte write complete; any
		// IOException leaves it false.
		try (BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))) {
			if (socket != null) {
				Log.e(TAG, "Connecting...");
				socket.connect();
				Log.e(TAG, "Getting output stream...");
				OutputStream outStream = socket.getOutputStream();
				Log.e(TAG, "Writing...");			
				outStream.write(new byte[]{2,0,0,0});
				Log.e(TAG, "Closing...");
				socket.close();
				result = true;
			} 
		} catch (IOException e) {
			Log.e(TAG, String.format("An exception occured while pairDeviceWithBle %s", e.getMessage()));
		}
		return result; 
	}



	private class PairingThread extends Thread {

		private BluetoothDevice mDevice = null;

		public PairingThread(BluetoothDevice dev) {
			super();
			mDevice = dev;
		}

		@Override
		public void run() {
			super.run();
			if (mDevice != null) {
				boolean paired = pairDeviceByConnection(mDevice);
				if (paired) {
					// Callbacks here run on this worker thread, not on the thread that handles
					// broadcasts.
					btCb.qtDevicePairedWrapper(mDevice.getAddress(), mDevice.getName(), mDevice.getBluetoothClass().getDeviceClass());	
				} else {
					btCb.qtPairingErrorWrapper();
				}							
			}
		}
	}
}
