/*
 * Receives pairing outcomes: the paired device's address, name and class, or a failure.
 */
package com.melnovel.melnovel;

public interface PulseBluetoothCB {
	public void qtDevicePairedWrapper(String deviceAddr, String deviceName, int bluetoothClass);
	public void qtPairingErrorWrapper();
}
