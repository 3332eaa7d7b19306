/*
 * Declares the Bluetooth Smart operations that PulseBtSmartManager forwards to its bound service:
 * sending, connecting, pairing and availability.
 */
package com.melnovel.melnovel;

public interface IBtSmart {
	abstract void sendDataImpl(byte [] data);
	abstract void reconnectDeviceImpl();
	abstract boolean hasDevicePairedImpl();
	abstract void forgetPairedDevicesImpl();
	abstract void disconnectImpl();
	abstract boolean isAvailableImpl();	
	abstract void searchAndConnectImpl();
}
