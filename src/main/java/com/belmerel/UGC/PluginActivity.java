/*
 * Hosts a UnityPlayer as the full-screen content of an Android activity and forwards key, focus,
 * configuration and lifecycle events to it. onCreate builds the player, publishes the activity in
 * the static m_Inst and creates a NetworkChecker whose state the two network methods expose. While
 * resumed, the activity listens to the orientation sensor and stores its roll in static fields,
 * following the system auto-rotate setting read in onResume.
 */
package com.belmerel.UGC;

import android.app.Activity;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import jp.co.belmerel.inappbillingplugin.IABActivitya;

import plugin.network.connection.NetworkChecker;

public class PluginActivity extends Activity implements SensorEventListener
{

	static{IABActivitya.a();};
	
	/**
	 * 使い回しのために利用します 自分のクラス辺りから利用してください
	 */
	static public Activity m_Inst = null;

	private UnityPlayer mUnityPlayer;
	
	/**
	 * Null until onCreate runs, so GetConnectoinState and UpdateNetworkState need onCreate to have
	 * run first.
	 */
	private NetworkChecker m_NetworkChecker = null;
	
	/**
	 * ネットワークの状態を取得します
	 */
	public int GetConnectoinState() {
		return m_NetworkChecker.GetState();
	}
	public void UpdateNetworkState(){
		m_NetworkChecker.Update();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return mUnityPlayer.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return mUnityPlayer.onKeyDown(keyCode, event);
	}
	
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		this.mUnityPlayer.configurationChanged(newConfig);
	}
	
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		this.mUnityPlayer.windowFocusChanged(hasFocus);
	}
	
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
	{
		return this.mUnityPlayer.onKeyMultiple(keyCode, repeatCount, event);
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
    {
	}
	/**
	 * Static fields written from sensor callbacks; orientationRotGet turns true at the first
	 * orientation event, so later events can follow the auto-rotate setting.
	 */
	public static Boolean orientationRotGet = false;
	/**
	 * Holds Settings.System.ACCELEROMETER_ROTATION as text and is refreshed in each onResume; it
	 * reads "-1" when the setting is absent.
	 */
	private static String AccelerometerRotation = "-1";
	
	public static float orientationRot = 0;
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		switch (event.sensor.getType())
		{
			case Sensor.TYPE_ORIENTATION:
					
				// The first reading is always stored. After that the roll is updated only while
				// auto-rotate is not switched off ("0"), so with auto-rotate off the value stays
				// at the last stored reading.
				if (orientationRotGet){
					if (AccelerometerRotation.equals("0")==false){
						// For the orientation sensor, values[2] is the roll angle in degrees.
						orientationRot = event.values[2];
					}
				}
				else{
					orientationRotGet = true;
					orientationRot = event.values[2];
				}
				break;
		}
    }
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);   // タイトルバーを非表示

		mUnityPlayer = new UnityPlayer(this);

		// Full screen is the default unless the player settings turn it off.
		if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
		mUnityPlayer.init(glesMode, false);

		View playerView = mUnityPlayer.getView();
		setContentView(playerView);
		playerView.requestFocus();
		// Published only after the player view is in place.
		m_Inst = this;
		
		m_NetworkChecker = new NetworkChecker();
		m_NetworkChecker.Init(getApplicationContext());
	}

	@Override
	protected void onDestroy()
	{
		mUnityPlayer.quit();
		super.onDestroy();
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		((SensorManager)getSystemService(SENSOR_SERVICE)).unregisterListener(this);
		mUnityPlayer.pause();
	}
	@Override 
	protected void onResume() 
	{
		super.onResume();
		// Read before the listener is registered, so the first events already see the current
		// setting.
		AccelerometerRotation = String.valueOf(Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1));
		SensorManager sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
		mUnityPlayer.resume();
	}

}
