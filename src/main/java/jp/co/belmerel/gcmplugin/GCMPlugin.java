/*
 * Unity-facing entry points for push registration, all working through
 * UnityPlayer.currentActivity. Register checks device and manifest support, then saves the sender
 * id and activity class for GCMIntentService. It registers only when no registration id exists.
 * The remaining methods wrap GCMRegistrar state queries and cleanup.
 */
package jp.co.belmerel.gcmplugin;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

// GCMPluginは、GCMサービスを利用するためのプラグイン
// unity側から利用することで、登録できIDをunity側に渡します。
public class GCMPlugin {

	// GCMIntentServiceと共有する保存先とキー
	static final String SENDER_ID_KEY = "537458326";
	
	/**
	 * Preference file name; GCMIntentService opens the same file.
	 */
	static final String SETTING_ID = "013835573394";
	static final String REFLECTION_NAME_KEY = "9473955";

    AsyncTask<Void, Void, Void> mRegisterTask;    

	public void EnableLogging(boolean enableLogging) {
		CommonUtilities.enableLogging = enableLogging;
	}
	/**
	 * メソッド名ではレシーバーのゲームオブジェクトの名前を見ているが
	 * unity側から選択する形に対応させる
	 * @param name
	 */
	public void Init(String name){
		// The receiver name is kept in CommonUtilities so the plugin classes can share it.
		CommonUtilities.strReceiver = name;
	}
	
	public void Register(final String senderID) {
		Activity unityActivity = UnityPlayer.currentActivity;
		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(unityActivity);
		GCMRegistrar.checkManifest(unityActivity);

		//有効にするすべてのデータを持たせる
		SharedPreferences pres = unityActivity.getSharedPreferences(SETTING_ID,Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pres.edit();
		editor.putString(REFLECTION_NAME_KEY, unityActivity.getClass().getName() );

		//Intentの代わりに保存する、GCMIntentService,
		editor.putString(SENDER_ID_KEY, senderID );
		// commit writes synchronously, so the service can read the sender id once registration
		// triggers it.
		editor.commit();

		//未登録の場合のみ登録する
		final String result = GCMRegistrar.getRegistrationId(unityActivity);
		if (result.equals("")) {
			GCMRegistrar.register(unityActivity, senderID );
		}
	}

	/**
	 * Cancels a pending registration task if one is set, then lets GCMRegistrar release its
	 * resources for the activity.
	 */
	public void Destroy() {
		if (mRegisterTask != null) {
            mRegisterTask.cancel(true);
			mRegisterTask = null; 
		}
		GCMRegistrar.onDestroy(UnityPlayer.currentActivity);
	}
	public String GetRegistrationId(){
		return GCMRegistrar.getRegistrationId(UnityPlayer.currentActivity);
	}
	
	public void SetRegisteredOnServer(boolean flag){
		GCMRegistrar.setRegisteredOnServer(UnityPlayer.currentActivity,flag);
	}
	public boolean IsRegisteredOnServer(){
		return GCMRegistrar.isRegisteredOnServer(UnityPlayer.currentActivity);
	}
}
