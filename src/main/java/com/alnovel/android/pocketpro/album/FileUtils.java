/*
 * Helpers for album files. They pick a capture date from EXIF or the file's modification time, map
 * between .MP4 and .LRV paths, classify names as image or video by extension and name markers, and
 * delete files. Download progress is kept in the private SharedPreferences file "downloadedUrl" as
 * one int per key. The get methods read it, while setDownloadState and deleteDownloadState write
 * it. getDownloadStateByAlbumBean also removes a DOWNLOADED entry whose file is no longer in
 * AlbumFragment.downloadPath.
 */
package com.alnovel.android.pocketpro.album;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.ExifInterface;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class FileUtils {

    public static final String TAG = FileUtils.class.getSimpleName();

    /**
     * Reads the EXIF DateTime tag. If the file cannot be opened for EXIF, time is null and the
     * modification time is used instead.
     */
    public static Date parseDate(File file) {
        ExifInterface ei = null;
        try {
            ei = new ExifInterface(file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        String time = ei != null ? ei.getAttribute(ExifInterface.TAG_DATETIME) : null;
        return parseDateFromString(time, file);
    }

    /**
     * Returns null when the text cannot be parsed, because the exception is swallowed before date
     * is set. A parsed date earlier than 2019:10:01 is replaced by the file's modification time;
     * for example, "2018:05:03 09:00:00" parses to 2018-05-03 and falls back.
     */
    public static Date parseDateFromString(String time, File file) {
        Date date = null;
        try {
            if (!TextUtils.isEmpty(time)) {
                date = DateUtils.convertToDate(time);
                if (date.compareTo(DateUtils.convertToDate("2019:10:01")) < 0) {
                    date = new Date(file.lastModified());
                }
            } else {
                date = new Date(file.lastModified());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Same rule with a caller-supplied format. If the first attempt throws, it is retried with
     * "20191001" as the cutoff, for formats that cannot read the colon form. If that also fails,
     * date keeps whatever the retry managed to parse, which may be null.
     */
    public static Date parseDateFromString(String time, File file, SimpleDateFormat sdf) {
        Date date = null;
        try {
            if (!TextUtils.isEmpty(time)) {
                date = sdf.parse(time);
                if (date.compareTo(sdf.parse("2019:10:01")) < 0) {
                    date = new Date(file.lastModified());
                }
            } else {
                date = new Date(file.lastModified());
            }
        } catch (Exception e) {
            try {
                if (!TextUtils.isEmpty(time)) {
                    date = sdf.parse(time);
                    if (date.compareTo(sdf.parse("20191001")) < 0) {
                        date = new Date(file.lastModified());
                    }
                } else {
                    date = new Date(file.lastModified());
                }
            } catch (Exception e1) {

            }
        }
        return date;
    }

    /**
     * Case-sensitive: only an upper-case .MP4 suffix is swapped, so clip.MP4 becomes clip.LRV; any
     * other path is returned as is.
     */
    public static String getThumbUrl(String absolutePath) {
        String url = absolutePath;
        if (absolutePath.endsWith(".MP4")) {
            url = absolutePath.substring(0, absolutePath.length() - 4) + ".LRV";
        }
        return url;
    }

    /**
     * Inverse of getThumbUrl: clip.LRV becomes clip.MP4, and only the upper-case suffix matches.
     */
    public static String getHiDefineUrl(String absolutePath) {
        String url = absolutePath;
        if (url.endsWith(".LRV")) {
            url = url.substring(0, url.length() - 4) + ".MP4";
        }
        return url;
    }

    /**
     * The extension test ignores case, but the marker test is case-sensitive on the original path.
     * A name ending in .jpg that contains SING passes, while one containing only sing does not.
     */
    public static boolean isImageFile(String absolutePath) {
        String upperPath = absolutePath.toUpperCase();
        return (upperPath.endsWith(".JPG") || upperPath.endsWith(".DNG")) &&
                (absolutePath.contains(".THM") || absolutePath.contains("SING") || absolutePath.contains("DLAY"));
    }

    /**
     * A stored DOWNLOADED is trusted only while the AlbumFragment.downloadPath directory exists;
     * the individual file is not checked. Otherwise NULL is reported and the stored value is left
     * unchanged.
     */
    public static int getDownloadState(Context context, String key) {
        if (context == null) return AlbumBean.DownloadState.NULL;
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("downloadedUrl", Context.MODE_PRIVATE);
        int state = pref.getInt(key, AlbumBean.DownloadState.NULL);
        if (state == AlbumBean.DownloadState.DOWNLOADED) {
            File download = new File(AlbumFragment.downloadPath);
            if (download.exists()) {
                return AlbumBean.DownloadState.DOWNLOADED;
            } else {
                return AlbumBean.DownloadState.NULL;
            }
        } else {
            return pref.getInt(key, AlbumBean.DownloadState.NULL);
        }
    }

    public static int getDownloadStateByAlbumBean(Context context, AlbumBean albumBean) {
        if (context == null) return AlbumBean.DownloadState.NULL;
        String key = albumBean.path;
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("downloadedUrl", Context.MODE_PRIVATE);
        int state = pref.getInt(key, AlbumBean.DownloadState.NULL);
        if (state == AlbumBean.DownloadState.DOWNLOADED) {
            // Maps the listed name to its downloaded form: IMG.THM is looked for as IMG.JPG or
            // IMG.DNG, and a .LRV name as the matching .MP4.
            String name = albumBean.name.replace(".THM", ".JPG").replace(".LRV", ".MP4");
            File file = new File(AlbumFragment.downloadPath, name);
            File dngFile = new File(AlbumFragment.downloadPath, name.replace(".JPG", ".DNG"));
            if (file.exists() || dngFile.exists()) {
                return AlbumBean.DownloadState.DOWNLOADED;
            } else {
                // Drops the stale entry so later reads get NULL directly.
                deleteDownloadState(context, albumBean.path);
                return AlbumBean.DownloadState.NULL;
            }
        } else {
            return pref.getInt(key, AlbumBean.DownloadState.NULL);
        }
    }

    public static ArrayList<String> getUndoneDownload(Context context) {
        ArrayList<String> list = new ArrayList<>();
        SharedPreferences pref = context.getSharedPreferences("downloadedUrl", Context.MODE_PRIVATE);
        // The int cast below needs every value in this file to be an Integer; any other type
        // throws ClassCastException.
        Map<String, ?> map = pref.getAll();
        Iterator<?> iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            if (entry == null) continue;
            int value = (int) entry.getValue();
            // Only keys still marked DOWNLOADING are kept, in the map's iteration order, which is
            // not fixed.
            if (value != AlbumBean.DownloadState.DOWNLOADING) continue;
            String key = (String) entry.getKey();
            list.add(key);
        }
        return list;
    }

    /**
     * Returns true at the first DOWNLOADING entry; an empty file gives false.
     */
    public static boolean hasDownload(Context context) {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("downloadedUrl", Context.MODE_PRIVATE);
        Map<String, ?> map = pref.getAll();
        Iterator<String> iter = map.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            int value = (int) map.get(key);
            if (value == AlbumBean.DownloadState.DOWNLOADING) {
                return true;
            }
        }
        return false;
    }

    //0:未下载 1:正在下载 2：已下载
    public static void setDownloadState(Context context, String key, int state) {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("downloadedUrl", Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after sees the new state.
        pref.edit().putInt(key, state).apply();
    }

    public static void deleteDownloadState(Context context, String key) {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("downloadedUrl", Context.MODE_PRIVATE);
        pref.edit().remove(key).apply();
    }

    /**
     * The first marker found wins, checked in the order SING, NORM, SLOW, LPSE. A path containing
     * none of them is reported as DLAY.
     */
    public static String getType(String url) {
        if (url.contains("SING")) {
            return "SING";
        } else if (url.contains("NORM")) {
            return "NORM";
        } else if (url.contains("SLOW")) {
            return "SLOW";
        } else if (url.contains("LPSE")) {
            return "LPSE";
        } else {
            return "DLAY";
        }
    }


    /**
     * Same shape as isImageFile: a case-insensitive .MP4 or .LRV suffix plus a case-sensitive
     * marker. A path ending in upper-case .LRV always passes the marker test by itself.
     */
    public static boolean isVideo(String absolutePath) {
        String upperPath = absolutePath.toUpperCase();
        return (upperPath.endsWith(".MP4") || upperPath.endsWith(".LRV")) &&
                (absolutePath.contains(".LRV") || absolutePath.contains("NORM") || absolutePath.contains("SLOW")
                        || absolutePath.contains("LPSE"));
    }

    /**
     * 返回文件下载地址中的文件名
     */
    public static String obtainFileName(String path) {
        return new File(path).getName();

    }


    /**
     * 删除文件
     */
    public static boolean delete(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            System.out.println("删除文件失败:" + filePath + "不存在！");
        } else {
            if (file.isFile()) {
                return deleteFile(filePath);
            }
        }
        return false;
    }


    /**
     * 删除单个文件
     */

    public static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                System.out.println("删除单个文件" + filePath + "成功！");
                return true;
            } else {
                System.out.println("删除单个文件" + filePath + "失败！");
                return false;
            }
        } else {
            System.out.println("删除单个文件失败：" + filePath + "不存在！");
            return false;
        }
    }
}
