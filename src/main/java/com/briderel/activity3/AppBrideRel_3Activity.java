package com.briderel.activity3;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import org.apache.cordova.DroidGap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the WebView lifecycle and routes tapped notifications to the JavaScript NPNPlugin callback.
 * It also keeps NPNPlugin's running and suspended flags in step with the activity state.
 */
public class AppBrideRel_3Activity extends DroidGap {
	/*
	 * *******************************************************************
	 * * * BrideRel: Lifecycle and GCM management
	 * *******************************************************************
	 */

	/** Message passing handler. */
	public static Handler mainHandler;
	public static Handler notifyHandler;
	public static Handler refreshHandler;
	public static Handler pluginHandler;
	
	/** Delivery handler */
	static Handler deliveryHandler;
	/** User id and registration id handed over to PostToServerTask. */	
	static String pendingUserId = "";
	static String pendingRegId = "";
	
	
	/**
	 * Builds an array of one-key objects in a fixed order: Show, ShowID, contentType, Content,
	 * appSuspended. This string is what gets stored under "noteData".
	 */
	private static String buildNoteData(String show, String showID, String contentType, String content, String appSuspended) throws JSONException {
		JSONArray noteData = new JSONArray();
		noteData.put(new JSONObject().put("Show", show));
		noteData.put(new JSONObject().put("ShowID", showID));
		noteData.put(new JSONObject().put("contentType", contentType));
		noteData.put(new JSONObject().put("Content", content));
		noteData.put(new JSONObject().put("appSuspended", appSuspended));
		return noteData.toString();
	}
	
	void handleNotificationExtras(Bundle extras) {
		// Missing extras fall back to defaults. show becomes "BrideRel", contentType becomes "2",
		// and Appsuspended and show_popup become "0".
		String show = extras.getString("show");
		if(show == null)
			show = "BrideRel";
		String content = extras.getString("content");
		if(content == null)
			content = "BrideRel show information";
		else
			/** Remove all double quotes from the content string: */
			content = content.replace("\"", "");
		String contentType = extras.getString("contentType");
		if(contentType == null)
			contentType = "2";
		String appSuspended = extras.getString("Appsuspended");
		if(appSuspended == null)
			appSuspended = "0";
		String displayPopup = extras.getString("show_popup");
		if (displayPopup == null)
			displayPopup = "0";
		String showID = extras.getString("showid");
		boolean used = extras.getBoolean("used",false);
		
		// The extras are handled only when a show id is present and the intent is not yet marked
		// "used". Callers remove "showid" and set "used" afterwards, so a replayed intent is
		// skipped.
		if(showID != null && !used){
			SharedPreferences savedData = this.getSharedPreferences("BrideRelUser", Context.MODE_PRIVATE);
			SharedPreferences.Editor saved = savedData.edit();
			
			JSONObject packedData = new JSONObject();
			
			// While running, the callback's "appSuspended" carries show_popup, while the stored
			// noteData keeps the Appsuspended extra. When not running, the callback always gets
			// "1".
			if (NPNPlugin.getInstance().isRunning()) {
				Log.i("TVActivity", "Notification pressed while app is running.");
				try {

					packedData.put("show", show);
					packedData.put("showID", showID);
					packedData.put("contentType", contentType);
					packedData.put("content",content);
					packedData.put("appSuspended", displayPopup);
					saved.putString("noteData", buildNoteData(show, showID, contentType, content, appSuspended));
					saved.commit();
				} catch (JSONException e) {
					Log.i("TVActivity", "JSON exception in notification.");
				}
				// This runs even if building the JSON threw, and sends whatever fields were put
				// before the failure.
				sendJavascript(String.format("window.plugins.NPNPlugin.notificationCallback(%s);", packedData.toString()));
				
			} else {
				Log.i("TVActivity", "Notification pressed while app NOT running.");
				JSONObject obj = new JSONObject();
				try {
					
					obj.put("show", show);
					obj.put("showid", showID);
					obj.put("contentType", contentType);
					obj.put("content",content);
					obj.put("appSuspended", "1");
					Log.i("TVActivity", "Notification pressed for new launch.");
					saved.putString("noteData", buildNoteData(show, showID, contentType, content, appSuspended));
					saved.commit();
					sendJavascript(String.format("window.plugins.NPNPlugin.notificationCallback(%s);", obj.toString()));
				} catch (JSONException e) {
					Log.i("TVActivity", "JSON exception in notification.");
				}
				
			}
			// Resets the per-show counter that GCMIntentService uses as the notification number.
			// The next message for this show then shows 1 again.
			saved.putInt("noteShowIDcount_"+showID,1);
			saved.commit();
		} else {
			Log.d("TVActivity", "Notification ShowID null");
		}
	}
	
