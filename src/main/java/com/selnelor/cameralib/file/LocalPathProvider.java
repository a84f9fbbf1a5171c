package com.selnelor.cameralib.file;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.cameralib.utils.HiWifiManager;
import com.selnelor.cameralib.utils.LogHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Local path provider
 */
public class LocalPathProvider {
    /**
     * Cached SSID without quotes; an empty value means it was not looked up yet or no name was
     * found, and it triggers a fresh lookup.
     */
    private String mStrSSID = "";
    private Context mContext;
    private static final String TAG = "LocalPathProvider";

    public LocalPathProvider(Context context) {
        mContext =  context;
    }

    /**
     * Obtain and create path
     * @param filePath
     * @return Path
     */
    public String getImagePath(String filePath) {
        String path = filePath;
        // Paths that exist locally or are not on the camera's download path come back unchanged.
        // Example: a missing camera path ending in /A.JPG on network Cam becomes
        // <localDataPath>/cache/Cam/A.JPG.
        if(!new File(filePath).exists() && path.contains(GlobalData.CAMERA_DEVICE.getDownloadPath())) {
            int pos = path.lastIndexOf("/");
            String fileName = path.substring(pos + 1);
            path = fileName;

            if (GlobalData.localDataPath == null) {
                LogHelper.d(TAG, "GlobalData.localDataPath is null");
                // With no local data root no cache path can be built, so callers get null instead
                // of a path.
                return null;
            }
            String downloadPath = GlobalData.localDataPath.getAbsolutePath() + "/cache/";

            File filedir = new File(downloadPath);
            if (filedir.exists()) {

            } else {
                boolean isSuccess = filedir.mkdirs(); // create the cache directory
                if (!isSuccess) {
                    LogHelper.d(TAG, filedir.getAbsolutePath() + " mkdirs() failed");
                }
            }

            // With no Wifi name, ssidStr is empty and the file path gets a doubled slash, so the
            // file lands directly in cache/.
            String ssidStr = getWifiName();
            filedir = new File(downloadPath + ssidStr + "/");
            if (!filedir.exists()) {
                boolean isSuccess = filedir.mkdirs();
                if (!isSuccess) {
                    LogHelper.d(TAG, filedir.getAbsolutePath() + " mkdirs() failed");
                }
            }
            path = downloadPath + ssidStr + "/" + path;
        }
        return path;
    }

    /**
     * Obtain SSID
     * @return SSID
     */
    public String getStrSSID() {
        return getWifiName();
    }

    /**
     * Clear SSIDs
     */
    public void setClearSSID() {
        // The next getWifiName call then queries HiWifiManager again.
        mStrSSID = "";
    }

    /**
     * Obtain file properties
     * @param filePath
     * @return File properties
     */
    public static int getFileAttr(String filePath) {
        if (filePath == null) {
            return 0;
        }
        // If the path passed is a JPG or DNG file, return 0
        if (filePath.endsWith(".JPG")
                || filePath.endsWith(".DNG")) {
            return 0;
        }
        int seconds = 0;
        // Local files: read the duration with MediaMetadataRetriever
        if (!filePath.contains(GlobalData.CAMERA_DEVICE.getDownloadPath())) {
            if (!filePath.endsWith(".JPG")
                    && !filePath.endsWith(".DNG")) {
                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(filePath);
                    String duration = retriever.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (duration != null) {
                        // METADATA_KEY_DURATION is in milliseconds and integer division truncates,
                        // so "65400" gives 65 seconds; any failure, including a non-numeric value,
                        // leaves 0.
                        seconds = Integer.parseInt(duration) / 1000;
                    }
                    retriever.release();
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }else {
            // Device files: obtain the duration remotely
            if (!filePath.endsWith(".JPG") && !filePath.endsWith(".DNG")) {
                seconds = getDVFileAttr(filePath);
            }
        }
        return seconds;
    }

    private static int getDVFileAttr(String filePath) {

        if (filePath == null)
            return 0;
        int seconds = 0;
        try {
            Map<String, String> mapInfo = new HashMap<String, String>();
            FileListManager fManager = new FileListManager();
            fManager.getFileInfo(filePath, mapInfo);
            // The device reports the duration under the "time" key in seconds (as FileListManager reads it).
            String strDurtion = mapInfo.get("time");
            if (strDurtion != null) {
                // A non-numeric value throws, is caught below, and leaves 0.
                seconds = Integer.parseInt(strDurtion);
            }
            mapInfo.clear();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return seconds;
    }

    // Connected wifi
    private String getWifiName() {
        // Only an empty cache triggers a lookup; a found name is reused on every later call.
        if (mStrSSID == null || mStrSSID.equals("")) {
            mStrSSID = new HiWifiManager(mContext).getConnectWifiName();
            if (mStrSSID == null) {
                mStrSSID = "";
                return "";
            }
            // Drops one character from each end when either end is a quote, so a quoted name like
            // "Cam" loses both quotes.
            if (mStrSSID.endsWith("\"") || mStrSSID.startsWith("\"")) {
                mStrSSID = mStrSSID.substring(1, mStrSSID.length() - 1);
            }
        }
        return mStrSSID;
    }


}
