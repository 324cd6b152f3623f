/*
 * Builds and shows an AlertDialog on the handler's thread: a message with OK, or a prompt with an
 * EditText whose input type comes from the constructor flags. show posts one Runnable that creates
 * the views and dialog and, when starting text is given, a second that puts the cursor after it,
 * relying on the handler running them in posting order so mET already exists. OK hands the field's
 * text, or null for a message dialog, to the select listener; the Cancel button and dialog
 * cancellation both go through Cancel, which runs the cancel listener at most once per instance.
 */
package com.symeren.smartmat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

class TextDialog {

	interface OnSelectListener {
		void onSelect(String user_string);
	}

	interface OnCancelListener {
		void onCancel();
	}

	private boolean Canceled;
	static final int FLAG_CANCEL_ON_TOUCH_OUTSIDE = 0x01000000; // not a standard Android input-type flag; stripped before use

	static final int INPUTTYPE_NO_EDIT = -1; // message only, no edit field
	Activity mActivity;
	Handler mHandler;
	AlertDialog mDialog;
	EditText mET;
	int mIcon;
	String mTitle;
	String mMessage;
	String mText;
	int mTypeFlags;
	OnSelectListener mUserSelectCb;
	OnCancelListener mUserCancelCb;

	private DialogInterface.OnClickListener mDialogSelectCb = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			TLog.enter("TextDlg.onClick");
			// Errors from the select listener are logged instead of rethrown, and finally keeps
			// TLog's enter and leave paired.
			try {
				hideSoftInput();
				if (mUserSelectCb != null) {
					// Message dialogs never create mET, so they report null without reading it.
					String user_string = (mTypeFlags != INPUTTYPE_NO_EDIT ? mET.getText().toString() : null);
					mUserSelectCb.onSelect(user_string);
				}

			} catch (Exception ex) {
				if (Config.logging) {
					TLog.logException(ex);
				}
			} finally {
				TLog.leave();
			}
		}
	};

	private DialogInterface.OnClickListener mDialogCancelButtonCb = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Cancel();
		}
	};

	private DialogInterface.OnCancelListener mDialogCancelCb = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			Cancel();
		}
	};

	TextDialog(Activity activity, Handler h, int icon, String title, String message, String text, int type_flags, OnSelectListener user_select_cb, OnCancelListener user_cancel_cb) {
		mActivity = activity;
		mHandler = h;
		mIcon = icon;
		mTitle = title;
		mMessage = message;
		mText = text;
		mTypeFlags = type_flags;
		mUserSelectCb = user_select_cb;
		mUserCancelCb = user_cancel_cb;
	}

	void show() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// INPUTTYPE_NO_EDIT is -1 with every bit set, so it is excluded first; the mask
				// test alone would report the touch-outside flag for message dialogs.
				boolean touch_outside = mTypeFlags != INPUTTYPE_NO_EDIT && (mTypeFlags & FLAG_CANCEL_ON_TOUCH_OUTSIDE) != 0;
				if (touch_outside) {
					// Cleared so only real input-type bits reach setInputType.
					mTypeFlags &= ~FLAG_CANCEL_ON_TOUCH_OUTSIDE;
				}

				EditText edittext = null;
				if (mTypeFlags != INPUTTYPE_NO_EDIT) {
					edittext = new EditText(mActivity);
					mET = edittext;
					if (mText != null) {
						edittext.setText(mText);
					}
					// Zero flags request no input type, so the field falls back to a plain
					// single-line edit.
					if (mTypeFlags != 0) {
						edittext.setInputType(mTypeFlags);
					} else {
						edittext.setSingleLine();
					}
					edittext.setHint("TYPE HERE");
				}

				AlertDialog.Builder builder;
				// The two-argument Builder constructor needs Honeycomb, so it is reached through
				// the allocator class and older releases use the default theme.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					builder = TextDialog_ThemeBuilderAllocator.allocate(mActivity, AlertDialog__THEME_HOLO_LIGHT);
				} else {
					builder = new AlertDialog.Builder(mActivity);
				}

				if (mIcon != 0) {
					builder.setIcon(mIcon);
				}
				builder.setTitle(mTitle);
				if (mMessage != null) {
					builder.setMessage(mMessage);
				}
				if (mTypeFlags != INPUTTYPE_NO_EDIT) {
					builder.setView(edittext);
				}
				builder.setPositiveButton(android.R.string.ok, mDialogSelectCb);

				// Cancel logic
				//  Not cancelable unless there is a user cancel cb or the touch-outside flag
				if (!touch_outside && mUserCancelCb == null) {
					// No Cancel button is added here, and the back key cannot dismiss the dialog,
					// so the user can only close it with OK.
					builder.setCancelable(false);
				} else {
					// Both the Cancel button and any dialog cancellation route to Cancel, whose
					// guard keeps the listener from firing twice.
					builder.setNegativeButton(android.R.string.cancel, mDialogCancelButtonCb);
					builder.setCancelable(true);
					builder.setOnCancelListener(mDialogCancelCb);
				}

				mDialog = builder.create();
				mDialog.show();
			}
		});

		// Posted after the build Runnable so mET is set by the time the selection is placed at the
		// end of mText.
		if (mTypeFlags != INPUTTYPE_NO_EDIT && mText != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mET.setSelection(mText.length());
				}
			});
		}
	}

	static void show(Activity activity, Handler h, int icon, String title, String message, String text, int type_flags, OnSelectListener user_select_cb, OnCancelListener user_cancel_cb) {
		TextDialog dialog = new TextDialog(activity, h, icon, title, message, text, type_flags, user_select_cb, user_cancel_cb);
		dialog.show();
	}

	static void show(Activity activity, Handler h, int icon, int titleres, String message, String text, int type_flags, OnSelectListener user_select_cb, OnCancelListener user_cancel_cb) {
		String title = activity.getString(titleres);

		show(activity, h, icon, title, message, text, type_flags, user_select_cb, user_cancel_cb);
	}

	/**
	 * No edit field and no cancel listener, so these dialogs can only be closed with OK.
	 */
	static void showMessage(Activity activity, Handler h, int icon, String title, String message, final OnSelectListener user_select_cb) {
		TextDialog.show(activity, h, icon, title, message, null, INPUTTYPE_NO_EDIT, user_select_cb, null);
	}

	static void showMessage(Activity activity, Handler h, int icon, int titleres, String message, final OnSelectListener user_select_cb) {
		TextDialog.show(activity, h, icon, titleres, message, null, INPUTTYPE_NO_EDIT, user_select_cb, null);
	}

	/**
	 * Does nothing without an edit field, and any failure while hiding the keyboard is ignored so
	 * the callbacks that follow still run.
	 */
	private void hideSoftInput() {
		try {
			if (mET != null) {
				InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(mET.getWindowToken(), 0);
				}
			}
		} catch (Exception ex) {
		}
	}

	private synchronized void Cancel() {
		if (Canceled) {
			return;
		}
		Canceled = true;

		TLog.enter("TextDlg.onCancel");
		try {
			hideSoftInput();

			if (mUserCancelCb != null) {
				mUserCancelCb.onCancel();
			}
		} catch (Exception ex) {
			if (Config.logging) {
				TLog.logException(ex);
			}
		} finally {
			TLog.leave();
		}
	}

	private static final int AlertDialog__THEME_TRADITIONAL = 0x0001;
	private static final int AlertDialog__THEME_HOLO_DARK = 0x0002;
	private static final int AlertDialog__THEME_HOLO_LIGHT = 0x0003;
}
