/*
 * Launches the file dialogs and the share chooser for camera files. Deletion and download hand
 * their path list to DlgForProcessActivity through GlobalData.setArrayPathlist plus intent extras.
 * Sharing builds ACTION_SEND or ACTION_SEND_MULTIPLE intents, after leaving a camera Wifi when
 * needed, and the info dialog formats name, path, time and size for FileInfoActivity. Download
 * takes two steps on one FileDownload instance: downloadExceptionDlg sorts the paths into
 * already-downloaded and missing, and downloadFileDialg later picks one of those lists by the
 * chosen option. FileDelete and FileDownload are inner classes, so each is created through a
 * FileProcessor instance.
 */
package com.selnelor.cameralib.file;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;

import com.selnelor.cameralib.R;
import com.selnelor.cameralib.struct.HiDefine;
import com.selnelor.cameralib.ui.dialog.ConfirmForActivity;
import com.selnelor.cameralib.ui.dialog.DlgForProcessActivity;
import com.selnelor.cameralib.ui.dialog.DownloadExceptionActivity;
import com.selnelor.cameralib.ui.dialog.FileInfoActivity;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.cameralib.utils.HiWifiManager;
import com.selnelor.cameralib.utils.LogHelper;
import com.selnelor.cameralib.utils.Utility;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Process files
 */
public class FileProcessor {
    public FileProcessor() {

    }

    /**
     * Delete files
     */
    public class FileDelete {
        /**
         * Delete files after double-checking
         *
         * @param ctx
         */
        public void confirmDeletefile(Activity ctx) {
            Intent intent;
            // Opens the confirmation screen for a result with request code 0 and deletes nothing
            // itself; the calling Activity's onActivityResult receives the answer.
            intent = new Intent(ctx, ConfirmForActivity.class);
            ctx.startActivityForResult(intent, 0);
        }

        /**
         * Display a dialog box for deleting files
         *
         * @param arrayList  Deleted collection path
         * @param tasks      Task collection
         * @param ctx        Calling Activity instance
         */
        public void startDeleteDlg(ArrayList<String> arrayList, ArrayList<Integer> tasks, Activity ctx) {
            Intent intent = new Intent(ctx, DlgForProcessActivity.class);
            intent.putExtra("progressType", HiDefine.PROGRESS_DELETE);
            // The path list goes through GlobalData instead of an intent extra, so any later
            // setArrayPathlist call, such as one for a download, replaces it.
            GlobalData.setArrayPathlist(arrayList);
            // Task IDs are optional; when tasks is null the extra is simply absent.
            if (tasks != null) {
                intent.putIntegerArrayListExtra("nTaskIDArray", tasks);
            }
            ctx.startActivityForResult(intent, 0);
        }
    }

    /**
     * Download files
     */
    public class FileDownload {
        private static final String TAG = "FileDownload";
        /**
         * Paths from the last downloadExceptionDlg call whose file name is not yet in the download
         * folder; only the SKIP_OP option reads it.
         */
        private ArrayList<String> mNoExistList = new ArrayList<String>();
        /**
         * Full path list from the last downloadExceptionDlg call, read by every option other than
         * SKIP_OP; it is null until that method has run past its null check.
         */
        private ArrayList<String> mListPath;

        public FileDownload() {

        }

        /**
         * Display a dialog with an exception that the download already exists
         *
         * @param listPath    File path collection
         * @param ssid        Wifi
         * @param ctx         Calling Activity
         */
        public void downloadExceptionDlg(ArrayList<String> listPath, String ssid, Activity ctx) {
            int nCount = 0;
            // Without a local data root there is nothing to compare against, so no dialog opens
            // and both lists keep their previous contents.
            if (GlobalData.localDataPath == null) {
                return;
            }
            // Reset so that repeated calls do not pile up missing paths from earlier selections.
            mNoExistList.clear();
            String downloadPath = GlobalData.localDataPath.getAbsolutePath() + "/download/";
            File filedir = new File(downloadPath);
            if (filedir.exists()) {

            } else {
                // If mkdirs fails it is only logged; the exists checks below then find nothing, so
                // every path counts as missing.
                boolean isSuccess = filedir.mkdirs(); // Create a directory for downloading files
                if (!isSuccess) {
                    LogHelper.d(TAG, filedir.getAbsolutePath() + " mkdirs() failed");
                }
            }
            // Matches by bare file name only, so the same name from two device folders counts as
            // one existing file. Example: for /DCIM/A.JPG and /DCIM/B.MP4 with A.JPG already in
            // download/, nCount becomes 1 and only the B.MP4 path goes to mNoExistList.
            for (int i = 0; i < listPath.size(); i++) {
                int pos = listPath.get(i).lastIndexOf("/");
                String filename = listPath.get(i).substring(pos + 1);
                File file = new File(downloadPath + filename);
                if (file.exists()) {
                    nCount++;
                } else {
                    mNoExistList.add(listPath.get(i));
                }
            }
            // Kept for a later downloadFileDialg call with any option but SKIP_OP.
            mListPath = listPath;
            // Any duplicate opens DownloadExceptionActivity and leaves the download to the
            // caller's handling of its result; with none, every path is downloaded at once with
            // RELOAD_OP.
            if (nCount > 0) {
                Intent intent = new Intent(ctx, DownloadExceptionActivity.class);
                // Pass the number of existing downloads to the DownloadExceptionActivity
                intent.putExtra("SameFileCount", nCount);
                ctx.startActivityForResult(intent, 0);
            } else {
                // Call downloadFileDialg to start downloading
                downloadFileDialg(ctx, ssid, HiDefine.RELOAD_OP);
            }
        }

