/*
 * Runs an Android started service that keeps one shared T21MyLocation helper in static fields, so
 * other code reaches it through static methods without binding. onCreate builds the helper,
 * onStart registers GPS and network updates using the distance extra, and onDestroy removes them.
 * Each fix the helper reports reaches locationResult, which logs it, stores it as the last known
 * location when it was accepted, and forwards it to the static listener. Until onCreate has run
 * there is no helper, and getLastUpdatedLocation returns null.
 */
package es.teldanor.T21LocationService;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.util.Log;

public class T21LocationService extends Service {

	private static final String CLASS_NAME = T21LocationService.class.getSimpleName();
	public static final String INTENT_EXTRA_DISTANCE = "distance";

	/**
	 * Must be set through setUpdateListener before setLastKnowLocation is called, because that
	 * method dereferences it without a check.
	 */
	public static LocationServiceListener LOCATION_UPDATE_LISTENER;
	/**
	 * Created in onCreate, so it is null until the service has been created; every static method
	 * below goes through it.
	 */
	static T21MyLocation myLocation;

	/**
	 * Holds only fixes that were accepted (takeIt true) or injected, unlike
	 * getLastUpdatedLocation, which returns the helper's latest fix whether accepted or not.
	 */
	private static Location	lastKnowLocation;// Too keep historic of last location
	public static Location getLastKnowLocation() {
		return lastKnowLocation;
	}

    public static Location getLastUpdatedLocation() {
        if (myLocation == null) {
            return null;
        }
        return myLocation.getActualLocation();
    }


	/**
	 * Injects a fix as if it were accepted, reporting it to the listener with the provider label
	 * MOCK and takeIt true.
	 */
	public static void setLastKnowLocation(Location location) {
		lastKnowLocation = location;
		LOCATION_UPDATE_LISTENER.updateLocation(lastKnowLocation, "MOCK", true);
	}

	@Override
	public void onCreate() {
		Log.d(T21LocationConstants.LOG_TAG, CLASS_NAME+" onCreate");

		myLocation = new T21MyLocation();
	}

	public static void setUpdateListener(LocationServiceListener listenerCallback) {
		LOCATION_UPDATE_LISTENER = listenerCallback;
	}

	/**
	 * The catch turns the NullPointerException raised before the service exists into a warning.
	 */
	public static void increaseAccuracy() {
		Log.d(T21LocationConstants.LOG_TAG, CLASS_NAME+" Increasing accuracy");
		try {
			myLocation.increaseAccuracy();
		}catch (Exception e) {
			Log.w(T21LocationConstants.LOG_TAG, CLASS_NAME+" Not able to Increasing accuracy");
		}
	}

	public static void decreaseAccuracy() {
		Log.d(T21LocationConstants.LOG_TAG, CLASS_NAME+" Decreasing accuracy");
		myLocation.decreaseAccuracy();
	}

	/**
	 * Every reported fix, accepted or not, is forwarded with the helper's reason label; takeIt
	 * only decides whether it replaces lastKnowLocation.
	 */
	public T21MyLocation.LocationResult locationResult = new T21MyLocation.LocationResult() {

		@Override
		public void gotLocation(Location location, String reason, Long timeFromLastUpdate, boolean takeIt) {
			if (location != null) {
				String msg="";
				msg+= "\nFlag"+reason;
				msg+= "\nProvider "+location.getProvider();
				// Long division gives whole seconds, e.g. 4500 ms logs as 4.
				msg+= "\nLast update was "+timeFromLastUpdate/1000+" sec ago ";
				msg+= "\nAlt "+location.getAltitude();
				msg+= "\nLat "+location.getLatitude();
				msg+= "\nLon "+location.getLongitude();
				msg+= "\nAcc "+location.getAccuracy();
				Log.d(T21LocationConstants.LOG_TAG, CLASS_NAME+msg);
			}
			// The empty catch stops an exception from the listener, or a null listener, from
			// escaping into the helper's location callbacks.
			try {
				if (takeIt) {
					lastKnowLocation = location;

	    		}
				LOCATION_UPDATE_LISTENER.updateLocation(location,reason, takeIt);
			} catch (Exception e) {}
		}
	};

	/**
	 * Both passive methods use the helper's LocationManager, which only exists once onStart has
	 * run getLocation.
	 */
	public static Location getLastPassiveLocation() {
	    return myLocation.getLastPassiveLocation();
	}
	public static void requestPassiveLocationUpdates(OnPassiveUpdatesListener listener) {
	    myLocation.requestPassiveUpdates(listener);
	}
	public interface OnPassiveUpdatesListener {
	    public void onPassiveUpdate(Location loc);
	}


	@Override
	public void onStart(Intent intent, int startid) {
		super.onStart(intent, startid);

		Log.d(T21LocationConstants.LOG_TAG, CLASS_NAME+" My Service Started");
		// The distance extra is the minimum number of metres between updates, and 0 when the key
		// is absent or a restart by the system passes a null intent.
		if (!myLocation.getLocation(this, locationResult, intent == null ? 0 : intent.getIntExtra(INTENT_EXTRA_DISTANCE,0))) {
			Log.w(T21LocationConstants.LOG_TAG, CLASS_NAME+" No providers available");

		}
	}

	/**
	 * Removes the GPS, network and passive registrations, so no further fixes reach locationResult
	 * after the service ends.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d(T21LocationConstants.LOG_TAG, CLASS_NAME+" My Service Destroy");
		myLocation.stopRequests();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is only started.
		return null;
	}


}
