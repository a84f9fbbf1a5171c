package com.alnovel.android.pocketpro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.aldafen.protocol.device.DeviceManageService;
import com.alnovel.android.pocketpro.server.UpdateFirmwareService;
import com.selnelor.cameralib.service.MessageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start (README): the stand-ins (camera, gimbal, update server) on loopback, the phone's
 * Wi-Fi joined at 127.0.0.2, then the manifest's launcher activity under Robolectric; prints the
 * texts of the screen it shows once the camera is connected. Not a test (no *Test name, so not in
 * the default run):
 *
 *     mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost.standIns();
        AppHost.wifiAddress();

        Intent launcher = AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        AppHost.runStartedServices(UpdateFirmwareService.class, DeviceManageService.class, MessageService.class);
        print("Started " + type.getSimpleName(), activity);
        // Android hands the sticky Wi-Fi state to each receiver as it registers; Robolectric doesn't, so
        // the host broadcasts it once the screen is up.
        AppHost.wifiConnected();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            print("Dialog " + dialog.getClass().getSimpleName(), dialog.getWindow().getDecorView());
        }

        long end = System.currentTimeMillis() + 10_000;
        while (!activity.findViewById(R.id.view_rect_enter_camera).isShown() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            AppHost.idle();
        }
        Thread.sleep(2500); // a few rounds of the app's status polling
        AppHost.idle();
        print(activity.findViewById(R.id.view_rect_enter_camera).isShown() ? "Camera connected" : "Camera not connected", activity);
    }

    private static void print(String title, Activity activity) {
        print(title, activity.getWindow().getDecorView());
    }

    private static void print(String title, View root) {
        System.out.println("== " + title + ": texts on screen");
        for (String text : AppHost.texts(root)) {
            System.out.println("   " + text);
        }
    }
}
