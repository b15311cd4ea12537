/*
 * Builds a notification from the alarm intent's extras and posts it under notifyId, so a later
 * alarm with the same id replaces the notification already shown.
 */
package jp.co.belmerel.localnotificationplugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Shows the notification that LocalNotificationPlugin scheduled, when its alarm fires.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Defaults to 0 when the extra is missing.
		int notifyId = intent.getIntExtra("notifyId", 0);

		// Tapping the notification opens the activity that scheduled it.
		Intent open = new Intent().setClassName(context, intent.getStringExtra("activity"));
		// notifyId also serves as the PendingIntent request code, which keeps the tap intents of
		// notifications with different ids apart.
		PendingIntent contentIntent = PendingIntent.getActivity(context, notifyId, open, 0);

		Notification notification = new Notification.Builder(context)
				.setSmallIcon(intent.getIntExtra("icon", 0))
				.setTicker(intent.getStringExtra("tickerText"))
				.setContentTitle(intent.getStringExtra("contentTitle"))
				.setContentText(intent.getStringExtra("contentText"))
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();
		NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notifyId, notification);
	}
}
