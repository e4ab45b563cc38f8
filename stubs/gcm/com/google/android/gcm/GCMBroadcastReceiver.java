/*
 * Stand-in for the GCM client library's GCMBroadcastReceiver, which no registry serves: starts the
 * app's GCMIntentService with each intent that the push service sends.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Holds no wake lock, unlike the GCM library's receiver.
		context.startService(new Intent(intent).setClassName(context, context.getPackageName() + ".GCMIntentService"));
	}
}