	/** Stores the user id and registration id and runs a PostToServerTask on a new thread. */
	final void postRegistration(String userId, String regId) {
		// These are static fields; the task takes both when it is made, so a later call doesn't
		// change what it sends.
		pendingUserId = userId;
		pendingRegId = regId;
		PostToServerTask task = new PostToServerTask(this);
		new Thread(task).start();
	}
	
	/** Called when the activity is first created. */
	@SuppressWarnings("static-access")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		super.loadUrl("file:///android_asset/www/index.html");
		// The page load timeout is 60000 ms, i.e. 60 seconds.
		super.setIntegerProperty("loadUrlTimeoutValue", 60000);
		
		/** Must call the GCMRegistrar for push notifications. */
		if(GCMRegistrar.getRegistrationId(this).equals("")){
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		}
		
		/** Relax the strict mode thread policy */
	    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	    StrictMode.setThreadPolicy(policy);
	    
		// The handlers are static, so every new activity instance replaces those held by an
		// earlier one.
		mainHandler = new ActivityMessageHandler(this);
		
		deliveryHandler = new TweetResultHandler(this);
		
		notifyHandler = new FbResultHandler(this);
	    
		refreshHandler = new TvShowResultHandler(this);
		pluginHandler = new IndividualShowResultHandler(this);
	/*
	 * BrideRel: The application is starting; clear any stored notification data.
	 */
	    SharedPreferences savedData = MyApplication.getAppContext().getSharedPreferences("BrideRelUser", Context.MODE_PRIVATE);
		SharedPreferences.Editor saved = savedData.edit();
		// A null value removes the key. noteData is cleared before the launch extras are handled,
		// so afterwards it holds only a notification that opened this launch.
		saved.putString("noteData", null);
		saved.commit();
		Log.v("TVActivity", "onCreate noteData zeroed out");
		// onCreate runs before onStart and onResume, so a notification that launched the app takes
		// the not-running branch.
		NPNPlugin.getInstance().setIsRunning(false);
		Bundle extras = getIntent().getExtras();

/*
 *  BrideRel: Starting the application.  Check if the intent was a notification.
 *  BrideRel: Intent notification extras implies the app starting, from a notification.
 *  BrideRel: Do not attempt to deliver a notification if the intent has already been used.
 */
		if(extras != null) {
        	Log.d("TVActivity", "intent has extras; app is booting");

        	handleNotificationExtras(extras);
        	/* Modify the intent to null/false the extras to ensure notifications are only delivered once. */
        	getIntent().removeExtra("showid");
        	getIntent().putExtra("used", true);
        }
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		NPNPlugin.getInstance().setIsRunning(false);
		NPNPlugin.getInstance().setIsSuspended(false);
		Log.i("TVActivity", "BrideRel in onDestroy");
	}
	
    @Override
	public void onNewIntent(Intent newIntent) {
    	// Only handle opening notification case here.
    	Bundle extras = newIntent.getExtras();
    	if(extras != null) {
        	Log.d("TVActivity", "onNewIntent notification");
        	
        	// Notifications arriving at an existing activity carry show_popup "1". That value
        	// reaches the callback as appSuspended when the app is running.
        	newIntent.putExtra("show_popup", "1");
        	
        	handleNotificationExtras(newIntent.getExtras());
        	/* Modify the intent to null/false the extras to ensure notifications are only delivered once. */
        	newIntent.removeExtra("showid");
        	newIntent.putExtra("used", true);
        }
    }
	
	@Override
    protected void onPause()
	{
		super.onPause();
		// While paused, GCMIntentService posts a status-bar notification instead of delivering to
		// the plugin.
		NPNPlugin.getInstance().setIsRunning(false);
		NPNPlugin.getInstance().setIsSuspended(true);

	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// onStart and onResume both mark the app running and not suspended.
		NPNPlugin.getInstance().setIsRunning(true);
		NPNPlugin.getInstance().setIsSuspended(false);
		Log.i("TVActivity", "BrideRel in onResume");
	}
	
	@Override
    protected void onStart()
	{
		super.onStart();
		NPNPlugin.getInstance().setIsRunning(true);
		NPNPlugin.getInstance().setIsSuspended(false);
	}
	
	
}
