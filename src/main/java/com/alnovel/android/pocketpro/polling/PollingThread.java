package com.alnovel.android.pocketpro.polling;

import android.os.Handler;

import com.aldafen.protocol.device.Pocket;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.cameralib.utils.LogHelper;

/**
 * Polls the camera (and, on demand, the gimbal) about once a second and tells the screens what
 * changed through their handlers:
 * <ul>
 * <li>home (DeviceFragment) and status (StateExceptionFragment) handlers: 0 battery, 17 SD card,
 * read into GlobalData.CAMERA_DEVICE.batteryInfo / sdCardInfo;</li>
 * <li>preview handler (PreviewActivity): 0 ratio, 1 resolution, 2 self-timer, 3 work mode, 4 ISO /
 * shutter / EV, 5 slow-motion speed, 6 timelapse interval and 7 duration (while
 * needPullTimelapseVideo), 8 gimbal modes (while needPullPocketMode).</li>
 * </ul>
 * While needPullWorkState is set the camera's work state (recording time) is refreshed too. The
 * thread ends when no screen listens any more or when the camera has stopped answering; getInstance
 * then gives a new thread.
 */
public class PollingThread extends Thread {
    private static final String TAG = "PollingThread";
    private static final long PERIOD = 1000;
    /**
     * Rounds in a row without an answer from the camera after which polling ends.
     */
    private static final int MAX_FAILURES = 3;

    public static volatile boolean needPullWorkState;
    public static volatile boolean needPullPocketMode;
    public static volatile boolean needPullTimelapseVideo;

    private static PollingThread instance;

    // Kept across threads, so a screen's handler stays set when a new thread replaces an ended one.
    private static volatile Handler homeHandler;
    private static volatile Handler previewHandler;
    private static volatile Handler stateExceptionHandler;

    private String lastShutter;
    // A read that overlaps the app's own mode switch can still give the old mode, so a mode that
    // differs from the app's is taken only when two rounds in a row give it.
    private String differingWorkMode;

    private PollingThread() {
        super(TAG);
        setDaemon(true);
    }

    public static synchronized PollingThread getInstance() {
        if (instance == null || instance.getState() == State.TERMINATED) {
            instance = new PollingThread();
        }
        return instance;
    }

    public static synchronized boolean checkAlive() {
        return instance != null && instance.isAlive();
    }

    public void setHomeHandler(Handler handler) {
        homeHandler = handler;
    }

    public void setPreviewHandler(Handler handler) {
        previewHandler = handler;
    }

    public void setStateExceptionHandler(Handler handler) {
        stateExceptionHandler = handler;
    }

    @Override
    public void run() {
        int failures = 0;
        while (homeHandler != null || previewHandler != null || stateExceptionHandler != null) {
            try {
                int battery = GlobalData.CAMERA_DEVICE.getBatteryInfo();
                sendStatus(0);
                int sdCard = GlobalData.CAMERA_DEVICE.getSdCardInfo();
                sendStatus(17);
                failures = (battery != 0 && sdCard != 0) ? failures + 1 : 0;
                if (failures >= MAX_FAILURES) {
                    LogHelper.d(TAG, "camera not answering, polling ends");
                    break;
                }
                if (previewHandler != null) {
                    pollPreview();
                }
                if (needPullWorkState) {
                    GlobalData.CAMERA_DEVICE.updateWorkState();
                }
                if (needPullPocketMode) {
                    Pocket.getInstance().pullLockMode();
                    Pocket.getInstance().pullSportMode();
                    Pocket.getInstance().pullFpv();
                    sendPreview(8);
                }
            } catch (Exception e) {
                LogHelper.e(TAG, "run: ", e);
            }
            try {
                Thread.sleep(PERIOD);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    private void pollPreview() {
        String workMode = GlobalData.CAMERA_DEVICE.getWorkMode();
        if (workMode != null && !workMode.isEmpty() && !workMode.equals(GlobalData.CAMERA_DEVICE.mode)) {
            if (workMode.equals(differingWorkMode)) {
                GlobalData.CAMERA_DEVICE.mode = workMode;
                sendPreview(3);
            }
            differingWorkMode = workMode;
        } else {
            differingWorkMode = null;
        }
        if (GlobalData.CAMERA_DEVICE.getCurrentRatio() != null) {
            sendPreview(0);
        }
        if (GlobalData.CAMERA_DEVICE.getCurrentResolution() != null) {
            sendPreview(1);
        }
        if (GlobalData.CAMERA_DEVICE.getCurrentDelayTime() != null) {
            sendPreview(2);
        }
        boolean isoChanged = GlobalData.CAMERA_DEVICE.getIso() != null;
        boolean evChanged = GlobalData.CAMERA_DEVICE.getEv() != null;
        String shutter = GlobalData.CAMERA_DEVICE.getShutter();
        boolean shutterChanged = shutter != null && !shutter.equals(lastShutter);
        lastShutter = shutter;
        if (isoChanged || evChanged || shutterChanged) {
            sendPreview(4);
        }
        if (GlobalData.CAMERA_DEVICE.getCurrentSpeed() != null) {
            sendPreview(5);
        }
        if (needPullTimelapseVideo) {
            if (GlobalData.CAMERA_DEVICE.getCurrentInterval() != null) {
                sendPreview(6);
            }
            if (GlobalData.CAMERA_DEVICE.getCurrentDuration() != null) {
                sendPreview(7);
            }
        }
    }

    private void sendStatus(int what) {
        Handler home = homeHandler;
        if (home != null) {
            home.sendEmptyMessage(what);
        }
        Handler state = stateExceptionHandler;
        if (state != null) {
            state.sendEmptyMessage(what);
        }
    }

    private void sendPreview(int what) {
        Handler preview = previewHandler;
        if (preview != null) {
            preview.sendEmptyMessage(what);
        }
    }
}
