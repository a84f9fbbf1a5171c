package com.alnovel.android.pocketpro;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldafen.stub.GimbalStub;
import com.alnovel.stub.FtpStub;
import com.selnelor.stub.CameraStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the phone's part for the app under Robolectric: the phone's Wi-Fi joined at 127.0.0.2 (so
 * the app guesses the camera at 127.0.0.1, where the stand-ins listen), the services the app
 * starts run, the services it binds are created for real.
 */
public final class AppHost {
    public static final String PHONE_IP = "127.0.0.2";
    public static final String CAMERA_SSID = "PocketPro_0001";

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The phone has joined the camera's Wi-Fi at 127.0.0.2 (its address only, no broadcast yet). */
    public static void wifiAddress() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(PHONE_IP));
        shadowOf(info).setSSID("\"" + CAMERA_SSID + "\"");
        WifiManager wifiManager = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    /** The phone is on the camera's Wi-Fi at 127.0.0.2; the broadcast says so (sticky, as Android's). */
    public static void wifiConnected() throws Exception {
        wifiAddress();
        wifiState(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
    }

    public static void wifiDisconnected() {
        wifiState(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
    }

    private static void wifiState(NetworkInfo.DetailedState detailed, NetworkInfo.State state) {
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(detailed, 1 /* TYPE_WIFI */, 0, true, state);
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo);
        app().sendStickyBroadcast(intent);
        idle();
    }

    /**
     * Runs, as Android would, each service of the given types the app has asked to start since the
     * last call (the others are left: a test runs only those it exercises). Bound services are
     * created for real when bound.
     */
    @SafeVarargs
    public static List<Service> runStartedServices(Class<? extends Service>... types) throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        List<Service> started = new ArrayList<>();
        Intent intent;
        int startId = 1;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            for (Class<? extends Service> type : types) {
                if (type.getName().equals(intent.getComponent().getClassName())) {
                    started.add(Robolectric.buildService(type, intent).create().startCommand(0, startId++).get());
                }
            }
        }
        return started;
    }

    /**
     * The stand-ins on loopback (started once per JVM): camera (reset to its factory state), gimbal
     * and update server; the app's gimbal link pointed at this machine.
     */
    public static CameraStub standIns() throws Exception {
        System.setProperty("pocket.gimbal.host", "127.0.0.1");
        System.setProperty("robolectric.bindRealServices", "true");
        GimbalStub.start();
        FtpStub.start();
        CameraStub camera = CameraStub.start();
        camera.reset();
        return camera;
    }

    /**
     * The app's singletons keep the Application of the test that made them: each test that starts
     * the app begins and ends without them.
     */
    public static void forgetAppSingletons() {
        for (String type : new String[]{"utils.SPUtil", "utils.download.Downloader",
                "utils.updateVersion.FtpDownloadUtils"}) {
            try {
                ReflectionHelpers.setStaticField(Class.forName("com.alnovel.android.pocketpro." + type), "instance", null);
            } catch (ClassNotFoundException notBuiltYet) {
                // nothing made it then
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls cond, running main-looper tasks between polls, until it holds or the time is up. */
    public static void await(String what, BooleanSupplier cond, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        idle();
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(what, cond.getAsBoolean());
    }

    /** The texts of the shown text views under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
