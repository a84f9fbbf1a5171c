/*
 * Connects the device to a saved Wi-Fi network and shows a waiting dialog meanwhile. isExsits
 * looks up a saved configuration by SSID, and its result is meant to go to addNetWork, which
 * returns false for null. addNetWork first disables the current network, then enables either the
 * known configuration or a newly added one. connectWaitDialog and connectedCompleted share one
 * static dialog: the first shows it, and the second dismisses it.
 */
package com.alnovel.android.pocketpro.utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.alnovel.android.pocketpro.R;
import com.alnovel.android.pocketpro.widget.LoadingDialog;

import java.util.List;

public class ConnectWifiManager {


    /**
     * Each connectWaitDialog call replaces this reference, and connectedCompleted dismisses only
     * the most recent dialog.
     */
    private static LoadingDialog mWaitingDialog;


    /**
     * 添加并链接WIFI
     * @param wcg
     * @param context
     * @return
     */
    public static boolean addNetWork(WifiConfiguration wcg, Context context) {
        boolean ret = false;
        if (wcg == null) { // the network is not saved (isExsits found none): nothing to join
            return ret;
        }
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info != null) {
            // The current network is disabled before the target is enabled with disableOthers set
            // to true, so the device moves to the requested network.
            wifiManager.disableNetwork(info.getNetworkId());
        }
        // A non-negative id means the system already knows this configuration. Otherwise
        // addNetwork returns a new id, or -1, in which case ret stays false.
        if (wcg.networkId >= 0) {
            ret = wifiManager.enableNetwork(wcg.networkId, true);
            wifiManager.updateNetwork(wcg);
        } else {
            int wcgId = wifiManager.addNetwork(wcg);
            if (wcgId >= 0) {
                wifiManager.saveConfiguration();
                ret = wifiManager.enableNetwork(wcgId, true);
            }
        }
        return ret;
    }


    /**
     * 判断WiFi是否存在
     * @param ssid
     * @param context
     * @return
     */
    public static WifiConfiguration isExsits(String ssid, Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
        if (existingConfigs == null) { // Wi-Fi is off
            return null;
        }
        for (WifiConfiguration existingConfig : existingConfigs) {
            // Saved SSIDs are stored in double quotes, so the plain name is wrapped first: "Cam"
            // matches the stored "\"Cam\"". The comparison is case-sensitive, and the first match
            // wins.
            if (existingConfig.SSID.equals("\"" + ssid + "\"")) {
                return existingConfig;
            }
        }
        return null;
    }

    //连接wifi
    public static void connectWaitDialog(Context context){
        mWaitingDialog = new LoadingDialog(context);
        mWaitingDialog.setDialogTitle(R.string.connect_device_wifi);
        mWaitingDialog.show();
    }

    public static void connectedCompleted(){
        // Safe to call before any dialog was created; it does nothing then.
        if (mWaitingDialog != null) {
            mWaitingDialog.dismiss();
        }
    }
}
