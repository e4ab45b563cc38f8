/*
 * Builds one GET request to the registration server from two ids and logs the first line of the
 * reply. Both ids are copied from the activity's static pending fields when the task is
 * constructed, so a later postRegistration call cannot change a task already built. Any I/O
 * failure, including a timeout, is logged and dropped, with no retry.
 */
package com.briderel.activity3;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/** Sends the user id and registration id that postRegistration handed over to the registration server. */
class PostToServerTask implements Runnable {
	private final String userId = AppBrideRel_3Activity.pendingUserId;
	private final String regId = AppBrideRel_3Activity.pendingRegId;

	PostToServerTask(AppBrideRel_3Activity activity) {
	}

	@Override
	public void run() {
		try {
			// Both ids go into the path exactly as held, with no URL encoding.
			URL url = new URL("http://registration.example/device/saveregistration/1/" + regId + "/" + userId + "/0/0/0");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(7800);
			connection.setConnectTimeout(7800);
			// getInputStream sends the request; a refused connection, a timeout after 7800 ms, or
			// an error status throws an IOException that lands in the catch below.
			BufferedReader response = new BufferedReader(new InputStreamReader(connection.getInputStream(), "ISO-8859-1"));
			Log.i("PostToServerTask", "Registration sent to server: " + response.readLine());
			response.close();
			connection.disconnect();
		} catch (IOException e) {
			Log.i("PostToServerTask", "Registration not sent to server", e);
		}
	}
}
