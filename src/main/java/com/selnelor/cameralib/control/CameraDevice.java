/*
 * Models one camera reached over the network at the address in ip, and forwards nearly every call
 * to the Setting, Command and RemoteFileManager helpers with that address. Results are cached in
 * public fields such as mode, prefer, modeConfig, commonConfig, batteryInfo and sdCardInfo, so
 * other code reads state from the object instead of asking the camera again. loadRemotePreferences
 * is the bulk refresh: it reads the work mode first, then per-mode preferences and common
 * settings, and ends by calling loadRemoteWorkModeConfig. Several getters and setters act on
 * whichever mode is cached, so mode has to match the camera for them to target the right settings.
 * Methods taking an observer build an RxJava Observable that runs the helper call on the io
 * scheduler and delivers the result on the Android main thread.
 */
package com.selnelor.cameralib.control;

import android.util.Log;

import com.selnelor.cameralib.control.simplyfyobserver.BaseCameraDeviceObserver;
import com.selnelor.cameralib.control.simplyfyobserver.BaseObserverImpl;
import com.selnelor.cameralib.struct.CommonConfig;
import com.selnelor.cameralib.struct.Prefer;
import com.selnelor.cameralib.struct.WorkModeConfig;
import com.selnelor.cameralib.utils.Common;
import com.selnelor.cameralib.utils.DeviceType;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.cameralib.utils.LogHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The plain methods call the helpers directly on the caller's thread; the variants that take an
 * observer move the same calls onto the io scheduler.
 */
public class CameraDevice {

    /**
     * Snapshot of the last reported work state; its four fields are copied from the "event",
     * "mode", "state" and "pasttime" keys of workStateMap by updateWorkState and
     * updateLocalWorkState, and become null when a key is absent. As a non-static inner class,
     * each instance is tied to its CameraDevice.
     */
    public class CurrentWorkState {
        public String mode = "";
        public String state = "";
        public String event = "";
        public String pasttime = "";
    }

    private static final String TAG = "CameraDevice";
    /**
     * Address every helper call is sent to. setIP can change it later, while defaultIP keeps the
     * value given to the constructor, so getDefaultIP still reports the original address after a
     * change.
     */
    public String ip;

    private  WorkModeChangeListener workModeChangeListener;

    public CurrentWorkState currentWorkState = new CurrentWorkState();

    /**
     * Starting state text chosen in the constructor from DeviceType; for device types other than
     * the two handled there it stays null.
     */
    public String workState;
    /**
     * Filled by Setting.getWorkState inside updateWorkState; updateLocalWorkState reads it without
     * any query, so it reflects only whatever was last written into it.
     */
    public Map<String,String> workStateMap = new HashMap<>();
    public String SSID = "";
    /**
     * Cached display values with starting defaults. The matching getters overwrite them with what
     * the camera returns, and several of those getters compare against the cached value to decide
     * whether to report a change.
     */
    public String delayTime = "3Sec";
    public String ratio = "16:9";
    public String resolution = "1080P30";
    public String slowSpeed = "1080P 2X";
    public String interval = "1";
    public String duration = "1H";
    public String ev = "+2.0";
    public String iso = "Auto";
    public String shutter = "Auto";

    /**
     * Fixed option lists handed out by getAllShutter, getAllIso, getAllEv, getAllInterval and
     * getAllDuration. Those methods return these very arrays, so a caller that writes into one
     * changes what every later call returns.
     */
    private String[] shutters = {"Auto","1/2000","1/1000","1/900","1/800","1/700","1/600","1/500","1/400","1/300",
            "1/200","1/100","1/80","1/60","1/40","1/20","1/10","1/8","1/4","1/2","1","2","4","8","16","24","32"};
    private String[] isos = {"Auto","100","200","400","800","1600"};
    private String[] evs = {"+2.0","+1.5","+1.0","+0.5","0.0","-0.5","-1.0","-1.5","-2.0"};
    private String[] intervals = {"1Sec","2Sec","5Sec","10Sec","30Sec","60Sec"};
    private String [] durations = {"OFF","5Min","10Min","20Min","30Min","1H","2H","3H","5H"};
    private String defaultIP;

    /**
     * Declared volatile so a write from one thread is seen by reads on another; the shown code
     * only sets it to false in the constructor.
     */
    public volatile boolean isSleeping;

    /**
     * Maps five display labels, such as "Normal Video", to the mode codes that the mode field and
     * setWorkMode use, such as "NORM_REC". It is filled once in the constructor; the map reference
     * is final but its contents can still change.
     */
    public final HashMap<String, String> workModeRemote2Local = new HashMap<>();

    private Object lock = new Object();

    /**
     * Sets up local defaults only and makes no call to the camera: mode starts as "SING_PHOTO" and
     * the config holders are empty objects until loadRemotePreferences fills them. sdCardInfo and
     * batteryInfo stay null until getSdCardInfo or getBatteryInfo succeeds.
     */
    public CameraDevice(String ip) {
        this.setIP(ip);
        defaultIP = ip;
        this.clientIP = "";
        this.mode =  "SING_PHOTO";
        this.sdCardInfo = null;
        this.batteryInfo = null;
        this.deviceAttr = new Common.DeviceAttr();
        this.deviceWorkState = new Common.DeviceWorkState();
        this.modeConfig = new WorkModeConfig();
        this.commonConfig = new CommonConfig();
        this.prefer = new Prefer();
        this.capability = "";
        this.macAddress = null;
        this.defaultIP = ip;
        isSleeping = false;
        workModeRemote2Local.put("Normal Photo", "SING_PHOTO");
        workModeRemote2Local.put("Timing Photo", "DLAY_PHOTO");
        workModeRemote2Local.put("Normal Video", "NORM_REC");
        workModeRemote2Local.put("Slow Motion", "SLOW_REC");
        workModeRemote2Local.put("Timelapse Video", "LPSE_REC");

        // Only the sport-camera and driving-recorder device types get an initial workState value.
        switch (DeviceType.getCurrentDevice()) {
            case SPORT_CAMERA:
                workState = "STATEMNG_STOP";
                break;
            case DRIVING_RECORD:
                workState = "WORK_STATE_IDLE";
                break;
            default:
                break;
        }


    }

    /*
     *  下载和预览码率大小
     */
    public boolean isDownloadBigVideo() {
        // A null preference is replaced with "Small" so later reads see a concrete value; the
        // method both answers and normalizes.
        if (prefer.downloadVideo == null) {
            prefer.downloadVideo = "Small";
            return false;
        }

        // Exact, case-sensitive match: "Big" gives true, "Small" gives false, and any other text
        // such as "big" is overwritten with "Small" and gives false.
        switch (prefer.downloadVideo) {
            case "Big":
                return true;
            case "Small":
                return false;
            default:
                prefer.downloadVideo = "Small";
                return false;
        }
    }

