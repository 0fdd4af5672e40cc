/*
 * Holds the log tag that the service and its location helper pass to every log call.
 */
package es.teldanor.T21LocationService;

import android.provider.BaseColumns;

public interface T21LocationConstants extends BaseColumns {

	public final static String LOG_TAG = "T21 Location Service";

}
