/*
 * Stand-in for the Qt C++ side of the app, which implements the native methods of
 * PulseBtSmartCallbacks and PulsePairingCallbacks. robolectric.properties hands every such call
 * here in each Robolectric run; each is printed as one line and kept in calls.
 */
package com.melnovel.stubs;

import com.melnovel.melnovel.PulseBtSmartCallbacks;
import com.melnovel.melnovel.PulsePairingCallbacks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class QtSide {
	/** One line per call: the method's name and the values that it got, in their order. */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	private static void receive(String method, Object... values) {
		String list = Arrays.deepToString(values);
		String line = method + "(" + list.substring(1, list.length() - 1) + ")";
		System.out.println("Qt side: " + line);
		calls.add(line);
	}

	@Implements(PulseBtSmartCallbacks.class)
	public static class BtSmart {
		@Implementation
		protected void deviceConnected(String deviceAddr, String deviceName, int deviceClass) {
			receive("deviceConnected", deviceAddr, deviceName, deviceClass);
		}

		@Implementation
		protected void deviceDisconnected() {
			receive("deviceDisconnected");
		}

		@Implementation
		protected void packetReceived(byte[] btPayload) {
			receive("packetReceived", btPayload);
		}

		@Implementation
		protected void deviceNotFound() {
			receive("deviceNotFound");
		}
	}

	@Implements(PulsePairingCallbacks.class)
	public static class Pairing {
		@Implementation
		protected void qtDevicePaired(String deviceAddr, String deviceName, int deviceClass) {
			receive("qtDevicePaired", deviceAddr, deviceName, deviceClass);
		}

		@Implementation
		protected void qtPairingError() {
			receive("qtPairingError");
		}
	}
}
