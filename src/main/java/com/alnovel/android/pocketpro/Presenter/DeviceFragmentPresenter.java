/*
 * Drives the device screen's two firmware flows: downloading firmware from a server through a
 * bound FtpDownloadService, and pushing the downloaded file to the connected camera through
 * UpdateManager. startDownloadFirmware binds the service, and on connection a callback is
 * registered that forwards progress, completion and failure to the view. startUpgrade offers the
 * upgrade dialog; once the view sets isUploadDeviceOption, uploadFirmwareToDevice checks power and
 * SD card in GlobalData.CAMERA_DEVICE and starts the upload. Boolean flags shared by the public
 * methods and the async callbacks stop repeated downloads and uploads, and onDestroy unbinds the
 * service if a bind was requested.
 */
package com.alnovel.android.pocketpro.Presenter;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.selnelor.cameralib.control.simplyfyobserver.BaseCameraDeviceObserver;
import com.selnelor.cameralib.utils.Common;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.cameralib.utils.LogHelper;
import com.alnovel.android.pocketpro.Presenter.IView.IDeviceFragment;
import com.alnovel.android.pocketpro.server.FtpDownloadService;
import com.alnovel.android.pocketpro.utils.SPUtil;
import com.alnovel.android.pocketpro.utils.updateVersion.UpdateManager;
import com.alnovel.android.pocketpro.utils.updateVersion.UploadCallback;
import com.alnovel.android.pocketpro.utils.updateVersion.VersionInfoBean;

public class DeviceFragmentPresenter extends BasePresenter<IDeviceFragment> {

    private static final String TAG = "DeviceFragmentPresenter";
    /**
     * Replaced by startUpgrade each time an offer is weighed; the upload, cancel and firmware size
     * all go to whichever instance is current.
     */
    private UpdateManager mUpdateManager;
    /**
     * Set before the bind request and never cleared here; onDestroy uses it alone to decide
     * whether to unbind.
     */
    private boolean isBindService;
    /**
     * Null until onServiceConnected runs, so restartDownloadFirmware may only be called after a
     * connection.
     */
    private FtpDownloadService mFtpDownloadService;
    private boolean isDownloading;      // 判断是否正在下载固件，防止重复下载
    private boolean isConnectedDevice;  // 记录当前固件更新界面是否已经连接设备
    private boolean isUploadDeviceOption;   //记录是否进行固件更新操作
    private boolean isUploadingDevice;  //判断是否正在更新固件，防止重复更新操作
    /**
     * Marks an upload the presenter aborted itself, so the failure that follows is not reported to
     * the view a second time.
     */
    private boolean isCancelUpload;
    /**
     * Makes continueDownloadFirmware look for an unfinished download at most once per presenter.
     */
    private boolean isCheckedTempFirmware;
    /**
     * Server version read at service connection; after a successful upload it is saved as the
     * device's version.
     */
    private VersionInfoBean mVersionInfoBean;

    public DeviceFragmentPresenter(Context context, IDeviceFragment iView) {
        super(context, iView);
        mUpdateManager = new UpdateManager(mContext);
    }

