/*
 * Collects shared constants: directory names, upper-case media file suffixes, network name
 * prefixes, int codes for views, dialogs, operations, click kinds and Wi-Fi results, two lock
 * objects and a serializable file record. Codes in different groups share values
 * (DLG_FOR_DOWNLOAD_EXCEPTION and PREVIEW_GET_REMAINDER_FILE are both 5, SKIP_OP and HIDE_TOOLBAR
 * are both 3). A value therefore only has meaning within its own group.
 */
package com.selnelor.cameralib.struct;

import java.io.Serializable;

public class HiDefine {

    public static final String CHACH_PATH = "cache";
    public static final String DOWNLOAD_PATH = "download";
    /**
     * Each suffix includes the leading dot and is upper case, so an exact endsWith check matches
     * only upper-case file names.
     */
    public static final String FILE_SUFIX_JPG = ".JPG";
    public static final String FILE_SUFIX_DNG = ".DNG";
    public static final String FILE_SUFIX_LRV = ".LRV";
    public static final String FILE_SUFIX_MP4 = ".MP4";
    public static final String FILE_SUFFIX_THM = ".THM";
    public static final String SPORT_CAMERA_NETWORK_PREFIX = "3516A";
    public static final String SPORT_CAMERA_NETWORK_PREFIX2 = "himc";
    public static final int VIDEO_TIME_TEXT_ID = 1;
    public static final int SELECT_STATUS_IMG_ID = 2;
    public static final int SHOW_PICTURE_IMG_ID = 3;
    public static final int SELECT_MASK_LAYER_ID = 4;
    public static final int PLAY_ICON_ID = 5;
    public static final int WIFI_REVERIFY = 14;
    /**
     * Static final objects, one per class loader; every block that synchronizes on one of them
     * excludes every other block that uses the same object.
     */
    public static final Object mBmpAbsLock = new Object();
    public static final Object mFileListLock = new Object();
    public static final int BROWSER_MENU = 0;
    public static final int BACK_PAGE = 1;
    public static final int NEXT_PAGE = 2;
    public static final int MENU_SHOW_TIME = 10;
    public static final int DLG_POPUP_FOR_WINDOW = 1;
    public static final int DLG_SWITCH_IMAGE = 2;
    public static final int DLG_FOR_DELETE_CONFIRM = 3;
    public static final int DLG_FOR_PROGRESS_PATH_LIST = 4;
    public static final int DLG_FOR_DOWNLOAD_EXCEPTION = 5;
    public static final int PREVIEW_GET_REMAINDER_FILE = 5;
    public static final int PREVIEW_SWITCH_TO_WIFI = 10;
    public static final int PREVIEW_PULL_TO_REFRESH = 6;
    public static final int PREVIEW_GET_FILE_LIST = 7;
    public static final int PREVIEW_GET_SD_STATE = 8;
    public static final int SKIP_OP = 3;
    public static final int RELOAD_OP = 1;
    public static final int RENAME_OP = 2;
    public static final int HIDE_TOOLBAR = 3;
    public static final int TYPE_NO_NULL = 0;
    public static final int TYPE_DELETE = 1;
    public static final int TYPE_SHARE = 2;
    public static final int TYPE_DOWNLOAD = 3;
    public static final int TYPE_FILEINFO = 4;
    public static final int TYPE_DLNA_PUSH = 5;
    public static final int TYPE_EDIT = 6;
    public static final int SHORT_CLICK = 1;
    public static final int LONG_CLICK = 2;
    public static final int DOWNLOAD = 3;
    public static final int ERROR_TOUCH_MOVE = 10;
    public static final int DOUBLE_CLICK_TIME = 350;
    public static final int DV_DEVICE_LINK = 12;
    public static final int INTERNET_LINK = 11;
    public static final int WIFI_CONNECT = 2;
    public static final int WIFI_FORGET = 13;
    public static final int DOWNLOAD_CONNECT_TIMEOUT = 5000;
    public static final int DOWNLOAD_READ_TIMEOUT = 6000;
    public static final int PROGRESS_DELETE = 1;
    public static final int PROGRESS_DOWNLOAD = 2;
    /**
     * Failure codes are negative, no error is 0 and WIFI_UNDO is 1, so a test for less than zero
     * picks out exactly the three failure codes.
     */
    public static final int WIFI_NO_CONFIG = -1;
    public static final int WIFI_NO_SCAN = -2;
    public static final int WIFI_NO_SSID = -3;
    public static final int WIFI_NO_ERROR = 0;
    public static final int WIFI_UNDO = 1;
    public static final String SYS_DORMANT_TIME = "MIN";
    public static final String DOWNLOAD_APK_PATH = "apk";
    public static final int OPERATE_WIFI_DISCONNECT = 1;
    public static final int OPERATE_WIFI_CONNECT = 2;
    public static final int FILEBROESER_TYPE_PHONE = 1;
    public static final int FILEBROESER_TYPE_DV = 2;

    /**
     * Has no serialVersionUID, so the JVM derives one from the class shape; adding, removing or
     * renaming a field changes it, and instances serialized earlier can no longer be read.
     */
    public static class PathConnection implements Serializable {
        public int nPathID;
        public String strPath;
        public String strDate;
        public String time;
        public String name;
        /**
         * An int, unlike the String fields strDate and fileDate; with no constructor, every field
         * keeps its default until a caller sets it.
         */
        public int date;
        public String fileDate;
        public boolean bSelect = false;
    }

}
