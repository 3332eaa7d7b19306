/*
 * Resets the static state that tests share: TESTMODE, the test wrist name and the recorded Qt
 * calls. It sets the LE feature and an enabled adapter, then creates the service and registers its
 * binder. Only then does it set up the activity, so that a bindService during setup gets that
 * binder. The final idle runs what setup queued on the main looper.
 */
package com.melnovel.melnovel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.melnovel.stubs.QtSide;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host's part: a new app process on a phone with Bluetooth on, where Android starts PulseClient and binds
 * the real PulseBtSmartService through its own binder.
 */
class Phone {
	static PulseClient launch(boolean bluetoothLe) {
		PulseClient.TESTMODE = false;
		PulseClient.testWristDeviceName = PulseClient.DEFAULT_WRIST_DEVICE_BT_NAME;
		QtSide.calls.clear();
		Application app = RuntimeEnvironment.getApplication();
		// Set before setup, since launch(false) must leave no service bound.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bluetoothLe);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		PulseBtSmartService service = Robolectric.buildService(PulseBtSmartService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PulseBtSmartService.class),
				service.onBind(null));
		PulseClient activity = Robolectric.buildActivity(PulseClient.class,
				app.getPackageManager().getLaunchIntentForPackage(PulseClient.PACKAGE_NAME)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}
}
