/*
 * Schedules and cancels local notifications for the Unity activity by setting wake-up alarms whose
 * broadcasts go to LocalNotificationReceiver. ScheduleNotification records each id so that
 * ClearNotification can later cancel those alarms. CancelNotification cancels the alarms and then
 * removes every notification this app has already posted.
 */
package jp.co.belmerel.localnotificationplugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class LocalNotificationPlugin {
	// 通知予約済みか
	private boolean bStartService = false;

	// 予約済み通知ID一覧
	private ArrayList<Integer> notifications = new ArrayList<Integer>();

	public void Init() {
	}
	
	public void ScheduleNotification (int notifyId, String tickerText, String contentTitle, String contentText, long millisec) {
	    Activity activity = UnityPlayer.currentActivity;

	    Intent intent = new Intent(activity, LocalNotificationReceiver.class);
	    intent.putExtra("notifyId", notifyId);
	    intent.putExtra("icon", activity.getResources().getIdentifier("app_icon", "drawable", activity.getPackageName()));
	    intent.putExtra("tickerText", tickerText);
	    intent.putExtra("contentTitle", contentTitle);
	    intent.putExtra("contentText", contentText);
	    intent.putExtra("activity", activity.getClass().getName());

	    // The id doubles as the request code, so scheduling again with the same id replaces that
	    // alarm, and FLAG_UPDATE_CURRENT replaces its extras.
	    PendingIntent sender = PendingIntent.getBroadcast(activity, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

	    AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
	    // The argument is multiplied by 1000 to give RTC_WAKEUP wall-clock milliseconds, so it is
	    // read as seconds since the epoch.
	    alarmManager.set(AlarmManager.RTC_WAKEUP, millisec * 1000, sender);
	    notifications.add(notifyId);
	}

	public void ClearNotification () {
	    Activity activity = UnityPlayer.currentActivity;
	    AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
	    for (int n : notifications) {
		    Intent intent = new Intent(activity, LocalNotificationReceiver.class);
		    // Extras are not part of PendingIntent matching, so a bare intent with the same
		    // receiver and request code finds the scheduled alarm.
		    PendingIntent sender = PendingIntent.getBroadcast(activity, n, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		    alarmManager.cancel(sender);
	    }
	}

	public void CancelNotification () {
		ClearNotification();

	    Activity activity = UnityPlayer.currentActivity;
	    NotificationManager notificationManager =
	        (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
	    notificationManager.cancelAll();
	}
}
