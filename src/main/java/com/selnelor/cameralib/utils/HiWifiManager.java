package com.selnelor.cameralib.utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The phone's Wi-Fi as the camera library needs it: which network is joined, leaving the camera's
 * network and going back to one that reaches the internet.
 */
public class HiWifiManager {
    private static final String TAG = "HiWifiManager";
    private final WifiManager mWifiManager;

    public HiWifiManager(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The joined network, or null when Wi-Fi is off.
     */
    public WifiInfo getConnectWifiInfo() {
        if (mWifiManager == null || !mWifiManager.isWifiEnabled()) {
            return null;
        }
        return mWifiManager.getConnectionInfo();
    }

    /**
     * The joined network's SSID as Android reports it (usually in double quotes), or null.
     */
    public String getConnectWifiName() {
        WifiInfo info = getConnectWifiInfo();
        return info == null ? null : info.getSSID();
    }

    public void disconnectWifi() {
        if (mWifiManager != null) {
            mWifiManager.disconnect();
        }
    }

    /**
     * Forgets every saved network with this SSID (with or without quotes).
     */
    public void clearConfigure(String ssid) {
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs == null) {
            return;
        }
        String bare = Utility.removeDoubleQuote(ssid);
        for (WifiConfiguration config : configs) {
            if (bare != null && bare.equals(Utility.removeDoubleQuote(config.SSID))) {
                LogHelper.d(TAG, "remove network " + config.networkId);
                mWifiManager.removeNetwork(config.networkId);
            }
        }
        mWifiManager.saveConfiguration();
    }

    /**
     * Re-enables the saved networks that are not a camera's and reconnects, so the phone goes back
     * to a network with internet access.
     */
    public void connectStartInternet() {
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (!Utility.isCameraWifi(config.SSID)) {
                    mWifiManager.enableNetwork(config.networkId, false);
                }
            }
        }
        mWifiManager.reconnect();
    }
}