        /**
         * Display a dialog for downloading files
         *
         * @param ctx         Calling Activity
         * @param ssid        Wifi
         * @param downloadWay How to download
         */
        public void downloadFileDialg(Activity ctx, String ssid, int downloadWay) {
            Intent intent = new Intent(ctx, DlgForProcessActivity.class);
            // SKIP_OP downloads only the missing paths, and with none missing nothing starts;
            // every other option sends the whole last list.
            if (downloadWay == HiDefine.SKIP_OP) {
                if (mNoExistList.size() == 0) {
                    return;
                }
                GlobalData.setArrayPathlist(mNoExistList);
            } else {
                GlobalData.setArrayPathlist(mListPath);
            }
            intent.putExtra("progressType", HiDefine.PROGRESS_DOWNLOAD);
            intent.putExtra("option", downloadWay);
            intent.putExtra("SSID", ssid);
            ctx.startActivityForResult(intent, 0);
        }

    }

    /**
     * Share images
     */
    public static class FileShare {
        private static void shareImage(Context ctx, String path) {
            // 1、Create the ACTION_SEND intent object
            Intent intent = new Intent(Intent.ACTION_SEND);
            String fileName;
            // 2、Set shared file types
            if (path.endsWith(".JPG")
                    || path.endsWith(".DNG")) {
                intent.setType("image/jpg");
                fileName = ctx.getString(R.string.share_image);
                intent.putExtra(Intent.EXTRA_SUBJECT, fileName);
            } else {
                intent.setType("video/mp4");
                fileName = ctx.getString(R.string.share_video);
                intent.putExtra(Intent.EXTRA_SUBJECT, fileName);
            }
            // 3、Add multimedia objects
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            // 4、Start the intent through a chooser
            ctx.startActivity(Intent.createChooser(intent, ctx.getString(R.string.share)));
        }

        private static void shareImage(Context ctx, ArrayList<String> listStr) {
            // A single path goes through the typed single-file share so that videos get video/mp4;
            // longer lists are all typed image/jpg. An empty list still opens the chooser, with no
            // streams.
            if (listStr.size() == 1) {
                shareImage(ctx, listStr.get(0));
                return;
            }

            ArrayList<Uri> imageUris = new ArrayList<Uri>();
            for (int index = 0; index < listStr.size(); index++) {
                imageUris.add(Uri.fromFile(new File(listStr.get(index))));
            }
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE); // The action that needs to be initiated
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            intent.setType("image/jpg"); // File type
            ctx.startActivity(Intent.createChooser(intent, ctx.getString(R.string.share)));
        }