    /**
     * Same rules as isDownloadBigVideo but for prefer.previewVideo: null or any text other than
     * "Big" or "Small" is reset to "Small" and yields false.
     */
    public boolean isPreviewBigBitRate() {
        if (prefer.previewVideo == null) {
            prefer.previewVideo = "Small";
            return false;
        }

        switch (prefer.previewVideo) {
            case "Big":
                return true;
            case "Small":
                return false;
            default:
                prefer.previewVideo = "Small";
                return false;
        }
    }


    /*
     * Load Remote Work Mode Config to mode Config
     */
    public void loadRemoteWorkModeConfig() {
        // Each setting is read as a pair: getCapability gives the values the camera offers for a
        // mode and key, and getParameter gives the current value. Both strings are stored unparsed
        // in modeConfig, and whatever the helper returns, including null, is stored as is.
        this.modeConfig.videoNormalResolutionValues = this.getCapability("NORM_REC", "MEDIAMODE");
        this.modeConfig.videoNormalResolution = this.getParameter("NORM_REC", "MEDIAMODE");

        this.modeConfig.videoNormalIsoValues = this.getCapability("NORM_REC", "PROTUNE_ISO");
        this.modeConfig.videoNormalIso = this.getParameter("NORM_REC", "PROTUNE_ISO");

        this.modeConfig.videoNormalWbValues = this.getCapability("NORM_REC", "PROTUNE_WB");
        this.modeConfig.videoNormalWb = this.getParameter("NORM_REC", "PROTUNE_WB");

        this.modeConfig.videoNormalCodecValues = this.getCapability("NORM_REC", "ENC_PAYLOAD_TYPE");
        this.modeConfig.videoNormalCodec = this.getParameter("NORM_REC", "ENC_PAYLOAD_TYPE");

        this.modeConfig.videoNormalExpevValues = this.getCapability("NORM_REC", "PROTUNE_EXP_EV");
        this.modeConfig.videoNormalExpev = this.getParameter("NORM_REC", "PROTUNE_EXP_EV");

        this.modeConfig.videoNormalSpotMetryValues = this.getCapability("NORM_REC", "PROTUNE_METRY");
        this.modeConfig.videoNormalSpotMetry = this.getParameter("NORM_REC", "PROTUNE_METRY");

        //Loop mode
        this.modeConfig.videoLoopResolutionValues = this.getCapability("LOOP_REC", "MEDIAMODE");
        this.modeConfig.videoLoopResolution = this.getParameter("LOOP_REC", "MEDIAMODE");

        this.modeConfig.videoLoopTypeValues = this.getCapability("LOOP_REC", "LOOP_TYPE");
        this.modeConfig.videoLoopType = this.getParameter("LOOP_REC", "LOOP_TYPE");

        this.modeConfig.videoLoopIsoValues = this.getCapability("LOOP_REC", "PROTUNE_ISO");
        this.modeConfig.videoLoopIso = this.getParameter("LOOP_REC", "PROTUNE_ISO");

        this.modeConfig.videoLoopWbValues = this.getCapability("LOOP_REC", "PROTUNE_WB");
        this.modeConfig.videoLoopWb = this.getParameter("LOOP_REC", "PROTUNE_WB");

        this.modeConfig.videoLoopCodecValues = this.getCapability("LOOP_REC", "ENC_PAYLOAD_TYPE");
        this.modeConfig.videoLoopCodec = this.getParameter("LOOP_REC", "ENC_PAYLOAD_TYPE");

        this.modeConfig.videoLoopExpevValues = this.getCapability("LOOP_REC", "PROTUNE_EXP_EV");
        this.modeConfig.videoLoopExpev = this.getParameter("LOOP_REC", "PROTUNE_EXP_EV");

        this.modeConfig.videoLoopSpotMetryValues = this.getCapability("LOOP_REC", "PROTUNE_METRY");
        this.modeConfig.videoLoopSpotMetry = this.getParameter("LOOP_REC", "PROTUNE_METRY");

        //Timelapse Video
        this.modeConfig.videoTimelapseResolutionValues = this.getCapability("LPSE_REC", "MEDIAMODE");
        this.modeConfig.videoTimelapseResolution = this.getParameter("LPSE_REC", "MEDIAMODE");

        this.modeConfig.videoTimelapseIntervalValues = this.getCapability("LPSE_REC", "LAPSE_INTERVAL");
        this.modeConfig.videoTimelapseInterval = this.getParameter("LPSE_REC", "LAPSE_INTERVAL");

        this.modeConfig.videoTimelapseIsoValues = this.getCapability("LPSE_REC", "PROTUNE_ISO");
        this.modeConfig.videoTimelapseIso = this.getParameter("LPSE_REC", "PROTUNE_ISO");

        this.modeConfig.videoTimelapseWbValues = this.getCapability("LPSE_REC", "PROTUNE_WB");
        this.modeConfig.videoTimelapseWb = this.getParameter("LPSE_REC", "PROTUNE_WB");

        this.modeConfig.videoTimelapseCodecValues = this.getCapability("LPSE_REC", "ENC_PAYLOAD_TYPE");
        this.modeConfig.videoTimelapseCodec = this.getParameter("LPSE_REC", "ENC_PAYLOAD_TYPE");

        this.modeConfig.videoTimelapseExpevValues = this.getCapability("LPSE_REC", "PROTUNE_EXP_EV");
        this.modeConfig.videoTimelapseExpev = this.getParameter("LPSE_REC", "PROTUNE_EXP_EV");

        this.modeConfig.videoTimelapseSpotMetryValues = this.getCapability("LPSE_REC", "PROTUNE_METRY");
        this.modeConfig.videoTimelapseSpotMetry = this.getParameter("LPSE_REC", "PROTUNE_METRY");

        //video Photo
        this.modeConfig.videoPhotoModeValues = this.getCapability("RECSNAP", "MEDIAMODE");
        this.modeConfig.videoPhotoMode = this.getParameter("RECSNAP", "MEDIAMODE");

        this.modeConfig.videoPhotoLapseInteralValues = this.getCapability("RECSNAP", "LAPSE_INTERVAL");
        this.modeConfig.videoPhotoLapseInteral = this.getParameter("RECSNAP", "LAPSE_INTERVAL");

        this.modeConfig.videoPhotoIsoValues = this.getCapability("RECSNAP", "PROTUNE_ISO");
        this.modeConfig.videoPhotoIso = this.getParameter("RECSNAP", "PROTUNE_ISO");

        this.modeConfig.videoPhotoWbValues = this.getCapability("RECSNAP", "PROTUNE_WB");
        this.modeConfig.videoPhotoWb = this.getParameter("RECSNAP", "PROTUNE_WB");

        this.modeConfig.videoPhotoCodecValues = this.getCapability("RECSNAP", "ENC_PAYLOAD_TYPE");
        this.modeConfig.videoPhotoCodec = this.getParameter("RECSNAP", "ENC_PAYLOAD_TYPE");

        this.modeConfig.videoPhotoExpevValues = this.getCapability("RECSNAP", "PROTUNE_EXP_EV");
        this.modeConfig.videoPhotoExpev = this.getParameter("RECSNAP", "PROTUNE_EXP_EV");

        this.modeConfig.videoPhotoSpotMetryValues = this.getCapability("RECSNAP", "PROTUNE_METRY");
        this.modeConfig.videoPhotoSpotMetry = this.getParameter("RECSNAP", "PROTUNE_METRY");

        //slow mode
        this.modeConfig.videoSlowResolutionValues = this.getCapability("SLOW_REC", "MEDIAMODE");
        this.modeConfig.videoSlowResolution = this.getParameter("SLOW_REC", "MEDIAMODE");

        this.modeConfig.videoSlowIsoValues = this.getCapability("SLOW_REC", "PROTUNE_ISO");
        this.modeConfig.videoSlowIso = this.getParameter("SLOW_REC", "PROTUNE_ISO");

        this.modeConfig.videoSlowWbValues = this.getCapability("SLOW_REC", "PROTUNE_WB");
        this.modeConfig.videoSlowWb = this.getParameter("SLOW_REC", "PROTUNE_WB");

        this.modeConfig.videoSlowCodecValues = this.getCapability("SLOW_REC", "ENC_PAYLOAD_TYPE");
        this.modeConfig.videoSlowCodec = this.getParameter("SLOW_REC", "ENC_PAYLOAD_TYPE");

        this.modeConfig.videoSlowExpevValues = this.getCapability("SLOW_REC", "PROTUNE_EXP_EV");
        this.modeConfig.videoSlowExpev = this.getParameter("SLOW_REC", "PROTUNE_EXP_EV");

        this.modeConfig.videoSlowSpotMetryValues = this.getCapability("SLOW_REC", "PROTUNE_METRY");
        this.modeConfig.videoSlowSpotMetry = this.getParameter("SLOW_REC", "PROTUNE_METRY");

        //single Photo
        this.modeConfig.photoSingleResolutionValues = this.getCapability("SING_PHOTO", "MEDIAMODE");
        this.modeConfig.photoSingleResolution = this.getParameter("SING_PHOTO", "MEDIAMODE");

        this.modeConfig.photoSingleSceneValues = this.getCapability("SING_PHOTO", "PHOTO_SCENE");
        this.modeConfig.photoSingleScene = this.getParameter("SING_PHOTO", "PHOTO_SCENE");

        this.modeConfig.photoSingleExposureTimeValues = this.getCapability("SING_PHOTO", "PROTUNE_EXP_TIME");
        this.modeConfig.photoSingleExposureTime = this.getParameter("SING_PHOTO", "PROTUNE_EXP_TIME");

        this.modeConfig.photoSingleIsoValues = this.getCapability("SING_PHOTO", "PROTUNE_ISO");
        this.modeConfig.photoSingleIso = this.getParameter("SING_PHOTO", "PROTUNE_ISO");

        this.modeConfig.photoSingleWbValues = this.getCapability("SING_PHOTO", "PROTUNE_WB");
        this.modeConfig.photoSingleWb = this.getParameter("SING_PHOTO", "PROTUNE_WB");

        this.modeConfig.photoSingleFmtValues = this.getCapability("SING_PHOTO", "PHOTO_OUTPUT_FMT");
        this.modeConfig.photoSingleFmt = this.getParameter("SING_PHOTO", "PHOTO_OUTPUT_FMT");

        this.modeConfig.photoSingleExpevValues = this.getCapability("SING_PHOTO", "PROTUNE_EXP_EV");
        this.modeConfig.photoSingleExpev = this.getParameter("SING_PHOTO", "PROTUNE_EXP_EV");

        this.modeConfig.photoSingleSpotMetryValues = this.getCapability("SING_PHOTO", "PROTUNE_METRY");
        this.modeConfig.photoSingleSpotMetry = this.getParameter("SING_PHOTO", "PROTUNE_METRY");

        //Timer photo
        this.modeConfig.photoTimerResolutionValues = this.getCapability("DLAY_PHOTO", "MEDIAMODE");
        this.modeConfig.photoTimerResolution = this.getParameter("DLAY_PHOTO", "MEDIAMODE");

        this.modeConfig.photoTimerTimeValues = this.getCapability("DLAY_PHOTO", "DELAY_TIME");
        this.modeConfig.photoTimerTime = this.getParameter("DLAY_PHOTO", "DELAY_TIME");

        this.modeConfig.photoTimerSceneValues = this.getCapability("DLAY_PHOTO", "PHOTO_SCENE");
        this.modeConfig.photoTimerScene = this.getParameter("DLAY_PHOTO", "PHOTO_SCENE");

        this.modeConfig.photoTimerExposureTimeValues = this.getCapability("DLAY_PHOTO", "PROTUNE_EXP_TIME");
        this.modeConfig.photoTimerExposureTime = this.getParameter("DLAY_PHOTO", "PROTUNE_EXP_TIME");

        this.modeConfig.photoTimerIsoValues = this.getCapability("DLAY_PHOTO", "PROTUNE_ISO");
        this.modeConfig.photoTimerIso = this.getParameter("DLAY_PHOTO", "PROTUNE_ISO");

        this.modeConfig.photoTimerWbValues = this.getCapability("DLAY_PHOTO", "PROTUNE_WB");
        this.modeConfig.photoTimerWb = this.getParameter("DLAY_PHOTO", "PROTUNE_WB");

        this.modeConfig.photoTimerFmtValues = this.getCapability("DLAY_PHOTO", "PHOTO_OUTPUT_FMT");
        this.modeConfig.photoTimerFmt = this.getParameter("DLAY_PHOTO", "PHOTO_OUTPUT_FMT");

        this.modeConfig.photoTimerExpevValues = this.getCapability("DLAY_PHOTO", "PROTUNE_EXP_EV");
        this.modeConfig.photoTimerExpev = this.getParameter("DLAY_PHOTO", "PROTUNE_EXP_EV");

        this.modeConfig.photoTimerSpotMetryValues = this.getCapability("DLAY_PHOTO", "PROTUNE_METRY");
        this.modeConfig.photoTimerSpotMetry = this.getParameter("DLAY_PHOTO", "PROTUNE_METRY");

        //Burst
        this.modeConfig.multiBurstResolutionValues = this.getCapability("BURST", "MEDIAMODE");
        this.modeConfig.multiBurstResolution = this.getParameter("BURST", "MEDIAMODE");

        this.modeConfig.multiBurstRateValues = this.getCapability("BURST", "BURST_TYPE");
        this.modeConfig.multiBurstRate = this.getParameter("BURST", "BURST_TYPE");

        this.modeConfig.multiBurstIsoValues = this.getCapability("BURST", "PROTUNE_ISO");
        this.modeConfig.multiBurstIso = this.getParameter("BURST", "PROTUNE_ISO");

        this.modeConfig.multiBurstWbValues = this.getCapability("BURST", "PROTUNE_WB");
        this.modeConfig.multiBurstWb = this.getParameter("BURST", "PROTUNE_WB");

        this.modeConfig.multiBurstExpevValues = this.getCapability("BURST", "PROTUNE_EXP_EV");
        this.modeConfig.multiBurstExpev = this.getParameter("BURST", "PROTUNE_EXP_EV");

        this.modeConfig.multiBurstSpotMetryValues = this.getCapability("BURST", "PROTUNE_METRY");
        this.modeConfig.multiBurstSpotMetry = this.getParameter("BURST", "PROTUNE_METRY");

        LogHelper.d(TAG, String.format("Burst Values:%s, value:%s", this.modeConfig.multiBurstRateValues, this.modeConfig.multiBurstRate));
        // Null burst strings are turned into empty strings so the contains and split calls below
        // run without a null check.
        if (this.modeConfig.multiBurstRateValues == null) {
            this.modeConfig.multiBurstRateValues = "";
        }
        if (this.modeConfig.multiBurstRate == null) {
            this.modeConfig.multiBurstRate = "";
        }

        // When the camera offers burst rates but the current rate is empty or not found, the first
        // offered rate is written to the camera and cached. Example: values "A,B,C" with rate ""
        // leads to setParameter("BURST", "BURST_TYPE", "A"). Membership is a substring test on the
        // whole comma list, so a rate that is only part of an entry still counts as present. The
        // cached rate is updated whatever setParameter returns.
        if (!"".equals(this.modeConfig.multiBurstRateValues)){
            if ("".equals(this.modeConfig.multiBurstRate) || (!this.modeConfig.multiBurstRateValues.contains(this.modeConfig.multiBurstRate))) {
                String[]items = this.modeConfig.multiBurstRateValues.split(",");
                // A list made only of commas, such as ",", splits into an empty array, which this
                // check skips.
                if (items.length > 0) {
                    this.setParameter("BURST", "BURST_TYPE", items[0]);
                    this.modeConfig.multiBurstRate=items[0];
                }
            }
        }

//LPSE_PHOTO

        this.modeConfig.multiTimelapseResolutionValues = this.getCapability("LPSE_PHOTO", "MEDIAMODE");
        this.modeConfig.multiTimelapseResolution = this.getParameter("LPSE_PHOTO", "MEDIAMODE");

        this.modeConfig.multiTimelapseIntervalValues = this.getCapability("LPSE_PHOTO", "LAPSE_INTERVAL");
        this.modeConfig.multiTimelapseInterval = this.getParameter("LPSE_PHOTO", "LAPSE_INTERVAL");

        this.modeConfig.multiTimelapseExposureTimeValues = this.getCapability("LPSE_PHOTO", "PROTUNE_EXP_TIME");
        this.modeConfig.multiTimelapseExposureTime = this.getParameter("LPSE_PHOTO", "PROTUNE_EXP_TIME");

        this.modeConfig.multiTimelapseIsoValues = this.getCapability("LPSE_PHOTO", "PROTUNE_ISO");
        this.modeConfig.multiTimelapseIso = this.getParameter("LPSE_PHOTO", "PROTUNE_ISO");

        this.modeConfig.multiTimelapseWbValues = this.getCapability("LPSE_PHOTO", "PROTUNE_WB");
        this.modeConfig.multiTimelapseWb = this.getParameter("LPSE_PHOTO", "PROTUNE_WB");

        this.modeConfig.multiTimelapseExpevValues = this.getCapability("LPSE_PHOTO", "PROTUNE_EXP_EV");
        this.modeConfig.multiTimelapseExpev = this.getParameter("LPSE_PHOTO", "PROTUNE_EXP_EV");

        this.modeConfig.multiTimelapseSpotMetryValues = this.getCapability("LPSE_PHOTO", "PROTUNE_METRY");
        this.modeConfig.multiTimelapseSpotMetry = this.getParameter("LPSE_PHOTO", "PROTUNE_METRY");
    }

