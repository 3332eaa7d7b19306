/*
 * Checks the fake GPS provider that PulseClient starts and stops. Fixes reach a GPS listener only
 * in test mode, and they replay the track's latitudes up to D and back. They stop on
 * stopFakeGpsProvider and come again on a new start. All time passes by idling the main looper.
 */
package com.melnovel.melnovel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FakeGpsTest {
	// The latitudes of workout.gpx, in order.
	private static final double A = 46.0569, B = 46.0570, C = 46.0571, D = 46.0572;

	@Test
	public void testModeReplaysTheTrackForwardAndBack() {
		PulseClient activity = Phone.launch(true);
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		List<Double> fixes = new ArrayList<>();
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, (Location l) -> fixes.add(l.getLatitude()),
				Looper.getMainLooper());

		PulseClient.startFakeGpsProvider();
		ticks(3);
		// Outside test mode, starting sends nothing for three seconds.
		assertEquals(List.of(), fixes);

		PulseClient.TESTMODE = true;
		PulseClient.startFakeGpsProvider();
		ticks(5);
		// One fix at start and one a second fits both counts: 5 s gives 6 fixes, and 2 s after the
		// restart gives 3.
		assertEquals(Arrays.asList(A, B, C, D, C, B), fixes);
		assertEquals(B, lm.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLatitude(), 0);

		PulseClient.stopFakeGpsProvider();
		ticks(3);
		assertEquals(6, fixes.size());

		PulseClient.startFakeGpsProvider();
		ticks(2);
		assertEquals(Arrays.asList(A, B, C, D, C, B, A, B, C), fixes);
	}

	/**
	 * Moves the main looper's clock and runs every message that falls due in that time.
	 */
	private static void ticks(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
	}
}
