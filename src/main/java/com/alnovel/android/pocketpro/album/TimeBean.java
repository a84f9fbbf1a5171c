package com.alnovel.android.pocketpro.album;

/**
 * One day of an album: its date and whether all of its files are chosen.
 */
public class TimeBean {
    public long time;
    public boolean isChecked;

    public TimeBean(long time) {
        this.time = time;
    }
}
