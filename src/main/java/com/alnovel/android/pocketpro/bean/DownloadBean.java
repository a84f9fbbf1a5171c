/*
 * Plain holder for one entry of the download queue: where the file is on the camera and where it
 * is fetched from, its name, type and size, progress as bytes and as a percentage, a status code
 * and a selection mark. The setters store values as given, with no checks and no link between
 * fields.
 */
package com.alnovel.android.pocketpro.bean;

/**
 * One file of the download queue.
 */
public class DownloadBean {
    // 相机上的原地址, 作为下载记录的key
    private String previewUrl;
    // 实际下载的地址
    private String url;
    private String fileName;
    private String fileType;
    /**
     * A long, like the byte count, so sizes beyond 2 GB fit.
     */
    private long fileSize;
    // 已下载的字节数
    private long downloadProgress;
    // 百分比
    private int progress;
    // 0:等待/暂停 1:下载中 2:下载完成
    private int downloadStatue;
    /**
     * Selection mark of the entry, kept apart from its download status.
     */
    private boolean checked;

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(long downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Not derived from downloadProgress and fileSize here; whoever updates one must update the
     * other.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getDownloadStatue() {
        return downloadStatue;
    }

    /**
     * Any int is accepted; only the codes in the field's comment have a meaning.
     */
    public void setDownloadStatue(int downloadStatue) {
        this.downloadStatue = downloadStatue;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
