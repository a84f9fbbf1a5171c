package com.selnelor.cameralib;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.format.Formatter;

import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.stub.CameraStub;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the camera stand-in (once) in its factory state and points GlobalData.CAMERA_DEVICE at
 * it as the app does: the phone's Wi-Fi address (127.0.0.2 here) with .1 as the camera.
 */
public final class CameraLink {
    private CameraLink() {
    }

    public static CameraStub up() throws Exception {
        CameraStub stub = CameraStub.start();
        stub.reset();
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.2"));
        shadowOf(wifi).setConnectionInfo(info);
        // the lines of DeviceFragment.guessDeviceIP
        String mobileIp = Formatter.formatIpAddress(wifi.getConnectionInfo().getIpAddress());
        String guessDeviceIp = mobileIp.substring(0, mobileIp.lastIndexOf('.')) + ".1";
        GlobalData.CAMERA_DEVICE.ip = guessDeviceIp;
        GlobalData.defaultIp = guessDeviceIp;
        GlobalData.CAMERA_DEVICE.clientIP = mobileIp;
        GlobalData.CAMERA_DEVICE.mode = GlobalData.CAMERA_DEVICE.getWorkMode();
        return stub;
    }

    /** Polls cond (running main-looper tasks between polls) until it holds or the time is up. */
    public static void await(String what, BooleanSupplier cond, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(what, cond.getAsBoolean());
    }
}
