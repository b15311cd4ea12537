/*
 * Handles push-messaging callbacks and turns each incoming message into a status-bar notification.
 * GCMPlugin.Register stores the sender id and the activity class name in shared preferences.
 * getSenderIds and generateNotification read them back with the same keys, so Register must have
 * run before messages are handled as intended. The other callbacks only log through
 * CommonUtilities.
 */
package jp.co.belmerel.gcmplugin;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import jp.co.belmerel.inappbillingplugin.IABActivitya;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

	static{IABActivitya.a();}
	
	private static final String TAG = "GCMIntentService";
	
    /**
     * 通知を表示します。
     * 
     * @param context application's context.
     * @param message message to be displayed.
     */
    private static void generateNotification(Context context, String message) {
    	// If the stored class name cannot be resolved, control ends in the catch below and no
    	// notification is shown.
    	try{
			//保存してあるリフレクションクラスがあれば
			SharedPreferences pres = context.getSharedPreferences(GCMPlugin.SETTING_ID,Activity.MODE_PRIVATE);
			String classStr = pres.getString(GCMPlugin.REFLECTION_NAME_KEY, "");
			
			// The stored name is the class of the activity that called Register, so tapping the
			// notification returns to that activity.
			Class c = Class.forName(classStr);
			Resources resources = context.getResources();
	    
			// The icon and title are looked up by resource name in the app package rather than
			// through generated ids.
			int icon = resources.getIdentifier(
					"app_icon", 
					"drawable", 
					context.getPackageName()
					);
			
	        long when = System.currentTimeMillis();
	        String title = resources.getString(resources.getIdentifier("app_name", "string", context.getPackageName()));
	        
	        Intent notificationIntent = new Intent(context, c);
	        // set intent so it does not start a new activity
	        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
	                Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        PendingIntent intent =
	                PendingIntent.getActivity(context, 0, notificationIntent, 0);
	        Notification notification = new Notification.Builder(context)
	        		.setSmallIcon(icon).setTicker(message).setWhen(when)
	        		.setContentTitle(title).setContentText(message).setContentIntent(intent)
	        		.build();
	        // Dismisses the notification when the user taps it.
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        NotificationManager notificationManager =
	        	(NotificationManager) context.
	        		getSystemService(Context.NOTIFICATION_SERVICE);
	        // The fixed id 0 means each new message replaces the previous notification instead of
	        // adding another.
	        notificationManager.notify(0, notification);
    	}catch(ClassNotFoundException e){
    		e.printStackTrace();
    	}
    }
    
   
    @Override
    protected String[] getSenderIds(Context context){
    	
		// Reads the sender id saved by GCMPlugin.Register and returns it as a single-element
		// array, holding the default when nothing was saved.
		SharedPreferences pres = getSharedPreferences(GCMPlugin.SETTING_ID,Activity.MODE_PRIVATE);
		String senderId = pres.getString(GCMPlugin.SENDER_ID_KEY, "");
    	return new String[] { senderId} ;
    }    
    
    /**
     * Method called on device registered
     *
     * @param context application's context.
     * @param registrationId the registration id that was returned by GCM cloud.
     */
    @Override
    protected void onRegistered(Context context, String registrationId) {
        CommonUtilities.Log(TAG, "Device registered: regId = " + registrationId);
    }

    /**
     * Method called on device un registred
     * */
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        CommonUtilities.Log(TAG, "Device unregistered");
        if (!GCMRegistrar.isRegisteredOnServer(context)) {
        	 CommonUtilities.Log(TAG, "Ignoring unregister callback");
        }
    }

    /**
     * Method called on Receiving a new message
     * */
    @Override
    protected void onMessage(Context context, Intent intent) {
        CommonUtilities.Log(TAG, "Received message");
        // The message body comes from the "text" extra of the incoming intent.
        String text = intent.getStringExtra("text");
        generateNotification(context, text);
    }

    /**
     * Method called on receiving a deleted message
     * */
    @Override
    protected void onDeletedMessages(Context context, int total) {
        CommonUtilities.Log(TAG, "Received deleted messages notification");
    }

    /**
     * Method called on Error
     * */
    @Override
    public void onError(Context context, String errorId) {
    	CommonUtilities.Log(TAG, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // log message
    	CommonUtilities.Log(TAG, "Received recoverable error: " + errorId);
        // Leaves the decision on whether to retry the failed operation to the base class.
        return super.onRecoverableError(context, errorId);
    }

}
