/*
 * Drives camera firmware updates: it fetches a version config from the FTP server, keeps the
 * newest version in SPUtil, downloads the matching JX01 zip into the app's files directory and
 * streams it to the camera over a TCP socket. The constructor derives the firmware file name and
 * path from the version stored at that moment, so a version saved later by getFtpServerVersion
 * only shows up in a new UpdateManager. Download and upload run through RxJava with callbacks on
 * the main thread. Version comparisons use only the number after the last dot.
 */
package com.alnovel.android.pocketpro.utils.updateVersion;

import android.content.Context;
import android.util.Pair;

import com.google.gson.Gson;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.cameralib.utils.LogHelper;
import com.alnovel.android.pocketpro.utils.Md5Util;
import com.alnovel.android.pocketpro.utils.SPUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.Objects;

public class UpdateManager {

    private static final String TAG = "UpdateManager";

    //执行命令
    private static final int CMD_UPGRADE_FIRMWARE = 2;

    private static final String CAMERA_FIRMWARE_CONFIG_FILE_NAME = "releaseversion.cfg";
    private static final String LOCAL_CAMERA_FIRMWARE_PATH = "/camera_firmware/";

    private static final String SERVER_CAMERA_FIRMWARE_BASE_PATH = "/firmware/P6A/";

    private Context mContext;
    private Socket mUploadSocket;
    private String mNewFirmwareFileName;
    private String mDeviceCameraVersion;
    private String mServerCameraVersion;
    private String mCameraFirmwareDir;
    private String mNewFirmwareFilePath;
    private String mConfigFilePath;
    private VersionInfoBean mVersionInfoBean;

    public UpdateManager(Context context) {
        mContext = context;
        // Local folder for both the config file and the firmware, of the form
        // <filesDir>/camera_firmware/.
        mCameraFirmwareDir = mContext.getFilesDir().getPath() + LOCAL_CAMERA_FIRMWARE_PATH;
        mConfigFilePath = mContext.getFilesDir().getPath() + LOCAL_CAMERA_FIRMWARE_PATH + CAMERA_FIRMWARE_CONFIG_FILE_NAME;
        mVersionInfoBean = SPUtil.getInstance(mContext).getServerCameraVersionInfo();
        // Example: stored version 1.0.7 gives mServerCameraVersion "7" and the file name
        // JX01_7.zip; without a stored version both stay null, and string concatenation makes the
        // firmware path end in "null".
        if (mVersionInfoBean.getVersion() != null) {
            mServerCameraVersion = String.valueOf(getVersionInteger(mVersionInfoBean.getVersion()));
            mNewFirmwareFileName = "JX01_" + mServerCameraVersion + ".zip";
        }
        mNewFirmwareFilePath = mCameraFirmwareDir + mNewFirmwareFileName;
    }