    public void startDownloadFirmware() {
        // Only downloadFailed clears isDownloading, so after a completed download further calls
        // are ignored as well.
        if (!isDownloading) {
            isBindService = true;
            FtpDownloadService.startBindService(mContext, mConnection);
            isDownloading = true;
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be FtpDownloadService's MsgBinder or this cast throws.
            mFtpDownloadService = ((FtpDownloadService.MsgBinder) service).getService();
            mVersionInfoBean = SPUtil.getInstance(mContext).getServerCameraVersionInfo();
            // The version is captured once here and sent with every progress update; the stored
            // bean must not be null.
            String version = mVersionInfoBean.getVersion();
            mFtpDownloadService.setFtpDownloadServiceCallback(new FtpDownloadService.FtpDownloadServiceCallback() {
                @Override
                public void downloadProgress(int progress) {
                    if(mView != null) {
                        mView.downloadProgress(progress, version);
                    }
                }

                @Override
                public void downloadCompleted() {
                    if(mView != null) {
                        mView.downloadCompleted();
                    }
                }

                @Override
                public void downloadFailed() {
                    // Clearing the flag lets startDownloadFirmware or continueDownloadFirmware
                    // begin again after a failure.
                    isDownloading = false;
                    if(mView != null) {
                        mView.downloadFailed();
                    }
                }
            });
        }

        public void onServiceDisconnected(ComponentName className) {

        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(isBindService) {
             mContext.unbindService(mConnection);
        }
    }

    public void startUpgrade() {
        // Reaching this method counts as a connected device, which uploadFirmwareToDevice also
        // requires.
        isConnectedDevice = true;
        // The flag is set when the user accepts the upgrade. Until it is cleared by
        // setIsUploadDeviceOption, a failed condition check or an upload outcome, nothing is offered.
        if(!isUploadDeviceOption) {
            // reads the release and firmware that may have come since the last connect
            mUpdateManager = new UpdateManager(mContext);
            // The dialog is offered only when both the version check and the firmware file check
            // pass.
            if (mUpdateManager.isNewVersionInDevice()) {
                if(mUpdateManager.isCameraFirmwareExists()) {
                    ensureUpgradeDevice();
                }
            }
        }
    }

    private void ensureUpgradeDevice() {
        // Without a view nothing is shown; the file is checked again on the current manager before
        // the dialog.
        if(mView == null) {
            return;
        }
        if(mUpdateManager != null && mUpdateManager.isCameraFirmwareExists()) {
            mView.upgradeFirmwareDialog();
        }
    }

    public void setConnectedStatus(boolean connected) {
        // Passing false makes uploadFirmwareToDevice do nothing until the device is marked
        // connected again.
        isConnectedDevice = connected;
    }

    public void uploadFirmwareToDevice() {
        // 根据是否确定更新，或者是否已经连接设备来判断
        if(isUploadDeviceOption && isConnectedDevice) {
            // A repeat call during an upload only checks whether the SD card has gone. The first
            // time it has, the upload is marked cancelled and aborted. Every repeat call returns
            // here until the upload's outcome (completed, or failed as after the abort) arrives.
            if(isUploadingDevice) {
                if(!isCancelUpload) {
                    // A missing card record and an sdState of 2 are handled the same here and in
                    // isSatisfyUpgradeCondition.
                    if(GlobalData.CAMERA_DEVICE.sdCardInfo == null || GlobalData.CAMERA_DEVICE.sdCardInfo.sdState == 2) {
                        isCancelUpload = true;
                        if(mView != null) {
                            LogHelper.d(TAG, "fist no sd card");
                            mView.noSdCard();
                            // The option flag is cleared only when a view exists, since it sits
                            // inside the view check.
                            isUploadDeviceOption = false;
                        }
                        // The abort goes to the manager even with no view; isCancelUpload makes
                        // the later uploadFailed stay silent.
                        cancelUpload();
                    }
                }
                return;
            }
            // Set once the power and SD checks pass, so a refused upload can be tried again. The
            // upload's outcome clears isUploadingDevice; a cancel is forgotten when the next starts.
            if(isSatisfyUpgradeCondition()) {
                isUploadingDevice = true;
                isCancelUpload = false;
                if(mView != null) {
                    mView.startUploadFirmware();
                }
                mUpdateManager.uploadFileToDevice(new UploadCallback() {
                    @Override
                    public void uploadProgress(int progress) {
                        if (mView == null) {
                            LogHelper.e(TAG, "uploadCompleted: mView is null");
                            return;
                        }
                        mView.uploadProgress(progress);
                    }

                    @Override
                    public void uploadCompleted() {
                        // Cleared before the view check, so a new upload can start even if the
                        // view is gone.
                        isUploadingDevice = false;
                        if (mView == null) {
                            LogHelper.e(TAG, "uploadCompleted: mView is null");
                            return;
                        }
                        mView.uploadCompleted();
                        // Falls back to the stored server version when the download service never
                        // connected in this presenter.
                        if(mVersionInfoBean == null) {
                            mVersionInfoBean = SPUtil.getInstance(mContext).getServerCameraVersionInfo();
                        }
                        // The device's recorded version becomes the server version that was just
                        // uploaded.
                        SPUtil.getInstance(mContext).saveDeviceCameraVersion(mVersionInfoBean.getVersion());
                        isUploadDeviceOption = false;
                    }

                    @Override
                    public void uploadFailed() {
                        isUploadingDevice = false;
                        if (mView == null) {
                            LogHelper.e(TAG, "uploadFailed: mView is null");
                            return;
                        }
                        // After a self-initiated abort the view already got noSdCard, so no
                        // failure is shown and the flag is left as set then.
                        if(!isCancelUpload) {
                            isUploadDeviceOption = false;
                            mView.uploadFailed();
                        }
                    }
                });
            }
        }
    }

    private void cancelUpload() {
        // Delegates to the current UpdateManager, the same instance that started the upload.
        mUpdateManager.cancelUpload();
    }

    public String getFirmwareSize() {
        return mUpdateManager.getFirmwareSize();
    }

    // 更新固件的条件：电量不低于50%或者充电状态，必须有SD卡
    private boolean isSatisfyUpgradeCondition() {
        // Checks run in order, power before SD card; each refusal tells the view and clears the
        // option so the user must accept again, while a missing view refuses silently.
        if (mView == null) {
            return false;
        }
        if(!isEnoughPowerForUpgrade()) {
            mView.notEnoughPower();
            isUploadDeviceOption = false;
            return false;
        }
        if(GlobalData.CAMERA_DEVICE.sdCardInfo == null || GlobalData.CAMERA_DEVICE.sdCardInfo.sdState == 2) {
            LogHelper.d(TAG, "second no sd card");
            isUploadDeviceOption = false;
            mView.noSdCard();
            return false;
        }
        return true;
    }

    private boolean isEnoughPowerForUpgrade() {
        boolean isSatisfy = false;
        Common.BatteryInfo batteryInfo = GlobalData.CAMERA_DEVICE.batteryInfo;
        if(batteryInfo != null) {
            // Charging passes whatever the capacity; otherwise, for example, 49 fails and 50
            // passes, and a missing battery record fails.
            if(batteryInfo.bCharging) {
                return true;
            }
            // 当capacity 不小于50时，表示剩余电量不低于50%
            if (batteryInfo.capactiy >= 50) {
                isSatisfy = true;
            }
        }
        return isSatisfy;
    }

    public void obtainWifiInfo() {
        // The result is read from the static GlobalData.WifiInfo fields on completion and stored
        // by SPUtil; errors are only logged.
        GlobalData.CAMERA_DEVICE.obtainWifiInfo(new BaseCameraDeviceObserver() {
            @Override
            public void onCompleted() {
                String wifiSSID = GlobalData.WifiInfo.wifiSSID;
                String wifiKey = GlobalData.WifiInfo.wifiKey;
                SPUtil.getInstance(mContext).saveDeviceWifiInfo(wifiSSID, wifiKey);
            }

            @Override
            public void onError(Throwable e) {
                LogHelper.e(TAG, "onError: ", e);
            }
        });
    }

    public void restartDownloadFirmware() {
        // Reuses the already bound service instead of binding again, so it needs a prior
        // connection.
        mFtpDownloadService.download();
        isDownloading = true;
    }

    public void continueDownloadFirmware() {
        // startDownloadFirmware already sets isDownloading; the checked flag is set even when no
        // unfinished download exists, so later calls do nothing.
        if(!isDownloading && !isCheckedTempFirmware) {
            if (mUpdateManager.isExistUndoneDownload()) {
                startDownloadFirmware();
                isDownloading = true;
            }
            isCheckedTempFirmware = true;
        }

    }

    public void setIsUploadDeviceOption(boolean isUpload) {
        isUploadDeviceOption = isUpload;
    }
}
