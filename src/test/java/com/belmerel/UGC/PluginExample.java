/*
 * Calls each plug-in once in a single Robolectric run, in this order: network state, the close
 * button, GCM registration and a push, a scheduled local notification, then billing setup,
 * details, a purchase, inventory and consume. Each step plays the outside party through
 * Robolectric shadows and prints what the game would get back. The billing steps run on worker
 * threads and report through UnityPlayer.messages, so awaitMessages waits on the length of that
 * list between them.
 */
package com.belmerel.UGC;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.android.vending.billing.StandInBillingStore;
import com.unity3d.player.UnityPlayer;

import jp.co.belmerel.WebViewBtn.WebViewBtn;
import jp.co.belmerel.gcmplugin.GCMIntentService;
import jp.co.belmerel.gcmplugin.GCMPlugin;
import jp.co.belmerel.inappbillingplugin.IABActivity;
import jp.co.belmerel.inappbillingplugin.InAppBillingPlugin;
import jp.co.belmerel.localnotificationplugin.LocalNotificationPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: Robolectric launches the game's activity, then each plug-in is called once as the
 * game's scripts would, and what comes back is printed. Run: mvn -B test -Dtest=PluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Lets the main looper and the billing worker threads run until the game has count messages. */
	private static void awaitMessages(int count) throws InterruptedException {
		// Gives up after 500 rounds of 10 ms, about 5 seconds, without failing, so a message that
		// never comes shows only in the later output.
		for (int i = 0; i < 500 && UnityPlayer.messages.size() < count; i++) {
			// Idling the main looper runs the posted finish callbacks that add the messages.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void run() throws Exception {
		PluginActivity game = Robolectric.buildActivity(PluginActivity.class).setup().get();
		// Cleared after setup so the counts given to awaitMessages start from zero.
		UnityPlayer.messages.clear();

		game.UpdateNetworkState();
		System.out.println("Network state: 0x" + Integer.toHexString(game.GetConnectoinState()));

		WebViewBtn close = new WebViewBtn();
		close.Init(game);
		shadowOf(Looper.getMainLooper()).idle();
		// The next line clicks child 0 of content child 1, which is the button inside the layout
		// the button adds.
		ViewGroup content = game.findViewById(android.R.id.content);
		((ViewGroup) content.getChildAt(1)).getChildAt(0).performClick();
		System.out.println("Close button IsClick: " + close.IsClick());

		GCMPlugin gcm = new GCMPlugin();
		gcm.Init("Receiver");
		gcm.Register("12345");
		// Register starts a service, and running that started intent through GCMIntentService is
		// what sets the registration id.
		Robolectric.buildIntentService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
		System.out.println("GCM registration id: " + gcm.GetRegistrationId());
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("text", "Hello from GCM");
		Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();

		new LocalNotificationPlugin().ScheduleNotification(1, "Ticker", "Local title", "Local text", System.currentTimeMillis() / 1000 + 60);
		// Fires the scheduled alarm at once instead of waiting 60 seconds, and idling the looper
		// delivers the broadcast to the receiver.
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().get(0).operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			System.out.println("Notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT));
		}

		StandInBillingStore store = new StandInBillingStore(app);
		store.addProduct("gem", "$1");
		// A bind to the billing component is routed to the store object, so setup's bindService
		// succeeds.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "InAppBillingService"), store);
		InAppBillingPlugin billing = InAppBillingPlugin.getInstance();
		InAppBillingPlugin.setReceiver("IABReceiver");
		billing.init();
		// Each awaited count is one message more: setup gives 1, details 2, the purchase 3,
		// inventory 4 and consume 5.
		awaitMessages(1);
		billing.queryDetails(new String[] {"gem"});
		awaitMessages(2);
		store.payNextPurchase();
		billing.purchaseProduct("gem", "payload");
		// purchaseProduct starts IABActivity from the game; building that activity from the intent
		// starts the buy screen, whose result is fed back on the next line.
		Activity purchase = Robolectric.buildActivity(IABActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
		shadowOf(purchase).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, store.purchaseScreenResult());
		billing.queryInventory(new String[] {"gem"});
		awaitMessages(4);
		billing.consumeProduct("gem");
		awaitMessages(5);
		// Unbinds the billing connection once every step has reported.
		billing.unbindService();
	}
}
