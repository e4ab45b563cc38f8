/*
 * Receives the messages that NPNPlugin.deliverNotification posts from worker threads. Because it
 * is bound to the main looper, it hands each message's Bundle to the activity's
 * handleNotificationExtras on the UI thread.
 */
package com.briderel.activity3;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** The activity's delivery handler: hands notification extras to the activity on the main thread. */
class TweetResultHandler extends Handler {
	private final AppBrideRel_3Activity activity;

	TweetResultHandler(AppBrideRel_3Activity activity) {
		super(Looper.getMainLooper());
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message message) {
		// The cast assumes every message carries a Bundle in obj; the what code is not checked.
		activity.handleNotificationExtras((Bundle) message.obj);
	}
}
