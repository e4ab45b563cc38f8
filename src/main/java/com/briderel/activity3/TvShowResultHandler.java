/*
 * Binds a handler to the main looper, so its messages would run on the UI thread, whichever thread
 * creates it.
 */
package com.briderel.activity3;

import android.os.Handler;
import android.os.Looper;

/** A handler on the main thread that the activity makes; nothing sends it messages. */
class TvShowResultHandler extends Handler {
	TvShowResultHandler(AppBrideRel_3Activity activity) {
		super(Looper.getMainLooper());
	}
}