    /*
      * load the camera init parameters
     */
    public void loadRemotePreferences() {
        LogHelper.d(TAG, "loadRemotePreferences");
        // The mode is read and cached first because the branch below picks which preferences to
        // load from this.mode; a null reply keeps the earlier cached mode. Each following read
        // likewise overwrites a preference only when the camera returns a non-null value.
        String workModeValue = this.getWorkMode();
        if (workModeValue != null) {
            this.mode = workModeValue;
        }

        String resolutionValue = this.getVideoResolution();
        if (resolutionValue != null) {
            this.prefer.videoResolution = resolutionValue;
        }

        String timeLapsedValue = this.getTimelapseInfo();
        if (timeLapsedValue != null) {
            this.prefer.timelapseInterval = timeLapsedValue;
        }

        String delayValue = this.getTimerInfo();
        if (delayValue != null) {
            this.prefer.timerCountDown = delayValue;
        }
        LogHelper.d(TAG, "this.mode = " + this.mode);
        // Substring test, so every mode code containing "REC" (NORM_REC, SLOW_REC, LPSE_REC,
        // LOOP_REC, and also RECSNAP) takes the recording branch; other modes force the audio,
        // stabilization and LDC flags to false.
        if (this.mode.contains("REC")) {
            /*
              * load audio code mode
             */
            Boolean audioEncode = this.getAudioEncode(this.mode);
            if (null != audioEncode) {
                this.prefer.audioCodec = audioEncode;
            }


            /*
              * load the whether to support digital image stabilization
             */
            String disSupport = this.getDisSupport(this.mode);
            // Stabilization is read only when the support reply is exactly "TRUE"; any other
            // reply, including null or "true", turns disCodec off.
            if ("TRUE".equals(disSupport)) {
                Boolean disEncode = this.getDisEncode(this.mode);
                if (null != disEncode) {
                    this.prefer.disCodec = disEncode;
                }
            } else {
                this.prefer.disCodec = false;
            }

            Boolean ldcEncode = getLdcEncode(this.mode);
            if (null != ldcEncode) {
                this.prefer.ldcCodec = ldcEncode;
            }


        } else {
            this.prefer.audioCodec = false;
            this.prefer.disCodec = false;
            this.prefer.ldcCodec = false;
        }

        /*
          * load video tag mode
         */
        Boolean timeTagEncode = this.getTimeOsd();
        if (null != timeTagEncode) {
            this.prefer.timeTag = timeTagEncode;
        }

        // Only positive brightness values are kept, so zero or a negative return leaves the
        // previous prefer.screenBrightness.
        int brightness = this.getScreenBrightness();
        if (brightness > 0) {
            this.prefer.screenBrightness = brightness;
        }



        LogHelper.d(TAG, "mode = " + mode);


        // Settings not tied to a mode use the same capability/value pairing as the per-mode ones,
        // through getCommCapability and getCommParameter.
        this.commonConfig.sYsDormantValues = this.getCommCapability("SYS_DORMANT");
        this.commonConfig.sYsDormant = this.getCommParameter("SYS_DORMANT");

        this.commonConfig.bootActionValues = this.getCommCapability("POWERON_ACTION");
        this.commonConfig.bootAction = this.getCommParameter("POWERON_ACTION");

        this.commonConfig.screenAutoSleepValues = this.getCommCapability("SCREEN_DORMANT");
        this.commonConfig.screenAutoSleep= this.getCommParameter("SCREEN_DORMANT");

        // Per-mode settings are loaded last, so one call to this method refreshes prefer,
        // commonConfig and modeConfig together.
        this.loadRemoteWorkModeConfig();
    }

