/*
 * Uploads firmware images to the connected camera and manages the files that feed it: it lists
 * local ".sw" images, fetches the server's info file, queues downloads through DownloadManager and
 * launches APK installs. An upload starts with upload(), which works out the chunk count and hands
 * off to uploadChunks(). uploadChunks() reads each chunk with getBlock() and sends it through
 * uploadFirmware() as its own multipart HTTP POST on a fresh socket. The three methods share the
 * chunk fields and the cancel/failed flags. Progress and the final result go to an UploadListener,
 * and some errors go out as Handler messages.
 */
package com.selnelor.cameralib.utils.updata;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.selnelor.cameralib.utils.Common;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.cameralib.utils.LogHelper;
import com.selnelor.cameralib.utils.StreamTool;
import com.selnelor.cameralib.utils.Utility;
import com.selnelor.cameralib.utils.net.HttpResult;
import com.selnelor.cameralib.utils.net.OkhttpUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton whose upload state lives in instance fields, so only one upload
 * sequence can be tracked at a time; the upload methods are synchronized on this instance.
 */
public class UpgradeDevice {
    private static final String TAG = "UpgradeDevice";

    /**
     * Base directory for both the info file and firmware downloads; names are appended directly,
     * so it must end with a slash.
     */
    private static final String SERVER_BASE_URL = "http://203.0.113.10/firmware/CAR1/0001/ver0001/";
    private static final String SERVER_INFO_FILE = "firmware.cfg";

    /**
     * The "what" value posted to mHandler when a chunk upload times out on a socket read.
     */
    private static final int MSG_SOCKET_TIMEOUT = 10007;
    /**
     * The "what" value posted to mHandler when upload() catches an exception.
     */
    private static final int MSG_UPLOAD_FAILED = 10003;

    private static volatile UpgradeDevice instance = null;

    private UpgradeDevice(Handler handler) {
        mHandler = handler;
    }
    /**
     * Double-checked locking on a volatile field. The handler is used only by the call that
     * creates the instance, and later arguments are ignored, so setHandler is the way to replace
     * it.
     */
    public static UpgradeDevice getInstance(Handler handler) {
        if(instance == null){
            synchronized (UpgradeDevice.class){
                if(instance == null){
                    instance = new UpgradeDevice(handler);
                }
            }
        }
        return instance;
    }

    /**
     * Number of blockLength-sized chunks the file splits into, computed by upload and read by
     * uploadChunks.
     */
    private int chuncks = 0;
    /**
     * Absolute byte offset in the file that the next chunk starts from; it is seeded from the
     * caller's resume position.
     */
    private long uploadedCount = 0L;
    private int blockLength = 0;
    /**
     * Set by stopUpload, by a non-200 reply, by errors and once the last byte is sent; the chunk
     * loop checks it before each chunk, and uploadFirmware clears it on entry.
     */
    private boolean bCancelUpload = false;
    /**
     * Cleared by upload and set only on a failed chunk; it decides whether onUploadFailed or
     * onUploadSuccess fires.
     */
    private boolean bUploadFailed = false;

    private Handler mHandler = null;
    private UploadListener mUploadListener;

    public void setUploadListener(UploadListener listener){
        mUploadListener = listener;
    }

    public void stopUpload(){
        bCancelUpload = true;
    }

    public void setHandler(Handler handler){
        mHandler = handler;
    }

