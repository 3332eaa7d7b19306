/*
 * Drives PulseBtSmartManager against a WristDevice over Robolectric's LE scan and GATT. It covers
 * choosing a device, the paced write queue, notifications, reconnecting, the silence watchdog and
 * the end of a link. Effects are read from the recorded Qt calls or the device's packets after the
 * main looper's clock moves.
 */
package com.melnovel.melnovel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.melnovel.stubs.QtSide;
import com.melnovel.stubs.WristDevice;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PulseBtSmartManagerTest {
	/**
	 * 1796 is the 0x0704 class that device() gives.
	 */
	private static final String CONNECTED = "deviceConnected(00:11:22:33:44:55, MelnoVel, 1796)";
	private WristDevice wrist;

	@Before
	public void launch() {
		Phone.launch(true);
		wrist = device("00:11:22:33:44:55");
	}

	private static WristDevice device(String address) {
		return new WristDevice(address, "MelnoVel", BluetoothDevice.DEVICE_TYPE_LE, 0x0704);
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
	}

	private static boolean scanning() {
		return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
	}

	/**
	 * Leaves CONNECTED as call 0, so later checks index the following calls from 1. Five seconds
	 * is enough for the scan and the connection.
	 */
	private void connectBonded() {
		wrist.setBonded(true);
		PulseBtSmartManager.searchAndConnect();
		wrist.advertise(-60);
		idle(5000);
		assertEquals(List.of(CONNECTED), QtSide.calls);
	}

	@Test
	public void searchAndConnectConnectsTheBondedDevice() {
		connectBonded();
	}

	@Test
	public void sendDataWritesOnePacketAtATime() {
		connectBonded();

		PulseBtSmartManager.sendData(new byte[] {1});
		PulseBtSmartManager.sendData(new byte[] {2});
		// After 80 ms only the first packet has arrived, and the second follows in the next 80 ms,
		// so writes go out one at a time.
		idle(80);
		assertEquals(1, wrist.received.size());
		idle(80);
		assertArrayEquals(new byte[] {2}, wrist.received.get(1));
	}

	@Test
	public void aPacketThatCouldNotBeWrittenHoldsNoneBack() {
		// Sent with no connection. Afterwards the first packet the device gets is {1}, so {9} was
		// not kept in the queue.
		PulseBtSmartManager.sendData(new byte[] {9});
		idle(80);
		connectBonded();

		PulseBtSmartManager.sendData(new byte[] {1});
		idle(80);

		assertArrayEquals(new byte[] {1}, wrist.received.get(0));
	}

	@Test
	public void notificationsReachTheQtSide() {
		connectBonded();

		wrist.sendNotification(new byte[] {7, 8});
		idle(0);

		assertEquals("packetReceived([7, 8])", QtSide.calls.get(1));
	}

	@Test
	public void reconnectDeviceClosesAndSearchesAgain() {
		connectBonded();

		PulseBtSmartManager.reconnectDevice();
		// idle(0) runs what is due without moving the clock. The disconnect is reported at once,
		// and a device advertising 5 s later still gets connected.
		idle(0);
		assertEquals("deviceDisconnected()", QtSide.calls.get(1));
		idle(5000);
		wrist.advertise(-60);
		idle(5000);

		assertEquals(CONNECTED, QtSide.calls.get(2));
	}

	@Test
	public void pairedDevicesAreFoundAndForgotten() {
		assertFalse(PulseBtSmartManager.hasDevicePaired());
		wrist.setBonded(true);
		assertTrue(PulseBtSmartManager.hasDevicePaired());

		PulseBtSmartManager.forgetPairedDevices();

		assertEquals(BluetoothDevice.BOND_NONE, wrist.device.getBondState());
	}

	@Test
	public void watchdogSearchesAgainForASilentConnection() {
		connectBonded();

		// 55 s with no traffic is enough for the watchdog to report the loss and scan again.
		idle(55000);

		assertTrue(scanning());
		assertEquals("deviceDisconnected()", QtSide.calls.get(1));
	}

	@Test
	public void watchdogLeavesAConnectionWithTrafficAlone() {
		connectBonded();

		// A notification every 5 s over 60 s keeps the connection.
		for (int second = 0; second < 60; second += 5) {
			wrist.sendNotification(new byte[] {1});
			idle(5000);
		}

		assertFalse(scanning());
		assertFalse(QtSide.calls.contains("deviceDisconnected()"));
	}

	@Test
	public void theLinkEndsByDisconnectOrByTheDevice() {
		connectBonded();
		PulseBtSmartManager.disconnect();
		// Unlike reconnect and the watchdog, disconnect starts no new scan, even 10 s later.
		idle(10000);
		assertEquals("deviceDisconnected()", QtSide.calls.get(1));
		assertFalse(scanning());

		PulseBtSmartManager.searchAndConnect();
		wrist.advertise(-60);
		idle(5000);
		wrist.dropLink();
		idle(0);
		assertEquals(Arrays.asList(CONNECTED, "deviceDisconnected()", CONNECTED, "deviceDisconnected()"), QtSide.calls);
	}

	@Test
	public void aBondedDeviceThatTheScanSawWins() {
		WristDevice stronger = device("00:11:22:33:44:66");
		wrist.setBonded(true);
		PulseBtSmartManager.searchAndConnect();
		// A bonded device that advertised wins over a stronger unbonded one: -80 beats -40.
		stronger.advertise(-40);
		wrist.advertise(-80);
		idle(5000);

		assertEquals(List.of(CONNECTED), QtSide.calls);
	}

	@Test
	public void aBondedDeviceThatTheScanMissedGivesNotFound() {
		WristDevice other = device("00:11:22:33:44:66");
		wrist.setBonded(true);
		PulseBtSmartManager.searchAndConnect();
		// Only an unbonded device advertised, and with a bond present it is not taken.
		other.advertise(-40);
		idle(5000);

		assertEquals(List.of("deviceNotFound()"), QtSide.calls);
	}

	@Test
	public void nothingSuitableGivesNotFound() {
		// A bonded classic-only device and an LE device with another name both fail to qualify.
		new WristDevice("00:11:22:33:44:77", "MelnoVel", BluetoothDevice.DEVICE_TYPE_CLASSIC, 0x0704).setBonded(true);
		WristDevice otherName = new WristDevice("00:11:22:33:44:66", "Other", BluetoothDevice.DEVICE_TYPE_LE, 0x0704);
		PulseBtSmartManager.searchAndConnect();
		otherName.advertise(-40);
		idle(5000);

		assertEquals(List.of("deviceNotFound()"), QtSide.calls);
	}

	@Test
	public void theStrongestUnbondedDeviceGetsThePairingPacket() {
		WristDevice weaker = device("00:11:22:33:44:66");
		PulseBtSmartManager.searchAndConnect();
		weaker.advertise(-80);
		wrist.advertise(-50);
		idle(5000);
		// The extra 80 ms, the write pacing seen above, lets the packet go out.
		idle(80);

		// The unbonded device at -50 gets the pairing packet, not the one at -80.
		assertArrayEquals(new byte[] {2, 0, 0, 0}, wrist.received.get(0));
		assertTrue(weaker.received.isEmpty());
		wrist.dropLink();
		idle(0);
		// The pairing link reports nothing to the Qt side, not even when it drops.
		assertTrue(QtSide.calls.isEmpty());
	}
}
