/*
 * Stand-in for the GCM client library's GCMRegistrar, which no registry serves. Google's push
 * service can't be reached here, so register plays its part and hands the app a new registration id.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {
	static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String PREFERENCES = "com.google.android.gcm";

	/** The registration id kept from the last registration, or "" when there is none. */
	public static String getRegistrationId(Context context) {
		// Returns the stored id as is; the GCM library's version also drops it after the app's
		// version code changes.
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("regId", "");
	}

	static void setRegistrationId(Context context, String registrationId) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString("regId", registrationId).commit();
	}

	/** Sends the app, through GCMBroadcastReceiver, a REGISTRATION intent with a new registration id. */
	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(REGISTRATION).addCategory(context.getPackageName()).setPackage(context.getPackageName());
		intent.putExtra("registration_id", UUID.randomUUID().toString());
		context.sendBroadcast(intent);
	}
}
