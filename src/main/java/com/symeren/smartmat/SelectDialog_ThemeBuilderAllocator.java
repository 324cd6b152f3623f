/*
 * Creates an AlertDialog builder with an explicit theme, using the two-argument constructor only
 * on API 11 and later; older versions get null.
 */
package com.symeren.smartmat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;

class SelectDialog_ThemeBuilderAllocator {
    @SuppressLint("ObsoleteSdkInt")
    static AlertDialog.Builder allocate(Activity activity, int theme) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new AlertDialog.Builder(activity, theme);
        }
        return null;
    }
}
