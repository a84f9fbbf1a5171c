package com.alnovel.android.pocketpro.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its Callback when the phone's time, date or time zone is changed.
 */
public class TimeReceiver extends BroadcastReceiver {

    private Callback callback;

    public TimeReceiver(Callback callback) {
        this.callback = callback;
    }

    /**
     * The broadcasts this receiver listens for.
     */
    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (callback != null) {
            callback.onTimeChange();
        }
    }

    public interface Callback {
        void onTimeChange();
    }
}
