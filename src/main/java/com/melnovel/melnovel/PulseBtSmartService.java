package com.melnovel.melnovel;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class PulseBtSmartService extends Service implements IBtSmart {
	/**
	 * SEARCHING is set only while scanning; DISCONNECTED is what the sanity check reconnects from.
	 */
	private enum BtSmartState {
		INITIAL, SEARCHING, CONNECTING, CONNECTED, DISCONNECTED
	}
	
	public static final String ACTION_DEVICE_NOT_FOUND = "com.melnovel.pulseclient.btle.ACTION_DEV_NOT_FOUND";

	public static final String ACTION_GATT_CONNECTED = "com.melnovel.pulseclient.btle.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.melnovel.pulseclient.btle.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_DATA_AVAILABLE = "com.melnovel.pulseclient.btle.ACTION_DATA_AVAILABLE";
	public static final String DATA_BYTE_PAYLOAD = "com.melnovel.pulseclient.btle.DATA_BYTE_PAYLOAD";
	public static final String DATA_STRING_PAYLOAD = "com.melnovel.pulseclient.btle.DATA_STRING_PAYLOAD";
	public static final String DATA_STRING_DEVICE_NAME = "com.melnovel.pulseclient.btle.DATA_STRING_DEVICE_NAME";
	public static final String DATA_STRING_DEVICE_ADDRESS = "com.melnovel.pulseclient.btle.DATA_STRING_DEVICE_ADDRESS";
	public static final String DATA_INT_DEVICE_CLASS = "com.melnovel.pulseclient.btle.DATA_INT_DEVICE_CLASS";

	private static final String TAG = PulseBtSmartService.class.getSimpleName();
	public static final String MELNOVEL_DEVICE_NAME = "MelnoVel";
	// MelnoVel service uuid
	private static final String MELNOVEL_SPP_SERVICE_UUID_STR = "749ee307-5dea-430c-af95-0644b07c387a";
	private static final UUID MELNOVEL_SPP_SERVICE_UUID = UUID.fromString(MELNOVEL_SPP_SERVICE_UUID_STR);

	// MelnoVel Write Characteristic uuid
	private static final String MELNOVEL_SPP_WRITE_CHAR_UUID_STR = "bbca90c4-daea-478b-82da-f5899d86a0df";
	private static final UUID MELNOVEL_SPP_WRITE_CHAR_UUID = UUID.fromString(MELNOVEL_SPP_WRITE_CHAR_UUID_STR);
	private static final String CLIENT_CHARACTERISTIC_CONFIG_UUID_STR = "00002902-0000-1000-8000-00805f9b34fb";
	// client characteristic configuration descriptor uuid
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG_UUID_STR);

	// scan results
	private HashMap<String, BluetoothDevice> devices = null;
	// scan rssi levels
	private HashMap<String, Integer> rssiLevelList = null;
	private BluetoothAdapter btAdapter = null;
	private BluetoothGatt mBluetoothGatt = null;
	private BluetoothGattCharacteristic writeCharacteristic = null;
	private BluetoothGattService sppService = null;
	private BluetoothDevice currentDevice = null;
	private boolean pairingReconnect = false;
	private BtSmartState currentState;
	private LinkedList<byte[]> pendingPackets;
	private final static long DISCOVERY_TIMEOUT = 5000;
	private final static long DELAYED_SEARCH_TIMEOUT = 5000;
	private final static long SANITY_CHECKER_TIMEOUT = 25 * 1000;
	private long lastReadPacketTs = 0;
	private long lastWritePacketTs = 0;
	private final static long READ_WRITE_GAP_TOLERANCE = 7 * 1000;
	private static final long WRITE_PACKET_DELAY = 80;
	private long reconnectCounter = 0;
	private boolean sanityMonitorEnabled = false;
	private BluetoothManager btManager = null;
	private Handler mHandler;
	private boolean writePending = false;
	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		PulseBtSmartService getService() {
			return PulseBtSmartService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		devices = new HashMap<String, BluetoothDevice>();
		rssiLevelList = new HashMap<String, Integer>();
		btManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		btAdapter = btManager.getAdapter();
		mHandler = new Handler();
		currentState = BtSmartState.INITIAL;
		// create queue of packets to write
		pendingPackets = new LinkedList<byte[]>();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
			Log.d(TAG, String.format("Device found: %s, %s, %d, %d", device.getName(), device.getAddress(), device.getType(), rssi));
			addDevice(device, rssi);
		}
	};

    private boolean hasBtSmart(int devType) {
        boolean hasBt = false;
        if ((devType == BluetoothDevice.DEVICE_TYPE_LE) || (devType == BluetoothDevice.DEVICE_TYPE_DUAL)) {
            hasBt = true;
        }
        return hasBt;
    }
	
    private boolean isMelnoVelSmart(BluetoothDevice dev) {
    	// A null name, not yet resolved, never matches; the comparison ignores case.
    	return (((dev.getName() != null) && (dev.getName().equalsIgnoreCase(MELNOVEL_DEVICE_NAME))) && (hasBtSmart(dev.getType())));
    }
    
	/**
	 * Keeps only LE or dual devices named MelnoVel. Repeated advertisements keep the first device
	 * object but overwrite RSSI with the latest reading.
	 */
	private void addDevice(final BluetoothDevice device, int rssi) {
		// check if the device has bluetooth smart
		if (isMelnoVelSmart(device)) {
			if (!devices.containsKey(device.getAddress())) {
				devices.put(device.getAddress(), device);
			}
			rssiLevelList.put(device.getAddress(), rssi);
		}
	}

	/**
	 * A bonded MelnoVel takes priority. If one is bonded but was not seen in this scan, not found
	 * is reported rather than falling back to another device. Only the first bonded match is
	 * considered. Otherwise the strongest RSSI wins.
	 */
	private void processDiscoveryResults() {
		BluetoothDevice dev = null;

		if (devices.size() == 0) {
			// send not found because no devices
			broadcastServiceAction(PulseBtSmartService.ACTION_DEVICE_NOT_FOUND, null, null);
			currentState = BtSmartState.DISCONNECTED;
		} else {
			// first check if we got paired device in scanned devices
			Set<BluetoothDevice> bondedDevs = btAdapter.getBondedDevices();
			for (BluetoothDevice item : bondedDevs) {
				if (isMelnoVelSmart(item)) {
					dev = item;
					break;
				}
			}
			// check if we had paired device
			if (dev != null) {
				// send intent that device was not found
				currentDevice = devices.get(dev.getAddress());
				if (currentDevice == null) {
					currentState = BtSmartState.DISCONNECTED;
					broadcastServiceAction(PulseBtSmartService.ACTION_DEVICE_NOT_FOUND, null, null);
					return;
				}
			}

			// check devices with strongest signal strength
			int maxRssi = -9999;
			String devWithMaxRssiAddr = null;
			for (String rssiDevAddr : rssiLevelList.keySet()) {
				int rssiVal = rssiLevelList.get(rssiDevAddr);
				if (rssiVal > maxRssi) {
					maxRssi = rssiVal;
					devWithMaxRssiAddr = rssiDevAddr;
				}
			}
			
			if ((currentDevice == null) && (devWithMaxRssiAddr != null)) {
				currentDevice = devices.get(devWithMaxRssiAddr);				
			}
			if (currentDevice != null) {
				connectGatt(true);
			} else {
				currentState = BtSmartState.DISCONNECTED;
				broadcastServiceAction(PulseBtSmartService.ACTION_DEVICE_NOT_FOUND, null, null);
			}
		}
	}

	private void startPairing() {
		Log.d(TAG, "Sending packet to start pairing process");
		pairingReconnect = true;
		// prepare packet
		byte[] bytes = {0x02, 0x0 ,0x0, 0x0};
		sendDataImpl(bytes);
	}
	
	/**
	 * For example, {0x02, 0x0A} gives "0x02 0x0A"; an empty array gives "".
	 */
	public String byteDump(byte ary[]) {
		StringBuilder dump = new StringBuilder();
		for (byte b : ary) {
			dump.append(String.format("0x%02X ", b));
		}
		return dump.toString().trim();
	}

	private void broadcastServiceAction(String action, byte[] bytePayload, BluetoothDevice smartDevice) {
		Intent intent = new Intent(action);
		// Limits delivery to receivers in this app's package.
		intent.setPackage(getPackageName());

		if (bytePayload != null) {
			intent.putExtra(DATA_BYTE_PAYLOAD, bytePayload);
		}

		if (smartDevice != null) {
			intent.putExtra(DATA_STRING_DEVICE_NAME, smartDevice.getName());
			intent.putExtra(DATA_STRING_DEVICE_ADDRESS, smartDevice.getAddress());
			intent.putExtra(DATA_INT_DEVICE_CLASS, smartDevice.getBluetoothClass().getDeviceClass());
		}
		sendBroadcast(intent);
	}

	private void processCharacteristicsDiscovered(BluetoothGatt gatt) {
		sppService = gatt.getService(MELNOVEL_SPP_SERVICE_UUID);
		writeCharacteristic = sppService.getCharacteristic(MELNOVEL_SPP_WRITE_CHAR_UUID);
		// enable notifications on service
		enableNotifications(sppService);
	}

	// enable notifications for bonding
	protected void enableNotifications(BluetoothGattService service) {
		List<BluetoothGattCharacteristic> charList = service.getCharacteristics();

		for (BluetoothGattCharacteristic charac : charList) {
			if (charac.getUuid().equals(MELNOVEL_SPP_WRITE_CHAR_UUID)) {
				mBluetoothGatt.setCharacteristicNotification(charac, true);
			}
		}

		// next do descriptors
		for (BluetoothGattCharacteristic charac : charList) {
			List<BluetoothGattDescriptor> bdescList = charac.getDescriptors();
			// looking for required uuid
			for (BluetoothGattDescriptor bdesc : bdescList) {
				if (bdesc.getUuid().equals(CLIENT_CHARACTERISTIC_CONFIG_UUID)) {
					bdesc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					mBluetoothGatt.writeDescriptor(bdesc);
				}
			}
		}
	}

	// disable notifications
	private void disableNotifications() {
		// only disable if adapter is still actived 
		if ((btAdapter.isEnabled()) && (mBluetoothGatt != null) && (writeCharacteristic != null)) {
			mBluetoothGatt.setCharacteristicNotification(writeCharacteristic, false);
		}
	}

	/**
	 * Allows only one write in flight. writePending is cleared in onCharacteristicWrite (or at once
	 * when the write does not start), and until then the runnable reposts itself every 80 ms. Each
	 * run takes at most one packet, and each sendDataImpl posts one run, so posts and packets stay
	 * balanced.
	 */
	private final Runnable writeCharacteristicRunnable = new Runnable() {
		@Override
		public void run() {
			// if not write pending try to write immediately
			if (!writePending) {
				synchronized (pendingPackets) {
					// if packet exists to write then pick it
					if (pendingPackets.size() > 0) {
						byte[] pendingPacket = pendingPackets.poll();
						writePending = true;
						writeData(pendingPacket);
					}
				}
			} else {
				// if write is pending repost this process after the specified time
				mHandler.postDelayed(writeCharacteristicRunnable, WRITE_PACKET_DELAY);
			}
		}
	};

	// this write data method is used by app
	@Override
	public void sendDataImpl(byte[] data) {
		// queue a copy of the packet
		byte[] pendingPacket = new byte[data.length];
		System.arraycopy(data, 0, pendingPacket, 0, data.length);
		// cache it in list
		synchronized (pendingPackets) {
			pendingPackets.add(pendingPacket);
		}	
		// Delayed even when idle, so successive writes are spaced at least 80 ms apart.
		mHandler.postDelayed(writeCharacteristicRunnable, WRITE_PACKET_DELAY);
	}

	private final Runnable sanityCheckRunnable = new Runnable() {
		@Override
		public void run() {
			checkConnectionSanity();
		}
	};

	private final Runnable reconnectRunnable = new Runnable() {
		@Override
		public void run() {
			Log.e(TAG, String.format("reconnectRunnable expired.. reconnecting for %d time", reconnectCounter));
			// reset
			if (reconnectCounter == Long.MAX_VALUE) {
				reconnectCounter = 0;
			} else {
				reconnectCounter++;
			}

			reconnectDevice();
		}
	};
	
	// this write data method is used internally by service
	private boolean writeData(byte[] data) {
		boolean status = false;
		writePending = true;

		if ((mBluetoothGatt != null) && (writeCharacteristic != null)) {
			// set values
			Log.e(TAG, String.format("writeData %s", byteDump(data)));
			writeCharacteristic.setValue(data);
			status = mBluetoothGatt.writeCharacteristic(writeCharacteristic);
			// Write time counts as activity for isReceivingData.
			lastWritePacketTs = System.currentTimeMillis();
			if (!status) {
				Log.e(TAG, "Error on starting write characteristic value");
			}
		}
		if (!status) {
			// No write callback comes for a write that did not start.
			writePending = false;
		}
		return status;
	}

	/**
	 * Notifications are disabled before disconnect and close. The queue and writePending are reset
	 * even when there is no GATT, so the next connection starts empty.
	 */
	private void closeGattConnection() {
		// disconnect gatt connection
		if (mBluetoothGatt != null) {
			disableNotifications();
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		// in case we had pending packets clear it
		synchronized (pendingPackets) {
			pendingPackets.clear();
		}
		writePending = false;
	}
	
	@Override
	public void disconnectImpl() {
		closeGattConnection();
	}

	@Override
	public boolean isAvailableImpl() {
		boolean available = false;
		// LE needs API 18; below that, false is returned without querying the feature.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			available = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		}
		return available;
	}
	
	private final Runnable delayedSearchRunnable = new Runnable() {
		@Override
		public void run() {
			searchAndConnectImpl();
		}
	};

	/**
	 * Clearing pairingReconnect makes later disconnects broadcast again; the search starts 5 s
	 * after closing.
	 */
	private void reconnectDevice() {
		// reset flag
		pairingReconnect = false;
		closeGattConnection();
		// search for BTSmart device once we got disconnect
		// wait some time before search
		mHandler.postDelayed(delayedSearchRunnable, DELAYED_SEARCH_TIMEOUT);
	}

	/**
	 * Runs every 25 s once started and always reschedules itself, even with the adapter off. A
	 * stale CONNECTED or CONNECTING only drops to DISCONNECTED here; the reconnect is scheduled on
	 * the next run, and it closes GATT and searches 5 s after that.
	 */
	private void checkConnectionSanity() {
		long recheckInterval = SANITY_CHECKER_TIMEOUT;

		Log.d(TAG, String.format("checkConnectionSanity at %s state", currentState.toString()));
		// check BT is active, there is no point to reconnect if BT is inactive
		if (btAdapter.isEnabled()) {
			switch (currentState) {
			case CONNECTING:
				// In CONNECTING the next check comes after 12500 ms instead of 25000, so a stuck
				// connect is caught sooner.
				recheckInterval /= 2;
				if (!isReceivingData()) {
					// moving back to disconnected state we will
					// reconnect back as timer will call again after
					// half of the sanity timeout interval
					currentState = BtSmartState.DISCONNECTED;
				}
				break;
			case CONNECTED:
				if (!isReceivingData()) {
					currentState = BtSmartState.DISCONNECTED;
				}
				// if BT stack is not returning for a long time then
				// we start reconnect 
				break;
			case DISCONNECTED:
				// restart runnable if it already exists
				mHandler.removeCallbacks(reconnectRunnable);
				mHandler.postDelayed(reconnectRunnable, DISCOVERY_TIMEOUT);
				break;
			}		
		} else {
			currentState = BtSmartState.DISCONNECTED;
		}
		
		// schedule again
		mHandler.postDelayed(sanityCheckRunnable, recheckInterval);
	}

	private boolean isReceivingData() {
		long currentTime = System.currentTimeMillis();

		// Counts as active if either a write or a notification happened within 7 s. For example,
		// with the last write at 10000 ms, now=16000 gives a gap of 6000, so active; now=18000
		// gives 8000, which is stale unless a read was recent. Math.abs also treats a clock set
		// backwards as recent.
		return ((Math.abs(currentTime - lastWritePacketTs) <= READ_WRITE_GAP_TOLERANCE) || (Math.abs(currentTime - lastReadPacketTs) <= READ_WRITE_GAP_TOLERANCE));
	}
	
	// GATT callback
	private final BluetoothGattCallback gattCb = new BluetoothGattCallback() {
		@SuppressLint("NewApi")
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// we are connected now
				Log.d(TAG, "Device connected");
				mBluetoothGatt = gatt;
				// in android 5.0 changing MTU is possible -> increase mtu to 64
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					changeMtuByReflection(gatt, 64);
				} else {
					List<BluetoothGattService> services = gatt.getServices();
					// if we got services then somehow we are connected -> dont bother to discover services
					if ((services != null) && (services.size() > 0)) {
						processCharacteristicsDiscovered(gatt);
					} else {
						// call discover device services and start callback defined earlier
						gatt.discoverServices();	
					}
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.d(TAG, "Device disconnected");
				// broadcast only if pairing is not in progress
				if (!pairingReconnect) {
					broadcastServiceAction(ACTION_GATT_DISCONNECTED, null, null);
				}
				currentState = BtSmartState.DISCONNECTED;
			}
		}
		
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.d(TAG, "onServicesDiscovered success");
				// start to process characteristics for write and notifications
				processCharacteristicsDiscovered(gatt);
			} else {
				Log.e(TAG, String.format("onServicesDiscovered error number %d", status));
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			UUID charUuid = characteristic.getUuid();
			byte[] value = characteristic.getValue();
			Log.d(TAG, String.format("onCharacteristicChanged uuid = %s, value = %s", charUuid.toString(), byteDump(value)));
			if (charUuid.equals(MELNOVEL_SPP_WRITE_CHAR_UUID)) {
				lastReadPacketTs = System.currentTimeMillis();
				broadcastServiceAction(ACTION_DATA_AVAILABLE, value, null);
				
			} else {
				Log.e(TAG, "Characteristic not subscribed");
			}
		}
		
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// reset write pending flag
			writePending = false;
			if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
				pairingReconnect = true;
				
			} 
			
			if (status != BluetoothGatt.GATT_SUCCESS) {
				Log.e(TAG, String.format("Error %d on characteristic %s write", status, characteristic.getUuid().toString()));
			}		
		}		

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			UUID descriptorId = descriptor.getUuid();
			Log.d(TAG, String.format("onDescriptorWrite %s, %d", descriptorId.toString(), status));
			// check if success and uuid of descriptor
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Runs for each successful enabling write to a client configuration descriptor,
				// once per characteristic that has one.
				if ((descriptorId.equals(CLIENT_CHARACTERISTIC_CONFIG_UUID)) && 
					(Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))) {
					// if already paired don't repair				
					if (currentDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
						// Setting the write time gives a fresh connection 7 s before the sanity
						// check can call it stale.
						lastWritePacketTs = System.currentTimeMillis();
						currentState = BtSmartState.CONNECTED;
						broadcastServiceAction(ACTION_GATT_CONNECTED, null, currentDevice);
					} else { // pairing necessary
						// start pairing process
						startPairing();
					}
				}
			} else if (status != BluetoothGatt.GATT_SUCCESS) {
				if (descriptorId.equals(CLIENT_CHARACTERISTIC_CONFIG_UUID)) {
					Log.e(TAG, "Error enabling notifications... Consider turn off and turn on Bluetooth");
				}
			}
		}
		
		@SuppressLint("NewApi")
		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			Log.d(TAG, String.format("onMtuChanged new MTU=%d, status=%d", mtu, status));
			// Discovery starts whatever the MTU status.
			gatt.discoverServices();
		}
	};

	private void changeMtuByReflection(BluetoothGatt gatt, int mtu)	{
		Log.d(TAG, "changeMtuByReflection");
		try	{
			Method m = gatt.getClass().getMethod("requestMtu", int.class);			
			m.invoke(gatt, mtu);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public void searchAndConnectImpl() {
		
		// check sanity checker if off
		if (!sanityMonitorEnabled) {
			// enable it first time
			sanityMonitorEnabled = true;
			mHandler.postDelayed(sanityCheckRunnable, SANITY_CHECKER_TIMEOUT);
		}

		// check BT is active, there is no point to reconnect if BT is inactive
		if (btAdapter.isEnabled()) {
			// before scanning check if we got device connected already over BLE
			List<BluetoothDevice> devs = btManager.getConnectedDevices(BluetoothProfile.GATT);
			for (BluetoothDevice dev : devs) {
				// check name and type of device
				if (isMelnoVelSmart(dev)) {
					Log.d(TAG, "Connecting to a device already connected over ble!");
					currentDevice = dev;					
					connectGatt(false);
					return;
				}
			}
			// new scan procedure
			// remove callback if it already exists
			mHandler.removeCallbacks(discoveryRunnable);
			// clear scanned Bluetooth devices
			devices.clear();
			rssiLevelList.clear();
			currentDevice = null;
			// after defined period start processing scan results
			mHandler.postDelayed(discoveryRunnable, DISCOVERY_TIMEOUT);
			// If startLeScan fails, discoveryRunnable still fires after 5 s and reports not found
			// from the empty map.
			currentState = BtSmartState.SEARCHING;
			boolean started = btAdapter.startLeScan(mLeScanCallback);
			if (!started) {
				Log.e(TAG, "LE scan not started!");
			}
		} else {
			currentState = BtSmartState.DISCONNECTED;
		}
	}
	
	/**
	 * Uses direct connect, not autoConnect. The cache refresh runs right after connectGatt
	 * returns, so services are read fresh from the device.
	 */
	private void connectGatt(boolean refreshCache) {
		currentState = BtSmartState.CONNECTING;
		mBluetoothGatt = currentDevice.connectGatt(getApplicationContext(), false, gattCb); 
		// clear GATT cache
		if (refreshCache) {
			refreshDeviceCache(mBluetoothGatt);
		}
	}
	
	private final Runnable discoveryRunnable = new Runnable() {
		@Override
		public void run() {
			// stop scanning
			btAdapter.stopLeScan(mLeScanCallback);
			processDiscoveryResults();
		}
	};
	
	@Override
	public boolean hasDevicePairedImpl() {
		Set<BluetoothDevice> bondedDevs = btAdapter.getBondedDevices();
		for (BluetoothDevice dev : bondedDevs) {
			if (isMelnoVelSmart(dev)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void forgetPairedDevicesImpl() {
		Set<BluetoothDevice> bondedDevs = btAdapter.getBondedDevices();
		for (BluetoothDevice dev : bondedDevs) {
			if (isMelnoVelSmart(dev)) {
				unpairDevice(dev);
			}
		}
	}

	/**
	 * Closes the connection and searches again 5 s later.
	 */
	@Override
	public void reconnectDeviceImpl() {
		reconnectDevice();
	}
	
	private void unpairDevice(BluetoothDevice device) {
		try {
			// A failure to remove the bond is only logged.
			Method m = device.getClass().getMethod("removeBond", (Class[]) null);
			m.invoke(device, (Object[]) null);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	// clear BLE device cache through the hidden refresh method
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        boolean value = false;
        try {
            Method refreshMethod = gatt.getClass().getMethod("refresh");
            if (refreshMethod != null) {
                // Returns false when the method is missing or throws; exceptions are only logged.
                value = ((Boolean) refreshMethod.invoke(gatt)).booleanValue();
            }
        } catch (final Exception e) {
            Log.e(TAG, "An exception occured while refreshing device", e.getCause());
        }
        return value;
    }	
}
