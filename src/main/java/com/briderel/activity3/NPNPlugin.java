/*
 * Shares one eagerly created instance with every caller, so its flags are visible process-wide and
 * outlive any one activity. The flags are volatile, so a value written on one thread is seen by
 * reads on another without locking. Notification extras are not handled here but posted to the
 * activity's static delivery handler, which runs them on the main thread.
 */
package com.briderel.activity3;

import android.os.Bundle;

/**
 * The native side of the page's NPNPlugin: one shared instance that knows whether the activity is
 * running or suspended, and hands notification extras on to the activity.
 */
public class NPNPlugin {
	private static final NPNPlugin instance = new NPNPlugin();
	volatile boolean running;
	volatile boolean suspended;

	public static NPNPlugin getInstance() {
		return instance;
	}

	public boolean isRunning() {
		return running;
	}

	public void setIsRunning(boolean running) {
		this.running = running;
	}

	public void setIsSuspended(boolean suspended) {
		this.suspended = suspended;
	}

	/** Called on worker threads: the delivery handler passes the extras on on the main thread. */
	public void deliverNotification(Bundle extras) {
		// The message has what 0 and the Bundle as obj; TweetResultHandler, the delivery handler,
		// casts obj back to a Bundle.
		AppBrideRel_3Activity.deliveryHandler.obtainMessage(0, extras).sendToTarget();
	}
}
