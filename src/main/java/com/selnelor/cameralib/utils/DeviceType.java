package com.selnelor.cameralib.utils;

/**
 * The kind of camera the app drives; the application sets it at start.
 */
public class DeviceType {
    public enum Devices {
        SPORT_CAMERA, DRIVING_RECORD, VR_CAMERA
    }

    private static volatile Devices currentDevice = Devices.SPORT_CAMERA;

    public static Devices getCurrentDevice() {
        return currentDevice;
    }

    public static void setCurrentDevice(Devices device) {
        currentDevice = device;
    }
}
