/*
 * Builds an AlertDialog.Builder with an explicit theme id on API 11 and later, and returns null on
 * older versions, so YesNoDialog checks the version before calling it.
 */
package com.symeren.smartmat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;

class YesNoDialog_ThemeBuilderAllocator {
    @SuppressLint("ObsoleteSdkInt")
    static AlertDialog.Builder allocate(Activity a, int theme) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            //如果设备的版本号大于或等于11
            return new AlertDialog.Builder(a, theme);
        } else {
            return null;
        }
    }
}
