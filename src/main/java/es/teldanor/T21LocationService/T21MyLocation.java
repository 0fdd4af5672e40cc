/*
 * Wraps Android's LocationManager to collect GPS and network fixes, judge them, and report each
 * one through a LocationResult callback. getLocation must run first: it stores the callback and
 * minimum distance, gets the manager, seeds with the last cached network fix and registers both
 * listeners. Every GPS or network fix goes through validateLocation, which asks isBetterLocation
 * whether to take it, vetoes fixes closer than the minimum distance, and replaces actualLocation
 * before reporting. The passive listener skips this path and hands raw fixes to a separate
 * listener. The accuracy methods re-register the listeners with different intervals and distances.
 */
package es.teldanor.T21LocationService;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import java.util.Timer;

public class T21MyLocation {

	static final String CLASS_NAME = T21MyLocation.class.getSimpleName();

	Timer timer1;
	LocationManager lm;
	/**
	 * Set by getLocation before the seed fix is validated; validateLocation calls it for every
	 * fix.
	 */
	LocationResult locationResult;
	boolean gps_enabled = false;
	boolean network_enabled = false;
	/**
	 * The most recent fix passed to validateLocation, accepted or not; both isBetterLocation and
	 * the distance check compare new fixes against it.
	 */
	private Location actualLocation = null;
	private T21LocationService.OnPassiveUpdatesListener mPassiveListener;

	/**
	 * timeInitial marks the previous report (or the getLocation call), and
	 * timeFromLastLocationChanged is the gap in ms between the last two.
	 */
	Long timeInitial;
	/**
	 * Assigned at the end of getLocation, after the seed fix is validated; on a first call
	 * actualLocation is still null there, so the distance check short-circuits without reading it.
	 */
	Integer minDist;
	Long timeFromLastLocationChanged;

