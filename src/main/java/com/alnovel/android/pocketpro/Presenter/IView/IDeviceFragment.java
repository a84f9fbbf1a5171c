/*
 * Callbacks DeviceFragmentPresenter drives: firmware download progress with its version, the
 * upgrade offer, power and SD refusals, and upload start, progress and outcome.
 */
package com.alnovel.android.pocketpro.Presenter.IView;

public interface IDeviceFragment extends IView{
    void downloadProgress(int progress, String version);

    void downloadFailed();

    void downloadCompleted();

    void upgradeFirmwareDialog();

    void noSdCard();

    void notEnoughPower();

    void startUploadFirmware();

    void uploadCompleted();

    void uploadFailed();

    void uploadProgress(int progress);
}
