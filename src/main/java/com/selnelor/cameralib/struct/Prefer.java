package com.selnelor.cameralib.struct;

/**
 * The camera's preferences as last read, and the phone's download/preview size choices ("Big" or
 * "Small").
 */
public class Prefer {
    public String videoResolution;
    public String timelapseInterval;
    public String timerCountDown;
    public boolean audioCodec;
    public boolean disCodec;
    public boolean ldcCodec;
    public boolean timeTag;
    public int screenBrightness;
    public String downloadVideo;
    public String previewVideo;
}
