package com.alnovel.android.pocketpro.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.alnovel.android.pocketpro.utils.updateVersion.CompletedDownloadCallback;
import com.alnovel.android.pocketpro.utils.updateVersion.UpdateManager;

/**
 * Started at launch: fetches the update server's camera firmware version (UpdateManager saves it)
 * and stops once it has it.
 */
public class UpdateFirmwareService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new UpdateManager(this).getFtpServerVersion(new CompletedDownloadCallback() {
            @Override
            public void downloadCompleted() {
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