    /*
      * get the path of file from APP camera
    */
    public String getDownloadPath() {
        // Builds an HTTP base address from the current ip with a trailing slash, so a file name
        // can be appended directly; it follows any later setIP.
        return "http://" + ip + "/";
    }

    /*
    *   execute the same command according to the command ID
    */
    public Common.Result executeCommand(int cmd) {
        // Passes the numeric command ID straight through; the start and stop methods below differ
        // only in the ID they send, and the result object comes back from Command unchanged.
        return Command.executeCommand(ip, cmd);
    }

    /*
    * execute photograph
    */
    public Common.Result photograph() {
        return this.executeCommand(2);
    }

    /*
    * start recode video
    */
    public Common.Result startRecord() {
        return this.executeCommand(10);
    }

    /*
    * stop recode video
    */
    public Common.Result stopRecord() {
        return this.executeCommand(11);
    }

    /*
    * stop photograph
    */
    public Common.Result stopPhotograph() {
        return this.executeCommand(9);
    }

    /*
    * timed photograph
    */
    public Common.Result timerPhoto() {
        return this.executeCommand(6);


    }

    /*
    * stop timed photo
    */
    public Common.Result stopTimerPhoto() {
        return this.executeCommand(7);
    }

    /*
    * start slow recode
    */
    public Common.Result slowRecord() {
        return this.executeCommand(18);
    }

