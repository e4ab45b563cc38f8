/*
 * Stand-in for Apache Cordova 2.x's DroidGap, which no registry serves: an Activity that shows its
 * page in a WebView and runs JavaScript statements in that page. Only the members the app calls.
 */
package org.apache.cordova;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class DroidGap extends Activity {
	public WebView appView;
	/** The values given to setIntegerProperty, by name. */
	public final Bundle properties = new Bundle();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appView = new WebView(this);
		appView.getSettings().setJavaScriptEnabled(true);
		setContentView(appView);
	}

	/**
	 * Loads the page at once and applies no load timeout, unlike Cordova's DroidGap, which
	 * enforces loadUrlTimeoutValue.
	 */
	public void loadUrl(String url) {
		appView.loadUrl(url);
	}

	public void setIntegerProperty(String name, int value) {
		properties.putInt(name, value);
	}

	public void sendJavascript(String statement) {
		appView.evaluateJavascript(statement, null);
	}
}