	public boolean getLocation(Context context, LocationResult result, Integer minDistance) {

		Log.v(T21LocationConstants.LOG_TAG, CLASS_NAME+" getLocation()");

		// Both start at now, so the first report's gap is measured from this call.
		timeInitial = timeFromLastLocationChanged = System.currentTimeMillis();

		this.locationResult = result;

		if (lm == null) {
			lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}
		// Validating the cached network fix at once lets the callback receive a location before
		// any provider update arrives.
		Location currentNetworkLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (currentNetworkLocation != null) {
			validateLocation(currentNetworkLocation);
		}
		// Requests updates no more often than every 5000 ms and only after a move of minDistance
		// metres.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, minDistance, locationListenerGps);
		lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, minDistance, locationListenerNetwork);
		this.minDist = minDistance;
		return true;
	}


	/**
	 * Reads the passive provider's cached fix without registering anything.
	 */
	public Location getLastPassiveLocation() {
	    return lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

	}

	public void requestPassiveUpdates(T21LocationService.OnPassiveUpdatesListener listener) {
	    mPassiveListener = listener;
	    // Passive fixes, at 5000 ms and 1 metre thresholds, go straight to mPassiveListener
	    // without passing through validateLocation.
	    lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 5000, 1, locationListenerPassive);
	}

	/**
	 * Removes both listeners and registers them again with the getLocation settings, undoing
	 * decreaseAccuracy; each step has its own catch, so one failing call does not skip the rest.
	 */
	public void increaseAccuracy() {
		Log.i(T21LocationConstants.LOG_TAG, CLASS_NAME+" Increasing accuracy");
		try {lm.removeUpdates(locationListenerGps); }catch (Exception e) {}
		try { lm.removeUpdates(locationListenerNetwork); }catch (Exception e) {}
		try { lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, minDist, locationListenerGps); }catch (Exception e) {}
		try { lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, minDist, locationListenerNetwork); }catch (Exception e) {}
	}

	/**
	 * Drops GPS and keeps only the network provider at 30000 ms and twice the minimum distance,
	 * e.g. 50 m becomes 100 m.
	 */
	public void decreaseAccuracy() {
		Log.i(T21LocationConstants.LOG_TAG, CLASS_NAME+" Decreasing accuracy");
		try {lm.removeUpdates(locationListenerGps); }catch (Exception e) {}
		try { lm.removeUpdates(locationListenerNetwork); }catch (Exception e) {}
		try {
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000, minDist*2, locationListenerNetwork);
		}catch (Exception e) {}
	}

	LocationListener locationListenerPassive = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            switch (status) {
            case LocationProvider.OUT_OF_SERVICE:
                Log.i(T21LocationConstants.LOG_TAG, CLASS_NAME+" Passive out of service");
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                Log.i(T21LocationConstants.LOG_TAG, CLASS_NAME+" Passive temporarily unavailable");
                break;
            case LocationProvider.AVAILABLE:
                Log.i(T21LocationConstants.LOG_TAG, CLASS_NAME+" Passive available again");
                break;
            }
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onLocationChanged(Location location) {
            Log.i(T21LocationConstants.LOG_TAG, CLASS_NAME+" Passive new Location");
            // mPassiveListener is assigned in requestPassiveUpdates before this listener is
            // registered, so it is set whenever a fix arrives here.
            mPassiveListener.onPassiveUpdate(location);
        }
	};

	/**
	 * Status changes are only logged and provider enable or disable events are ignored; each fix
	 * goes to validateLocation, as in the network listener below.
	 */
	LocationListener locationListenerGps = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
				Log.i(T21LocationConstants.LOG_TAG, CLASS_NAME+" GPS out of service");
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				Log.i(T21LocationConstants.LOG_TAG, CLASS_NAME+" GPS temporarily unavailable");
				break;
			case LocationProvider.AVAILABLE:
				Log.i(T21LocationConstants.LOG_TAG, CLASS_NAME+" GPS available again");
				break;
			}
		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onLocationChanged(Location location) {
			Log.i(T21LocationConstants.LOG_TAG, CLASS_NAME+" Gps new Location");
			validateLocation(location);
		}
	};

	LocationListener locationListenerNetwork = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
				Log.i(T21LocationConstants.LOG_TAG, CLASS_NAME+" Network out of service");
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				Log.i(T21LocationConstants.LOG_TAG, CLASS_NAME+" Network temporarily unavailable");
				break;
			case LocationProvider.AVAILABLE:
				Log.i(T21LocationConstants.LOG_TAG, CLASS_NAME+" Network available again");
				break;
			}
		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onLocationChanged(Location location) {
			Log.i(T21LocationConstants.LOG_TAG, CLASS_NAME+" Network new Location");
			validateLocation(location);
		}

	};

	/**
	 * Every fix is reported and becomes actualLocation whatever the decision; takeIt only tells
	 * the callback whether to adopt it.
	 */
	private void validateLocation(Location location) {
		boolean takeIt = isBetterLocation(location, actualLocation);
		// A fix closer than minDist metres to the previous one is refused even if isBetterLocation
		// accepted it, and reason becomes TO_CLOSE; e.g. minDist 20 and a 12 m move gives false,
		// while minDist 0 never triggers.
		if (actualLocation != null && actualLocation.distanceTo(location) < minDist) {
			takeIt = false;
        	reason = "TO_CLOSE";
        	Log.v(T21LocationConstants.LOG_TAG, CLASS_NAME+" NEW LOCATION TO CLOSE");
		}
    	Log.v(T21LocationConstants.LOG_TAG, CLASS_NAME+" NEW LOCATION = TRUE");
		actualLocation = location;
		long timenow = System.currentTimeMillis();
		// The gap runs from the previous report, not the previous accepted fix; e.g. reports at
		// 1000 and 6500 ms give 5500.
		timeFromLastLocationChanged = timenow-timeInitial;
		timeInitial = timenow;
    	locationResult.gotLocation(actualLocation, reason, timeFromLastLocationChanged, takeIt);
	}


	/** Determines whether one Location reading is better than the current Location fix
	  * @param location  The new Location that you want to evaluate
	  * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	  */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
	    // Besides the boolean, each branch stores a short label in the static reason field, which
	    // validateLocation passes on to the callback.
	    if (currentBestLocation == null) {
	        // A new location is always better than no location
	        Log.i(T21LocationConstants.LOG_TAG, CLASS_NAME+" :::: RESULT :::: currentBestLocation == null");
	        reason = "FIRST";
	        return true;
	    }

	    // check is the Same Location.
	    Boolean _this_location_its_already_saved = ( currentBestLocation.getLatitude() == location.getLatitude() &&
	    		currentBestLocation.getLongitude() == location.getLongitude() );

	    // Exact coordinate equality refuses the fix regardless of time or accuracy, so a repeated
	    // cached fix is not taken.
	    if ( _this_location_its_already_saved ) {
	    	Log.w(T21LocationConstants.LOG_TAG, CLASS_NAME+" :::: RESULT :::: there Equal");
	        reason = "EQUALS";
	    	return false;
	    }

	    // Check whether the new location fix is newer or older
	    long timeDelta = location.getTime() - currentBestLocation.getTime();
	    // TWO_MINUTES is 120000 ms; e.g. a fix timed 150000 ms after the current one is taken at
	    // once, and one 150000 ms before it is refused.
	    boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
	    boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
	    boolean isNewer = timeDelta > 0;

	    // If it's been more than two minutes since the current location, use the new location because the user has likely moved
	    if (isSignificantlyNewer) {
	    	Log.i(T21LocationConstants.LOG_TAG, CLASS_NAME+" :::: RESULT :::: isSignificantlyNewer");
	        reason = "S:NEW";
	        return true;
	    // If the new location is more than two minutes older, it must be worse
	    } else if (isSignificantlyOlder) {
	    	Log.w(T21LocationConstants.LOG_TAG, CLASS_NAME+" :::: RESULT :::: isSignificantlyOlder");
	        reason = "S:OLD";
	        return false;
	    }

	    // Check whether the new location fix is more or less accurate
	    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
	    boolean isLessAccurate = accuracyDelta >= 0;
	    boolean isMoreAccurate = accuracyDelta < 0;
	    boolean isSignificantlyLessAccurate = accuracyDelta > 200;

	    // Check if the old and new location are from the same provider
	    boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

	    // Determine location quality using a combination of timeliness and accuracy

	    if (isMoreAccurate) {
	    	Log.i(T21LocationConstants.LOG_TAG, CLASS_NAME+" :::: RESULT :::: isMoreAccurate");
	        reason = "MA";
	        return true;
	    } else if (isNewer && !isLessAccurate) {
	    	Log.i(T21LocationConstants.LOG_TAG, CLASS_NAME+" :::: RESULT :::: isNewer && !isLessAccurate");
	    	reason = "N&MA";
	        return true;
	    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
	    	Log.i(T21LocationConstants.LOG_TAG, CLASS_NAME+" :::: RESULT :::: isNewer && !isSignificantlyLessAccurate && isFromSameProvider");
	        reason = "N&!SLA";
	        return true;
	    }
	    Log.w(T21LocationConstants.LOG_TAG, CLASS_NAME+" :::: RESULT :::: Default false");
	    reason = "Final";
	    return false;
	}

	private static final int TWO_MINUTES = 1000 * 60 * 2;
	/**
	 * Static, so it is shared by every instance and holds the label of the latest decision.
	 */
	private static String reason;

	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
	    // Treats two null providers as the same and null against non-null as different.
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}



	/**
	 * Callback receiving each validated fix with its decision label, the ms since the previous
	 * report, and whether to adopt it.
	 */
	public abstract static class LocationResult{
		public static final String LOCATION_FROM_GPS_LISTENER = "SRC: GPS listener";
		public static final String LOCATION_FROM_NETWORK_LISTENER = "SRC: NW listener";
		public static final String LOCATION_FROM_BETTER_LOCATION = "BL: Better Location";
		public static final String LOCATION_IS_NULL = "Location is null";

	    public abstract void gotLocation( Location location, String reason, Long timeFromLastUpdate, boolean takeIt);
	}

	/**
	 * Removes the GPS, network and passive listeners.
	 */
	public void stopRequests() {
		// Each removal is caught separately, so a null lm before getLocation has run does not end
		// the method early.
		try {lm.removeUpdates(locationListenerGps); }catch (Exception e) {}
		try { lm.removeUpdates(locationListenerNetwork); }catch (Exception e) {}
		try { lm.removeUpdates(locationListenerPassive); }catch (Exception e) {}

	    if (timer1!=null) {
	    	timer1.cancel();
	    }
	}


	/**
	 * Returns the latest fix seen by validateLocation, including one reported with takeIt false.
	 */
	public Location getActualLocation() {
		return actualLocation;
	}



}
