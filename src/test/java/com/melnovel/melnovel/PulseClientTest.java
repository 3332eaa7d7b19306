/*
 * Checks the static helpers of PulseClient, each after Phone.launch. They cover the binding and
 * receiver set up at start, the LE check, location and Bluetooth state, and screen orientation.
 * They also cover the package query and sending the app to the background. Several read or change
 * the phone through Robolectric's shadows.
 */
package com.melnovel.melnovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;

import com.melnovel.stubs.WristDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PulseClientTest {
	@Test
	public void startBindsTheServiceAndRegistersItsReceiver() {
		PulseClient activity = Phone.launch(true);
		// Bonded after launch, so hasDevicePaired must read the adapter's bonds when it is called.
		new WristDevice("00:11:22:33:44:55", "MelnoVel", BluetoothDevice.DEVICE_TYPE_LE, 0x0704).setBonded(true);

		assertTrue(PulseBtSmartManager.hasDevicePaired());
		// Some receiver registered at start listens for the service's GATT-connected action.
		assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
				.anyMatch(r -> r.intentFilter.hasAction(PulseBtSmartService.ACTION_GATT_CONNECTED)));
	}

	@Test
	public void locationEnabledFollowsTheGpsProvider() {
		Phone.launch(true);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);

		// Only the GPS provider is changed, and the result follows it.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertFalse(PulseClient.locationEnabled());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertTrue(PulseClient.locationEnabled());
	}

	@Test
	public void enableBluetoothTurnsTheAdapterOn() {
		Phone.launch(true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Turned off after launch, which had turned it on.
		shadowOf(adapter).setEnabled(false);

		PulseClient.enableBluetooth();

		assertTrue(adapter.isEnabled());
	}

	@Test
	public void orientationFollowsTheQtSide() {
		PulseClient activity = Phone.launch(true);

		PulseClient.setLandscape();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		PulseClient.setPortrait();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}

	@Test
	public void bluetoothLeFeatureIsReported() {
		Phone.launch(true);

		assertTrue(PulseClient.hasBTLE());
		assertTrue(PulseBtSmartManager.isAvailable());
	}

	@Test
	public void withoutBluetoothLeNoServiceIsBound() {
		PulseClient activity = Phone.launch(false);
		new WristDevice("00:11:22:33:44:55", "MelnoVel", BluetoothDevice.DEVICE_TYPE_LE, 0x0704).setBonded(true);

		assertFalse(PulseClient.hasBTLE());
		assertFalse(PulseBtSmartManager.isAvailable());
		// Without LE nothing reports a pairing, even with a bonded LE device.
		assertFalse(PulseBtSmartManager.hasDevicePaired());
		assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void isAppInstalledAsksThePackageManager() {
		Phone.launch(true);

		// The app's own package is known to Robolectric's package manager, and a made-up one is
		// not.
		assertTrue(PulseClient.isAppInstalled(PulseClient.PACKAGE_NAME));
		assertFalse(PulseClient.isAppInstalled("com.example.absent"));
	}

	@Test
	public void sendAppToBackgroundStartsHomeOnlyInTestMode() {
		PulseClient activity = Phone.launch(true);

		PulseClient.sendAppToBackground();
		// Outside test mode no activity is started.
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Phone.launch resets TESTMODE, so setting it here does not carry into any test that
		// starts with launch.
		PulseClient.TESTMODE = true;
		PulseClient.sendAppToBackground();
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}
}
