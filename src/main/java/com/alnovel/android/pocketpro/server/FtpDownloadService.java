/*
 * A client binds with startBindService, takes the service from MsgBinder.getService, then passes
 * its callback, which starts the download. UpdateManager's progress, error and completion events
 * go to that callback when one is set. The callback field is the only state shared between the
 * client and the download.
 */
package com.alnovel.android.pocketpro.server;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import com.selnelor.cameralib.utils.LogHelper;
import com.alnovel.android.pocketpro.utils.updateVersion.DownloadCallback;
import com.alnovel.android.pocketpro.utils.updateVersion.UpdateManager;

/**
 * Downloads the server's newest camera firmware (UpdateManager.downloadCameraFirmware) while bound,
 * reporting progress, completion and failure to its callback. The download starts when the bound
 * client hands over its callback (so no report comes before it); download() starts it again after
 * a failure.
 */
public class FtpDownloadService extends Service {
    private static final String TAG = "FtpDownloadService";

    /**
     * getService returns this same instance, so the client must run in the service's process.
     */
    private final MsgBinder mBinder = new MsgBinder();
    /**
     * Set by the client and read by each download event; while it is null, events are dropped.
     */
    private FtpDownloadServiceCallback mCallback;

    public static void startBindService(Context context, ServiceConnection connection) {
        Intent intent = new Intent(context, FtpDownloadService.class);
        // BIND_AUTO_CREATE creates the service if needed; it lives while a client stays bound.
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void setFtpDownloadServiceCallback(FtpDownloadServiceCallback callback) {
        mCallback = callback;
        // Each call starts a new download, so setting a callback twice runs two downloads that
        // report to the latest callback.
        download();
    }

    public void download() {
        // A new UpdateManager for every call; no download is tracked or cancelled here.
        new UpdateManager(this).downloadCameraFirmware(new DownloadCallback() {
            @Override
            public void downloadProgress(int progress) {
                if (mCallback != null) {
                    mCallback.downloadProgress(progress);
                }
            }

            @Override
            public void downloadOnError(Throwable throwable) {
                // The throwable is only logged; the client gets downloadFailed with no cause.
                LogHelper.e(TAG, "downloadOnError: ", throwable);
                if (mCallback != null) {
                    mCallback.downloadFailed();
                }
            }

            @Override
            public void downloadCompleted() {
                if (mCallback != null) {
                    mCallback.downloadCompleted();
                }
            }
        });
    }

    public class MsgBinder extends Binder {
        public FtpDownloadService getService() {
            return FtpDownloadService.this;
        }
    }

    public interface FtpDownloadServiceCallback {
        void downloadProgress(int progress);

        void downloadCompleted();

        void downloadFailed();
    }
}
