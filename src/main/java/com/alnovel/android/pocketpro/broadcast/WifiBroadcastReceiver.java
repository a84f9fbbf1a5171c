/*
 * Forwards Wi-Fi broadcasts to a single CallBack. Network state changes are split into connected
 * and disconnected by the NetworkInfo state, signal-strength changes become onRssiChanged, and
 * every other action is ignored. Each callback is skipped while no CallBack has been set, so the
 * receiver can run before setCallBack is called.
 */
package com.alnovel.android.pocketpro.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class WifiBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "WifiBroadcastReceiver";

    private CallBack callBack;

    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Some broadcasts carry no action, and returning here keeps equals from running on null.
        if (null == action) {
            return;
        }
        if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) { //网络连接发生变化
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // Only the DISCONNECTED and CONNECTED states are reported. Intermediate states such as
            // CONNECTING or DISCONNECTING fall through with no callback.
            if (info.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                if (null != callBack) {
                    callBack.onWifiDisconnected(info);
                }
            } else if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
                if (null != callBack) {
                    callBack.onWifiConnected(info);
                }
            }
        } else if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) { //wifi信号强度变化
            if (null != callBack) {
                callBack.onRssiChanged();
            }
        }
    }

    /**
     * The listener must implement all three methods, one for each kind of reported change.
     */
    public interface CallBack {

        void onWifiConnected(NetworkInfo info);

        void onWifiDisconnected(NetworkInfo info);

        void onRssiChanged();
    }


}
