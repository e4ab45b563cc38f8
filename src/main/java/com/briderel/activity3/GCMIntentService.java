/*
 * Handles Google Cloud Messaging callbacks for the app. When a message arrives and NPNPlugin
 * reports the activity as running, the message extras go straight to the plugin. Otherwise it
 * posts a status-bar notification that opens AppBrideRel_3Activity with those extras, and it keeps
 * a per-show message counter in the "BrideRelUser" preferences. On registration it sends the
 * registration id and any stored user id to the server. It then saves the numeric user id the
 * server returns under "tvuserID", so later registrations include it.
 */
package com.briderel.activity3;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;

public class GCMIntentService extends GCMBaseIntentService {
	
	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
		 Log.i("GCMIntentService", "GCMIntentService constructor called");
	}
   
    @Override
    protected void onError(Context context, String errorId) {
    	Log.i("GCMIntentService", "GCMIntentService onError called: "+errorId);
    }

     @Override
    protected void onMessage(Context context, Intent intent) {
    	Log.i("GCMIntentService", "GCMIntentService onMessage called");
        String showid = "0";
        String show = "BrideRel";
        try{
        	// A missing extra throws here, so the default assigned above stays.
        	show = intent.getStringExtra("show").toString();
        }catch(NullPointerException e) {
        	
        }

        String content = "BrideRel message received!";
        try{
        	content = intent.getStringExtra("content").toString();
        }catch(NullPointerException e) {
        	
        }

        int msgid = 1;
        // A numeric showid such as "42" makes msgid 42, which serves as both the notification id
        // and the PendingIntent request code. A missing or non-numeric showid leaves msgid at 1,
        // so all such messages share one notification slot.
        try{
        	showid = intent.getStringExtra("showid");
        	msgid = Integer.parseInt(showid);
        }catch(NullPointerException e) {
        	
        }catch(NumberFormatException e) {
        	msgid = 1;
        }

        
		// The running flag is set in the activity's onStart and onResume and cleared in onPause
		// and onDestroy. A foreground app therefore gets the payload directly, with show_popup "0"
		// and no status-bar entry.
		if (NPNPlugin.getInstance().isRunning()) {
			// handle notification if the activity is running
        	Log.i("GCMIntentService", "Message received while app is running.");
        	intent.putExtra("show_popup", "0");
            NPNPlugin.getInstance().deliverNotification(intent.getExtras());
        }
		else{
      // If the application is not open, create notification  	

        String key_msgid = "noteShowIDcount_"+showid;
        SharedPreferences savedData = this.getSharedPreferences("BrideRelUser", Context.MODE_PRIVATE);
        // The counter defaults to 1, and the activity resets it to 1 when a notification for that
        // show is opened. Each message shown while the app is closed increments it, so the third
        // unopened message for show 42 displays the number 3.
        int msgcount = savedData.getInt(key_msgid, 1);	
        

        
        NotificationManager mNotificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);  
         
        Notification notification = new Notification(R.drawable.ic_stat_notify_briderel,   
                    content, System.currentTimeMillis());   
          notification.flags = Notification.FLAG_AUTO_CANCEL|Notification.FLAG_INSISTENT;  
        notification.number = msgcount;

        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        notificationIntent.setClass(context, AppBrideRel_3Activity.class);
        // The copied extras let the activity's handleNotificationExtras rebuild show, content and
        // showid when the notification is tapped.
        notificationIntent.putExtras(intent.getExtras());
        notificationIntent.putExtra("notificationBoot", true);
        intent.putExtra("show_popup", "0");
        // Because the request code is msgid and the flag is FLAG_UPDATE_CURRENT, a newer message
        // for the same show overwrites the pending intent's extras. The notify call with the same
        // id then replaces the visible notification instead of adding another.
        PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), msgid, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);          
      
                notification.setLatestEventInfo(context, show,   
                         content, contentIntent);   
                   
                mNotificationManager.notify(msgid, notification);
                
                // Saving the count so that we can track how many notifications are there
                
        	    SharedPreferences.Editor saved = savedData.edit();
        	    // The count is saved only after notify, so the next message for this show shows a
        	    // number one higher.
        	    saved.putInt(key_msgid, msgcount+1);
        	    saved.commit();
		}

    }
    
    @Override
    protected void onRegistered(Context context, String registrationId) {
    	Log.i("GCMIntentService", "GCMIntentService onRegistered called");

        // Send the registration id to the server

		SharedPreferences savedData = this.getSharedPreferences("BrideRelUser", Context.MODE_PRIVATE);
		String tvuserID = savedData.getString("tvuserID", null);
		String serverRegURL;
		// When no user id is stored yet, the URL sends 0 in its place, and the server reply can
		// then supply one.
		if(tvuserID == null){
        	serverRegURL = "http://registration.example/device/saveregistration/1/"+registrationId+"/"+"0/0/0/0";
        }else{
        	serverRegURL = "http://registration.example/device/saveregistration/1/"+registrationId+"/"+tvuserID+"/0/0/0";
        }
		try {
			URL url = new URL(serverRegURL);
			StringBuffer userIdBuffer = new StringBuffer();
			HttpURLConnection connection = ((HttpURLConnection) url.openConnection());
			// A timeout or any other I/O failure falls through to the outer catch, which logs and
			// leaves tvuserID unchanged.
			connection.setReadTimeout(7800);
			connection.setConnectTimeout(7800);
			
			String line = "";
	
			BufferedReader responseBuffer = new BufferedReader(new InputStreamReader(connection.getInputStream(),"ISO-8859-1"), 8 * 1024);
			while ((line = responseBuffer.readLine()) != null) {
				userIdBuffer.append(line + "\n");
			}
			responseBuffer.close();
			connection.disconnect();
	    	String userID = null;
			try {
			    // The reply is expected to be a JSON array whose first object has a "userid"
			    // string; any other shape leaves userID null.
			    userID = new JSONArray(userIdBuffer.toString()).getJSONObject(0).getString("userid");
			} catch(JSONException e){
				e.printStackTrace();
			}
			try{
				// Integer.parseInt throws NumberFormatException for null too, so only a numeric id
				// such as "1234" is stored, while null or "" is dropped.
				Integer.parseInt(userID);
				SharedPreferences.Editor saved = savedData.edit();
				saved.putString("tvuserID", userID);
				saved.commit();
				
			}catch(NumberFormatException e){
			}
		}
		catch (Exception e) {
			Log.i("GCMIntentService", "Registration id not sent to server, and userID not received");
		}
        
        
    }
    
    @Override
    protected void onUnregistered(Context context, String registrationId) {
    	Log.i("GCMIntentService", "GCMIntentService onUnregistered called");
    
    }


}
