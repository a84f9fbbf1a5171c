package com.selnelor.cameralib.struct;

/**
 * The camera's common (mode-independent) settings: each value with the list it may take.
 */
public class CommonConfig {
    public String sYsDormant;
    public String sYsDormantValues;
    public String bootAction;
    public String bootActionValues;
    public String screenAutoSleep;
    public String screenAutoSleepValues;
}
