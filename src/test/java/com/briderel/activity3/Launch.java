/*
 * Plays Android's part for one run, then prints what the page received and which user id was
 * saved. Proxy properties send the app's registration requests to a local RegistrationServer on a
 * free port. The activity is driven through create, start and resume. The main looper is then
 * idled so the registration broadcast gets delivered, and every service start that Robolectric
 * recorded is run in turn.
 */
package com.briderel.activity3;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import registration.RegistrationServer;

/**
 * The start: plays Android's part and no more. Run with `mvn -q test -Dtest=Launch`; -Dshow,
 * -Dshowid, -Dcontent and -DcontentType launch it as a tapped notification does.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void launch() throws Exception {
		RegistrationServer server = RegistrationServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		Intent launch = new Intent(Intent.ACTION_MAIN);
		// Only properties that are set are copied, so absent ones leave the app to apply its
		// defaults.
		for (String name : new String[] {"show", "showid", "content", "contentType"}) {
			if (System.getProperty(name) != null) {
				launch.putExtra(name, System.getProperty(name));
			}
		}
		AppBrideRel_3Activity activity = Robolectric.buildActivity(AppBrideRel_3Activity.class, launch).create().start().resume().get();
		shadowOf(Looper.getMainLooper()).idle();
		Intent service;
		while ((service = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
			// Robolectric only records started services, so each is run here by its class name,
			// which must name an IntentService or asSubclass throws ClassCastException.
			Class<? extends IntentService> type = Class.forName(service.getComponent().getClassName()).asSubclass(IntentService.class);
			Robolectric.buildIntentService(type, service).create().handleIntent();
		}
		System.out.println("Page loaded: " + shadowOf(activity.appView).getLastLoadedUrl());
		System.out.println("JavaScript sent to the page: " + shadowOf(activity.appView).getLastEvaluatedJavascript());
		System.out.println("tvuserID saved: " + activity.getSharedPreferences("BrideRelUser", Context.MODE_PRIVATE).getString("tvuserID", null));
		server.stop();
	}
}
