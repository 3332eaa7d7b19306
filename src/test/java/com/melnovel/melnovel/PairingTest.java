/*
 * Covers the pairing path, which answers the Qt side through qtDevicePaired or qtPairingError. A
 * discovery picks a device; with Bluetooth LE a pairing packet goes over RFCOMM, and without it a
 * bond is made first. It also checks the bond queries, unpairing and the test-mode wrist name.
 * discover plays the discovery broadcasts, and qtCalls waits for the answer from the background.
 */
package com.melnovel.melnovel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.melnovel.stubs.QtSide;
import com.melnovel.stubs.WristDevice;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
	/**
	 * 1796 is 0x0704, the class that device() gives every WristDevice.
	 */
	private static final String PAIRED = "qtDevicePaired(00:11:22:33:44:55, MelnoVel, 1796)";

	private static WristDevice device(String address, String name) {
		return new WristDevice(address, name, BluetoothDevice.DEVICE_TYPE_DUAL, 0x0704);
	}

	/** The pairing thread answers the Qt side from the background. */
	private static List<String> qtCalls() throws InterruptedException {
		// Polls up to 100 times, 50 ms apart, so about 5 s at most. It returns as soon as any call
		// is recorded, even if more would follow.
		for (int i = 0; i < 100 && QtSide.calls.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return QtSide.calls;
	}

	private static void discover(WristDevice... found) {
		PulseClient.pairMelnoVelDevice();
		WristDevice.discoveryStarted();
		short rssi = -90;
		for (WristDevice device : found) {
			// The RSSI rises by 10 for each device: -80, -70, -60, so the last device passed is
			// the strongest.
			device.found(rssi += 10);
		}
		WristDevice.discoveryFinished();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pairingConnectsToTheStrongestDeviceFound() throws Exception {
		Phone.launch(true);
		WristDevice wrist = device("00:11:22:33:44:55", "MelnoVel");

		// The wrist is found last, at -60, ahead of the other MelnoVel at -80.
		discover(device("00:11:22:33:44:66", "MelnoVel"), device("00:11:22:33:44:77", "Other"), wrist);

		assertEquals(List.of(PAIRED), qtCalls());
		assertArrayEquals(new byte[] {2, 0, 0, 0}, wrist.rfcommReceived());
	}

	@Test
	public void withoutBluetoothLePairingBonds() throws Exception {
		Phone.launch(false);
		WristDevice wrist = device("00:11:22:33:44:55", "MelnoVel");

		discover(wrist);
		assertEquals(BluetoothDevice.BOND_BONDED, wrist.device.getBondState());
		// A bond answer for another device gives no call; only the wrist's answer gives PAIRED.
		device("00:11:22:33:44:66", "Other").answerBond(true);
		wrist.answerBond(true);

		assertEquals(List.of(PAIRED), qtCalls());
	}

	@Test
	public void aFailedBondOrNoDeviceFoundIsAPairingError() throws Exception {
		Phone.launch(false);
		WristDevice wrist = device("00:11:22:33:44:55", "MelnoVel");
		discover(wrist);
		wrist.answerBond(false);
		assertEquals(List.of("qtPairingError()"), qtCalls());

		// Cleared here because qtCalls returns as soon as the list is not empty.
		QtSide.calls.clear();
		discover(device("00:11:22:33:44:66", "Other"));
		assertEquals(List.of("qtPairingError()"), qtCalls());
	}

	@Test
	public void isMelnoVelDevicePairedSeesTheBond() {
		Phone.launch(true);
		WristDevice wrist = device("00:11:22:33:44:55", "MelnoVel");
		assertFalse(PulseClient.isMelnoVelDevicePaired());

		wrist.setBonded(true);

		assertTrue(PulseClient.isMelnoVelDevicePaired());
	}

	@Test
	public void unpairRemovesTheBond() {
		Phone.launch(true);
		WristDevice wrist = device("00:11:22:33:44:55", "MelnoVel");
		wrist.setBonded(true);

		PulseClient.unpairMelnoVelDevice();

		assertEquals(BluetoothDevice.BOND_NONE, wrist.device.getBondState());
	}

	@Test
	public void testModeNamesTheWristDevice() {
		Phone.launch(true);
		device("00:11:22:33:44:55", "TestWrist").setBonded(true);

		// Outside test mode the name is not taken, so the bonded TestWrist does not count.
		PulseClient.setTestWristDeviceName("TestWrist");
		assertFalse(PulseClient.isMelnoVelDevicePaired());

		PulseClient.TESTMODE = true;
		PulseClient.setTestWristDeviceName("TestWrist");
		assertTrue(PulseClient.isInTestMode());
		assertEquals("TestWrist", PulseClient.getWristDeviceName());
		assertTrue(PulseClient.isMelnoVelDevicePaired());
	}
}
