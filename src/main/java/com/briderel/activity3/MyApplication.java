/*
 * Holds the application context in a static field at process start, so code without a Context,
 * such as the activity's onCreate, can reach shared preferences.
 */
package com.briderel.activity3;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {

	private static Context appContext;
    private static Activity currentActivity;
    
        @Override
        public void onCreate() {
        super.onCreate();
        appContext = this.getApplicationContext();
    }

    public static Context getAppContext() {
    	
        return MyApplication.appContext;
    }



}