    /*
    * stop slow recode
    */
    public Common.Result stopSlowRecord() {
        return this.executeCommand(19);
    }

    /*
    * start timelapse
    */
    public Common.Result timelapseRecord() {
        return this.executeCommand(14);
    }

    /*
    *stop timelapse
    */
    public Common.Result stopTimelapseRecord() {
        return this.executeCommand(15);
    }

    /*
    * Get file list information according to the given query conditions
    */
    public int getFileList(int begin, int num, List<String> list) {
        // The caller's list is handed to RemoteFileManager to be filled; the int it returns is
        // passed back unchanged, as in the other file methods below.
        return RemoteFileManager.getFileList(ip, begin, num, list);
    }
    /*
    *  Get Count of File
    */
    public int getFileCount() {
        return RemoteFileManager.getFileCount(ip);
    }
    /*
    * Get file information
     */
    public int getFileInfo(String name, Map<String, String> result) {
        return RemoteFileManager.getFileInfo(ip, name, result);
    }
    /*
    * Delete the file
    */
    public int deleteFile(String name) {
        return RemoteFileManager.deleteFile(ip, name);
    }
    /*
    * get video resolution information,
    */
    public String getVideoResolution() {
        return Setting.getParameter(ip, "NORM_REC", "MEDIAMODE");
    }

    /*
    * Get battery information
    */
    public int getBatteryInfo() {
        // Replaces the cached batteryInfo on success and clears it to null on failure, so an
        // earlier reading does not survive a failed query; returns 0 or -1 accordingly.
        Common.BatteryInfo batteryResult = Setting.getBatteryInfo(ip);
        if (batteryResult != null) {
            this.batteryInfo = batteryResult;
            return 0;
        } else {
            this.batteryInfo = null;
            return -1;
        }
    }

    /*
    * Get SD card information
    */
    public int getSdCardInfo() {
        // Same pattern for the SD card: sdCardInfo holds the latest successful reading or null,
        // and the return is 0 or -1.
        Common.SdCardInfo sdCardResult = Setting.getSdState(ip);
        if (sdCardResult != null) {
            this.sdCardInfo = sdCardResult;
            return 0;
        } else {
            this.sdCardInfo = null;
            return -1;
        }
    }

    public void setIP(String ip) {
        this.ip = ip;
    }

    /*
    * Get the timed photo countdown and timelapse recode interval
     */
    public String getTimelapseInfo() {
        return Setting.getParameter(ip, "LPSE_PHOTO", "LAPSE_INTERVAL");
    }

    public String getTimerInfo() {
        return Setting.getParameter(ip, "DLAY_PHOTO", "DELAY_TIME");

    }

    /*
    * Get video encoder information
     */
    public Boolean getAudioEncode(String type) {
        return Setting.getAudioEncode(ip, type);
    }

    /*
    *   get the video Electronic image stabilization information
     */
    public Boolean getDisEncode(String type) {
        return Setting.getDisEncode(ip, type);
    }

    /*
    *  get the video Electronic image stabilization whether to support
    */
    public String getDisSupport(String type) {
        return Setting.getDisSupport(ip, type);
    }

    /*
    *  get the LDC information
     */
    public Boolean getLdcEncode(String type) {
        return Setting.getLdcEncode(ip, type);
    }

    /*
    * set audio encode information
    */
    public int setAudioEncode(String type, String value) {
        return Setting.setAudioEncode(ip, type, value);
    }

    /*
    * set video electronic image stabilization
     */
    public int setDisEncode(String type, String value) {
        return Setting.setDisEncode(ip, type, value);
    }

    /*
    *  set the LDC information
     */
    public int setLdcEncode(String type, String value) {
        return Setting.setLdcEncode(ip, type, value);
    }

    /*
    * Get the time delay information
     */
    public String getDelaycTime() {
        return Setting.getDelaycEncode(ip);
    }

    /*
    *  get device properties
    */
    public int getDeviceAttr(Common.DeviceAttr deviceAttr) {
        Map<String, String> map = new TreeMap<String, String>();
        // Fills a fresh map from the camera; -1 from Setting returns before the caller's object is
        // touched.
        if (-1 == Setting.getDeviceAttr(ip, map)) {
            return -1;
        }

        // name is the only required key: without it the method returns -1 and leaves the caller's
        // object unchanged. softversion, type and hardversion are copied only when present, so
        // missing keys keep their earlier values.
        String name = map.get("name");
        if (name != null) {
            deviceAttr.name = name;
        } else {
            return -1;
        }

        String softVersion = map.get("softversion");
        if (softVersion != null) {
            deviceAttr.softVersion = softVersion;
        }
        String type = map.get("type");
        if (type != null) {
            deviceAttr.type = type;
            Log.d(TAG, "getDeviceAttr:type== " + type);
        }

        String hardVersion = map.get("hardversion");
        if (hardVersion != null) {
            deviceAttr.hardVersion = hardVersion;
        }
        return 0;
    }

