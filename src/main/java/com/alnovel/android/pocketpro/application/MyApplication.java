/*
 * Application subclass that keeps a static reference to itself for code without a Context, applies
 * the app language through LanguageManagerUtil, sets the current device type to a sport camera,
 * and may start UpdateFirmwareService depending on UpdateManager's download state. The language is
 * applied again on every configuration change.
 */
package com.alnovel.android.pocketpro.application;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.selnelor.cameralib.utils.DeviceType;
import com.alnovel.android.pocketpro.server.UpdateFirmwareService;
import com.alnovel.android.pocketpro.utils.language.LanguageManagerUtil;
import com.alnovel.android.pocketpro.utils.updateVersion.UpdateManager;

public class MyApplication extends Application {
    private static Context mContext;
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first in onCreate, so getContext returns null if called before this point.
        mContext = this;
        LanguageManagerUtil.changeLanguage(this);
        DeviceType.setCurrentDevice(DeviceType.Devices.SPORT_CAMERA);
        UpdateManager updateManager = new UpdateManager(this);
        // Only start the firmware update service when no download is left unfinished
        if (!updateManager.isExistUndoneDownload()) {
            Intent intent = new Intent(this,UpdateFirmwareService.class);
            startService(intent);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Applied again after each configuration change, such as a locale change, so the app keeps
        // the language set up in onCreate.
        LanguageManagerUtil.changeLanguage(this);
    }

    /**
     * Returns the Application stored in onCreate, or null before onCreate has run.
     */
    public static Context getContext() {
        return mContext;
    }
}
