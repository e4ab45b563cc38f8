/*
 * Drives the app under Robolectric against a local RegistrationServer, checking launches,
 * notification taps, push messages, registrations and lifecycle flags. The server starts once per
 * class on a free port. Setting http.proxyHost and http.proxyPort sends all plain-HTTP traffic
 * through it as a proxy, so the app's fixed registration URL reaches it unchanged. Helpers build
 * intents from name-value pairs, run GCMIntentService as the push service would, and read back the
 * last JavaScript the activity sent to its WebView. NPNPlugin is a process-wide singleton, so each
 * test first resets its running flag.
 */
package com.briderel.activity3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import registration.RegistrationServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private static RegistrationServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = RegistrationServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void reset() {
		// Reset before every test because registrationWithServerDownSavesNothing points the proxy
		// at port 1 to force a failed connection.
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		// The singleton survives between tests, and a running flag left true would send pushes to
		// the page instead of to a notification.
		NPNPlugin.getInstance().setIsRunning(false);
	}

	private static Intent intent(String action, String... extras) {
		Intent intent = new Intent(action);
		// Extras alternate name, value; an odd count throws ArrayIndexOutOfBoundsException when
		// reading the value for the last name.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return intent;
	}

	private static AppBrideRel_3Activity start(Intent launch) {
		// setup runs create, start, postCreate, resume and visible, so the activity is fully
		// resumed on return.
		return Robolectric.buildActivity(AppBrideRel_3Activity.class, launch).setup().get();
	}

	private static String sent(AppBrideRel_3Activity activity) {
		// Null while no JavaScript has been evaluated, which the no-callback test relies on.
		return shadowOf(activity.appView).getLastEvaluatedJavascript();
	}

	/** JSON written with single quotes. */
	private static String json(String text) {
		// For example {'a':'b'} becomes {"a":"b"}.
		return text.replace('\'', '"');
	}

	private static void assertSent(AppBrideRel_3Activity activity, String note) {
		assertEquals("window.plugins.NPNPlugin.notificationCallback(" + json(note) + ");", sent(activity));
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("BrideRelUser", Context.MODE_PRIVATE);
	}

	/** Runs GCMIntentService with an intent from the push service, as Android does. */
	private static void gcm(String action, String... extras) {
		// The action gets the push-service prefix, so "RECEIVE" becomes
		// com.google.android.c2dm.intent.RECEIVE; handleIntent runs onHandleIntent at once on the
		// test thread.
		Robolectric.buildIntentService(GCMIntentService.class, intent("com.google.android.c2dm.intent." + action, extras)).create().handleIntent();
	}

	private static Notification notification(int id) {
		// Null when no notification with that id has been posted.
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	@Test
	public void startShowsPageAndRegistersOnce() {
		// Stale noteData is seeded so the test can prove that start-up clears it.
		prefs().edit().putString("noteData", "old").commit();
		AppBrideRel_3Activity activity = start(new Intent(Intent.ACTION_MAIN));
		assertEquals("file:///android_asset/www/index.html", shadowOf(activity.appView).getLastLoadedUrl());
		assertEquals(60000, activity.properties.getInt("loadUrlTimeoutValue"));
		assertNull(prefs().getString("noteData", null));
		assertTrue(NPNPlugin.getInstance().running && !NPNPlugin.getInstance().suspended);
		// The registration broadcast is delivered only when the main looper runs; its receiver
		// starts GCMIntentService, which Robolectric records rather than runs.
		shadowOf(Looper.getMainLooper()).idle();
		Intent registration = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
		// Running the recorded intent stores a registration id, so the second start finds one and
		// starts no service.
		Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();
		assertFalse(GCMRegistrar.getRegistrationId(activity).isEmpty());

		start(new Intent(Intent.ACTION_MAIN));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity.getApplication()).getNextStartedService());
	}

	@Test
	public void launchFromNotificationSendsCallbackOnce() {
		// A count of 3 for show 42 is seeded; the launch must reset it to 1.
		prefs().edit().putInt("noteShowIDcount_42", 3).commit();
		Intent launch = intent(Intent.ACTION_MAIN, "show", "Gala", "showid", "42", "content", "Say \"hi\"", "contentType", "1", "Appsuspended", "1");
		AppBrideRel_3Activity activity = start(launch);
		// The double quotes in the content are stripped, so Say "hi" arrives as Say hi; the key is
		// lowercase showid and appSuspended comes from the Appsuspended extra.
		assertSent(activity, "{'show':'Gala','showid':'42','contentType':'1','content':'Say hi','appSuspended':'1'}");
		assertEquals(json("[{'Show':'Gala'},{'ShowID':'42'},{'contentType':'1'},{'Content':'Say hi'},{'appSuspended':'1'}]"), prefs().getString("noteData", null));
		assertEquals(1, prefs().getInt("noteShowIDcount_42", 0));
		// Removing showid and setting used stops the same intent from sending the callback again.
		assertFalse(launch.hasExtra("showid"));
		assertTrue(launch.getBooleanExtra("used", false));
	}

	@Test
	public void launchExtrasTakeDefaults() {
		// Missing show, content and contentType fall back to BrideRel, the show-information text
		// and 2. Without an Appsuspended extra, the callback still says appSuspended 1 while the
		// saved noteData records 0.
		AppBrideRel_3Activity activity = start(intent(Intent.ACTION_MAIN, "showid", "7"));
		assertSent(activity, "{'show':'BrideRel','showid':'7','contentType':'2','content':'BrideRel show information','appSuspended':'1'}");
		assertEquals(json("[{'Show':'BrideRel'},{'ShowID':'7'},{'contentType':'2'},{'Content':'BrideRel show information'},{'appSuspended':'0'}]"), prefs().getString("noteData", null));
	}

	@Test
	public void launchWithoutShowIdOrAlreadyUsedSendsNothing() {
		// Neither a launch without showid nor an intent already marked used sends anything, so
		// sent stays null.
		assertNull(sent(start(intent(Intent.ACTION_MAIN, "show", "Gala"))));
		assertNull(sent(start(intent(Intent.ACTION_MAIN, "showid", "42").putExtra("used", true))));
	}

	@Test
	public void newIntentWhileRunningAndWhilePaused() {
		ActivityController<AppBrideRel_3Activity> controller = Robolectric.buildActivity(AppBrideRel_3Activity.class, new Intent(Intent.ACTION_MAIN)).setup();
		AppBrideRel_3Activity activity = controller.get();
		Intent tapped = intent(Intent.ACTION_MAIN, "show", "Gala", "showid", "42", "content", "Hello");
		// While the activity is resumed, onNewIntent marks show_popup 1 and sends showID with a
		// capital D; after pause the key is showid, as on launch.
		activity.onNewIntent(tapped);
		assertEquals("1", tapped.getStringExtra("show_popup"));
		assertSent(activity, "{'show':'Gala','showID':'42','contentType':'2','content':'Hello','appSuspended':'1'}");
		assertTrue(tapped.getBooleanExtra("used", false));

		controller.pause();
		activity.onNewIntent(intent(Intent.ACTION_MAIN, "show", "Gala", "showid", "43", "content", "Hello"));
		assertSent(activity, "{'show':'Gala','showid':'43','contentType':'2','content':'Hello','appSuspended':'1'}");
	}

	@Test
	public void lifecycleKeepsPluginFlags() {
		NPNPlugin plugin = NPNPlugin.getInstance();
		// create alone leaves running false, as reset set it. start sets running, pause swaps it
		// for suspended, resume swaps back, and destroy clears both.
		ActivityController<AppBrideRel_3Activity> controller = Robolectric.buildActivity(AppBrideRel_3Activity.class).create();
		assertFalse(plugin.running);
		controller.start();
		assertTrue(plugin.running && !plugin.suspended);
		controller.resume().pause();
		assertTrue(!plugin.running && plugin.suspended);
		controller.resume();
		assertTrue(plugin.running && !plugin.suspended);
		controller.pause().stop().destroy();
		assertTrue(!plugin.running && !plugin.suspended);
	}

	@Test
	public void pushWhileRunningReachesPage() {
		AppBrideRel_3Activity activity = start(new Intent(Intent.ACTION_MAIN));
		gcm("RECEIVE", "show", "Gala", "showid", "42", "content", "Hello");
		// The push is posted to the delivery handler, and idling runs it; a running app gets
		// appSuspended 0 and no notification under id 42.
		shadowOf(Looper.getMainLooper()).idle();
		assertSent(activity, "{'show':'Gala','showID':'42','contentType':'2','content':'Hello','appSuspended':'0'}");
		assertNull(notification(42));
	}

	@Test
	public void pushWhileNotRunningPostsNotificationThatOpensApp() {
		// With running false, the push becomes notification 42, whose id is the showid, with show
		// as title and content as both text and ticker.
		gcm("RECEIVE", "show", "Gala", "showid", "42", "content", "Hello");
		Notification notification = notification(42);
		assertEquals(R.drawable.ic_stat_notify_briderel, notification.icon);
		assertEquals("Gala", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Hello", notification.tickerText.toString());
		assertEquals(1, notification.number);
		// Masking checks only these two flags and ignores any others the notification carries.
		assertEquals(Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT, notification.flags & (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT));

		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(AppBrideRel_3Activity.class.getName(), tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("notificationBoot", false));
		// Launching the tap intent gives the launch-style callback: lowercase showid and
		// appSuspended 1.
		assertSent(start(tap), "{'show':'Gala','showid':'42','contentType':'2','content':'Hello','appSuspended':'1'}");
	}

	@Test
	public void notificationCountsPerShowAndDefaults() {
		gcm("RECEIVE", "showid", "42");
		gcm("RECEIVE", "showid", "42");
		gcm("RECEIVE", "showid", "43");
		// number counts pushes per show id: two for 42, one for 43, and missing show and content
		// take the defaults.
		assertEquals(2, notification(42).number);
		assertEquals(1, notification(43).number);
		assertEquals("BrideRel", notification(42).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("BrideRel message received!", notification(42).extras.getString(Notification.EXTRA_TEXT));
		// A non-numeric showid such as abc falls back to notification id 1.
		gcm("RECEIVE", "showid", "abc");
		assertEquals(1, notification(1).number);
	}

	@Test
	public void registrationSavesAndSendsUserId() {
		// userId 0 gets a new numeric id from the server, which is saved as tvuserID. The second
		// registration sends that saved id, so the server keeps the same user for the new
		// registration id.
		gcm("REGISTRATION", "registration_id", "first");
		String userId = prefs().getString("tvuserID", null);
		assertEquals(server.userOf("first"), userId);
		assertTrue(userId.matches("\\d+"));
		gcm("REGISTRATION", "registration_id", "second");
		assertEquals(userId, server.userOf("second"));
	}

	@Test
	public void registrationWithServerDownSavesNothing() {
		// Nothing listens on port 1, so the post fails; nothing is saved and the failure is
		// logged.
		System.setProperty("http.proxyPort", "1");
		gcm("REGISTRATION", "registration_id", "unsent");
		assertNull(prefs().getString("tvuserID", null));
		assertTrue(ShadowLog.getLogsForTag("GCMIntentService").stream().anyMatch(log -> log.msg.startsWith("Registration id not sent")));
	}

	@Test
	public void postRegistrationSendsEachPair() throws Exception {
		AppBrideRel_3Activity activity = start(new Intent(Intent.ACTION_MAIN));
		activity.postRegistration("5", "abc");
		activity.postRegistration("6", "def");
		// The test polls up to 100 times 50 ms, 5 s in all, for both ids instead of assuming when
		// the posts finish. Each pair must arrive intact, so the second call must not overwrite
		// the first task's ids.
		for (int wait = 0; wait < 100 && (server.userOf("abc") == null || server.userOf("def") == null); wait++) {
			Thread.sleep(50);
		}
		assertEquals("5", server.userOf("abc"));
		assertEquals("6", server.userOf("def"));
	}

	@Test
	public void delayedDeliveryReachesPage() {
		AppBrideRel_3Activity activity = start(new Intent(Intent.ACTION_MAIN));
		// NPNDelayedDeliveryIntent takes the same extras as a push and reaches the page, with
		// showID and appSuspended 0, once the main looper runs.
		Robolectric.buildIntentService(NPNDelayedDeliveryIntent.class, intent("deliver", "show", "Gala", "showid", "42", "content", "Hello")).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		assertSent(activity, "{'show':'Gala','showID':'42','contentType':'2','content':'Hello','appSuspended':'0'}");
	}

	@Test
	public void pushServiceErrorsAndUnregistrationAreLogged() {
		// An error extra goes to onError and an unregistered extra to onUnregistered; the only
		// effect checked is their log lines.
		gcm("REGISTRATION", "error", "SERVICE_NOT_AVAILABLE");
		gcm("REGISTRATION", "unregistered", "com.briderel.activity3");
		assertTrue(ShadowLog.getLogsForTag("GCMIntentService").stream().anyMatch(log -> log.msg.endsWith("onError called: SERVICE_NOT_AVAILABLE")));
		assertTrue(ShadowLog.getLogsForTag("GCMIntentService").stream().anyMatch(log -> log.msg.endsWith("onUnregistered called")));
	}
}