    /**
     * Get device properties (agent)
     *
     * @param deviceAttr - device properties
     * @param observer - observer notified on completion
     */
    public void getDeviceAttr(final Common.DeviceAttr deviceAttr, final BaseCameraDeviceObserver observer) {
        // Wraps the blocking getDeviceAttr so it runs off the main thread; the Observable emits no
        // items, only completion or an error, and it is subscribed at once on each call.
        Observable<Object> result = Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> e) throws Exception {
                // On failure the observer gets an error.
                if (getDeviceAttr(deviceAttr) == 0) {
                    e.onComplete();
                } else {
                    e.onError(new Exception("getDeviceAttr failed"));
                }
            }
        });
        // subscribeOn moves the camera query onto the io scheduler and observeOn posts the
        // completion or error to the Android main thread, where it reaches the BaseObserverImpl
        // built around the given observer.
        result.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserverImpl(observer));
    }

    /*
    *  set phone time for camera
    */
    public int setPhoneTime2Camera() {
        // A new GregorianCalendar holds the current time in the default time zone, so the phone's
        // local clock at the moment of the call is what gets sent.
        GregorianCalendar gc = new GregorianCalendar();
        return Setting.setSystemTime(ip, gc);
    }

    /*
    *  get the whether open video osd time
    */
    public Boolean getTimeOsd() {
        return Setting.getTimeOsd(ip);
    }

    /*
    *   set the parameters of video osd time
    */
    public int setTimeOsd(String workmode,String value) {
        return Setting.setTimeOsd(ip,workmode, value);
    }

    /*
    * set the format of sd card
    */
    public int formatSdCard(Map<String, String> map) {
        // A null map is replaced so the reply can still be read; in that case the caller cannot
        // see the reply fields.
        if (map == null) {
            map = new TreeMap<String, String>();
        }
        RemoteFileManager.formatSdCard(ip, map);
        /*
          * Determines SD card is good
         */
        String sdStatus = map.get("sdstatus");
        // The int returned by RemoteFileManager.formatSdCard is ignored; success is judged from
        // the reply map alone, and 0 comes back only when its "sdstatus" entry is exactly "1".
        if (sdStatus != null && sdStatus.equals("1")) {
            return 0;
        } else {
            return -1;
        }
    }

    /*
    *  Check upgrade package information
    */
    public static Map<String, String> checkupgradepktinfo(String ip, String src, String dst, String no) {
        // Static because it needs only the address passed in, not an instance; returns null when
        // the helper reports -1, otherwise the filled map.
        Map<String, String> map = new TreeMap<String, String>();
        if (-1 == RemoteFileManager.checkupgradepktinfo(ip, src, dst, no, map)) {
            return null;
        }
        return map;
    }

    /*
    *  Revert All Settings
    */
    public void restoreFactorySettings() {
        // Returns nothing; whatever Setting.restoreFactorySettings reports is dropped, as in
        // setWifiSsidPassword.
        Setting.restoreFactorySettings(ip);
    }

    /**
     * Get the characteristics of the camera and return WIFI information (agent)
     *
     * @param observer
     */
    public void obtainWifiInfo(final BaseCameraDeviceObserver observer) {

        Observable<Object> wifiInfo = Observable.create(new ObservableOnSubscribe<Object>() {

            @Override
            public void subscribe(ObservableEmitter<Object> e) throws Exception {
                String text = Setting.getWIFIInfo(ip);
                // Uses the same pattern and list-building as parseMenu, so values are read by
                // position: indexes 0 to 5 are taken as the enable flag, SSID, key, security mode,
                // channel and link count.
                Pattern pattern = Pattern.compile("(?<=\").*?(?=\")");
                Matcher matcher = pattern.matcher(text);
                List<String> list = new ArrayList<String>();
                while (matcher.find()) {
                    list.add(matcher.group());
                }

                // list.get past the list length, or Integer.parseInt on non-numeric text, throws
                // inside subscribe, and RxJava routes that exception to the observer as an error
                // instead of completing. GlobalData fields assigned before such an exception keep
                // their new values.
                GlobalData.WifiInfo.enableWifi = Integer.parseInt(list.get(0));
                GlobalData.WifiInfo.wifiSSID = list.get(1);
                GlobalData.WifiInfo.wifiKey = list.get(2);
                GlobalData.WifiInfo.secretMode = Integer.parseInt(list.get(3));
                GlobalData.WifiInfo.wifiChannel = Integer.parseInt(list.get(4));
                GlobalData.WifiInfo.links = Integer.parseInt(list.get(5));
                e.onComplete();
            }
        });

        // GlobalData.WifiInfo is static shared state written on the io thread; the main-thread
        // completion arrives only after all six fields are written.
        wifiInfo.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserverImpl(observer));
    }

    /*
    * set wifi information
    */
    public void setWifiSsidPassword(String ssid, String key) {
        Setting.setWifi(ip, ssid, key);
    }

    /*
    * get the information of brightness screen
     */
    public int getScreenBrightness() {
        return Setting.getScreenBrightness(ip);
    }

    /*
    *  set brightness screen
    */
    public int setScreenBrightness(String brightness) {
        return Setting.setScreenBrightness(ip, brightness);
    }

    public String getDefaultIP() {
        return defaultIP;
    }

    public String getWorkMode() {
        return Setting.getWorkMode(ip);
    }

    /*
     * get the current work mode(agent)
     */
    public void getCurrentWorkMode(Observer<String> observer) {
        // Emits the single reply from Setting.getCurrentWorkMode and then completes, delivered on
        // the main thread. RxJava 2 rejects a null passed to onNext, so a null reply reaches the
        // observer as an error.
        Observable<String> worker = Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                e.onNext(Setting.getCurrentWorkMode(ip));
                e.onComplete();
            }
        });

        worker.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    /**
     * Callback type for work-mode changes; setWorkModeChangeListener stores one listener,
     * replacing any earlier one.
     */
    public interface WorkModeChangeListener {
        void onWorkModeChange(String workMode);
    }

    public void setWorkModeChangeListener(WorkModeChangeListener listener) {
        workModeChangeListener = listener;
    }



    public int setWorkMode(String workMode) {
        // An equal mode returns 0 without contacting the camera, so this shortcut relies on the
        // cached mode matching the camera's actual mode.
        if (workMode.equals(mode)) {
            return 0;
        }
        else {
            // The cached mode is updated before the camera is asked, and set back when
            // Setting.setWorkMode fails.
            String oldMode = mode;
            mode = workMode;
            // deviceAttr is refreshed before the mode request; the result of that refresh is not
            // checked and does not stop the switch.
            getDeviceAttr(deviceAttr);
            int ret = Setting.setWorkMode(ip, workMode);
            if (ret != 0) {
                mode = oldMode;
            }
            return ret;
        }
    }

    /*
    * switch to normal photo mode
    */
    public int normalPhotoMode() {
        return setWorkMode("SING_PHOTO");
    }

    /*
    * switch to delay photo mode
    */
    public int delayPhotoMode() {
        return setWorkMode("DLAY_PHOTO");
    }

    /*
    * switch to normal video mode
    */
    public int normalVideoMode() {
        return setWorkMode("NORM_REC");
    }

    /*
    * switch to slow video mode
    */
    public int slowVideoMode() {
        return setWorkMode("SLOW_REC");
    }

    /*
    * switch to timelapse video mode
    */
    public int timelapseVideoMode() {
        return setWorkMode("LPSE_REC");
    }

    /*
    * get the CommCapability information
    */
    public String getCommCapability(String key) {
        return Setting.getCommCapability(ip, key);
    }

    /*
    * get the CommParameter information
    */
    public String getCommParameter(String key) {
        return Setting.getCommParameter(ip, key);
    }

    /*
    * set the CommParameter information
    */
    public int setCommParameter(String key, String value) {
        return Setting.setCommParameter(ip, key, value);
    }

    /*
    *  get the capability information
    */
    public String getCapability(String workmode , String key) {
        // Most per-mode capability reads in this class go through this wrapper, which only adds ip
        // to the mode and key.
        return Setting.getCapability(ip, workmode,key);
    }

    /*
    * get the primary menu information
     */
    public String getPrimaryMenu(String param) {
        return Setting.getPrimaryMenuitem(ip, param);
    }

    /*
    * get the secondary(2nd) menu information
    */
    public void getSecondMenu(final String mode, final String name, Observer<String> observer) {
        // Same shape as getCurrentWorkMode: one reply emitted on the main thread, then completion;
        // a null reply becomes an error under RxJava 2.
        Observable<String> worker = Observable.create(new ObservableOnSubscribe<String>() {
           @Override
           public void subscribe(ObservableEmitter<String> e) throws Exception {
               e.onNext(Setting.getSecondMenu(ip, mode, name));
               e.onComplete();
           }
        });
        worker.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    /**
     * Queries the work state using the ip of GlobalData.CAMERA_DEVICE and writes it into
     * workStateMap, then copies four keys into currentWorkState whatever the result code. The code
     * is returned unchanged.
     */
    public int updateWorkState() {
        int result = Setting.getWorkState(GlobalData.CAMERA_DEVICE.ip, workStateMap);
        currentWorkState.event = workStateMap.get("event");
        currentWorkState.mode = workStateMap.get("mode");
        currentWorkState.state = workStateMap.get("state");
        currentWorkState.pasttime = workStateMap.get("pasttime");
        return result;
    }

    /**
     * Copies from workStateMap without any query, for when the map was updated elsewhere; keys
     * absent from the map set the fields to null.
     */
    public void updateLocalWorkState() {
        currentWorkState.event = workStateMap.get("event");
        currentWorkState.mode = workStateMap.get("mode");
        currentWorkState.state = workStateMap.get("state");
        currentWorkState.pasttime = workStateMap.get("pasttime");
    }

    /*
    * set current parameter(agent)
    */
    public void setCurrentParameter(final String type,final String key, final String value, Observer<Integer> observer) {
        // Sends one set request on the io scheduler and emits its int result on the main thread,
        // then completes.
        Observable<Integer> worker = Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> e) throws Exception {
                e.onNext(Setting.setCurrentParameter(ip, type,key,value));
                e.onComplete();
            }
        });
        worker.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    /*
    *  get the information of parameter
    */
    public String getParameter(String type , String key) {
        // Most per-mode value reads in this class go through this wrapper, so it is where ip is
        // joined to a mode and key.
        return Setting.getParameter(ip, type,key);
    }

    /*
    * set parameter information
    */
    public int setParameter(String type , String key, String parameter) {
        return Setting.setParameter(ip, type,key, parameter);
    }


    /**
     * Session state declared here but set in the constructor: clientIP starts empty, mode starts
     * as "SING_PHOTO", and the holder objects start empty until loads fill them.
     */
    public String clientIP;
    public String mode;
    public String macAddress;
    public Common.SdCardInfo sdCardInfo;
    public Common.BatteryInfo batteryInfo;
    public Common.DeviceAttr deviceAttr;
    public Common.DeviceWorkState deviceWorkState;
    public WorkModeConfig modeConfig;
    public CommonConfig commonConfig;
    public Prefer prefer;
    public String capability;

    /*
    * registerClient client
    */
    public int registerClient() {
        // Sends the current clientIP, which is empty unless assigned after construction;
        // unregisterClient sends the same field.
        return Setting.registerClient(ip, clientIP);
    }

    /*
    * unregisterClient client
    */
    public int unregisterClient() {
        return Setting.unregisterClient(ip, clientIP);
    }

    /*
    * get work state
    */
    public int getworkstate(Common.DeviceWorkState deviceWorkState) {
        // Raw Map from the helper with values cast to String. workmode, running and time are all
        // required, and fields are written as each is checked, so a later -1 can leave
        // deviceWorkState partly updated.
        Map map = new TreeMap();
        if (-1 == Setting.getworkstate(ip, map)) {
            return -1;
        }
        LogHelper.d(TAG, "map = " + map);
        String workmode = (String) map.get("workmode");
        if (workmode != null) {
            deviceWorkState.workmode = workmode;
        } else {
            return -1;
        }
        String running = (String) map.get("running");
        if (running != null) {
            // Boolean.valueOf gives true only for "true" in any letter case; "1" or "yes" become
            // false.
            deviceWorkState.running = Boolean.valueOf(running);
        } else {
            return -1;
        }
        String time = (String) map.get("time");
        if (time != null) {
            deviceWorkState.time = time;
        } else {
            return -1;
        }
        // Logs every entry of the reply; the return value does not depend on this loop.
        Set<String> keySet = map.keySet();
        for (String key : keySet) {
            Log.d(TAG, "getworkstate: key=" + key + " value=" + (String) map.get(key));
        }

        return 0;
    }

    /***************************************** New APIs *****************************************/

    public String getAllResolution() {
        return getCapability("NORM_REC", "MEDIAMODE");
    }

    /*
     *  Get current video resolution
     */
    public String getCurrentResolution() {

        // Only normal and timelapse video report a resolution; other modes return null and leave
        // the cached resolution as is. Unlike getCurrentRatio, an unchanged value is still
        // returned.
        if (!"NORM_REC".equals(mode) &&
                !"LPSE_REC".equals(mode)) {
            return null;
        }

        resolution = getParameter(mode, "MEDIAMODE");
        return resolution;
    }

    /**
     * Writes MEDIAMODE for whatever mode is cached, with no mode check, and discards the helper's
     * result; setPhotoRatio does the same.
     */
    public void setResolution(String value) {
        setParameter(mode, "MEDIAMODE", value);
    }

    /***************SINGLE_PHOTO PREFER**********************************/

    /*
     * Obtain the ratio of the camera
     */

    public String getAllRatio() {
        return getCapability("SING_PHOTO", "MEDIAMODE");
    }

    /**
     * Returns null both outside the photo modes and when the camera's value equals the cached
     * ratio, so null means nothing new. Example: ratio "16:9" and reply "16:9" gives null; reply
     * "4:3" stores and returns "4:3". A null reply clears ratio and returns null, after which the
     * next non-null reply is returned.
     */
    public String getCurrentRatio() {
        if ((!"DLAY_PHOTO".equals(mode))
                && (!"SING_PHOTO".equals(mode))) {
            return null;
        }
        String value = getParameter(mode, "MEDIAMODE");

        if (ratio != null && ratio.equals(value)) {
            return null;
        }
        ratio = value;
        return ratio;
    }

    public void setPhotoRatio(String value) {
        setParameter(mode, "MEDIAMODE", value);
    }

    /***************************DELAY PHOTO PREFER**********************************/

    /*
     *  Get The time of delay
     */
    public String getAllDelayTime() {
        return getCapability("DLAY_PHOTO", "DELAY_TIME");
    }

    /**
     * Accepted in either photo mode but reads the DLAY_PHOTO delay in both, so single-photo mode
     * reports the timer mode's setting; the value is returned even when unchanged.
     */
    public String getCurrentDelayTime() {
        if ((!"DLAY_PHOTO".equals(mode))
                && (!"SING_PHOTO".equals(mode))) {
            return null;
        }
        delayTime = getParameter("DLAY_PHOTO", "DELAY_TIME");
        return delayTime;
    }

    public void setDelayTime(String value) {
        setParameter("DLAY_PHOTO", "DELAY_TIME", value);
    }

    /***************************SLOW REC PREFER**********************************/

    /*
     *  Get the slow moving speed of the camera
     */
    public String getAllSpeed() {
        return getCapability("SLOW_REC", "MEDIAMODE");
    }

    /**
     * Only in SLOW_REC; the speed is that mode's MEDIAMODE value, the same key getAllSpeed offers
     * choices for.
     */
    public String getCurrentSpeed() {
        if (!"SLOW_REC".equals(mode)) {
            return null;
        }
        slowSpeed = getParameter("SLOW_REC", "MEDIAMODE");
        return slowSpeed;
    }

    public void setSpeed(String value) {
        setParameter("SLOW_REC", "MEDIAMODE", value);
    }

    /***************************Turn Lapse REC PREFER**********************************/

    /*
     *  Gets the interval of Turn Lapse which is selectable
     */

    public String[] getAllInterval() {
        // A fixed local list, not read from the camera, unlike getAllResolution and getAllSpeed,
        // which ask for capabilities.
        return intervals;
    }

    public String getCurrentInterval() {
        if (!"LPSE_REC".equals(mode)) {
            return null;
        }

        String value = getParameter("LPSE_REC", "LAPSE_INTERVAL");

        // Same change detection as getCurrentRatio: null when not in LPSE_REC or when the value
        // equals the cached interval, otherwise the new value is cached and returned.
        if (interval != null && interval.equals(value)) {
            return null;
        }
        interval = value;
        return interval;
    }

    public void setInterval(String value) {
        setParameter("LPSE_REC", "LAPSE_INTERVAL", value);
    }

    /**
     * Gets the duration of the Turn Lapse interval, which can be selected
     */
    public String[] getAllDuration(){

        return durations;
    }
    public String getCurrentDuration() {

        // Goes through Setting.getCurrentParameter with the label "Timelapse Video" rather than a
        // mode code, and does not check mode.
        String reply = Setting.getCurrentParameter(ip, "Timelapse Video", "duration");
        if (reply == null) {
            return null;
        }
        // The value is taken from the second ";"-separated part, between its first and last double
        // quote. Example: reply x;y="2H" gives part y="2H" and value 2H. A reply without ";"
        // throws ArrayIndexOutOfBoundsException, and a part with fewer than two quotes throws
        // StringIndexOutOfBoundsException from substring.
        String part = reply.split(";")[1];
        String value = part.substring(part.indexOf("\"") + 1, part.lastIndexOf("\""));

        // Change detection as in getCurrentRatio: a value equal to the cached duration gives null.
        if (duration != null && duration.equals(value)) {
            return null;
        }

        duration = value;
        return duration;
    }
    public void setCurrentDuration(String value) {
        Setting.setCurrentParameter(ip, "Timelapse Video", "duration", value);
    }

    /***************************ALL IMAGE PREFER**********************************/

    /*
     *  get the value of ev
     */
    public String[] getAllEv() {
        return evs;
    }

    /*
     *  get the ev parameter
     */
    public String getEv() {
        // Uses the cached mode without any check; returns null when the camera's EV equals the
        // cached ev, otherwise caches and returns it. getIso follows the same rule for ISO.
        String value = getParameter(mode, "PROTUNE_EXP_EV");

        if (ev != null && ev.equals(value)) {
            return null;
        }
        ev = value;
        return ev;
    }

    /*
     *  set the ev parameter
     */
    public void setEv(String value) {
        setParameter(mode, "PROTUNE_EXP_EV", value);
    }

    /*
     *  get the iso value
     */
    public String[] getAllIso() {
        return isos;
    }

    /*
     *  get the ISO parameter
     */
    public String getIso() {
        String value = getParameter(mode, "PROTUNE_ISO");

        if (iso != null && iso.equals(value)) {
            return null;
        }
        iso = value;
        return iso;
    }

    /*
     *  set the ISO parameter
     */
    public void setIso(String value) {
        setParameter(mode, "PROTUNE_ISO", value);

    }

    /*
     * get the shutter value
     */
    public String[] getAllShutter() {
        return shutters;
    }

    /*
     *  get the shutter parameter
     */
    public String getShutter() {
        // Unlike getEv and getIso, returns the camera's raw value on every call with no change
        // detection; the cached shutter holds that value with its "Sec" suffix removed.
        String value = getParameter(mode, "PROTUNE_EXP_TIME");

        if (value == null) {
            shutter = null;
        } else {
            // Example: "1/100Sec" splits to "1/100", while "Auto" has no suffix and stays "Auto",
            // the same form as the entries of the shutters array.
            shutter = value.split("Sec")[0];
        }

        return value;
    }

    /*
     *  set the shutter parameter
     */
    public void setShutter(String value) {
        // Reverses getShutter's trimming: "Auto" is sent as is and any other value gets "Sec"
        // appended, so "1/100" goes out as "1/100Sec". The value is therefore expected without the
        // suffix.
        if (("Auto").equals(value))
            setParameter(mode, "PROTUNE_EXP_TIME", value);
        else
            setParameter(mode, "PROTUNE_EXP_TIME", value + "Sec");
    }

    /*
     * parase the menu item
     */
    public ArrayList<String> parseMenu(String text) {
        ArrayList<String> list = new ArrayList<String>();
        // The lookbehind and lookahead keep quotes out of each match, and the lazy .*? stops at
        // the next quote. Because quotes are not consumed, text between a closing quote and the
        // next opening quote is captured too: "A","B" yields A, the comma, and B, and two adjacent
        // quotes yield an empty string.
        Pattern pattern = Pattern.compile("(?<=\").*?(?=\")");
        Matcher matcher = pattern.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            list.add(matcher.group());
        }
        return list;
    }

    public String getVideoRtspURL() {
        return "rtsp://192.168.0.1:554/livestream/12";
    }

}
