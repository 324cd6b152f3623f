/*
 * Shows a Toast from any thread, running at once on the main thread and otherwise posting itself
 * to the given handler, then optionally finishes the Activity it was given.
 */
package com.symeren.smartmat;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

class Toaster implements Runnable {

	final String ClassName = this.getClass().getSimpleName();
	Context context;
	Handler handler;
	String message;
	boolean LongLife;
	boolean PostExit;

	Toaster(Context context, Handler handler, String msg, boolean longlife, boolean exit_app) {
		this.context = context;
		this.handler = handler;
		this.message = msg;
		this.LongLife = longlife;
		this.PostExit = exit_app;
	}

	void DoShow() {
		Context displayed_context = context;
		// An Activity is swapped for its application context for the toast, while the original
		// context is still the one finished below.
		if (displayed_context instanceof Activity) {
			displayed_context = context.getApplicationContext();
		}
		int duration = (LongLife ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		Toast.makeText(displayed_context, message, duration).show();
		if (PostExit) {
			// Only an Activity can be finished; any other context just logs an error when logging
			// is on.
			if (context instanceof Activity) {
				((Activity)context).finish();
			} else if (Config.logging) {
				TLog.e(ClassName + ": Couldn't exit (context is not an instance of Activity)");
			}
		}
	}

	@Override
	public void run() {
		DoShow();
	}

	static void ShowEx(Context context, Handler h, String msg, boolean longlife, boolean exit_app) {
		Toaster toaster = new Toaster(context, h, msg, longlife, exit_app);
		// Comparing against the main looper's thread decides whether the toast can be shown
		// directly; the handler is used only from other threads.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			toaster.DoShow();
		} else {
			h.post(toaster);
		}
	}

	static void Show(Context context, Handler h, String msg, boolean longlife) {
		ShowEx(context, h, msg, longlife, false);
	}

	static void ShowAndExit(Context context, Handler h, String msg, boolean longlife) {
		ShowEx(context, h, msg, longlife, true);
	}
}
