package com.alnovel.android.pocketpro.utils.download;

import com.alnovel.android.pocketpro.bean.DownloadBean;

/**
 * What the Downloader reports about the camera files it fetches.
 */
public interface DownloadCallback {
    // 下载进度
    void updateDownloadProgress(DownloadBean downloadBean);

    // 一个文件下载完成, downloadNum 为已完成的个数
    void downloadCompleted(DownloadBean downloadBean, int downloadNum);

    // 下载全部取消
    void cancelDownload();
}
