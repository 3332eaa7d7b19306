/*
 * Stand-in for the MelnoVel wrist device, over Robolectric's Bluetooth. It advertises to a running
 * LE scan, answers the GATT connection that the app opens with the MelnoVel service, keeps what the
 * app writes (answering each write a moment later, as the air does), sends notifications, is bonded
 * or not and can drop the link. For classic pairing it sends discovery and bond-state broadcasts and
 * keeps what the app writes to the RFCOMM socket.
 */
package com.melnovel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class WristDevice {
	public static final UUID SERVICE_UUID = UUID.fromString("749ee307-5dea-430c-af95-0644b07c387a");
	public static final UUID CHARACTERISTIC_UUID = UUID.fromString("bbca90c4-daea-478b-82da-f5899d86a0df");
	public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public final BluetoothDevice device;
	/** Each packet that the app wrote to the characteristic, in order. */
	public final List<byte[]> received = new ArrayList<byte[]>();

	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final Handler air = new Handler(Looper.getMainLooper());
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic characteristic;

	public WristDevice(String address, String name, int type, int deviceClass) {
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setType(type);
		shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
				ClassParameter.from(int.class, deviceClass)));
		// createBond returns true for every device here, whereas on Android it can return false
		// when bonding cannot start.
		shadowOf(device).setCreatedBond(true);
		shadowOf(device).setGattConnectionInterceptor(this::connected);
		setBonded(false);
	}

	public void setBonded(boolean bonded) {
		shadowOf(device).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
		Set<BluetoothDevice> bondedDevices = new HashSet<BluetoothDevice>();
		if (adapter.getBondedDevices() != null) {
			bondedDevices.addAll(adapter.getBondedDevices());
		}
		if (bonded) {
			bondedDevices.add(device);
		} else {
			bondedDevices.remove(device);
		}
		shadowOf(adapter).setBondedDevices(bondedDevices);
	}

	/** Reaches each LE scan that is running now. */
	public void advertise(int rssi) {
		for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			// The scan record is always empty, whereas a real advertisement carries the device's
			// advertising data.
			scan.onLeScan(device, rssi, new byte[0]);
		}
	}

	private void connected(BluetoothGatt newGatt) {
		gatt = newGatt;
		ShadowBluetoothGatt link = shadowOf(gatt);
		app = link.getGattCallback();
		characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
		BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(characteristic);
		link.addDiscoverableService(service);
		link.allowCharacteristicNotification(characteristic);
		link.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
				app.onMtuChanged(g, mtu, status);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
				app.onDescriptorWrite(g, descriptor, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				received.add(c.getValue().clone());
				air.post(() -> app.onCharacteristicWrite(g, c, status));
			}
		});
		air.post(() -> link.notifyConnection(device.getAddress()));
	}

	public void sendNotification(byte[] value) {
		// Sent whether or not the app enabled notifications through the client config descriptor;
		// a real GATT server notifies only once that is enabled.
		characteristic.setValue(value);
		app.onCharacteristicChanged(gatt, characteristic);
	}

	public void dropLink() {
		shadowOf(gatt).notifyDisconnection(device.getAddress());
	}

	public static void discoveryStarted() {
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
	}

	public void found(short rssi) {
		// Unlike Android's ACTION_FOUND, no EXTRA_CLASS or EXTRA_NAME is set.
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothDevice.EXTRA_RSSI, rssi));
	}

	public static void discoveryFinished() {
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
	}

	/** Ends the bonding that the app started: the bond is made, or it fails. */
	public void answerBond(boolean accept) {
		setBonded(accept);
		broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, accept ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE)
				.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
	}

	/** What the app has written to the device's RFCOMM socket so far. */
	public byte[] rfcommReceived() throws IOException {
		InputStream sink = shadowOf(device.createRfcommSocketToServiceRecord(SPP_UUID)).getOutputStreamSink();
		return sink.readNBytes(sink.available());
	}

	private static void broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}
}
