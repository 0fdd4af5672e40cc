/*
 * Contract for receiving location fixes, optionally labelled with a provider or reason and a flag
 * saying whether to adopt the fix.
 */
package es.teldanor.T21LocationService;

import android.location.Location;

public interface LocationServiceListener {

	public void updateLocation(Location location);

	public void updateLocation(Location location, String provider);

	public void updateLocation(Location location, String provider, Boolean takeIt);

}
