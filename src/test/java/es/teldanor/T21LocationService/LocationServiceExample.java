/*
 * Runs the location service under Robolectric and prints every fix its update listener is told
 * about, with the provider and whether the fix was taken. The listener is set before the service
 * starts, so any report made while starting reaches it. The service starts with a distance extra
 * of 10, then four fixes are delivered through the shadow LocationManager, alternating GPS and
 * network with varying latitude and accuracy. Each fix waits six simulated seconds and is followed
 * by an idle so its callbacks run in order, and the service is destroyed at the end.
 */
package es.teldanor.T21LocationService;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * An app's part, with Robolectric as the Android host: run with
 * mvn test -Dtest=LocationServiceExample
 */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceExample {

	@Test
	public void run() {
		T21LocationService.setUpdateListener(new LocationServiceListener() {
			public void updateLocation(Location location) {}
			public void updateLocation(Location location, String provider) {}
			// Only this three-argument overload prints; the other two ignore their calls.
			public void updateLocation(Location location, String provider, Boolean takeIt) {
				System.out.println(provider + " taken=" + takeIt + " lat=" + location.getLatitude() + " lon=" + location.getLongitude());
			}
		});
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), T21LocationService.class);
		intent.putExtra(T21LocationService.INTENT_EXTRA_DISTANCE, 10);
		// create() runs onCreate and startCommand(0, 1) runs onStartCommand with no flags and
		// start id 1, so location updates are requested before any fix is simulated.
		ServiceController<T21LocationService> service = Robolectric.buildService(T21LocationService.class, intent).create().startCommand(0, 1);

		ShadowLocationManager locationManager = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
		double[] latitudes = {40.4168, 40.4172, 40.4180, 40.41805};
		float[] accuracies = {30, 10, 20, 50};
		for (int i = 0; i < providers.length; i++) {
			// Advancing the main looper six seconds first lets each fix arrive after the requests'
			// minimum time since the previous one.
			ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
			Location location = new Location(providers[i]);
			location.setLatitude(latitudes[i]);
			location.setLongitude(-3.7038);
			location.setAccuracy(accuracies[i]);
			location.setTime(System.currentTimeMillis());
			location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			locationManager.simulateLocation(location);
			// Draining the looper runs the delivered fix's callbacks before the next fix is built.
			ShadowLooper.idleMainLooper();
		}
		service.destroy();
	}
}
