/*
 * Completion-only callback, used when fetching the server version file.
 */
package com.alnovel.android.pocketpro.utils.updateVersion;

public interface CompletedDownloadCallback {
    // 下载完成
    void downloadCompleted();
}
