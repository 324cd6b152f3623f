/*
 * Shows a modal two-button yes/no dialog and passes the user's choice to a listener as a boolean.
 * Callers use the static show or showEx helpers, which build an instance and call show(). show()
 * posts the building work to the given Handler, so the dialog is created on that handler's thread,
 * and the activity must still be usable at that time. Button clicks run the two listener fields,
 * which forward true or false to the stored callback and log any exception it throws when logging
 * is enabled.
 */
package com.symeren.smartmat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;

// 显示文本对话框的类
class YesNoDialog {
    /**
     * Gets true for the positive button and false for the negative one; because the dialog is not
     * cancelable, pressing a button is the only user action that closes it.
     */
    interface OnSelectListener {
        void onSelect(boolean yes);
    }

    /**
     * These values match the platform's AlertDialog theme ids (1 traditional, 2 holo dark, 3 holo
     * light); only the holo light value is used.
     */
    private static final int THEME_TRADITIONAL = 1;
    private static final int THEME_HOLO_DARK = 2;
    private static final int THEME_HOLO_LIGHT = 3;
    Activity mActivity;
    Handler mHandler;
    OnSelectListener mUserSelectCb;

    // 对话框指针，由于是在UI线程中创建并且ok/cancel也是UI线程不能阻塞所以无须加锁
    AlertDialog mDialog;
    int mIcon;
    String mTitle;
    String mMessage;
    String mTextYes;
    String mTextNo;

    /**
     * Stores the arguments unchecked; a null title, message, yesText or noText is handled in
     * show(), but activity and handler are used directly and must not be null.
     */
    YesNoDialog(Activity activity, Handler handler,
                int icon,
                String title, String message,
                String yesText, String noText,
                OnSelectListener select_cb) {
        mActivity = activity;
        mHandler = handler;
        mIcon = icon;
        mTitle = title;
        mMessage = message;
        mTextYes = yesText;
        mTextNo = noText;
        mUserSelectCb = select_cb;
    }

    // 对话框开始显示
    void show() {
        // Returns at once; mDialog stays unset until the posted runnable runs.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    //使用Holo Light主题创建AlertDialog.Builder
                    builder = YesNoDialog_ThemeBuilderAllocator.allocate(mActivity, THEME_HOLO_LIGHT);
                else
                    //创建默认样式的AlertDialog.Builder
                    builder = new AlertDialog.Builder(mActivity);

                // The icon is applied only together with a title, and icon 0 means no icon, so
                // icon set with a null title shows neither.
                if (mTitle != null) {
                    //设置AlertDialog的图标和标题
                    if (mIcon != 0)
                        builder.setIcon(mIcon);
                    builder.setTitle(mTitle);
                }

                if (mMessage != null) {
                    builder.setMessage(mMessage);
                }

                //设置AlertDialog对话框当前是否可以取消
                builder.setCancelable(false);
                // A null label falls back to the platform's localized yes/no string.
                if (mTextYes == null)
                    //设置AlertDialog的"确定"按钮
                    builder.setPositiveButton(android.R.string.yes, mDialogOkCb);
                else
                    builder.setPositiveButton(mTextYes, mDialogOkCb);
                if (mTextNo == null)
                    //设置AlertDialog的"取消"按钮
                    builder.setNegativeButton(android.R.string.no, mDialogNoCb);
                else
                    builder.setNegativeButton(mTextNo, mDialogNoCb);

                //返回一个创建好的AlertDialog
                mDialog = builder.create();
                //直接调用AlertDialog的show()方法将该AlertDialog显示出来
                mDialog.show();
            }
        });
    }

    /**
     * Passes null for both labels, so the buttons get the default yes/no text.
     */
    static void show(Activity activity, Handler handler, int icon, String title, String message,
                     OnSelectListener select_cb) {
        new YesNoDialog(activity, handler, icon, title, message, null, null, select_cb).show();
    }

    /**
     * Resolves the title resource id before delegating; getString throws if the id does not exist.
     */
    static void show(Activity activity, Handler handler, int icon, int titley, String message,
                     OnSelectListener select_cb) {
        show(activity, handler, icon, activity.getString(titley), message, select_cb);
    }

    static void showEx(Activity activity, Handler handler, int icon, String title, String message,
                       String yesText, String noText, OnSelectListener select_cb) {
        new YesNoDialog(activity, handler, icon, title, message, yesText, noText, select_cb).show();
    }

    static void showEx(Activity activity, Handler handler, int icon, int titley, String message,
                       String yesText, String noText, OnSelectListener select_cb) {
        showEx(activity, handler, icon, activity.getString(titley), message, yesText, noText, select_cb);
    }

    //定义一个确定按钮的单击事件监听器
    private DialogInterface.OnClickListener mDialogOkCb = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Catching here keeps an exception from the user callback from leaving the click
            // handler, and the finally block pairs every enter with a leave.
            TLog.enter("TextDlg.onClick");
            try {
                if (mUserSelectCb != null) {
                    mUserSelectCb.onSelect(true);
                }
            } catch (Exception e) {
                if (Config.logging) {
                    TLog.logException(e);
                }
            } finally {
                TLog.leave();
            }
        }
    };


    //定义一个否按钮的单击事件监听器
    private DialogInterface.OnClickListener mDialogNoCb = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Same flow as the positive listener, but reports false.
            TLog.enter("TextDlg.onCancel");
            try {
                if (mUserSelectCb != null) {
                    mUserSelectCb.onSelect(false);
                }
            } catch (Exception e) {
                if (Config.logging) {
                    TLog.logException(e);
                }
            } finally {
                TLog.leave();
            }
        }
    };

}
