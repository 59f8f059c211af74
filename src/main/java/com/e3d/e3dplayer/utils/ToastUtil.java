/*
 * Shows short and long toast messages from any thread by posting each call to the UI thread
 * through MainUtils.runOnUiThread, with the AppE3D instance as context. Short messages keep their
 * Toast in one of two static slots, mToast for resource-id messages and mToast1 for text. Each
 * short call cancels its slot's previous toast before showing the new one, so quick repeats
 * replace each other instead of queuing. Long messages are not stored, so cancelAllToast cannot
 * reach them.
 */
package com.e3d.e3dplayer.utils;

import android.text.TextUtils;
import android.widget.Toast;

import com.e3d.e3dplayer.AppE3D;

public class ToastUtil {
    /**
     * Last short toast shown from a string resource id; it is written only inside runnables posted
     * to the UI thread.
     */
    private static Toast mToast;
    /**
     * Last short toast shown from text, shared by showShortTimeMsg(CharSequence) and
     * showShortCancelTimeMsg.
     */
    private static Toast mToast1;
    /**
     * Fire-and-forget: the created toast is kept nowhere, so it cannot be cancelled later.
     */
    public static void showLongTimeMsg(CharSequence text) {
        // 如果要提示的信息为空，直接返回，不提示，很好的一个过滤条件
        if (TextUtils.isEmpty(text)) {
            return;
        }
        MainUtils.runOnUiThread(()-> Toast.makeText(AppE3D.getInstance(), text, Toast.LENGTH_LONG).show());


    }

    public static void showLongTimeMsg(int text) {
        MainUtils.runOnUiThread(()-> Toast.makeText(AppE3D.getInstance(), text, Toast.LENGTH_LONG).show());
    }

    public static void showShortTimeMsg(final CharSequence text) {
        // 如果要提示的信息为空，直接返回，不提示，很好的一个过滤条件
        if (TextUtils.isEmpty(text)) {
            return;
        }
        MainUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 对短时间重复提示信息进行过滤
                if (mToast1 != null) {
                    mToast1.cancel();
                }
                // "" + text turns the CharSequence into a String through toString, so any styling
                // spans are dropped.
                mToast1 = Toast.makeText(AppE3D.getInstance(), "" + text, Toast.LENGTH_SHORT);
                mToast1.show();
            }
        });
    }

  public static void showShortCancelTimeMsg(final CharSequence text) {
        // 如果要提示的信息为空，直接返回，不提示，很好的一个过滤条件
        if (TextUtils.isEmpty(text)) {
            return;
        }
        MainUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 对短时间重复提示信息进行过滤
                ToastUtil.cancelAllToast();
                // Both slots were cancelled just above, so unlike showShortTimeMsg a pending
                // resource-id toast also disappears.
                mToast1 = Toast.makeText(AppE3D.getInstance(), "" + text, Toast.LENGTH_SHORT);
                mToast1.show();
            }
        });
    }

    public static void showShortTimeMsg(final int text) {
        MainUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 对短时间重复提示信息进行过滤
                if (mToast != null) {
                    mToast.cancel();
                }
                mToast = Toast.makeText(AppE3D.getInstance(),  text, Toast.LENGTH_SHORT);
                mToast.show();
            }
        });
    }

    /**
     * Runs on the caller's thread, not posted, and leaves both fields pointing at their cancelled
     * toasts.
     */
    public static void cancelAllToast(){
        if (mToast != null) {
            mToast.cancel();
        }
        if (mToast1 != null) {
            mToast1.cancel();
        }
    }
    }
