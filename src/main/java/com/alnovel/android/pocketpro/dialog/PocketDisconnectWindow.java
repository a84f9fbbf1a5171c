/*
 * A fixed-size popup built through Builder and shown centred over the activity's window. Its
 * cancel button runs the CancelCallback if one was set, and otherwise finishes the activity.
 * show() reads the activity from a WeakReference and returns quietly once that reference is
 * cleared. The cancel listener uses the activity captured directly from the constructor.
 */
package com.alnovel.android.pocketpro.dialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.alnovel.android.pocketpro.R;
import com.alnovel.android.pocketpro.utils.DisplayUtil;

import java.lang.ref.WeakReference;

public class PocketDisconnectWindow extends PopupWindow {

    private WeakReference<Activity> activityRef;

    private CancelCallback cancelCallback;

    /**
     * The constructor is private, so instances come only from Builder.
     */
    private PocketDisconnectWindow(final Activity activity) {

        activityRef = new WeakReference<>(activity);
        View contentView = LayoutInflater.from(activity).inflate(R.layout.popup_pocket_disconnected, null);
        contentView.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no callback set, cancelling closes the whole activity rather than only the
                // popup.
                if (cancelCallback == null) {
                    activity.finish();
                    return;
                }
                cancelCallback.onCancel();
            }
        });
        setContentView(contentView);

        // The 262 × 207 dp size is converted to pixels for the current screen density.
        setWidth(DisplayUtil.dip2px(activity, 262));
        setHeight(DisplayUtil.dip2px(activity, 207));
        // The popup is neither focusable nor outside-touchable, so taps outside it do not dismiss
        // it, and the cancel button is its only built-in action.
        setFocusable(false);
        setOutsideTouchable(false);
    }

    public void show() {
        if (activityRef.get() == null) {
            return;
        }
        showAtLocation(activityRef.get().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * The window is created as soon as the Builder is constructed. cancelCallback only sets a
     * field on it, and create returns that same instance on every call.
     */
    public static class Builder {
        private PocketDisconnectWindow pocketDisconnectWindow;

        public Builder(Activity activity) {
            pocketDisconnectWindow = new PocketDisconnectWindow(activity);
        }

        public Builder cancelCallback(CancelCallback callback) {
            pocketDisconnectWindow.cancelCallback = callback;
            return this;
        }

        public PocketDisconnectWindow create() {
            return pocketDisconnectWindow;
        }
    }

    public interface CancelCallback {
        void onCancel();
    }

}
