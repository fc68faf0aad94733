// Stand-in for the Unity engine's player view (the engine is not rebuilt here). It draws nothing;
// each call from the activity and each message to the game's scripts is logged under tag "Unity".
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
	static final String TAG = "Unity";

	private final Bundle mSettings = new Bundle();

	public UnityPlayer(Context context) {
		super(context);
		Log.i(TAG, "created");
	}

	public Bundle getSettings() {
		return mSettings;
	}

	public void quit() {
		Log.i(TAG, "quit");
	}

	public void pause() {
		Log.i(TAG, "paused");
	}

	public void resume() {
		Log.i(TAG, "resumed");
	}

	public void configurationChanged(Configuration newConfig) {
		Log.i(TAG, "configurationChanged " + newConfig);
	}

	public void windowFocusChanged(boolean hasFocus) {
		Log.i(TAG, "windowFocusChanged " + hasFocus);
	}

	public boolean injectEvent(InputEvent event) {
		Log.i(TAG, "injectEvent " + event);
		return true;
	}

	public static void UnitySendMessage(String obj, String method, String msg) {
		Log.i(TAG, "UnitySendMessage " + obj + " " + method + " " + msg);
	}
}
