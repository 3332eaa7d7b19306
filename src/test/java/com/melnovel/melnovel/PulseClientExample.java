/*
 * Runs one whole session through the static API, with no asserts. Five seconds of main looper time
 * covers the scan and connection, and 80 ms lets one write out. The last idle delivers the
 * notification, which QtSide prints as packetReceived.
 */
package com.melnovel.melnovel;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.melnovel.stubs.WristDevice;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Android launches PulseClient on a phone with Bluetooth LE, then the example goes on as
 * the Qt side would, with a bonded wrist device in range, and prints what came of it (the Qt side's
 * stand-in prints a line for each call that it gets).
 * Run it with: mvn -q test -Dtest=PulseClientExample
 */
@RunWith(RobolectricTestRunner.class)
public class PulseClientExample {
	@Test
	public void start() {
		PulseClient activity = Phone.launch(true);
		System.out.println("Started: " + activity.getComponentName().flattenToShortString());
		// Counts the application's bindService connections; PulseClientTest shows this is zero
		// without LE.
		System.out.println("Bluetooth LE: " + PulseClient.hasBTLE() + ", services bound: "
				+ shadowOf(activity.getApplication()).getBoundServiceConnections().size());

		WristDevice wrist = new WristDevice("00:11:22:33:44:55", "MelnoVel", BluetoothDevice.DEVICE_TYPE_LE, 0x0704);
		wrist.setBonded(true);
		PulseBtSmartManager.searchAndConnect();
		wrist.advertise(-50);
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);

		PulseBtSmartManager.sendData(new byte[] {1, 2, 3});
		shadowOf(Looper.getMainLooper()).idleFor(80, TimeUnit.MILLISECONDS);
		// Index 0 is this packet, since connecting to a bonded device writes none before it.
		System.out.println("The device received: " + Arrays.toString(wrist.received.get(0)));

		wrist.sendNotification(new byte[] {4, 5, 6});
		shadowOf(Looper.getMainLooper()).idle();
	}
}
