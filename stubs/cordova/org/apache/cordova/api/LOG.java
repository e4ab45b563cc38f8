/* Stand-in for Apache Cordova 2.x's LOG, which no registry serves: writes to Android's log. */
package org.apache.cordova.api;

import android.util.Log;

public class LOG {
	public static void d(String tag, String message) {
		Log.d(tag, message);
	}
}
