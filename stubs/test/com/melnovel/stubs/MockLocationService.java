/*
 * Stand-in for Android's mock-location service, which Robolectric lacks: its LocationManager keeps
 * nothing that setTestProviderLocation sets. Here each fix is handed on as a phone would, so that it
 * reaches getLastKnownLocation and the provider's listeners (robolectric.properties sets it up).
 */
package com.melnovel.stubs;

import android.location.Location;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class MockLocationService extends ShadowLocationManager {
	@Implementation
	protected void setTestProviderLocation(String provider, Location location) {
		// Unlike Android, no addTestProvider call is needed first; the fix is simply passed on.
		simulateLocation(provider, location);
	}
}
