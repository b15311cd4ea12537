/*
 * Robolectric tests of GCMPlugin: registering with a sender id, keeping that id, the
 * server-registered flag, and turning a pushed message into a notification that opens the game.
 * Before each test the game activity is set up and the plug-in gets its receiver name. GCM's side
 * is played by running GCMIntentService on the service intent Register started, or on a RECEIVE
 * intent.
 */
package jp.co.belmerel.gcmplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.belmerel.UGC.PluginActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GCMPluginTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final GCMPlugin plugin = new GCMPlugin();

	@Before
	public void startGame() {
		Robolectric.buildActivity(PluginActivity.class).setup();
		plugin.EnableLogging(true);
		plugin.Init("Receiver");
	}

	/** GCM's part: the started service intent runs through the app's GCM service. */
	private void runStartedService() {
		// Takes the service intent that Register started and runs it through GCMIntentService,
		// which completes the registration.
		Robolectric.buildIntentService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
	}

	private List<Notification> receive(String text) {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("text", text);
		Robolectric.buildIntentService(GCMIntentService.class, message).create().handleIntent();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void registersOnceAndKeepsTheId() {
		plugin.Register("12345");
		runStartedService();
		String id = plugin.GetRegistrationId();
		assertFalse(id.isEmpty());
		// GCMIntentService reports the sender id that was given to Register.
		assertArrayEquals(new String[] {"12345"}, Robolectric.buildIntentService(GCMIntentService.class).create().get().getSenderIds(app));

		plugin.Register("12345");
		// Registering again while an id is held starts no service and keeps the same id.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(id, plugin.GetRegistrationId());

		// The server flag starts false and changes only through SetRegisteredOnServer.
		assertFalse(plugin.IsRegisteredOnServer());
		plugin.SetRegisteredOnServer(true);
		assertTrue(plugin.IsRegisteredOnServer());
		plugin.Destroy();
	}

	@Test
	public void messageBecomesANotificationThatOpensTheGame() {
		plugin.Register("12345");
		runStartedService();
		List<Notification> shown = receive("Hello");

		assertEquals(1, shown.size());
		Notification notification = shown.get(0);
		// The title is the app's app_name string, and the text comes from the message's text
		// extra.
		assertEquals(app.getString(app.getResources().getIdentifier("app_name", "string", app.getPackageName())),
				notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
		// Tapping the notification opens PluginActivity.
		assertEquals(PluginActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void messageWithoutSavedActivityShowsNothing() {
		// With no Register call first, a received message posts no notification.
		assertTrue(receive("Hello").isEmpty());
	}
}
