/*
 * Shows a one-shot list dialog on the handler's thread and reports either the chosen item's index
 * and text or a cancellation. show posts the build step to the handler. A selection runs the user
 * callback and then posts a dismiss. Cancel paths funnel into Cancel, which notifies the user
 * callback at most once. The static overloads build and show a dialog in one call.
 */
package com.symeren.smartmat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

class SelectDialog {
    interface OnSelectListener {
        void onSelect(int index, String text);
    }

    interface OnCancelListener {
        void onCancel();
    }

    static final int FLAG_CANCEL_ON_TOUCH_OUTSIDE = 1;
    Handler mHandler;
    Activity mActivity;
    String mTitle;
    ArrayList<String> mStrings;
    int mFlags;
    OnSelectListener mUserSelectCb;
    OnCancelListener mUserCancelCb;
    AlertDialog mDialog;
    private boolean Canceled;

    /**
     * Maps a list-view position to the same index in mStrings and reports both.
     */
    private AdapterView.OnItemClickListener mListViewItemClickCb = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            TLog.enter("SelDlg.onItemClick");
            try {
                if (mUserSelectCb != null) {
                    final String string = mStrings.get(position);
                    mUserSelectCb.onSelect(position, string);
                }
            } catch (Exception ex) {
                if (Config.logging)
                    TLog.logException(ex);
            } finally {
                TLog.leave();
                // Dismissal is posted to the handler, so it happens after the callback returns,
                // even if the callback throws.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mDialog.dismiss();
                    }
                });
            }
        }
    };

    private DialogInterface.OnClickListener mDialogBuiltInItemClickCb = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            TLog.enter("SelDlg.onItemClick");
            try {
                if (mUserSelectCb != null) {
                    // which indexes the item array built from mStrings in the same order, so the
                    // text matches the tapped row.
                    final String string = mStrings.get(which);
                    mUserSelectCb.onSelect(which, string);
                }
            } catch (Exception ex) {
                if (Config.logging)
                    TLog.logException(ex);
            } finally {
                TLog.leave();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mDialog.dismiss();
                    }
                });
            }
        }
    };

    /**
     * The Canceled flag plus synchronization ensure the user's cancel callback fires once, even if
     * both the cancel button and the cancel listener report.
     */
    private synchronized void Cancel() {
        if (Canceled)
            return;

        Canceled = true;

        TLog.enter("SelDlg.onCancel");
        try {
            if (mUserCancelCb != null)
                mUserCancelCb.onCancel();
        } catch (Exception ex) {
            if (Config.logging)
                TLog.logException(ex);
        } finally {
            TLog.leave();
        }
    }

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

    SelectDialog(Activity activity, Handler handler, String title, ArrayList<String> strings, int flags, OnSelectListener userSelectCb, OnCancelListener userCancelCb) {
        mActivity = activity;
        mHandler = handler;
        mTitle = title;
        mStrings = strings;
        mFlags = flags;
        mUserSelectCb = userSelectCb;
        mUserCancelCb = userCancelCb;
    }

    void show() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Bit 1 of mFlags selects cancel-on-touch-outside.
                boolean cancelTouchOutside = (mFlags & FLAG_CANCEL_ON_TOUCH_OUTSIDE) != 0;

                AlertDialog.Builder builder;

                // On API 11 and later the dialog uses the light holo theme; earlier versions use
                // the default builder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    builder = SelectDialog_ThemeBuilderAllocator.allocate(mActivity, AlertDialog_THEME_HOLO_LIGHT);
                else
                    builder = new AlertDialog.Builder(mActivity);

                if (mTitle != null)
                    builder.setTitle(mTitle);

                CharSequence[] s = new CharSequence[mStrings.size()];
                for (int i = 0; i < s.length; ++i)
                    s[i] = mStrings.get(i);
                builder.setItems(s, mDialogBuiltInItemClickCb);

                // A cancel button and back-key cancel are offered only when touch-outside cancel
                // is requested or a cancel callback exists. Otherwise the dialog closes only by
                // selecting an item.
                if (cancelTouchOutside || mUserCancelCb != null) {
                    builder.setNegativeButton(android.R.string.cancel, mDialogCancelButtonCb);
                    builder.setCancelable(true);
                    builder.setOnCancelListener(mDialogCancelCb);
                } else {
                    builder.setCancelable(false);
                }

                mDialog = builder.create();
                mDialog.setCanceledOnTouchOutside(cancelTouchOutside);
                mDialog.show();
            }
        });
    }

    static void show(Activity activity, Handler handler, String title, ArrayList<String> strings, int flags, OnSelectListener userSelectCb, OnCancelListener userCancelCb) {
        new SelectDialog(activity, handler, title, strings, flags, userSelectCb, userCancelCb).show();
    }

    static void show(Activity activity, Handler handler, String title, ArrayList<String> strings, OnSelectListener userSelectCb, OnCancelListener userCancelCb) {
        // Passes flags 0, so touching outside never cancels unless a cancel callback enables
        // cancelling.
        show(activity, handler, title, strings, 0, userSelectCb, userCancelCb);
    }

    static final boolean UseBuilderChoiceInterface = true;

    /**
     * These values match AlertDialog's THEME_TRADITIONAL, THEME_HOLO_DARK and THEME_HOLO_LIGHT
     * constants.
     */
    private static final int AlertDialog_THEME_TRADITIONAL = 1;
    private static final int AlertDialog_THEME_HOLO_DARK = 2;
    private static final int AlertDialog_THEME_HOLO_LIGHT = 3;
}
