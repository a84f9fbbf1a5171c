/*
 * Downloads one named file from an FTP directory into a local folder on an RxJava io thread, and
 * reports percent progress and completion to an Observer on the Android main thread.
 * downloadFtpFile connects if needed, lists the remote directory and hands a matching entry to
 * downloadFile. downloadFile resumes from a partial local file whose name has "zip" replaced by
 * "temp", then renames it back once every byte has arrived. The single shared instance keeps one
 * FTPClient, which is reset to null after each attempt, so each call logs in afresh.
 */
package com.alnovel.android.pocketpro.utils.updateVersion;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import com.selnelor.cameralib.utils.LogHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class FtpDownloadUtils {
    private static final String TAG = "FtpDownloadUtils";

    private static final String FTP_ADDRESS = "203.0.113.10";
    private static final String FTP_USER_NAME = "ftp_user";
    private static final String FTP_PASSWORD = "<FTP_PASSWORD>";


    private PowerManager.WakeLock wakeLock;
    private static FtpDownloadUtils instance;
    private Context mContext;
    private FTPClient mFtpClient;

    /**
     * Lazily creates the process-wide instance; the context passed on later calls is ignored.
     */
    public static FtpDownloadUtils getInstance(Context context) {
        if (instance == null) {
            synchronized (FtpDownloadUtils.class) {
                if (instance == null) {
                    instance = new FtpDownloadUtils(context);
                }
            }
        }
        return instance;
    }

    private FtpDownloadUtils(Context context) {
        // 使用getApplicationContext()，将Application生命周期和应用进程同步，避免传入一个短生命周期的Activity
        mContext = context.getApplicationContext();
    }


    /**
     * FTP服务器下载文件
     *
     * @param localSavePath   要保存的本地位置
     * @param serverFilePath 远程服务器上磁盘文件，必须以/开头
     * @param saveFileName   要下载的文件名
     * @param observer        下载进度的Ob信号
     *
     */
   void downloadFtpFile(String localSavePath, String serverFilePath, String saveFileName, Observer<Integer> observer) {
        // An IOException thrown by connectFtpServer escapes this lambda, and RxJava's create
        // routes it to the observer's onError.
        Observable.create((ObservableOnSubscribe<Integer>) e -> {
            // serverFilePath doubles as the working directory set during login, and listFiles
            // below lists that directory.
            if ((mFtpClient == null || !mFtpClient.isConnected()) && !connectFtpServer(serverFilePath)) {
                e.onError(new IOException("FTP login refused"));
                return;
            }
            try {
                FTPFile[] files = mFtpClient.listFiles();
                LogHelper.d(TAG, "subscribe: " + Arrays.toString(files));
                if (!createSaveDir(localSavePath)) {
                    LogHelper.e(TAG, "create dir fail");
                    e.onError(new IOException("create dir fail: " + localSavePath));
                    return;
                }
                boolean found = false;
                // 遍历服务器下的文件夹，如果文件名为需要下载的文件，那么就下载文件
                for (FTPFile file : files) {
                    // Names must match exactly, including case; when nothing matches, the observer
                    // gets an IOException after the connection is closed.
                    if (file.getName().equals(saveFileName)) {
                        found = true;
                        downloadFile(file, localSavePath, e);
                    }
                }
                closeFtpConnect();
                if (!found) {
                    e.onError(new IOException(saveFileName + " not on the server"));
                }
            } catch (IOException ioException) {
                LogHelper.e(TAG, "subscribe: ", ioException);
                ioException.printStackTrace();
                e.onError(ioException);
            } finally {
                // Clears the client whether the download worked or failed, so the connected check
                // above never reuses an old session.
                mFtpClient = null;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * 下载
     *
     * @param file 要下载的文件
     * @param localSavePath     保存的文件路径
     * @param e    需要发布的对象
     */
    private void downloadFile(FTPFile file, String localSavePath, ObservableEmitter<Integer> e) throws IOException {
        // 远程文件大小
        long serverSize = file.getSize();
        // 本地文件名
        String localFileName = (localSavePath + file.getName()).replace("zip", "temp");
        // The replace above changes every "zip" in the whole path, not just the extension:
        // /files/camera_firmware/JX01_7.zip becomes /files/camera_firmware/JX01_7.temp, while a
        // name without "zip", such as the version config, keeps its own name.
        File localFile = new File(localFileName);
        long localSize = 0;
        // 如果本地已经存在了文件，那么本地下载的大小就为文件已经下载的大小
        if (localFile.exists()) {
            // A local file at least as big as the remote one counts as finished and completes with
            // no transfer and no rename, which is why callers delete files they want fetched
            // again.
            localSize = localFile.length();
            LogHelper.d(TAG, "downloadFile: " + localSize);
            // 判断本地文件是否不小于远程文件
            if (localSize >= serverSize) {
                LogHelper.d(TAG, "firmware already downloaded");
                e.onComplete();
                return;
            }
        }
        // Appending together with the restart offset continues a partial file: with 300 KB on
        // disk, the server starts sending at byte 300 KB and the new bytes land after the old
        // ones.
        OutputStream out = new FileOutputStream(localFile, true);
        // 从已经下载的位置下载
        mFtpClient.setRestartOffset(localSize);
        InputStream input = mFtpClient.retrieveFileStream(file.getName());
        byte[] b = new byte[1024];
        int length;
        // 当前进度
        long step = localSize;
        while ((length = input.read(b)) != -1) {
            step += length;
            out.write(b, 0, length);
            // Percent of the whole file, counting bytes from earlier attempts: 512 KB of 2048 KB
            // sends 25.
            e.onNext((int) ((float) step / serverSize * 100));
        }

        // A short stream, such as a dropped connection, leaves the .temp file in place for a later
        // resume and reports an error instead of renaming.
        if (step == serverSize) {
            renameFileType(localFileName);
            e.onComplete();
        } else {
            e.onError(new IOException("transfer ended at " + step + " of " + serverSize + " bytes"));
        }
        out.close();
    }

    /**
     * 连接ftp服务器
     */
    private boolean connectFtpServer(String workDir) throws IOException {
        mFtpClient = new FTPClient();
        // pocket.ftp.host / pocket.ftp.port point the app at another update server (e.g. a local server)
        mFtpClient.connect(System.getProperty("pocket.ftp.host", FTP_ADDRESS), Integer.getInteger("pocket.ftp.port", 21));
        mFtpClient.login(FTP_USER_NAME, FTP_PASSWORD);
        Log.d(TAG, "connectFtpServer: " + Thread.currentThread());
        // The reply code checked here is the one from the login command, so wrong credentials give
        // false just as a refused connection does.
        int reply = mFtpClient.getReplyCode();
        if (!FTPReply.isPositiveCompletion(reply)) {
            // 连接失败
            mFtpClient.disconnect();
            return false;
        }
        // The result of changing directory is not checked; binary mode keeps the zip bytes from
        // line-ending conversion.
        mFtpClient.changeWorkingDirectory(workDir);
        mFtpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
        // 连接成功
        LogHelper.d(TAG, "connectFtpServer: login ftp server success");
        return true;
    }

    /**
     * 关闭FTP连接
     */
    private void closeFtpConnect() throws IOException {
        LogHelper.d(TAG, "close ftp connect: " + mFtpClient.isAvailable());
        if (mFtpClient != null) {
            mFtpClient.logout();
            mFtpClient.disconnect();
            mFtpClient = null;
        }
        LogHelper.d(TAG, "closeFtpConnect: " + mFtpClient);
    }

    /**
     * 创建本地存储文件夹
     *
     * @param saveDir 文件夹路径
     */
    private boolean createSaveDir(String saveDir) {
        File dir = new File(saveDir);
        // True if the folder already exists or all missing parents could be created.
        return dir.exists() || dir.mkdirs();
    }

    /**
     * 修改下载结束的文件后缀名
     *
     * @param filePath 文件地址
     */
    private void renameFileType(String filePath) {
        File file = new File(filePath);
        // Reverses the temp name made in downloadFile; for a name without "temp", the rename
        // target equals the source.
        String newPath = filePath.replace("temp", "zip");
        //noinspection ResultOfMethodCallIgnored
        file.renameTo(new File(newPath));
    }

    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "PostLocationService");
            if (null != wakeLock) {
                wakeLock.acquire();
            }
        }
    }

    private void releaseWakeLock() {
        if (null != wakeLock) {
            wakeLock.release();
            wakeLock = null;
        }
    }
}
