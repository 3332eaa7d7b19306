/*
 * Declares two native methods that report either a paired device or a pairing failure.
 */
package com.melnovel.melnovel;

public class PulsePairingCallbacks  {
    public native void qtDevicePaired(String deviceAddr, String deviceName, int deviceClass);
    public native void qtPairingError();
}