    /**
     * 获取Ftp服务器上相机固件版本信息
     */
    public void getFtpServerVersion(CompletedDownloadCallback callback) {
        String filePath = mCameraFirmwareDir;
        // FTP上的文件目录
        String ftpPath = SERVER_CAMERA_FIRMWARE_BASE_PATH;
        // FTP上的文件名
        String fileName = CAMERA_FIRMWARE_CONFIG_FILE_NAME;
        // the old config would count as already downloaded and hide a newer release
        //noinspection ResultOfMethodCallIgnored
        new File(mConfigFilePath).delete();
        // Only onComplete calls back; errors are just logged, so the callback gets no signal when
        // the fetch fails.
        FtpDownloadUtils.getInstance(mContext).downloadFtpFile(filePath, ftpPath, fileName, new Observer<Integer>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Integer integer) {
            }

            @Override
            public void onError(Throwable e) {
                LogHelper.e(TAG, "onError: ", e);
            }

            @Override
            public void onComplete() {
                // Throws if the config could not be read, since getVersionInFile then returns
                // null.
                VersionInfoBean versionInfoBean = Objects.requireNonNull(getVersionInFile(mConfigFilePath));
                String oldCameraVersion = SPUtil.getInstance(mContext).getServerCameraVersionInfo().getVersion();
                // Replaces the stored info only when none exists or the new revision is higher:
                // stored 1.0.3 and file 1.0.5 compare 3 < 5, so the file's info is saved.
                if (oldCameraVersion == null || (getVersionInteger(oldCameraVersion) < getVersionInteger(versionInfoBean.getVersion()))) {
                    SPUtil.getInstance(mContext).saveServerCameraVersionInfo(versionInfoBean);
                }
                callback.downloadCompleted();
            }
        });
    }

    /**
     * 判断设备上相机固件版本与服务器上的版本，判断是否可以升级
     *
     * @return true：服务器版本高于本地版本 false：其他情况
     */
    public boolean isNewVersionInDevice() {
        // The server value here is already just the revision, such as "7", set by the constructor.
        mDeviceCameraVersion = SPUtil.getInstance(mContext).getDeviceCameraVersion();
        if (mServerCameraVersion == null || mDeviceCameraVersion == null) {
            return false;
        }
        int serverVersion = getVersionInteger(mServerCameraVersion);
        int cameraVersion = getVersionInteger(mDeviceCameraVersion);
        // Example: server "7" and device "1.0.5" compare 7 > 5, so the result is true.
        if (serverVersion != -1 && cameraVersion != -1) {
            return serverVersion > cameraVersion;
        }
        return false;
    }

    /**
     * 发送固件程序到设备上,并执行升级命令
     *
     * @param callback 回调接口，升级进度、成功、失败
     */
    public void uploadFileToDevice(UploadCallback callback) {
        File file = new File(mNewFirmwareFilePath);
        // A missing firmware file fails right away, on the caller's thread rather than the main
        // thread.
        if (!file.exists()) {
            LogHelper.d(TAG, "file not exists");
            callback.uploadFailed();
            return;
        }
        sendFileToDevice(file, new Observer<Integer>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Integer integer) {
                callback.uploadProgress(integer);
            }

            @Override
            public void onError(Throwable e) {
                LogHelper.e(TAG, "onError: ", e);
                callback.uploadFailed();
            }

            @Override
            public void onComplete() {
                callback.uploadCompleted();
            }
        });
    }

    /**
     * 下载相机固件，升级相机
     *
     * @param callback 固件下载进度的回调
     */
    public void downloadCameraFirmware(DownloadCallback callback) {
        // When the zip is already present, this returns without calling any callback method.
        if (isCameraFirmwareExists()) {
            LogHelper.d(TAG, "firmware already exists");
            return;
        }
        String filePath = mCameraFirmwareDir;
        String ftpPath = SERVER_CAMERA_FIRMWARE_BASE_PATH;
        String fileName = mNewFirmwareFileName;
        downloadNewFirmware(filePath, ftpPath, fileName, callback);
    }

    public boolean isCameraFirmwareExists() {
        File file = new File(mNewFirmwareFilePath);
        return file.exists();
    }



    /**
     * 下载新固件程序
     *
     * @param filePath 固件存储路径
     * @param ftpPath  ftp的服务器上存放固件的路径
     * @param fileName 要下载固件的名字
     * @param callback 回调函数，用来更新进度等
     */
    private void downloadNewFirmware(String filePath, String ftpPath, String fileName, DownloadCallback callback) {
        // Runs on its own thread, alongside the download that starts next.
        deleteOldFirmware(fileName, filePath);
        FtpDownloadUtils.getInstance(mContext).downloadFtpFile(filePath, ftpPath, fileName, new Observer<Integer>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Integer integer) {
                callback.downloadProgress(integer);
            }

            @Override
            public void onError(Throwable e) {
                callback.downloadOnError(e);
            }

            @Override
            public void onComplete() {
                callback.downloadCompleted();
            }
        });
    }

    public boolean isExistUndoneDownload() {
        // Uses the same zip-to-temp naming that FtpDownloadUtils uses for partial files, so true
        // means a resumable download is on disk.
        String localFileName = mNewFirmwareFilePath.replace("zip", "temp");
        File localFile = new File(localFileName);
        return localFile.exists();
    }

    /**
     * 读取本地存储的相机版本配置文件
     */
    private VersionInfoBean getVersionInFile(String filePath) {
        File file = new File(filePath);
        try {
            FileInputStream is = new FileInputStream(file);
            // The config is read as GBK text, and its lines are joined without separators before
            // Gson parses them as JSON.
            InputStreamReader streamReader = new InputStreamReader(is, "GBK");
            BufferedReader reader = new BufferedReader(streamReader);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            is.close();
            reader.close();
            streamReader.close();
            return new Gson().fromJson(sb.toString(), VersionInfoBean.class);
        } catch (IOException e) {
            e.printStackTrace();
            LogHelper.e(TAG, "getFtpServerVersion: ", e);
        }
        // Reached when the file is missing or unreadable.
        return null;
    }

    private void sendFileToDevice(File file, Observer<Integer> observer) {
        Observable.create((ObservableOnSubscribe<Integer>) e -> {
            upload(file, e);
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Protocol order: the 72-byte header, one status byte back from the camera, the firmware MD5
     * string, a 1.5 s pause, the file bytes, then a 5 s pause before closing. Status 0x03 aborts
     * with an error, and any other byte continues.
     */
    private void upload(File file, ObservableEmitter<Integer> e) {
        try {
            mUploadSocket = new Socket(GlobalData.CAMERA_DEVICE.ip, 8080);
            OutputStream outputStream = mUploadSocket.getOutputStream();
            outputStream.write(uploadCmdToDevice(file.getName()));
            outputStream.flush();
            DataInputStream dataInputStream = new DataInputStream(mUploadSocket.getInputStream());
            byte sdError = dataInputStream.readByte();
            if (sdError == 0x03) { // sd卡错误信息
                LogHelper.e(TAG, "no sd card");
                Throwable throwable = new Throwable("message");
                LogHelper.d(TAG, "upload: " + throwable.getMessage());
                e.onError(throwable);
                return;
            }
            String md5Str = Md5Util.getFileMD5String(file);
            outputStream.write(md5Str.getBytes());
            Thread.sleep(1500);
            int fLen = 0;
            int sent = 0;
            long length = file.length();
            byte[] buf = new byte[1024];
            InputStream localFileInputStream = new FileInputStream(file);
            while ((fLen = localFileInputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, fLen);
                sent += fLen;
                // Example: 1,048,576 of 4,194,304 bytes sent gives 25.
                e.onNext((int) ((float) sent / length * 100));
            }
            outputStream.flush();
            Thread.sleep(5000);
            mUploadSocket.close();
            e.onComplete();
        } catch (IOException | InterruptedException e1) {
            LogHelper.e(TAG, "upload: ", e1);
            e1.printStackTrace();
            e.onError(e1);
        }
    }


    /**
     * Closing the socket makes a pending write in upload throw, so a running upload ends through
     * onError and uploadFailed.
     */
    public void cancelUpload() {
        try {
            if (mUploadSocket != null) {
                mUploadSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            LogHelper.e(TAG, "cancelUpload: ", e);
        }
    }

    public String getFirmwareSize() {
        float size;
        File file = new File(mNewFirmwareFilePath);
        if (file.exists()) {
            // Size in MB: 3,670,016 bytes gives 3.5, and a missing file gives -1.
            size = file.length() / (float) (1024 * 1024);
        } else {
            size = -1;
        }
        // DecimalFormat follows the default locale that LanguageManagerUtil sets, so French gives
        // "3,5" and -1 gives "-1,0".
        DecimalFormat df = new DecimalFormat("0.0");
        return df.format(size);
    }

    private Pair<File[], Integer> getUploadFileInfo(String filePath) {
        File fileDir = new File(filePath);
        if (!fileDir.exists()) {
            return null;
        }
        File[] files = fileDir.listFiles();
        if (files == null) {
            return null;
        }
        int totalSize = 0;
        for (File file : files) {
            LogHelper.d(TAG, "getUploadFileInfo: " + file.getName());
            totalSize += file.length();
        }
        return new Pair<>(files, totalSize);
    }

    private void deleteOldFirmware(final String newFirmwareName, final String filePath) {
        // Deletes each file whose name contains JX01 except the new zip and its temp; the version
        // config has no JX01 in its name and stays.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File fileDir = new File(filePath);
                if (!fileDir.exists()) {
                    return;
                }
                File[] files = fileDir.listFiles();
                if (files == null) {
                    return;
                }
                for (File file : files) {
                    String name = file.getName();
                    // the new firmware's unfinished .temp stays, so that its download resumes
                    if (!name.equals(newFirmwareName) && !name.equals(newFirmwareName.replace("zip", "temp"))
                            && file.getName().contains("JX01")) {
                        //noinspection ResultOfMethodCallIgnored
                        file.delete();
                    }
                }
            }
        }).start();
    }

    /**
     * Builds a 72-byte header: bytes 0-3 hold the command, 4-7 the name length, then the name,
     * with the rest zero. Both ints are written low byte first by reading intToByte4's output
     * backwards. For JX01_7.zip this gives 02 00 00 00, 0A 00 00 00, then ten name bytes. A name
     * over 64 bytes does not fit, and the loop throws.
     */
    private byte[] uploadCmdToDevice(String fileName) {
        // 把int转换为byte[]
        byte[] byteCmd = intToByte4(CMD_UPGRADE_FIRMWARE);
        // 获取文件名
        byte[] byteFileName = fileName.getBytes();
        // 文件名长度
        byte[] byteFileLen = intToByte4(fileName.length());
        // 头文件
        byte[] byteToSend = new byte[64 + byteCmd.length + byteFileLen.length];
        // The length field holds fileName.length(), the char count, which matches the copied byte
        // count only for single-byte text.
        for (int i = 0; i < fileName.getBytes().length + 8; i++) {
            // 头数组前八个是序列头byteCmd 和 byteFileLen两个 每个4字节
            if (i < 4) {
                byteToSend[i] = byteCmd[byteCmd.length - i - 1];
            }
            if (i >= 4 && i < 8) {
                byteToSend[i] = byteFileLen[byteFileLen.length + 4 - i - 1];
            }
            if (i >= 8) {
                byteToSend[i] = byteFileName[i - 8];
            }
        }
        return byteToSend;
    }

    /**
     * 把版本号1.2.0中的修订号转换为可以比较的数字
     *
     * @param version 版本号, eg: 1.2.0
     * @return 从版本号中取出修订号（最后一位数字）
     */
    private int getVersionInteger(String version) {
        // Example: "1.2.7" gives index 3 and "7", so 7; with no dot the index is -1 and the whole
        // string is parsed, and non-numeric text throws NumberFormatException.
        int index = version.lastIndexOf(".");
        String versionStr = version.substring(index + 1);
        return Integer.parseInt(versionStr);
    }

    /**
     * 把int转化为四位的byte数组，高位在前
     *
     * @param i 原int
     * @return 四位 byte 数组
     */
    private byte[] intToByte4(int i) {
        // Example: 2 gives 00 00 00 02, highest byte first.
        byte[] targets = new byte[4];
        targets[3] = (byte) (i & 0xFF);// 最低位
        targets[2] = (byte) (i >> 8 & 0xFF);// 次低位
        targets[1] = (byte) (i >> 16 & 0xFF);// 次高位
        targets[0] = (byte) (i >> 24 & 0xFF);// 最高位
        return targets;
    }


}