    /**
     * Returns every ".sw" name in the upgrade directory. File.list returns null rather than an
     * empty array if the directory cannot be read.
     */
    public static String [] getLocalAllFirmware(Context context){
        String path = getUpgradePath(context);
        File f = new File(path);
        String[] FileList = f.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                if (filename.endsWith(".sw")) {
                    return true;
                }
                return false;
            }
        });
        return FileList;
    }

    /**
     * Keeps ".sw" files whose name contains chipId anywhere, not only as a prefix.
     */
    public static String [] getLocalFirmwareByChip(Context context, final String chipId){
        String path = getUpgradePath(context);
        File f = new File(path);
        String[] FileList = f.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return (filename.endsWith(".sw") && (filename.contains(chipId)));
            }
        });
        return FileList;
    }

    public static String [] getLocalFirmwareByPrefix(Context context, final String prefix){
        String path = getUpgradePath(context);
        File f = new File(path);
        String[] FileList = f.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return (filename.startsWith(prefix) && (filename.endsWith(".sw")));
            }
        });
        return FileList;
    }

    /**
     * Creates the directory on first use and returns its path with a trailing slash, so callers
     * can append a file name directly; it returns null if mkdirs fails.
     */
    public static String getUpgradePath(Context context){
        String path = Utility.getLocalDataPath(context).getAbsolutePath() + "/upgrade/";
        File file = new File(path);
        if(!file.exists()){
            if(!file.mkdirs()){
                return null;
            }
        }
        return path;
    }

    public static boolean exists(Context context, String firmwareName){
        String path = getUpgradePath(context) + firmwareName;
        if(new File(path).exists()){
            return true;
        }
        return false;
    }

    /**
     * Compares build dates as yyyyMMdd strings. The local one is the last eight characters of
     * versionName, taken only when a '-' appears after index 0. The server one comes from
     * ApkInfo's buildDate. Any failure returns true, so an update is assumed, and that includes a
     * version name with no dash, whose empty date string will not parse.
     */
    public static boolean serverHaveLatestAPK(Context context, String serverInfo) {
        String FORMAT_STR = "yyyyMMdd";
        boolean needUpdate = false;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String localVersionName = packageInfo.versionName;
            String localVerBuildDate = "";
            if(localVersionName.indexOf('-') > 0){
                localVerBuildDate = localVersionName.substring(localVersionName.length()- FORMAT_STR.length());
            }

            ApkInfo serverApkInfo = ApkInfo.getApkInfoFromName(serverInfo);
            String serverVerBuildDate = serverApkInfo.buildDate;
            SimpleDateFormat format = new SimpleDateFormat(FORMAT_STR);
            // Only a strictly later server date counts; equal dates give diff 0 and no update.
            Date localDate = format.parse(localVerBuildDate);
            Date serverDate = format.parse(serverVerBuildDate);
            long diff = serverDate.getTime() - localDate.getTime();
            if(diff > 0){
                needUpdate = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            needUpdate = true;
        }
        return needUpdate;
    }

    /**
     * Chooses which local images fit the device and sorts them by name (plain String order), so
     * the last entry is the lexically greatest.
     */
    public static String[] getMatchedFirmware(Context context, Common.DeviceAttr devAttr){
        String[] firmware;

        if(devAttr.softVersion.startsWith("hi")){
            // Takes the four characters at indices 5 to 8 of the soft version as the chip id to
            // match inside file names.
            String chipName = devAttr.softVersion.substring(5, 9);
            firmware = getLocalFirmwareByChip(context, chipName);
        } else {
            if(devAttr.name.startsWith("himc")){
                String prefix = GlobalData.CAMERA_DEVICE.deviceAttr.name + "_";
                firmware = getLocalFirmwareByPrefix(context, prefix);
            } else {
                firmware = getLocalAllFirmware(context);
            }
        }
        Arrays.sort(firmware);
        return firmware;
    }

    /**
     * Sends one block as a complete multipart POST to "/sd" on port 80 of the camera. start is the
     * absolute file offset of the block's first byte, so progress is reported against the whole
     * file. Failure is recorded only in the flags, and nothing is thrown to the caller.
     */
    public synchronized void uploadFirmware(File mFirmwareFile, byte[] block, long start) {
        // Clears any earlier cancel so this block is sent; stopUpload therefore only affects
        // blocks not yet started or the write loop of the current one.
        bCancelUpload = false;
        Socket socket = null;
        OutputStream outStream = null;
        ByteArrayInputStream fileSourece = null;

        try {
            socket = new Socket(GlobalData.CAMERA_DEVICE.ip, 80);
            // A read that waits more than five seconds (mainly for the status line) raises
            // SocketTimeoutException, handled below.
            socket.setSoTimeout(5000);
            outStream = socket.getOutputStream();

            // sb duplicates the exact part header and closing boundary written later. It is built
            // only so its length plus block.length gives Content-Length.
            StringBuffer sb = new StringBuffer();
            sb.append("--------------------------0f063f014f74bfea").append("\r\n");
            sb.append("Content-Disposition: form-data; name=\"filename\";").append(" filename=\"")
                    .append(mFirmwareFile.getName()).append("\"\r\n");
            sb.append("Content-Type: application/octet-stream").append("\r\n\r\n");
            sb.append("\r\n--------------------------0f063f014f74bfea").append("--\r\n");

            byte[] data;

            //request line
            data = ("POST /sd HTTP/1.1\r\nHost: " + GlobalData.CAMERA_DEVICE.ip + "\r\nUser-Agent: curl/7.50.3\r\n" +
                    "Accept: */*\r\nContent-Length: " + (sb.length() + block.length) +
                    "\r\nExpect: 100-continue\r\nContent-Type: multipart/form-data; " +
                    "boundary=------------------------0f063f014f74bfea\r\n\r\n").getBytes(Charset.defaultCharset());

            // The body follows at once without waiting for a 100 Continue reply.
            outStream.write(data);

            //multipart part header
            data = ("--------------------------0f063f014f74bfea\r\nContent-Disposition: form-data; name=\"filename\"; filename=\"" +
                    mFirmwareFile.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes();
            outStream.write(data);


     /*
       --------------------------0f063f014f74bfea
       Content-Disposition: form-data; name="filename"; filename="update.sw"
       Content-Type: application/octet-stream
       data
       --------------------------0f063f014f74bfea--
     */
            StringBuffer tail = new StringBuffer();
            tail.append("\r\n--------------------------0f063f014f74bfea").append("--\r\n");
            fileSourece = new ByteArrayInputStream(block);
            byte[] buffer;
            // Copies at most 1024 bytes per write, or the whole block if smaller, and notifies the
            // listener after each write.
            if(block.length >= 1024){
                buffer = new byte[1024];
            } else {
                buffer = new byte[block.length];
            }
            int size;
            while (true) {
                if(bCancelUpload){
                    break;
                }
                if((size = fileSourece.read(buffer)) == -1)
                    break;
                outStream.write(buffer, 0, size);
                start += size;
                if(mUploadListener != null) {
                    mUploadListener.onUploading((int) mFirmwareFile.length(), (int) (start));
                }
            }
            // A cancel in mid-block closes the socket without the closing boundary and returns
            // before the response is read, so the flags are not marked as failed.
            if(bCancelUpload){
                socket.close();
                return;
            }
            outStream.write(tail.toString().getBytes());

            PushbackInputStream reader = new PushbackInputStream(socket.getInputStream());
            String header = StreamTool.readLine(reader);
            LogHelper.d(TAG, "response = " + header);
            // Only an exact "HTTP/1.1 200 OK" status line (case-insensitive) counts as success.
            // Any other line cancels the remaining chunks and marks the upload failed.
            if("HTTP/1.1 200 OK".equalsIgnoreCase(header)) {
            } else {
                bCancelUpload = true;
                bUploadFailed = true;
            }
        } catch (SocketTimeoutException e) {
            LogHelper.e(TAG, "uploadFirmware: ", e);
            mHandler.sendEmptyMessage(MSG_SOCKET_TIMEOUT);
            bCancelUpload = true;
            bUploadFailed = true;
        } catch (Exception e) {
            bCancelUpload = true;
            bUploadFailed = true;
            LogHelper.e(TAG, "Exception  ", e);
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }
                if (fileSourece != null) {
                    fileSourece.close();
                }
                if (socket != null) {
                    socket.close();
                }
                // When the last byte of the file has been sent, the cancel flag is set so the loop
                // in uploadChunks stops after this block.
                if (start == mFirmwareFile.length()) {
                    bCancelUpload = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
                LogHelper.e(TAG, "uploadFirmware: ", e);
                bCancelUpload = true;
            }
        }
    }

    /**
     * Reads up to unitsize bytes starting at pos. A short read near the end of the file is copied
     * into an exact-length array, and it returns null at end of file or on an I/O error.
     */
    private synchronized byte[] getBlock(Long pos, File file, int unitsize){
        byte[] buf = new byte[unitsize];
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            raf.seek(pos);
            int readCount = raf.read(buf);
            if (readCount == -1) {
                return null;
            } else {
                if (readCount != unitsize) {
                    byte[] buf2 = new byte[readCount];
                    System.arraycopy(buf, 0, buf2, 0, readCount);
                    return buf2;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if(raf != null){
                    raf.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return buf;
    }


    /**
     * pos is the byte offset to resume from and unitsize the chunk length, both as decimal
     * strings. For example, a 2500-byte file with unitsize "1000" gives chuncks = 3 because of the
     * remainder.
     */
    public synchronized void upload(File file, String pos, String unitsize) {
        blockLength = Integer.parseInt(unitsize);
        uploadedCount = Long.parseLong(pos);
        bUploadFailed = false;
        try {
            // Guards the division and modulo below against a zero chunk size.
            if (blockLength == 0) {
                LogHelper.e(TAG, "upload: unit size can not equal 0!!");
                return;
            }
            if (0 == file.length() % blockLength) {
                chuncks = (int) (file.length() / blockLength);
            } else {
                chuncks = (int) (file.length() / blockLength + 1);
            }
            int end = uploadChunks(0, file);
            // Success needs both a return of at least chuncks and no failed chunk. A user cancel
            // that sets no failure fires neither callback.
            if (end >= chuncks && !bUploadFailed) {
                if(mUploadListener != null)
                    mUploadListener.onUploadSuccess();
            } else {
                if(bUploadFailed && mUploadListener != null) {
                    LogHelper.e(TAG, "upload: failed");
                    mUploadListener.onUploadFailed();
                }
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "upload: ", e);
            mHandler.sendEmptyMessage(MSG_UPLOAD_FAILED);
        }
    }

    /**
     * Works out where uploadedCount falls inside a chunk and sends the rest of that chunk first,
     * then whole chunks. For example, with a 2500-byte file, blockLength 1000 and uploadedCount
     * 1500, it picks start_chunk 1 and offset 500. It sends bytes 1500 to 1999, then a chunk at
     * 2000 that reads only 500 bytes. uploadedCount reaches 3000, which exceeds 2500, so it
     * returns 3.
     */
    private synchronized int uploadChunks(int start, File file) {
        int start_chunk = start;
        long offset = 0;
        int i = 1;
        // Finds the first chunk whose end lies past uploadedCount. If none does, start_chunk keeps
        // the start argument and offset stays 0.
        for (; i <= chuncks; i++) {
            if (uploadedCount < blockLength * i) {
                start_chunk = i - 1;
                offset = uploadedCount - blockLength * start_chunk;
                break;
            }
        }
        byte[] firstChunck = getBlock(start_chunk * blockLength + offset, file, (int) (blockLength - offset));
        uploadFirmware(file, firstChunck, uploadedCount);
        // Advances by the nominal length even when the block was shorter, which is why the
        // overshoot test below detects the final chunk.
        uploadedCount += blockLength - offset;
        i = start_chunk + 1;
        for (; i < chuncks; i++) {
            if(bCancelUpload){
                break;
            }
            uploadFirmware(file, getBlock((long) (i * blockLength), file, blockLength), uploadedCount);
            uploadedCount += blockLength;
            if (uploadedCount > file.length()) {
                // The increment makes the return value count the chunk just sent, so upload sees
                // it as reaching chuncks.
                i++;
                break;
            }
        }
        return i;
    }

    /**
     * Returns the body of the info file only on HTTP 200, and null otherwise.
     */
    public static String getServerInfo(){
        String versionString = null;
        String firmwareUrl = SERVER_BASE_URL + SERVER_INFO_FILE;
        HttpResult result = OkhttpUtils.doHttpGetForContent(firmwareUrl);
        if(result.statusCode == 200){
            versionString = result.content;
        } else {
            LogHelper.d(TAG, "getServerInfo() failed");
        }
        return versionString;
    }

    /**
     * Expects a JSON array of objects that each have a "name" field. A parse error or a missing
     * name stops the loop, and the list returns with the names collected before that entry.
     */
    public static List<String> parseServerFileList(String json){
        List<String> list = new ArrayList<>();
        try {
            JSONArray root = new JSONArray(json);
            if(root.length() <= 0){
                return list;
            }
            for (int i = 0; i < root.length(); i++) {
                JSONObject file = root.getJSONObject(i);
                String fileName = file.getString("name");
                if (fileName != null) {
                    list.add(fileName);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Any existing file of the same name is deleted first so the download does not collide with
     * it. The returned id is the key for getDownloadProgress and cancelDownload.
     */
    public static long download(Context context, String firmwareName){
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(context.DOWNLOAD_SERVICE);

        String httpAddress = SERVER_BASE_URL + firmwareName;
        LogHelper.d(TAG, "download httpAddress = " + httpAddress);
        Uri resourceUri = Uri.parse(httpAddress);

        DownloadManager.Request request = new DownloadManager.Request(resourceUri);

        String savePath = getUpgradePath(context) + firmwareName;
        File file = new File(savePath);

        LogHelper.d(TAG, "download savePath = " + savePath);
        if(file.exists()){
            file.delete();
        }
        request.setDestinationUri(Uri.fromFile(file));
        long reference = downloadManager.enqueue(request);
        LogHelper.d(TAG, "download reference = " + reference);
        return reference;
    }

    /**
     * Returns {downloaded, total} bytes for the download id. It stays {0, 100} when the query
     * finds no row.
     */
    public static int[] getDownloadProgress(Context context, long reference){
        int[] sizes = {0, 100};
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(context.DOWNLOAD_SERVICE);
        DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
        myDownloadQuery.setFilterById(reference);
        Cursor myDownload = null;
        try{
            myDownload = downloadManager.query(myDownloadQuery);
            if(myDownload != null && myDownload.moveToFirst()){
                //column for which downloaded so far
                int bytes_downloaded = myDownload.getInt(myDownload
                        .getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                //column for total size of downloadable file
                int bytes_total = myDownload.getInt(myDownload.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                sizes[0] = bytes_downloaded;
                sizes[1] = bytes_total;
            }
        }finally{
            if(myDownload != null){
                myDownload.close();
            }
        }
        return sizes;
    }

    public static int cancelDownload(Context context, long downloadId){
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(context.DOWNLOAD_SERVICE);
        return downloadManager.remove(downloadId);
    }

    /**
     * Does nothing unless the encoded path ends in ".apk". NEW_TASK is required because the
     * context need not be an Activity, and a missing installer activity is only logged.
     */
    public static void installAPK(Context context, Uri uri){
        if(uri.getEncodedPath().endsWith(".apk")) {
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri,"application/vnd.android.package-archive");
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(install);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Callbacks from the upload methods, run on the uploading thread. onUploading gets the whole
     * file length and the absolute byte position, both cast to int.
     */
    public static abstract interface UploadListener {
        void onUploading(int fileSize, int position);
        void onUploadFailed();
        void onUploadSuccess();
    }
}
