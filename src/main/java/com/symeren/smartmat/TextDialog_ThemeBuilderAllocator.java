/*
 * Wraps the Honeycomb-only two-argument AlertDialog.Builder constructor so callers can guard it by
 * SDK version.
 */
package com.symeren.smartmat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;

class TextDialog_ThemeBuilderAllocator {
	@SuppressLint("NewApi")
	static AlertDialog.Builder allocate(Activity a, int theme) {
		return new AlertDialog.Builder(a, theme);
	}
}
