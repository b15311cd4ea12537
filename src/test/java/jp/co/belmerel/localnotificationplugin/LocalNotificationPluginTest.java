/*
 * Checks LocalNotificationPlugin under Robolectric, reading the scheduled alarms and the posted
 * notifications through the shadows of AlarmManager and NotificationManager. Before each test two
 * notifications are scheduled for the same time. fire() triggers one alarm's PendingIntent
 * directly and idles the main looper so that its notification gets posted. The tests check the
 * trigger time and the notification's content, and that ClearNotification removes only pending
 * alarms while CancelNotification also removes shown notifications.
 */
package jp.co.belmerel.localnotificationplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Looper;

import com.belmerel.UGC.PluginActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationPluginTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final LocalNotificationPlugin plugin = new LocalNotificationPlugin();
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager notifications;

	@Before
	public void scheduleTwo() {
		Robolectric.buildActivity(PluginActivity.class).setup();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// The last argument is given in seconds: 2000000000 must appear as triggerAtTime
		// 2000000000000 ms, that is, multiplied by 1000.
		plugin.ScheduleNotification(1, "t1", "Title 1", "Text 1", 2000000000L);
		plugin.ScheduleNotification(2, "t2", "Title 2", "Text 2", 2000000000L);
	}

	private void fire(int index) throws PendingIntent.CanceledException {
		// Sends the alarm's PendingIntent without waiting for its time; idle() then runs the
		// delivery queued on the main looper.
		alarms.getScheduledAlarms().get(index).operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firedAlarmShowsTheNotification() throws Exception {
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(2, scheduled.size());
		assertEquals(2000000000000L, scheduled.get(0).triggerAtTime);
		assertEquals(2000000000000L, scheduled.get(1).triggerAtTime);

		fire(0);
		// Index 0 is the alarm for id 1, and a count of one shows that the second alarm has not
		// fired.
		Notification shown = notifications.getNotification(1);
		assertEquals(1, notifications.getAllNotifications().size());
		assertEquals("Title 1", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Text 1", shown.extras.getString(Notification.EXTRA_TEXT));
		// The second argument given to ScheduleNotification becomes the ticker text.
		assertEquals("t1", shown.tickerText);
		// The small icon is looked up by name, the drawable "app_icon" in the app's own package.
		assertEquals(app.getResources().getIdentifier("app_icon", "drawable", app.getPackageName()), shown.getSmallIcon().getResId());
		// Tapping the notification must open PluginActivity.
		assertEquals(PluginActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void clearCancelsScheduledAlarmsOnly() throws Exception {
		fire(0);
		plugin.ClearNotification();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		// The notification already shown survives ClearNotification; compare
		// cancelAlsoRemovesShownNotifications.
		assertEquals(1, notifications.getAllNotifications().size());
	}

	@Test
	public void cancelAlsoRemovesShownNotifications() throws Exception {
		fire(0);
		plugin.CancelNotification();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertTrue(notifications.getAllNotifications().isEmpty());
	}
}
