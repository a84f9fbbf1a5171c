package com.selnelor.cameralib.control;

/**
 * The phone's own side of the link; GlobalData holds the one instance.
 */
public class LocalDevice {
    public LocalDevice() {
    }
}
