/*
 * Checks the location service through its static listener and getters, with Robolectric's shadow
 * LocationManager standing in for the platform. Each test resets the service's static fix and
 * swaps in a listener that records "provider takeIt" strings. Services are started with a distance
 * extra, and fixes are fed through the shadow after six simulated seconds. Assertions then cover
 * the registered requests, the recorded reasons and the stored locations.
 */
package es.teldanor.T21LocationService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class T21LocationServiceTest {

	/**
	 * Holds reports in arrival order, so tests can compare the exact sequence of reasons.
	 */
	private final List<String> reports = new ArrayList<String>();
	private ShadowLocationManager locationManager;

	@Before
	public void setUp() {
		// The service keeps its fix in a static field that outlives a test, so it is cleared
		// before each one.
		T21LocationService.myLocation = null;
		T21LocationService.setUpdateListener(new LocationServiceListener() {
			public void updateLocation(Location location) {}
			public void updateLocation(Location location, String provider) {}
			public void updateLocation(Location location, String provider, Boolean takeIt) {
				reports.add(provider + " " + takeIt);
			}
		});
		locationManager = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
	}

	/**
	 * create() runs before startCommand(), so setup happens before the intent is read.
	 */
	private ServiceController<T21LocationService> start(Intent intent) {
		return Robolectric.buildService(T21LocationService.class, intent).create().startCommand(0, 1);
	}

	private ServiceController<T21LocationService> start(int distance) {
		return start(new Intent(RuntimeEnvironment.getApplication(), T21LocationService.class)
				.putExtra(T21LocationService.INTENT_EXTRA_DISTANCE, distance));
	}

	/** Delivers a fix 6 s after the previous one, past the 5 s minimum time of every request. */
	private Location fix(String provider, double lat, float acc, long time) {
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(-3.7);
		location.setAccuracy(acc);
		location.setTime(time);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		locationManager.simulateLocation(location);
		ShadowLooper.idleMainLooper();
		return location;
	}

	/**
	 * Requires exactly one request per provider; a duplicate registration or a removed one makes
	 * size() differ from 1.
	 */
	private void assertRequest(String provider, long interval, float distance) {
		List<LocationRequest> requests = locationManager.getLocationRequests(provider);
		assertEquals(1, requests.size());
		assertEquals(interval, requests.get(0).getIntervalMillis());
		assertEquals(distance, requests.get(0).getMinUpdateDistanceMeters(), 0);
	}

	/**
	 * The returned list fills as passive fixes arrive, so callers read it after delivering fixes.
	 */
	private List<Location> requestPassiveUpdates() {
		final List<Location> passive = new ArrayList<Location>();
		T21LocationService.requestPassiveLocationUpdates(new T21LocationService.OnPassiveUpdatesListener() {
			public void onPassiveUpdate(Location loc) {
				passive.add(loc);
			}
		});
		return passive;
	}

	@Test
	public void startRequestsUpdatesAtTheDistanceAndReportsTheCachedNetworkFix() {
		// An empty network fix stored as last known becomes the first fix the service reports at
		// start.
		Location cached = new Location(LocationManager.NETWORK_PROVIDER);
		locationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, cached);
		start(50);
		assertRequest(LocationManager.GPS_PROVIDER, 5000, 50);
		assertRequest(LocationManager.NETWORK_PROVIDER, 5000, 50);
		assertEquals(Arrays.asList("FIRST true"), reports);
		assertSame(cached, T21LocationService.getLastKnowLocation());
	}

	@Test
	public void startFromAnIntentWithoutExtrasUsesNoDistance() {
		ServiceController<T21LocationService> service = start(new Intent(RuntimeEnvironment.getApplication(), T21LocationService.class));
		assertRequest(LocationManager.GPS_PROVIDER, 5000, 0);
		assertRequest(LocationManager.NETWORK_PROVIDER, 5000, 0);
		fix(LocationManager.GPS_PROVIDER, 40.0, 10, 1000);
		assertEquals(Arrays.asList("FIRST true"), reports);
		// A restart by the system passes a null Intent.
		service.destroy();
		// The controller always supplies an intent, so onStartCommand is called directly to pass
		// null, and the requests must still use distance 0.
		Robolectric.buildService(T21LocationService.class).create().get().onStartCommand(null, 0, 2);
		assertRequest(LocationManager.GPS_PROVIDER, 5000, 0);
	}

	@Test
	public void fixesAreJudgedWithTheirReason() {
		start(0);
		fix(LocationManager.GPS_PROVIDER, 40.000, 20, 1000);
		fix(LocationManager.GPS_PROVIDER, 40.001, 10, 2000);
		fix(LocationManager.GPS_PROVIDER, 40.002, 15, 3000);
		fix(LocationManager.NETWORK_PROVIDER, 40.003, 15, 4000);
		fix(LocationManager.GPS_PROVIDER, 40.003, 15, 5000);
		// This fix is stamped 5000 - 121000 = -116000 ms, 121 s before the previous one at 5000
		// ms, and is expected to be rejected as "S:OLD".
		fix(LocationManager.GPS_PROVIDER, 40.004, 15, 5000 - 121000);
		// A 500 m accuracy with a newer time than the previous fix is still expected to be taken,
		// reported as "S:NEW".
		fix(LocationManager.GPS_PROVIDER, 40.005, 500, 5000);
		assertEquals(Arrays.asList("FIRST true", "MA true", "N&!SLA true", "Final false", "EQUALS false",
				"S:OLD false", "S:NEW true"), reports);
	}

	@Test
	public void lastKnownKeepsTheTakenFixAndLastUpdatedTheNewest() {
		assertNull(T21LocationService.getLastUpdatedLocation());
		start(100);
		Location taken = fix(LocationManager.GPS_PROVIDER, 40.0, 20, 1000);
		// Moving from 40.0 to 40.0005 degrees of latitude is about 55 m, under the 100 m distance,
		// so this fix is expected to be rejected as "TO_CLOSE" even with better accuracy.
		Location tooClose = fix(LocationManager.NETWORK_PROVIDER, 40.0005, 5, 2000);
		assertEquals(Arrays.asList("FIRST true", "TO_CLOSE false"), reports);
		assertEquals(taken, T21LocationService.getLastKnowLocation());
		// The rejected fix still becomes the last updated location, while the last known location
		// stays on the taken one.
		assertEquals(tooClose, T21LocationService.getLastUpdatedLocation());
	}

	@Test
	public void mockFixIsReportedAndKept() {
		Location mock = new Location("test");
		// Setting a fix directly, with no service started, is expected to report it with reason
		// "MOCK".
		T21LocationService.setLastKnowLocation(mock);
		assertEquals(Arrays.asList("MOCK true"), reports);
		assertSame(mock, T21LocationService.getLastKnowLocation());
	}

	@Test
	public void accuracyIsDecreasedAndIncreasedAgain() {
		start(50);
		// After decreasing, GPS has no request and network polls every 30000 ms at 100 m.
		// Increasing restores both at 5000 ms and the started distance of 50.
		T21LocationService.decreaseAccuracy();
		assertTrue(locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		assertRequest(LocationManager.NETWORK_PROVIDER, 30000, 100);
		T21LocationService.increaseAccuracy();
		assertRequest(LocationManager.GPS_PROVIDER, 5000, 50);
		assertRequest(LocationManager.NETWORK_PROVIDER, 5000, 50);
	}

	@Test
	public void increaseAccuracyBeforeTheServiceOnlyLogs() {
		// Nothing is asserted; the test passes as long as the call throws nothing when no service
		// has been created.
		T21LocationService.increaseAccuracy();
	}

	@Test
	public void passiveFixesGoStraightToTheirListener() {
		start(0);
		List<Location> passive = requestPassiveUpdates();
		Location fix = fix(LocationManager.PASSIVE_PROVIDER, 40.0, 10, 1000);
		assertEquals(Arrays.asList(fix), passive);
		// A passive fix goes only to the passive listener and adds nothing to reports.
		assertTrue(reports.isEmpty());
		assertEquals(fix, T21LocationService.getLastPassiveLocation());
	}

	@Test
	public void stopEndsGpsNetworkAndPassiveUpdates() {
		ServiceController<T21LocationService> service = start(0);
		List<Location> passive = requestPassiveUpdates();
		// Destroying before any fix is sent means a fix on any provider must reach neither reports
		// nor the passive list.
		service.destroy();
		fix(LocationManager.GPS_PROVIDER, 40.0, 10, 1000);
		fix(LocationManager.NETWORK_PROVIDER, 41.0, 10, 1000);
		fix(LocationManager.PASSIVE_PROVIDER, 42.0, 10, 1000);
		assertTrue(reports.isEmpty());
		assertTrue(passive.isEmpty());
		assertTrue(locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		assertTrue(locationManager.getLocationRequests(LocationManager.PASSIVE_PROVIDER).isEmpty());
	}
}
