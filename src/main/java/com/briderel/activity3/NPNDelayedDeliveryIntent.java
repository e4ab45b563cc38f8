/*
 * Delivers notification extras to NPNPlugin from a background worker thread after a one-second
 * pause.
 */
package com.briderel.activity3;

import android.app.IntentService;
import android.content.Intent;

import org.apache.cordova.api.LOG;

public class NPNDelayedDeliveryIntent extends IntentService {
	private final String logTag = getClass().getName();
	
	public NPNDelayedDeliveryIntent() {
		super("DelayedDeliveryIntent");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		LOG.d(logTag, "delay deliver notification");
		try {
			// The pause runs on the IntentService worker thread. If it is interrupted, the
			// notification is not delivered.
			Thread.sleep(1000);
			
			NPNPlugin.getInstance().deliverNotification(intent.getExtras());
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
