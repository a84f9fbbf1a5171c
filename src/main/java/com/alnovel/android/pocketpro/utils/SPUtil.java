/*
 * Keeps the app's settings in one private SharedPreferences file behind a per-application
 * singleton. getInstance resolves the application context, then reuses the shared instance or
 * replaces it. Each getter reads one key with a fixed default, and each saver writes that key with
 * apply(), which updates memory at once and writes to disk in the background. The server firmware
 * info is stored as Gson JSON and parsed back into a VersionInfoBean.
 */
package com.alnovel.android.pocketpro.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.alnovel.android.pocketpro.utils.language.LanguageType;
import com.alnovel.android.pocketpro.utils.updateVersion.VersionInfoBean;
import com.google.gson.Gson;

/**
 * The app's saved settings, in one SharedPreferences file.
 */
public class SPUtil {

    private static final String SP_NAME = "pocket_pro_config";

    private static final String KEY_GRID_VISIBILITY = "camera_grid_visibility";
    private static final String KEY_DOWNLOAD_PATH = "download_path";
    private static final String KEY_WIFI_SSID = "device_wifi_ssid";
    private static final String KEY_WIFI_KEY = "device_wifi_key";
    private static final String KEY_DEVICE_CAMERA_VERSION = "device_camera_version";
    private static final String KEY_SERVER_CAMERA_VERSION = "server_camera_version_info";
    private static final String KEY_FIRST_USE_APP = "first_use_app";
    private static final String KEY_LANGUAGE = "select_language";

    /**
     * volatile so that the unlocked read in getInstance sees a fully built instance published by
     * another thread.
     */
    private static volatile SPUtil instance;
    private final Context mAppContext;
    private final SharedPreferences mSp;

    private SPUtil(Context appContext) {
        mAppContext = appContext;
        mSp = appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One instance per application (a new one only if the application object changes).
     */
    public static SPUtil getInstance(Context context) {
        // The application context is both the comparison key and what the instance keeps, so an
        // Activity passed in is never held by this class.
        Context appContext = context.getApplicationContext();
        SPUtil current = instance;
        // Double-checked locking: the fast path skips the lock when the cached instance already
        // belongs to this application, and the second check inside the lock stops two threads from
        // both creating one.
        if (current == null || current.mAppContext != appContext) {
            synchronized (SPUtil.class) {
                if (instance == null || instance.mAppContext != appContext) {
                    instance = new SPUtil(appContext);
                }
                // Read back under the lock so this thread returns whichever instance was stored,
                // not its stale local copy.
                current = instance;
            }
        }
        return current;
    }

    // 预览网格线是否显示
    public boolean getCameraGridVisibility() {
        return mSp.getBoolean(KEY_GRID_VISIBILITY, false);
    }

    public void saveCameraGridVisibility(boolean visible) {
        mSp.edit().putBoolean(KEY_GRID_VISIBILITY, visible).apply();
    }

    // 下载路径 0:默认 1:系统相册
    public int getDownloadPath() {
        // Returns 0 until saveDownloadPath has been called.
        return mSp.getInt(KEY_DOWNLOAD_PATH, 0);
    }

    public void saveDownloadPath(int path) {
        mSp.edit().putInt(KEY_DOWNLOAD_PATH, path).apply();
    }

    // 相机Wi-Fi信息: first 为SSID, second 为密码
    public Pair<String, String> getDeviceWifiInfo() {
        // Either field of the Pair is null when that key was never saved.
        return new Pair<>(mSp.getString(KEY_WIFI_SSID, null), mSp.getString(KEY_WIFI_KEY, null));
    }

    public void saveDeviceWifiInfo(String ssid, String key) {
        // Both keys go through one editor, so they are applied together.
        mSp.edit().putString(KEY_WIFI_SSID, ssid).putString(KEY_WIFI_KEY, key).apply();
    }

    // 设备上相机固件版本
    public String getDeviceCameraVersion() {
        return mSp.getString(KEY_DEVICE_CAMERA_VERSION, null);
    }

    public void saveDeviceCameraVersion(String version) {
        mSp.edit().putString(KEY_DEVICE_CAMERA_VERSION, version).apply();
    }

    // 服务器上相机固件版本信息, 没有保存时返回空的VersionInfoBean
    public VersionInfoBean getServerCameraVersionInfo() {
        String json = mSp.getString(KEY_SERVER_CAMERA_VERSION, null);
        // A missing key or a null parse result falls through to a new empty bean, so this never
        // returns null, though the bean's version and content may be null.
        VersionInfoBean bean = json == null ? null : new Gson().fromJson(json, VersionInfoBean.class);
        return bean == null ? new VersionInfoBean() : bean;
    }

    public void saveServerCameraVersionInfo(VersionInfoBean versionInfoBean) {
        mSp.edit().putString(KEY_SERVER_CAMERA_VERSION, new Gson().toJson(versionInfoBean)).apply();
    }

    // 是否第一次使用App
    public boolean isFirstUsrApp() {
        // Defaults to true, so a fresh install reports first use until notFirstUsrApp stores
        // false.
        return mSp.getBoolean(KEY_FIRST_USE_APP, true);
    }

    public void notFirstUsrApp() {
        mSp.edit().putBoolean(KEY_FIRST_USE_APP, false).apply();
    }

    // 选择的语言
    public String getSelectLanguage() {
        // With no saved choice the default is LanguageType.LANGUAGE_FRENCH.
        return mSp.getString(KEY_LANGUAGE, LanguageType.LANGUAGE_FRENCH);
    }

    public void saveLanguage(String language) {
        mSp.edit().putString(KEY_LANGUAGE, language).apply();
    }
}
