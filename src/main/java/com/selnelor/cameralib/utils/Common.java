package com.selnelor.cameralib.utils;

/**
 * Plain holders for what the camera reports.
 */
public class Common {

    /**
     * Outcome of a capture command: returnCode 0 on success, -1 otherwise; errorCode carries the
     * HTTP status the camera answered with (0 when it could not be reached).
     */
    public static class Result {
        public int returnCode = -1;
        public int errorCode = 0;
    }

    public static class DeviceAttr {
        public String name;
        public String softVersion;
        public String hardVersion;
        public String type;
    }

    /**
     * sdState: 0 card ready, 1 card error, 2 no card, 3 card busy. Sizes in MB; remain in seconds.
     */
    public static class SdCardInfo {
        public int sdState;
        public int total;
        public int free;
        public int remain;
    }

    public static class BatteryInfo {
        public boolean bCharging = false;
        public boolean bAC = false;
        public int capactiy = 0;
    }

    public static class DeviceWorkState {
        public String workmode;
        public boolean running;
        public String time;
    }

    /**
     * The body of a camera reply.
     */
    public static class Content {
        public String content;
    }
}
