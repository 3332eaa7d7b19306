/*
 * Declares native entry points that pass Bluetooth Smart connection events and received packets to
 * native code.
 */
package com.melnovel.melnovel;

public class PulseBtSmartCallbacks {
	public native void deviceConnected(String deviceAddr, String deviceName, int deviceClass);
	public native void deviceDisconnected();
	public native void packetReceived(byte [] btPayload);
	public native void deviceNotFound();
}
