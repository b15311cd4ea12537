/*
 * Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer), which can't be had
 * here. It holds only the members the plug-ins call: the player view is a plain View, the
 * settings an empty Bundle (so defaults apply), and every message and call that would reach the
 * engine is printed and kept in a list that tests and the example read.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
	public static Activity currentActivity;

	/** "receiver.method: message" for each UnitySendMessage call. */
	public static final List<String> messages = new ArrayList<String>();

	/** Lifecycle, focus, configuration and key calls that reached the player. */
	public static final List<String> calls = new ArrayList<String>();

	private final Bundle settings = new Bundle();
	private final View view;

	public UnityPlayer(Activity activity) {
		currentActivity = activity;
		view = new View(activity);
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
	}

	public static void UnitySendMessage(String receiver, String method, String message) {
		record(messages, receiver + "." + method + ": " + message);
	}

	private static void record(List<String> list, String entry) {
		System.out.println("UnityPlayer " + entry);
		list.add(entry);
	}

	public Bundle getSettings() {
		return settings;
	}

	public View getView() {
		return view;
	}

	public void init(int glesMode, boolean trueColor) {
		record(calls, "init " + glesMode + " " + trueColor);
	}

	public void quit() {
		record(calls, "quit");
	}

	public void pause() {
		record(calls, "pause");
	}

	public void resume() {
		record(calls, "resume");
	}

	public void configurationChanged(Configuration config) {
		record(calls, "configurationChanged");
	}

	public void windowFocusChanged(boolean hasFocus) {
		record(calls, "windowFocusChanged " + hasFocus);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		record(calls, "keyUp " + keyCode);
		return true;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		record(calls, "keyDown " + keyCode);
		return true;
	}

	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		record(calls, "keyMultiple " + keyCode + " " + repeatCount);
		return true;
	}
}
