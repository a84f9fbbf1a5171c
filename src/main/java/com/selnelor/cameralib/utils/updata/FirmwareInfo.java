/*
 * Parses a camera's name and software version into chip, sensor, firmware version and build date,
 * written into one shared instance. getInstanceFromDeviceAttr picks parseOldFirmwareInfo when
 * softVersion starts with "HiCam"; otherwise it parses name + "_" + softVersion with
 * parseNewFirmwareInfo. Each call overwrites the same object, so a field that a parse does not set
 * keeps the value from an earlier call.
 */
package com.selnelor.cameralib.utils.updata;

import android.text.TextUtils;

import com.selnelor.cameralib.utils.Common;
import com.selnelor.cameralib.utils.LogHelper;

/**
 * 固件信息, 从设备名和软件版本解析
 * 新格式: 芯片-xx-sensor_版本.构建日期
 * 旧格式: 以HiCam开头, 以_T加构建日期结尾
 */
public class FirmwareInfo {
    public static final String TAG = "FirmwareInfo";
    public String chip = "";
    public String sensor = "";
    public String OS = "";
    public String hardwareFeature = "";
    public String firmwareVersion = "";
    public String buildDate = "";

    /**
     * The instance is created when the holder class is first used, and JVM class initialization
     * makes that happen once.
     */
    private static class FirmwareInfoHolder {
        private static final FirmwareInfo singletonFirmwareInfo = new FirmwareInfo();
    }

    private static void parseOldFirmwareInfo(String string, FirmwareInfo firmwareInfo) {
        String strippedName = string.replace(".sw", "").replace("HiCam", "");

        // A "V1" anywhere in the string wins over "V2", and with neither the sensor keeps its
        // earlier value.
        if (strippedName.contains("V1")) {
            firmwareInfo.sensor = "mn34220";
        } else if (strippedName.contains("V2")) {
            firmwareInfo.sensor = "imx117";
        }

        // Example: "HiCam3559V1_1.0.2_T190427" is stripped to "3559V1_1.0.2_T190427". verPos is 4,
        // so chip is "3559", and tPos is 12, so buildDate becomes "20190427". The version starts
        // at index 7, which skips "V1_", giving "1.0.2".
        int verPos = strippedName.indexOf('V');
        if (verPos > 0) {
            firmwareInfo.chip = strippedName.substring(0, verPos);
        }

        int tPos = strippedName.lastIndexOf("_T");
        firmwareInfo.buildDate = "20" + strippedName.substring(tPos + 2);
        firmwareInfo.firmwareVersion = strippedName.substring(verPos + 3, tPos);
    }

    private static void parseNewFirmwareInfo(String string, FirmwareInfo firmwareInfo) {
        String strippedName = string.replace(".sw", "");

        // Example: "hi3559-xx-imx117_1.0.2.20190427" splits at its last '_' into the name part and
        // "1.0.2.20190427". The last '.' divides the second part into version "1.0.2" and build
        // date "20190427". The name's '-' segments give chip "hi3559" and sensor "imx117".
        int buildDatePos = strippedName.lastIndexOf('_');
        if (buildDatePos <= 0) {
            LogHelper.d(TAG, "parseNewFirmwareInfo() packageName is wrong.");
            return;
        }
        String firmwareVersion = strippedName.substring(0, buildDatePos);
        String buildDate = strippedName.substring(buildDatePos + 1);

        // 最后一个'.'之前是版本, 之后是构建日期
        int firmwareVersionPos = buildDate.lastIndexOf('.');
        // Without a '.', version and date keep their earlier values, but chip and sensor are still
        // parsed.
        if (firmwareVersionPos > 0) {
            firmwareInfo.firmwareVersion = buildDate.substring(0, firmwareVersionPos);
            firmwareInfo.buildDate = buildDate.substring(firmwareVersionPos + 1);
        }

        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('-');
        splitter.setString(firmwareVersion);
        int i = 0;
        for (String str : splitter) {
            switch (i) {
                case 0:
                    firmwareInfo.chip = str;
                    break;
                case 1:
                    break;
                case 2:
                    firmwareInfo.sensor = str;
                    break;
                default:
                    break;
            }
            i++;
        }
    }

    /**
     * 从DeviceAttr获取FirmwareInfo单例
     */
    public static FirmwareInfo getInstanceFromDeviceAttr(Common.DeviceAttr deviceAttr) {
        // Returns the shared instance unparsed, holding whatever an earlier call left in it.
        if (deviceAttr == null || deviceAttr.softVersion == null) {
            LogHelper.d(TAG, "deviceAttr is null or deviceAttr.softVersion is null");
            return FirmwareInfoHolder.singletonFirmwareInfo;
        }
        if (deviceAttr.softVersion.startsWith("HiCam")) {
            // 老的固件
            FirmwareInfo.parseOldFirmwareInfo(deviceAttr.softVersion, FirmwareInfoHolder.singletonFirmwareInfo);
        } else if (deviceAttr.name.startsWith("himc")) {
            FirmwareInfo.parseNewFirmwareInfo(deviceAttr.name + "_" + deviceAttr.softVersion, FirmwareInfoHolder.singletonFirmwareInfo);
        } else {
            FirmwareInfo.parseNewFirmwareInfo(deviceAttr.name + "_" + deviceAttr.softVersion, FirmwareInfoHolder.singletonFirmwareInfo);
        }
        return FirmwareInfoHolder.singletonFirmwareInfo;
    }
}
