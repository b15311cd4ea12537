/*
 * Robolectric tests of PluginActivity. They check that it hosts UnityPlayer and forwards lifecycle
 * and key events in order, how it packs the network type and signal level into one int, and when
 * it takes the orientation sensor's roll. Where a test reads static state, it resets that state
 * before building the activity.
 */
package com.belmerel.UGC;

import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.CellSignalStrength;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.SignalStrengthBuilder;

@RunWith(RobolectricTestRunner.class)
public class PluginActivityTest {
	@Test
	public void hostsTheUnityPlayerAndForwardsEvents() {
		// calls is static and shared between tests, so it is cleared before setup adds the init
		// entry.
		UnityPlayer.calls.clear();
		ActivityController<PluginActivity> controller = Robolectric.buildActivity(PluginActivity.class).setup();
		PluginActivity activity = controller.get();

		assertSame(activity, UnityPlayer.currentActivity);
		assertSame(activity, PluginActivity.m_Inst);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(shadowOf(activity).getContentView().isFocused());

		// KEYCODE_A is 29, the number each key entry in the expected list records.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		// The repeat count of 3 is forwarded with the key code, giving keyMultiple 29 3.
		activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_A, 3));
		controller.windowFocusChanged(false);
		controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
		controller.pause().resume().pause().stop().destroy();
		// Setup gives init then resume, each later lifecycle step adds one entry, stop adds none,
		// and destroy gives quit.
		assertEquals(Arrays.asList("init 1 false", "resume", "keyDown 29", "keyUp 29", "keyMultiple 29 3", "windowFocusChanged false",
				"configurationChanged", "pause", "resume", "pause", "quit"), UnityPlayer.calls);
	}

	/**
	 * Both the detailed state and the connected flag follow connected, so the activity sees a
	 * consistent connection.
	 */
	private static NetworkInfo network(int type, boolean connected) {
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
	}

	/**
	 * Sets the active network, makes the activity read it again, and returns the packed state.
	 */
	private static int stateWith(PluginActivity activity, NetworkInfo info) {
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		activity.UpdateNetworkState();
		return activity.GetConnectoinState();
	}

	@Test
	public void networkStatePacksTypeAndWifiLevel() {
		PluginActivity activity = Robolectric.buildActivity(PluginActivity.class).setup().get();
		// The expected value below shows this percentage read as signal level 3.
		ShadowWifiManager.setSignalLevelInPercent(0.75f);
		try {
			// Wi-Fi packs as type 1 shifted by 24 and level 3 shifted by 16, which is 0x01030000.
			assertEquals(1 << 24 | 3 << 16, stateWith(activity, network(TYPE_WIFI, true)));
			// No active network packs to 0.
			assertEquals(0, stateWith(activity, null));
			// Connecting again after the null case gives a non-zero state, so a lost network does
			// not stay lost.
			assertNotEquals(0, stateWith(activity, network(TYPE_WIFI, true)));
			// A Wi-Fi network that is present but not connected also packs to 0.
			assertEquals(0, stateWith(activity, network(TYPE_WIFI, false)));
		} finally {
			// The shadow's level is static, so it is put back to keep other tests' Wi-Fi readings
			// unchanged.
			ShadowWifiManager.setSignalLevelInPercent(1f);
		}
	}

	@Test
	public void mobileStateFollowsTheSignalUntilTheTypeChanges() {
		PluginActivity activity = Robolectric.buildActivity(PluginActivity.class).setup().get();
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// Mobile is type 2, and before any signal report the level field is 0, which gives
		// 0x02000000.
		assertEquals(2 << 24, stateWith(activity, network(TYPE_MOBILE, true)));

		// The assertion below expects this GSM reading to come out as level 4.
		shadowOf(telephony).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
				Collections.<CellSignalStrength>singletonList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-60).build())).build());
		// 0x02040000, type 2 with level 4: the listener's reading is picked up on the next update.
		assertEquals(2 << 24 | 4 << 16, stateWith(activity, network(TYPE_MOBILE, true)));

		// Switching to Wi-Fi must stop the telephony listener, which leaves LISTEN_NONE as the
		// registered events.
		stateWith(activity, network(TYPE_WIFI, true));
		assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(telephony).getEventFlags());
	}

	@Test
	public void orientationRollFollowsAutoRotateAfterTheFirstEvent() {
		Context app = RuntimeEnvironment.getApplication();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(sensor);
		// Auto-rotate is off when the activity is created, and the static orientationRotGet is
		// cleared so the first event after setup is taken.
		Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		PluginActivity.orientationRotGet = false;
		ActivityController<PluginActivity> controller = Robolectric.buildActivity(PluginActivity.class).setup();

		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {1, 2, 30}).build());
		// The roll is the event's third value, 30.
		assertEquals(30f, PluginActivity.orientationRot, 0);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {1, 2, 40}).build());
		// With auto-rotate off, later events leave the roll at 30.
		assertEquals(30f, PluginActivity.orientationRot, 0);

		Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		// The setting is turned on and the activity goes through pause and resume before the next
		// event, and with auto-rotate on the roll then follows the event to 50.
		controller.pause().resume();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {1, 2, 50}).build());
		assertEquals(50f, PluginActivity.orientationRot, 0);
	}
}
