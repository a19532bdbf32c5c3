/*
 * Forwards activity lifecycle events to ApplicationLifecycle through static methods, always
 * passing one activity read by reflection from the player's currentActivity field when this class
 * is initialized. The native libraries are loaded first, in a fixed order, by the first static
 * block. onNewIntent instead saves push notification extras to a private preferences file, and the
 * configuration and key callbacks do nothing.
 */
package com.ea.gp.minions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.ea.nimble.ApplicationLifecycle;

import java.lang.reflect.Field;

public class NimbleActivityProxy {
	static {
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("nimble");
		System.loadLibrary("NimbleCInterface");
	}

	/**
	 * Read once during class initialization; every later call passes this same instance, even if
	 * the player's current activity changes.
	 */
	private static Activity activity = null;
	static {
		// Reflection reads the static field: f.get ignores its argument for static fields, so
		// passing the class is accepted.
		Class<?> clazz = null;
		try {
			clazz = Class.forName("com.unity3d.player.UnityPlayer");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		Field f = null;
		try {
			f = clazz.getField("currentActivity");
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		try {
			activity = (Activity) f.get(clazz);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		ApplicationLifecycle.onActivityResult(requestCode, resultCode, data, activity);
	}
	public static void onBackPressed() {
		if(ApplicationLifecycle.onBackPressed()) {return;}

	}
	public static void onConfigurationChanged(Configuration newConfig) {

	}
	public static void onCreate(Bundle savedInstanceState) {
		ApplicationLifecycle.onActivityCreate(savedInstanceState, activity);
	}
	public static void onDestroy() {
		ApplicationLifecycle.onActivityDestroy(activity);
	}
	public static void onKeyDown(int keyCode, KeyEvent event) {

	}
	public static void onKeyUp(int keyCode, KeyEvent event) {

	}
	public static void onNewIntent(Intent intent) {
		// An intent without extras leaves the saved values untouched.
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			String dataFromNotification = extras.getString("PushNotification");
			// Both values go into the preferences file named PushNotification, each under a key of
			// the same name as its extra.
			SharedPreferences sharedPrefs = activity.getApplicationContext().getSharedPreferences("PushNotification", Context.MODE_PRIVATE);
			Editor editor = sharedPrefs.edit();

			// A missing extra yields null, and putString with null removes the key, so stale
			// values from an earlier push are cleared.
			editor.putString("PushNotification", dataFromNotification);
			editor.commit();

			String messageId = extras.getString("messageId");
			Editor messageIdEditor = sharedPrefs.edit();

			messageIdEditor.putString("messageId", messageId);
			// commit writes synchronously, so both values are on disk when this method returns.
			messageIdEditor.commit();
		}
	}
	public static void onPause() {
		ApplicationLifecycle.onActivityPause(activity);
	}
	public static void onRestart() {
		ApplicationLifecycle.onActivityRestart(activity);
	}
	public static void onRestoreInstanceState(Bundle savedInstanceState) {
		ApplicationLifecycle.onActivityRestoreInstanceState(savedInstanceState, activity);
	}
	public static void onResume() {
		ApplicationLifecycle.onActivityResume(activity);
	}
	public static void onSaveInstanceState(Bundle outState) {
		ApplicationLifecycle.onActivitySaveInstanceState(outState, activity);
	}
	public static void onStart() throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, IllegalArgumentException {
		ApplicationLifecycle.onActivityStart(activity);
	}
	public static void onStop() {
		ApplicationLifecycle.onActivityStop(activity);
	}
	public static void onWindowFocusChanged(boolean hasFocus) {
		ApplicationLifecycle.onActivityWindowFocusChanged(hasFocus, activity);
	}

}
