/*
 * Parcelable model of one album entry, holding its path, date, selection flag, download state,
 * type tag, name and time. writeToParcel and the Parcel constructor handle the same seven fields
 * in the same order, and CREATOR relies on that to rebuild instances. Equality depends on the path
 * alone. Two source-only annotations restrict type to five string tags and downloadState to three
 * ints.
 */
package com.alnovel.android.pocketpro.album;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.IntDef;
import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AlbumBean implements Parcelable {

    /**
     * Android uses this to rebuild beans, such as the list passed between activities as an Intent
     * extra.
     */
    public static final Parcelable.Creator<AlbumBean> CREATOR = new Parcelable.Creator<AlbumBean>() {
        @Override
        public AlbumBean createFromParcel(Parcel source) {
            return new AlbumBean(source);
        }

        @Override
        public AlbumBean[] newArray(int size) {
            return new AlbumBean[size];
        }
    };
    public long date;
    public boolean isChecked;
    public String path;
    /**
     * New beans start as not downloaded and tagged SING until a setter or direct assignment
     * changes them.
     */
    public int downloadState = DownloadState.NULL;
    public String type = FileType.SING;

    public String name;

    public String time;

    public int getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    public AlbumBean() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: path, date, checked byte, download state,
     * type, time, name. Reordering one side without the other puts values into the wrong fields.
     */
    protected AlbumBean(Parcel in) {
        this.path = in.readString();
        this.date = in.readLong();
        // A byte of 1 means checked and 0 means unchecked, matching writeToParcel.
        this.isChecked = in.readByte() != 0;
        this.downloadState = in.readInt();
        this.type = in.readString();
        this.time = in.readString();
        this.name = in.readString();
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries only strings and primitives, no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.path);
        dest.writeLong(this.date);
        dest.writeByte(this.isChecked ? (byte) 1 : (byte) 0);
        dest.writeInt(this.downloadState);
        dest.writeString(this.type);
        dest.writeString(this.time);
        dest.writeString(this.name);
    }

    /**
     * Two beans are equal when their path strings match, even if date, state or selection differ;
     * any other object falls back to identity comparison.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AlbumBean) {
            return ((AlbumBean) obj).path.equals(this.path);
        }
        return super.equals(obj);
    }

    /**
     * Retained only in source, so these constants act as lint hints and are plain strings at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({FileType.SING, FileType.SLOW, FileType.NORM, FileType.DLAY, FileType.LPSE})
    public @interface FileType {
        String SING = "SING";
        String SLOW = "SLOW";
        String NORM = "NORM";
        String DLAY = "DLAY";
        String LPSE = "LPSE";
    }

    /**
     * Plain ints at runtime; NULL (0) is the default assigned to downloadState.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({DownloadState.NULL, DownloadState.DOWNLOADING, DownloadState.DOWNLOADED})
    public @interface DownloadState {
        int NULL = 0;
        int DOWNLOADING = 1;
        int DOWNLOADED = 2;
    }
}
