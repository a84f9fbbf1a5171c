/*
 * Callbacks a camera settings screen implements: calibration progress and outcome, SD format
 * outcome, text for firmware, version and SD fields, and option lists for AWB, anti-flash and
 * meter mode.
 */
package com.alnovel.android.pocketpro.Presenter.IView;

import java.util.ArrayList;

public interface ICameraSettingView extends IView{
    void updateCalibrationProgress(int progress);

    void calibrationSuccess();

    void calibrationFail();

    void formatSDSuccess();

    void formatSDFailed();

    void setDeviceFirmwareInfo(String deviceFirmwareInfo);

    void setCameraFirmwareInfo(String cameraFirmwareInfo);

    void setVersionNumInfo(String versionNumInfo);

    void setSDInfo(String sdStatue);

    /**
     * Each list setter also takes the text of the option currently in effect.
     */
    void setAWBList(ArrayList<String> awbList, String currentSetTxt);

    void setAntiFlash(ArrayList<String> antiFlashList, String currentSetTxt);

    void setMeterMode(ArrayList<String> meterModeList, String currentSetTxt);
}
