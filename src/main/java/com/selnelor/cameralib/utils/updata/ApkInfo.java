/*
 * Splits an APK file name on '-' and copies its second, third and fourth segments into version,
 * buildDate and chip.
 */
package com.selnelor.cameralib.utils.updata;

import android.text.TextUtils;

/**
 * 从apk文件名解析信息, 例submg-v2.1-CA20190427-V1.apk
 * 第一段不使用
 * version=v2.1
 * buildDate=CA20190427
 * chip=V1
 */
public class ApkInfo {
    public static final String TAG = "ApkInfo";
    public String chip = "";
    public String version = "";
    public String buildDate = "";

    public static ApkInfo getApkInfoFromName(String apkFilename) {
        ApkInfo apkInfo = new ApkInfo();
        // A null name gives an instance whose fields are all empty strings.
        if (apkFilename == null) {
            return apkInfo;
        }

        // Every ".apk" occurrence is removed before splitting, not only the suffix.
        String strippedName = apkFilename.replace(".apk", "");

        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('-');
        splitter.setString(strippedName);
        int i = 0;
        for (String str : splitter) {
            // The segment index picks the field. Missing segments leave their field empty, and
            // segments after the fourth are ignored.
            switch (i) {
                case 0:
                    // submg
                    break;
                case 1:
                    // v2.1
                    apkInfo.version = str;
                    break;
                case 2:
                    // CA20190427
                    apkInfo.buildDate = str;
                    break;
                case 3:
                    // V1
                    apkInfo.chip = str;
                    break;
                default:
                    break;
            }
            i++;
        }
        return apkInfo;
    }
}
