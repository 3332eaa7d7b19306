package com.melnovel.melnovel;

/**
 * Native methods implemented on the Qt side; report pairing results or failure to Qt.
 */
public class PulsePairingCallbacks  {
    public native void qtDevicePaired(String deviceName, String deviceAddress, int bondState);
    public native void qtPairingError();
}
