/*
 * Reports the firmware upload to the camera: percent progress, success or failure.
 */
package com.alnovel.android.pocketpro.utils.updateVersion;

public interface UploadCallback {
    // 上传完成
    void uploadCompleted();
    // 上传进度
    void uploadProgress(int progress);
    // 上传失败
    void uploadFailed();
}
