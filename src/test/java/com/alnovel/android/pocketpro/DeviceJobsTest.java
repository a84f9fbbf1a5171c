package com.alnovel.android.pocketpro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldafen.protocol.device.DeviceManageService;
import com.alnovel.android.pocketpro.activity.DeviceInfoActivity;
import com.alnovel.android.pocketpro.activity.IntroductionActivity;
import com.alnovel.android.pocketpro.activity.MainActivity;
import com.alnovel.android.pocketpro.activity.UpdateGuideActivity;
import com.alnovel.android.pocketpro.fragment.DeviceFragment;
import com.alnovel.android.pocketpro.server.UpdateFirmwareService;
import com.alnovel.android.pocketpro.utils.SPUtil;
import com.alnovel.android.pocketpro.utils.updateVersion.FtpDownloadUtils;
import com.alnovel.android.pocketpro.utils.updateVersion.VersionInfoBean;
import com.alnovel.android.pocketpro.widget.DoubleBtnDialog;
import com.alnovel.android.pocketpro.widget.DownloadUpgradeDialog;
import com.alnovel.android.pocketpro.widget.LoadingDialog;
import com.alnovel.android.pocketpro.widget.SingleBtnDialog;
import com.alnovel.android.pocketpro.widget.VersionUpgradeDialog;
import com.alnovel.stub.FtpStub;
import com.google.gson.Gson;
import com.selnelor.cameralib.utils.Common;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.stub.CameraStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Device tab's jobs (3 to 8) and the device info page, from the launcher against the stand-in
 * camera, gimbal and update server.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    /**
     * Reset to its factory state by AppHost.standIns in every setUp; tests set its battery and
     * card before or during a run and read back what the app pushed to it.
     */
    private CameraStub camera;
    /**
     * Set by start() and cleared by stop(); while it is null, tearDown has no activity to destroy,
     * for example when a test fails before start().
     */
    private ActivityController<MainActivity> controller;
    /**
     * The activity from the latest start(); connected(), imageOf() and the tests read views from
     * it, so they need start() to have run.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Singletons keep the Application of the test that made them; clearing them before
        // SPUtil.getInstance below makes that call bind to this test's application.
        AppHost.forgetAppSingletons();
        camera = AppHost.standIns();
        // Stored before start() so it is already in place when MainActivity is created.
        SPUtil.getInstance(AppHost.app()).notFirstUsrApp();
        // Sets only the address, not the broadcast: each test chooses when the connected state is
        // announced through AppHost.wifiConnected.
        AppHost.wifiAddress();
    }

    @After
    public void tearDown() {
        // The activity is destroyed first, ending its status polling, and only then are the
        // singletons cleared for the next test.
        stop();
        AppHost.forgetAppSingletons();
    }

    private MainActivity start() {
        // setup() takes the activity through create, start and resume; idle() then runs the
        // main-looper tasks those steps posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        AppHost.idle();
        return main;
    }

    /** Leaves the app (its status polling ends with it). */
    private void stop() {
        if (controller != null) {
            // Lifecycle order is pause, stop, destroy, matching how Android leaves a resumed
            // activity.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private boolean connected() {
        // isShown is true only when the tile and all its ancestors are visible, so it tracks the
        // connected layout rather than the tile's own flag.
        return main.findViewById(R.id.view_rect_enter_camera).isShown();
    }

    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog is reported as null, so instanceof checks inside await conditions
        // evaluate to false instead of matching a stale dialog.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String dialogText(int id) {
        Dialog dialog = shownDialog();
        // Null when no dialog is shown or it has no view with this id; callers put the expected
        // string first in equals, so null just means "not yet".
        TextView text = dialog == null ? null : dialog.findViewById(id);
        return text == null ? null : text.getText().toString();
    }

    private int imageOf(int id) {
        ImageView image = main.findViewById(id);
        // Compares resource ids rather than pixels: getCreatedFromResId yields the R.drawable id
        // the shown drawable was loaded from.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void connectThroughTheGuideAndFollowTheWifi() throws Exception {
        start();
        // The address is set but nothing has been broadcast, so the tab has not connected yet.
        assertFalse(connected());
        main.findViewById(R.id.bt_connect).performClick();
        // Robolectric records the started activity without running it, so the guide is built by
        // hand from the recorded intent.
        ShadowActivity.IntentForResult guide = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(IntroductionActivity.class.getName(), guide.intent.getComponent().getClassName());
        IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class, guide.intent).setup().get();
        intro.findViewById(R.id.btn_connected).performClick();
        assertTrue(intro.isFinishing());
        // Returning RESULT_OK from the guide is what makes main start looking for the camera.
        shadowOf(main).receiveResult(guide.intent, Activity.RESULT_OK, null);

        AppHost.await("connected after the guide", this::connected, 10_000);
        assertEquals("127.0.0.1", GlobalData.CAMERA_DEVICE.ip);
        assertFalse(camera.clients().isEmpty());

        AppHost.wifiDisconnected();
        // Checked without await because wifiState idles the main looper after the broadcast, so
        // the receiver has already switched the layout.
        assertFalse(connected());
        assertTrue(main.findViewById(R.id.in_not_connect).isShown());
        assertTrue(main.findViewById(R.id.bt_connect).isShown());
        AppHost.wifiConnected();
        AppHost.await("connected again with the Wi-Fi", this::connected, 10_000);
    }

    @Test
    public void connectedCameraStatusShownAndSaved() throws Exception {
        // Set before start() so the very first poll reads 45% and not charging.
        camera.setBattery(45, false);
        start();
        AppHost.wifiConnected();
        AppHost.await("connected", this::connected, 10_000);
        AppHost.await("battery 45% shown", () -> imageOf(R.id.iv_power) == R.drawable.icon_battery_40, 5_000);
        TextView sd = main.findViewById(R.id.tv_sdcard_capability);
        // Only the trailing unit is checked, since the exact free-space figure depends on the
        // stub's formatting.
        AppHost.await("SD free space shown", () -> sd.getText().toString().endsWith("G"), 5_000);
        AppHost.await("phone time pushed", () -> camera.systemTime() != null, 5_000);
        SPUtil sp = SPUtil.getInstance(main);
        // The camera's Wi-Fi name is stored in SPUtil as the first element of a pair.
        AppHost.await("camera Wi-Fi saved", () -> camera.wifiSsid().equals(sp.getDeviceWifiInfo().first), 5_000);
        AppHost.await("camera version saved", () -> "1.0.3".equals(sp.getDeviceCameraVersion()), 5_000);

        // These changes take effect on the app's next poll, hence the awaits below.
        camera.setBattery(45, true);
        camera.setSdCard(false);
        AppHost.await("charging shown", () -> imageOf(R.id.iv_power) == R.drawable.icon_battery_charging, 5_000);
        AppHost.await("no SD card shown", () -> sd.getText().toString().equals(main.getString(R.string.no_sdcard)), 5_000);

        String pushed = camera.systemTime();
        // Waits more than a second so a freshly pushed time string can differ from the earlier one
        // even if it carries only whole seconds.
        Thread.sleep(1100);
        main.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        AppHost.await("time pushed again on a time change", () -> !pushed.equals(camera.systemTime()), 5_000);
    }

    @Test
    public void firmwareDownloadWithRetryThenRejoinTheCameraWifi() throws Exception {
        // With the release set to 1.0.7 and the camera reporting 1.0.3, the app treats the server
        // firmware as newer.
        FtpStub ftp = FtpStub.start();
        ftp.setRelease("1.0.7", "Réglage de la stabilisation");
        start();
        // Runs the UpdateFirmwareService that MainActivity asked to start; that service is what
        // fills in the server version.
        AppHost.runStartedServices(UpdateFirmwareService.class);
        SPUtil sp = SPUtil.getInstance(main);
        AppHost.await("server version fetched", () -> "1.0.7".equals(sp.getServerCameraVersionInfo().getVersion()), 10_000);
        // the version is reported before the FTP session is closed: wait until it is
        FtpDownloadUtils ftpUtils = FtpDownloadUtils.getInstance(main);
        // Reads the private mFtpClient field by reflection; null means the FTP session has ended,
        // so changing the port below cannot disturb it.
        AppHost.await("FTP session closed", () -> ReflectionHelpers.getField(ftpUtils, "mFtpClient") == null, 10_000);

        String ftpPort = System.getProperty("pocket.ftp.port");
        // Binding port 0 and closing the socket at once gives a port with nothing listening, so
        // the first download attempt is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("pocket.ftp.port", String.valueOf(closed.getLocalPort()));
        }
        try {
            AppHost.wifiConnected();
            AppHost.await("new version offered", () -> shownDialog() instanceof DoubleBtnDialog
                    && main.getString(R.string.exist_new_version).equals(dialogText(R.id.dialog_content)), 10_000);
            shownDialog().findViewById(R.id.dialog_right_btn).performClick();
            Intent guide = shadowOf(main).getNextStartedActivity();
            assertEquals(UpdateGuideActivity.class.getName(), guide.getComponent().getClassName());
            // The guide is not run; pausing and resuming main stands for coming back from it, and
            // the resume is what starts the download.
            controller.pause().resume(); // back from the guide: the download starts
            AppHost.await("failure offers a retry", () -> main.getString(R.string.try_again_when_stable)
                    .equals(dialogText(R.id.dialog_content)), 10_000);
        } finally {
            // Restored in finally so the retry below, and any later test, reach the real stub port
            // again.
            System.setProperty("pocket.ftp.port", ftpPort);
        }
        shownDialog().findViewById(R.id.dialog_right_btn).performClick();
        AppHost.await("download completed", () -> main.getString(R.string.firmware_download_completed)
                .equals(ShadowToast.getTextOfLatestToast()), 10_000);
        // getShownDialogs also lists dialogs already dismissed, which is how the closed progress
        // dialog is still found.
        Dialog progress = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof DownloadUpgradeDialog).findFirst().orElse(null);
        assertNotNull("download progress shown", progress);
        String shown = ((TextView) progress.findViewById(R.id.tv_content)).getText().toString();
        assertTrue(shown, shown.contains("(1.0.7)100%"));
        assertFalse(progress.isShowing());
        File firmware = new File(main.getFilesDir(), "camera_firmware/JX01_7.zip");
        assertTrue(firmware.exists());
        // Matching lengths show that the whole file arrived after the retry.
        assertEquals(ftp.firmwareFile("1.0.7").length(), firmware.length());

        // job 7: back on the camera's Wi-Fi through the saved network
        WifiManager wifi = (WifiManager) main.getSystemService(Context.WIFI_SERVICE);
        AppHost.wifiDisconnected();
        // After a completed download, a dropped Wi-Fi brings up the rejoin panel naming the camera
        // network saved earlier.
        assertTrue(main.findViewById(R.id.connect_wifi_after_download).isShown());
        assertEquals(camera.wifiSsid(), ((TextView) main.findViewById(R.id.tv_wifi_name)).getText().toString());
        // not saved on the phone yet: nothing to join, the wait can be cancelled
        main.findViewById(R.id.btn_connect_wifi).performClick();
        shownDialog().findViewById(R.id.dialog_right_btn).performClick();
        // With no matching saved network, confirming enables nothing, so the last enabled network
        // stays null.
        assertNull(shadowOf(wifi).getLastEnabledNetwork());
        shownDialog().cancel();
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"" + camera.wifiSsid() + "\"";
        int savedId = wifi.addNetwork(saved); // the phone's first saved network: id 0
        main.findViewById(R.id.btn_connect_wifi).performClick();
        assertTrue(dialogText(R.id.dialog_content).contains(camera.wifiSsid()));
        shownDialog().findViewById(R.id.dialog_right_btn).performClick();
        assertTrue(shownDialog() instanceof LoadingDialog);
        // The app enables the saved network by its id, shown by the id recorded on the shadow
        // WifiManager.
        assertEquals(savedId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        AppHost.wifiConnected();
        AppHost.await("rejoined", this::connected, 10_000);

        // job 6 in the same run: the downloaded firmware is offered and uploaded
        AppHost.await("upgrade offered", () -> shownDialog() instanceof VersionUpgradeDialog, 10_000);
        TextView note = (TextView) ((ViewGroup) shownDialog().findViewById(R.id.ll_upgrade_content)).getChildAt(0);
        // The dialog numbers the release notes, so the single note set on the FTP stub appears
        // with a "1." prefix.
        assertEquals("1.Réglage de la stabilisation", note.getText().toString());
        shownDialog().findViewById(R.id.btn_right).performClick();
        firmwareUploaded();
    }

    /** The app starts with a newer firmware already downloaded (an earlier session). */
    private void firmwareOnPhone() throws Exception {
        SPUtil sp = SPUtil.getInstance(AppHost.app());
        // A server version newer than the camera's, plus a file in camera_firmware, is the state a
        // finished download leaves behind.
        sp.saveServerCameraVersionInfo(new Gson().fromJson("{\"version\":\"1.0.7\",\"content\":[\"Faster Wi-Fi\"]}", VersionInfoBean.class));
        sp.saveDeviceCameraVersion("1.0.3");
        File dir = new File(AppHost.app().getFilesDir(), "camera_firmware");
        dir.mkdirs();
        // 20,000 zero bytes; the tests check only the uploaded file's name and the camera's
        // success flag, not its contents.
        Files.write(new File(dir, "JX01_7.zip").toPath(), new byte[20_000]);
    }

    /**
     * Accepts the upgrade offered on joining the camera once the app has polled the camera's present
     * battery and card: it checks the values it polled last.
     */
    private void acceptUpgrade(int battery, boolean sdCard) throws Exception {
        // Each call announces a fresh join, and joining is what brings up the upgrade offer.
        AppHost.wifiConnected();
        AppHost.await("upgrade offered", () -> shownDialog() instanceof VersionUpgradeDialog, 10_000);
        AppHost.await("camera state polled", () -> {
            Common.BatteryInfo power = GlobalData.CAMERA_DEVICE.batteryInfo;
            Common.SdCardInfo sd = GlobalData.CAMERA_DEVICE.sdCardInfo;
            // An sdState of 2 counts as no card; for example acceptUpgrade(30, true) waits until
            // capacity is 30 and sdState is anything but 2.
            return power != null && power.capactiy == battery && (sd != null && sd.sdState != 2) == sdCard;
        }, 10_000);
        // Accepts only after the poll has caught up, so the app judges the battery and card values
        // the test has just set.
        shownDialog().findViewById(R.id.btn_right).performClick();
    }

    private void firmwareUploaded() throws Exception {
        // Uploads get the longest wait here, 20 seconds, since the whole file is sent before the
        // success dialog appears.
        AppHost.await("uploaded", () -> titled(R.string.firmware_update_success), 20_000);
        AppHost.await("camera took the firmware", camera::uploadOk, 10_000);
        assertEquals("JX01_7.zip", camera.uploadName());
    }

    private static boolean titled(int title) {
        // The expected title is resolved through the dialog's own context, so it uses the same
        // resources the dialog was built with.
        return shownDialog() instanceof SingleBtnDialog
                && ShadowDialog.getLatestDialog().getContext().getString(title).equals(dialogText(R.id.tv_dialog_title));
    }

    @Test
    public void firmwareUploadWithItsConditions() throws Exception {
        firmwareOnPhone();
        camera.setBattery(90, false);
        camera.setSdCard(false);
        start();
        acceptUpgrade(90, false);
        // Battery at 90% passes, so the refusal comes from the missing card.
        AppHost.await("no SD card refused", () -> titled(R.string.none_sd_insert), 10_000);

        // the card is back: offered again on the next join, and checked again
        camera.setSdCard(true);
        camera.setBattery(30, false);
        // Disconnecting first makes the next wifiConnected a new join, which offers the upgrade
        // again.
        AppHost.wifiDisconnected();
        acceptUpgrade(30, true);
        AppHost.await("low battery refused", () -> titled(R.string.low_power_hint), 10_000);

        camera.setBattery(30, true);
        // Switching to charging changes the hint while the dialog is open, without accepting the
        // offer a second time.
        AppHost.await("charging: the upgrade can go on", () -> titled(R.string.device_power_up), 10_000);
        shownDialog().findViewById(R.id.dialog_button).performClick();
        firmwareUploaded();
    }

    @Test
    public void firmwareUploadAgainAfterAFailureWithOneOfferAtATime() throws Exception {
        firmwareOnPhone();
        camera.setBattery(90, false);
        start();
        AppHost.wifiConnected();
        AppHost.await("upgrade offered", () -> shownDialog() instanceof VersionUpgradeDialog, 10_000);
        // the camera's Wi-Fi drops and comes back while the offer is open
        AppHost.wifiDisconnected();
        AppHost.wifiConnected();
        AppHost.await("rejoined", this::connected, 10_000);

        // the firmware file is gone when the upload starts
        File firmware = new File(main.getFilesDir(), "camera_firmware/JX01_7.zip");
        File aside = new File(main.getFilesDir(), "JX01_7.zip");
        // Moving the file out of camera_firmware makes the upload fail once it starts.
        assertTrue(firmware.renameTo(aside));
        shownDialog().findViewById(R.id.btn_right).performClick();
        AppHost.await("upload failed", () -> main.getString(R.string.check_device_connect)
                .equals(dialogText(R.id.dialog_content)), 10_000);
        // Counts only dialogs still showing; dismissed dialogs from the two joins do not count.
        assertFalse("one offer at a time", ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d instanceof VersionUpgradeDialog && d.isShowing()));

        assertTrue(aside.renameTo(firmware));
        AppHost.wifiDisconnected();
        acceptUpgrade(90, true);
        firmwareUploaded();
    }

    /** Threads running the tab's connect loop (it retries the camera every 200 ms). */
    private static long connectLoops() {
        // Counts live threads with any stack frame in a nested or anonymous class of
        // DeviceFragment, which is what the '$' prefix matches.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().startsWith(DeviceFragment.class.getName() + "$"))).count();
    }

    @Test
    public void oneConnectLoopWhileTheCameraDoesNotAnswer() throws Exception {
        WifiInfo away = ShadowWifiInfo.newInstance(); // a network without the camera
        shadowOf(away).setInetAddress(InetAddress.getByName("127.0.9.2"));
        shadowOf((WifiManager) AppHost.app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(away);
        start();
        for (int i = 0; i < 3; i++) { // back from the guide three times
            main.findViewById(R.id.bt_connect).performClick();
            // Each return from the guide could start a loop; the test expects the three returns to
            // share one.
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        }
        AppHost.await("one connect loop", () -> connectLoops() == 1, 3_000);
        AppHost.wifiConnected(); // on the camera's Wi-Fi: the running loop finds it
        AppHost.await("connected", this::connected, 10_000);
    }

    @Test
    public void liveViewAndCameraAlbumOpenFromTheTab() throws Exception {
        start();
        AppHost.wifiConnected();
        AppHost.await("connected", this::connected, 10_000);
        main.findViewById(R.id.view_rect_enter_camera).performClick();
        // Only the recorded intent's class name is checked; the activities themselves are not
        // started.
        assertEquals("com.alnovel.android.pocketpro.activity.PreviewActivity",
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.view_rect_cloud_album).performClick();
        assertEquals("com.alnovel.android.pocketpro.activity.DeviceAlbumActivity",
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deviceInfoShowsCameraAndGimbalVersions() throws Exception {
        start();
        AppHost.wifiConnected();
        // DeviceManageService lives on statically from earlier tests in the same JVM, so a new one
        // is created only if none exists; an empty type list still drains the queue of start
        // requests.
        AppHost.runStartedServices(DeviceManageService.getService() == null
                ? new Class[]{DeviceManageService.class} : new Class[0]);
        AppHost.await("connected", this::connected, 10_000);
        // The gimbal link reaches GimbalStub because standIns pointed pocket.gimbal.host at
        // 127.0.0.1.
        AppHost.await("gimbal link up", () -> DeviceManageService.getService().isConnected(), 10_000);

        DeviceInfoActivity.startActivity(main);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // DeviceInfoActivity.startActivity only records an intent, so the page is built from that
        // intent here.
        DeviceInfoActivity info = Robolectric.buildActivity(DeviceInfoActivity.class, intent).setup().get();
        TextView cameraFirmware = info.findViewById(R.id.tv_camera_firmware_info_content);
        TextView version = info.findViewById(R.id.tv_version_number_content);
        TextView gimbal = info.findViewById(R.id.tv_yuntai_firmware_info_content);
        // Both values are the ones the stub camera reports after reset.
        AppHost.await("camera versions", () -> "P6A_HW1.0".equals(cameraFirmware.getText().toString())
                && "1.0.3".equals(version.getText().toString()), 10_000);
        // Any non-empty gimbal version is accepted.
        AppHost.await("gimbal version", () -> gimbal.getText().length() > 0, 10_000);
    }
}
