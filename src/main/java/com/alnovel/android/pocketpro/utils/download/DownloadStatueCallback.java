/*
 * Adds callbacks for the whole download list and for one item's state (waiting/paused,
 * downloading, done) to the per-file download callbacks.
 */
package com.alnovel.android.pocketpro.utils.download;

import com.alnovel.android.pocketpro.bean.DownloadBean;

import java.util.ArrayList;

public interface DownloadStatueCallback extends DownloadCallback {
    // 下载列表
    void updateDownloadDateList(ArrayList<DownloadBean> downloadDateList);

    // 下载状态 0:等待/暂停 1:下载中 2:下载完成
    void updateDownloadStatue(DownloadBean downloadBean);
}
