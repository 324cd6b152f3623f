/*
 * Stand-in for the Unity engine's player view. The engine is a host program and is not rebuilt
 * here: this view only shows a solid colour where the game would draw, and consumes no input.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
	public UnityPlayer(Activity activity) {
		super(activity);
		setBackgroundColor(Color.rgb(0x20, 0x40, 0x80));
	}

	public void quit() {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void lowMemory() {
	}

	public void configurationChanged(Configuration newConfig) {
	}

	public void windowFocusChanged(boolean hasFocus) {
	}

	public boolean injectEvent(KeyEvent event) {
		return false;
	}

	public boolean injectEvent(MotionEvent event) {
		return false;
	}
}
