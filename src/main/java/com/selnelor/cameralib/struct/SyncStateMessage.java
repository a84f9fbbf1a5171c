package com.selnelor.cameralib.struct;

/**
 * A state message the camera pushes, as SyncMessageManager reads it.
 */
public class SyncStateMessage {
    public String eventid;
    public String arg1;
    public String arg2;
    public String payload;
    public String result;
}
