/*
 * Adds percentage progress and error reporting for firmware downloads.
 */
package com.alnovel.android.pocketpro.utils.updateVersion;

public interface DownloadCallback extends CompletedDownloadCallback {
    // 进度
    void downloadProgress(int progress);
    // 下载出错
    void downloadOnError(Throwable throwable);

}