        /**
         * Sharing pictures, the application shares files, and needs to judge the linked Wifi
         *
         * @param ctx         Calling Activity
         * @param listFileNames File path collection
         */
        public static void shareImg(Context ctx, ArrayList<String> listFileNames) {
            // Determine the connection Wifi
            HiWifiManager wifiManager = new HiWifiManager(ctx);
            WifiInfo connectInfo = wifiManager.getConnectWifiInfo();


            // When there is no connection, no IP address, no SSID, or an SSID that matches a
            // camera Wifi, the phone drops the current network, clears its saved configuration and
            // calls connectStartInternet, and then sharing starts.
            if (connectInfo == null
                    || connectInfo.getIpAddress()  ==  0
                    || connectInfo.getSSID() == null
                    || Utility.isCameraWifi(connectInfo.getSSID())) {
                wifiManager.disconnectWifi();
                try {
                    wifiManager.clearConfigure(connectInfo.getSSID());
                    wifiManager.connectStartInternet();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
            shareImage(ctx, listFileNames);
        }
    }

    /**
     * Files
     */
    public static class FileInfo {
        private static final String TAG = "FileInfo";

        public static void fileInfoDialog(Context ctx, String path) {
            // A missing path or context shows nothing.
            if (path == null || ctx == null) {
                return;
            }
            Intent intent = new Intent(ctx, FileInfoActivity.class);
            // lastIndexOf returns -1 when there is no slash, so po becomes 0 and the whole path is
            // used as the name.
            int po = path.lastIndexOf("/") + 1;
            String fileName = path.substring(po);
            intent.putExtra("Filename", String.format(ctx.getString(R.string.filename), fileName));
            intent.putExtra("StoragePath",
                    String.format(ctx.getString(R.string.storage_path), path));
            // These defaults stay at 0 bytes and an empty time when remote info lacks the keys or
            // its size is not a number.
            long size = 0;
            String date = "";
            // If the path is not a local path
            if (path.contains(GlobalData.CAMERA_DEVICE.getDownloadPath())) {
                try {
                    Map<String, String> mapInfo = new HashMap<String, String>();
                    FileListManager fManager = new FileListManager();
                    fManager.getFileInfo(path, mapInfo);
                    date = mapInfo.get("create");
                    date = formatDateTime(date);
                    String strSize = mapInfo.get("size");
                    if (strSize != null) {
                        // Ten or more digits can exceed the int range (2147483647 already has
                        // ten), so those strings go through stringToLong, while shorter ones fit
                        // Integer.parseInt. A non-numeric short string throws
                        // NumberFormatException, which is caught below and leaves size at 0.
                        if (strSize.length() >= 10) {
                            LogHelper.d(TAG, "strSize = " + strSize);
                            size = stringToLong(strSize);
                        } else {
                            size = Integer.parseInt(strSize);
                        }
                    }
                    mapInfo.clear();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } else {
                // File.lastModified and File.length return 0 for a missing file, so such a file
                // shows as 0 B with the epoch time.
                File f = new File(path);
                Date date1 = new Date(f.lastModified());
                SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                date = sf.format(date1);
                size = f.length();
            }

            intent.putExtra("ModifyTime", String.format(ctx.getString(
                    R.string.ibmodifyTime), date));

            // Picks the largest unit the size reaches. Example: 1536 bytes is below 1024 * 1024,
            // so 1536 / 1024 = 1.5 is formatted with the KB suffix, while 1023 stays in bytes.
            if (size < 1024) {
                intent.putExtra("FileSize", String.format(ctx.getString(R.string.filesize_bytes),
                        size) + " B");
            } else if (size < (1024 * 1024)) {
                intent.putExtra("FileSize", String.format(ctx.getString(R.string.filesize),
                        (float) size / 1024.0f) + " KB");
            } else if (size < (1024 * 1024 * 1024)) {
                intent.putExtra("FileSize", String.format(ctx.getString(R.string.filesize),
                        (float) size / 1024.0f / 1024.0f) + " MB");
            } else {
                intent.putExtra("FileSize", String.format(ctx.getString(R.string.filesize),
                        (float) size / 1024.0f / 1024.0f / 1024.0f) + " GB");
            }
            ctx.startActivity(intent);
        }

        /**
         * Turns the device's compact 14-character yyyyMMddHHmmss time into yyyy/MM/dd HH:mm:ss.
         * Null becomes an empty string, and the input is returned unchanged when it already holds
         * both / and :, has any other length, or fails to parse.
         */
        private static String formatDateTime(String createTime) {
            if (createTime == null) {
                return "";
            }
            String fileTime = createTime;
            if (fileTime.contains("/") && fileTime.contains(":")) {
                // If it is formatted time, return directly
                return fileTime;
            }
            if (fileTime.length() != 14) {
                return fileTime;
            }
            SimpleDateFormat compactFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

            try {
                Date date = compactFormat.parse(fileTime);
                if (date != null) {
                    fileTime = displayFormat.format(date);
                }
                return fileTime;
            } catch (ParseException e) {
                e.printStackTrace();
                return fileTime;
            }
        }

        // Convert string to long type
        private static long stringToLong(String str) {
            // Builds the value digit by digit from the left, multiplying by 10 and adding ch - '0'
            // at each step, so "12345678901" gives 12345678901. It expects only ASCII digits and
            // no sign.
            long result = 0;
            int length = str.length();
            for (int index = 0; index < length; index++) {
                char ch = str.charAt(index);
                result *= 10;
                result += (ch - '0');
            }
            return result;
        }
    }

}
