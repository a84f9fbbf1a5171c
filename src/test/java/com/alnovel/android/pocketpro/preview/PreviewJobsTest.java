/*
 * Runs PreviewActivity against CameraStub and GimbalStub and checks every action on both sides. On
 * the stub side it looks at mode, parameters, files and recording; on the app side at
 * GlobalData.CAMERA_DEVICE and the views. connect first prepares what the Device tab would have
 * set up: a faked Wi-Fi address, a registered client, battery and SD readings, reset app-side mode
 * state and a connected DeviceManageService gimbal link. open then launches the activity and waits
 * for the stream. The app mixes background threads with the paused main looper, so the helpers
 * advance the wall clock and the looper clock together. Each mode switch waits out the chooser's
 * 500 ms rule before the next one.
 */
package com.alnovel.android.pocketpro.preview;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.aldafen.protocol.device.DeviceManageService;
import com.aldafen.protocol.protocol.DeviceControl;
import com.aldafen.stub.GimbalStub;
import com.alnovel.android.pocketpro.R;
import com.alnovel.android.pocketpro.activity.PreviewActivity;
import com.alnovel.android.pocketpro.broadcast.MessageReceiver;
import com.alnovel.android.pocketpro.broadcast.WifiBroadcastReceiver;
import com.alnovel.android.pocketpro.fragment.preview.StateExceptionFragment;
import com.alnovel.android.pocketpro.utils.SPUtil;
import com.alnovel.android.pocketpro.utils.TimeTools;
import com.alnovel.android.pocketpro.video.CustomRenderVideoPlayer;
import com.alnovel.android.pocketpro.view.CameraSettingPopupWindow;
import com.alnovel.android.pocketpro.view.CheckableImageView;
import com.alnovel.android.pocketpro.view.ItemChooseView;
import com.alnovel.android.pocketpro.view.ScrollPickerView;
import com.alnovel.android.pocketpro.view.StringScrollPicker;
import com.alnovel.android.pocketpro.widget.ProgressBarDialog;
import com.selnelor.cameralib.control.CameraDevice;
import com.selnelor.cameralib.control.Setting;
import com.selnelor.cameralib.service.MessageService;
import com.selnelor.cameralib.utils.Common;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.stub.CameraStub;
import com.shuyu.gsyvideoplayer.GSYVideoManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import static com.aldafen.protocol.protocol.CommProtocolCmd.int_to_bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live view and remote control (jobs 9-15): PreviewActivity as the Device tab opens it, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PreviewJobsTest {
    private CameraStub camera;
    private GimbalStub gimbal;
    /**
     * Held so close can pause, stop and destroy the activity; a test that tears it down itself
     * sets it to null.
     */
    private ActivityController<PreviewActivity> controller;
    private PreviewActivity preview;

    @Before
    public void connect() throws Exception {
        camera = CameraStub.start();
        // reset brings the camera to the state that the app-side values set below mirror.
        camera.reset();
        gimbal = GimbalStub.start();
        Context app = app();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.2"));
        shadowOf(info).setRssi(-50);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // DeviceFragment.guessDeviceIP and tryConnect: the camera is x.x.x.1 of the phone's Wi-Fi address
        String mobileIp = Formatter.formatIpAddress(info.getIpAddress());
        GlobalData.CAMERA_DEVICE.ip = mobileIp.substring(0, mobileIp.lastIndexOf('.')) + ".1";
        GlobalData.CAMERA_DEVICE.clientIP = mobileIp;
        // Registration must succeed (0) before the battery and SD readings below.
        assertEquals(0, GlobalData.CAMERA_DEVICE.registerClient());
        // what the Device tab's polling has read before "enter camera" shows
        GlobalData.CAMERA_DEVICE.getBatteryInfo();
        // These readings fill batteryInfo and sdCardInfo on the global device; later tests read
        // and overwrite sdCardInfo.
        GlobalData.CAMERA_DEVICE.getSdCardInfo();
        // Cleared after the readings so preferences saved by an earlier test, such as the grid
        // switch, are not seen by this one.
        ReflectionHelpers.setStaticField(SPUtil.class, "instance", null);
        // what the app last read, as the camera is after reset
        GlobalData.CAMERA_DEVICE.mode = "SING_PHOTO";
        GlobalData.CAMERA_DEVICE.ratio = "16:9";
        GlobalData.CAMERA_DEVICE.currentWorkState.state = "0";
        GlobalData.CAMERA_DEVICE.currentWorkState.pasttime = "0";
        // Static flags outlive any activity instance, so a recording or timer left over from an
        // earlier test would otherwise carry into this one.
        PreviewActivity.recording = false;
        PreviewActivity.timering = false;
        // MainActivity starts the gimbal link
        if (DeviceManageService.getService() == null) {
            System.setProperty("pocket.gimbal.host", "127.0.0.1");
            Robolectric.buildService(DeviceManageService.class).create();
        }
        // Every gimbal test needs the link up, so connect waits up to 10 s for it.
        await("gimbal link", () -> DeviceManageService.getService().isConnected(), 10_000);
    }

    @After
    public void close() {
        if (controller != null) {
            // The full teardown is what unregisters receivers and releases the stream, as
            // aPauseKeepsOneReceiverOfEachAndLeavingReleasesTheStream checks.
            controller.pause().stop().destroy();
            // a mode switch still queued must not reach the next test's camera
            Thread stopThread = field("stopThread");
            try {
                // The join is bounded at 2 s so a stuck thread delays the suite rather than hangs
                // it; an interruption only ends the wait early.
                stopThread.join(2000);
            } catch (InterruptedException ignored) {
            }
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** DeviceFragment's "enter camera". */
    private PreviewActivity open() throws Exception {
        // The stream counts as shown once the loading view is GONE, and it must be within 3 s.
        controller = Robolectric.buildActivity(PreviewActivity.class, new Intent(app(), PreviewActivity.class)).setup();
        preview = controller.get();
        await("stream shown", () -> preview.findViewById(R.id.lv_loading).getVisibility() == View.GONE, 3000);
        // The chooser re-selects its mode on opening, which counts as a switch, so a tap made
        // straight after opening could be held back.
        settle();
        return preview;
    }

    /** A mode switch within 500 ms of the last one (the chooser re-selects on opening) waits for them (StopThread). */
    private static void settle() throws InterruptedException {
        // 600 ms is 100 ms past the 500 ms window, so the next switch is sent at once.
        pass(600);
    }

    /** Lets millis go by on both the wall clock and the main looper's. */
    private static void pass(long millis) throws InterruptedException {
        // Sleeping lets background threads run for real time; idleFor then moves the paused main
        // looper's clock by the same amount, so messages due within millis run.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Polls cond, running the main looper (its clock kept with the wall clock) between polls. */
    static void await(String what, BooleanSupplier cond, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The first idle runs work already posted before cond is checked even once.
        shadowOf(Looper.getMainLooper()).idle();
        // Each 20 ms round sleeps and idles the looper by 20 ms, keeping the two clocks in step
        // until cond holds or the wall-clock deadline passes.
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // The final assert carries the label, so a timeout names what never happened.
        assertTrue(what, cond.getAsBoolean());
    }

    private void click(int id) {
        // performClick calls the listener even on a view that is not clickable, so the assert is
        // what checks the control is actually enabled for the user.
        assertTrue("enabled", preview.findViewById(id).isClickable());
        preview.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View popup() {
        // Popups are not in the activity's view tree, so the latest one shown is taken from the
        // application shadow.
        return shadowOf(app()).getLatestPopupWindow().getContentView();
    }

    private static void clickIn(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T> T field(String name) {
        // Reads a private field of the current preview by reflection; T is whatever type the
        // caller assigns the result to.
        return ReflectionHelpers.getField(preview, name);
    }

    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // A missing view reads as an empty string so awaits keep polling instead of throwing.
        return view == null ? "" : view.getText().toString();
    }

    /** The wheel settles on value, as after a drag. */
    @SuppressWarnings("unchecked")
    private static void pick(StringScrollPicker picker, String value) {
        // indexOf gives -1 for a value the wheel does not offer, which the assert turns into a
        // failure naming that value.
        int position = picker.getData().indexOf(value);
        assertTrue(value, position >= 0);
        picker.setSelectedPosition(position);
        // setSelectedPosition only moves the wheel; calling mListener by hand is what the app acts
        // on, as the end of a drag would.
        ScrollPickerView.OnSelectedListener listener = ReflectionHelpers.getField(picker, "mListener");
        listener.onSelected(picker, position);
    }

    /** A tap on the mode chooser's item (0 photo, 1 video, 2 slow motion, 3 timelapse). */
    private void tapMode(int position, String cameraMode) throws Exception {
        // settle before the tap and switched after it, so each tap falls outside the 500 ms window
        // of the one before.
        settle();
        tap(position);
        switched(cameraMode);
    }

    private void tap(int position) {
        touch(position, 0);
    }

    /** A quick touch on the chooser's item, dragged the given number of items along (0: a tap), lifted within 50 ms. */
    private void touch(int position, int items) {
        ItemChooseView chooser = preview.findViewById(R.id.mode_choose);
        // itemNowX holds item boundaries, so item i spans x[i] to x[i+1], and position + 1 must
        // exist.
        List<Integer> x = ReflectionHelpers.getField(chooser, "itemNowX");
        // Worked example: boundaries 0, 100 and 200 with position 1 give at = 150; with items =
        // -1, to = 150 - 100 = 50, a drag one item to the left.
        float at = (x.get(position) + x.get(position + 1)) / 2f;
        float to = at + items * (x.get(position + 1) - x.get(position));
        long t = SystemClock.uptimeMillis();
        // Down, then an optional move at 20 ms, then up at 50 ms keeps the gesture within the
        // quick-touch limit; the y of 10 lies within the chooser.
        chooser.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at, 10, 0));
        if (items != 0) chooser.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, to, 10, 0));
        chooser.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, to, 10, 0));
    }

    /** The camera and the app in mode, and still so after a polling round. */
    private void switched(String mode) throws Exception {
        // Both the camera and the app must report the mode, since either can lag the other.
        BooleanSupplier both = () -> mode.equals(camera.mode()) && mode.equals(GlobalData.CAMERA_DEVICE.mode);
        await("in " + mode, both, 5000);
        // After 1.1 s, longer than a polling round, both must still agree, so a poll that reads an
        // old mode back fails the 100 ms recheck.
        pass(1100);
        await("still in " + mode, both, 100);
    }

    @Test
    public void liveViewPlaysRestartsAfterModeSwitchAndShowsTheDisconnectWindow() throws Exception {
        open();
        View loading = preview.findViewById(R.id.lv_loading);
        View player = preview.findViewById(R.id.videoPlayer);
        // The player must hold 10 option entries once the live view is open.
        assertEquals(10, GSYVideoManager.instance().getOptionModelList().size());
        // The surface before the switch is kept by reference; a restart must give a different,
        // non-null surface with loading hidden again.
        Object surface = ReflectionHelpers.getField(player, "surface");

        tapMode(1, "NORM_REC");
        await("stream restarted", () -> ReflectionHelpers.getField(player, "surface") != null
                && ReflectionHelpers.getField(player, "surface") != surface && loading.getVisibility() == View.GONE, 3000);

        // A disconnect must show both the pocketDisconnectWindow popup and the mask; a reconnect
        // must hide both.
        wifi(NetworkInfo.State.DISCONNECTED);
        PopupWindow lost = field("pocketDisconnectWindow");
        assertTrue(lost.isShowing());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.wifi_disconnect_mask).getVisibility());
        wifi(NetworkInfo.State.CONNECTED);
        await("reconnected", () -> !lost.isShowing(), 5000);
        assertEquals(View.GONE, preview.findViewById(R.id.wifi_disconnect_mask).getVisibility());
    }

    private void wifi(NetworkInfo.State state) {
        NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // The NetworkInfo has type 1, TYPE_WIFI, and is available; the idle afterwards delivers
        // the broadcast to registered receivers.
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(detailed, 1, 0, true, state));
        app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shootingModeByTheChooserAndBySwipes() throws Exception {
        open();
        tapMode(2, "SLOW_REC");
        settle();
        swipe(-100); // up: the mode before
        switched("NORM_REC");
        // Position 1 is video in the chooser's order listed at tapMode.
        assertEquals(1, ((ItemChooseView) preview.findViewById(R.id.mode_choose)).getCurrentPosition());
        settle();
        touch(1, -1); // a quick drag to the left: the mode after
        switched("SLOW_REC");
    }

    @Test
    public void theChooserAndTheCameraEndOnTheModeChosenLast() throws Exception {
        open();
        ItemChooseView chooser = preview.findViewById(R.id.mode_choose);
        tapMode(2, "SLOW_REC");
        tapMode(0, "SING_PHOTO");
        assertEquals(0, chooser.getCurrentPosition());
        // slow motion, then timelapse 250 ms later
        settle();
        // Slow motion and then timelapse only 250 ms apart fall inside the 500 ms window; both the
        // camera and the chooser must end on timelapse (3), the last one chosen.
        tap(2);
        pass(250);
        tap(3);
        switched("LPSE_REC");
        assertEquals(3, chooser.getCurrentPosition());
    }

    /** A vertical swipe over the live view (above the chooser). */
    private void swipe(float dy) {
        long t = SystemClock.uptimeMillis();
        // The point (100, 150) lies above the chooser; a negative dy moves up, which selects the
        // mode before.
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 150, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 150 + dy, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 150 + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shutterTakesPhotosAndTimerPhotos() throws Exception {
        open();
        int files = camera.fileNames().size();
        click(R.id.iv_shutter);
        // A photo is judged taken when the stub's file count grows.
        await("photo taken", () -> camera.fileNames().size() > files, 5000);
        settle();

        click(R.id.iv_delay_time);
        // Choosing the 3 s timer switches the camera into DLAY_PHOTO; waiting for delayTime makes
        // sure polling has read 3Sec back before the shutter is pressed.
        clickIn(popup(), R.id.ci_timer_3);
        switched("DLAY_PHOTO");
        await("delay polled", () -> "3Sec".equals(GlobalData.CAMERA_DEVICE.delayTime), 5000);
        int before = camera.fileNames().size();
        TextView countdown = preview.findViewById(R.id.tv_timer_photo_countdown);
        List<String> shown = new java.util.ArrayList<>();
        // Records every text the countdown view takes; the list must be exactly 3, 2, 1, with no
        // repeats or extra values.
        countdown.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        click(R.id.iv_shutter);
        await("countdown 3, 2, 1", () -> shown.equals(java.util.Arrays.asList("3", "2", "1")), 5000);
        await("timer photo taken", () -> camera.fileNames().size() > before, 6000);
    }

    @Test
    public void shutterStartsAndStopsEveryRecordingWithItsTime() throws Exception {
        open();
        int files = camera.fileNames().size();
        tapMode(1, "NORM_REC");
        click(R.id.iv_shutter);
        await("recording", camera::recording, 5000);
        PopupWindow time = field("videoTimeWindow");
        assertTrue(time.isShowing());
        // A plain string compare works because the time is fixed-width HH:MM:SS.
        await("recording time shown", () -> text(time.getContentView(), R.id.tv_time).compareTo("00:00:02") >= 0, 6000);
        // The shown seconds must match the polled pasttime padded to two digits, so a pasttime of
        // 5 gives 00:00:05; this holds only under a minute.
        assertEquals("00:00:" + String.format("%02d", Integer.parseInt(GlobalData.CAMERA_DEVICE.currentWorkState.pasttime)),
                text(time.getContentView(), R.id.tv_time));
        // The SD time left is remain formatted by TimeTools.getCountTimeByInt.
        assertEquals(TimeTools.getCountTimeByInt(GlobalData.CAMERA_DEVICE.sdCardInfo.remain), text(time.getContentView(), R.id.tv_sd_left));
        click(R.id.iv_shutter);
        await("stopped", () -> !camera.recording(), 5000);
        assertFalse(time.isShowing());
        assertEquals("no time left over for the next recording", "0", GlobalData.CAMERA_DEVICE.currentWorkState.pasttime);

        tapMode(2, "SLOW_REC");
        click(R.id.iv_shutter);
        await("slow motion recording", camera::recording, 5000);
        click(R.id.iv_shutter);
        await("slow motion stopped", () -> !camera.recording(), 5000);

        tapMode(3, "LPSE_REC");
        click(R.id.iv_shutter);
        await("timelapse recording", camera::recording, 5000);
        click(R.id.iv_shutter);
        await("timelapse stopped", () -> !camera.recording(), 5000);
        // Normal, slow motion and timelapse recordings must each add at least one file.
        await("three videos", () -> camera.fileNames().size() >= files + 3, 3000);
    }

    @Test
    public void photoSettingsRatioSelfTimerIsoAndEv() throws Exception {
        open();
        click(R.id.iv_ratio);
        clickIn(popup(), R.id.ci_ratio_43);
        // The stub must hold 4:3 for SING_PHOTO first; then polling must read it back into
        // GlobalData.
        await("ratio", () -> "4:3".equals(camera.param("SING_PHOTO", "MEDIAMODE")), 5000);
        await("ratio read back", () -> "4:3".equals(GlobalData.CAMERA_DEVICE.ratio), 5000);
        settle();

        click(R.id.iv_delay_time);
        clickIn(popup(), R.id.ci_timer_5);
        // Choosing the 5 s timer must both set DELAY_TIME and switch the camera into DLAY_PHOTO.
        await("self-timer", () -> "5Sec".equals(camera.param("DLAY_PHOTO", "DELAY_TIME"))
                && "DLAY_PHOTO".equals(camera.mode()), 5000);
        await("self-timer icon", () -> ((CheckableImageView) preview.findViewById(R.id.iv_delay_time)) != null
                && "5Sec".equals(GlobalData.CAMERA_DEVICE.delayTime), 5000);

        click(R.id.cl_iso);
        pick(field("sspIso"), "400");
        pick(field("sspEv"), "+1.0");
        // ISO and EV land under DLAY_PHOTO because the timer left the camera in that mode.
        await("ISO and EV set", () -> "400".equals(camera.param("DLAY_PHOTO", "PROTUNE_ISO"))
                && "+1.0".equals(camera.param("DLAY_PHOTO", "PROTUNE_EXP_EV")), 5000);
        await("ISO and EV read back", () -> "400".equals(text(preview.getWindow().getDecorView(), R.id.tv_iso))
                && "+1.0".equals(text(preview.getWindow().getDecorView(), R.id.tv_ev)), 5000);
    }

    @Test
    public void videoSettingsResolutionSlowSpeedAndTimelapse() throws Exception {
        open();
        tapMode(1, "NORM_REC");
        click(R.id.iv_ratio);
        clickIn(popup(), R.id.ci_1080_60);
        await("resolution", () -> "1080P60".equals(camera.param("NORM_REC", "MEDIAMODE")), 5000);

        tapMode(2, "SLOW_REC");
        click(R.id.iv_ratio);
        clickIn(popup(), R.id.ci_1080p_2x);
        await("slow speed", () -> "1080P 2X".equals(camera.param("SLOW_REC", "MEDIAMODE")), 5000);

        tapMode(3, "LPSE_REC");
        PopupWindow top = field("timelapseTopWindow");
        assertTrue(top.isShowing());
        // The click on the top window's content comes before the interval and period pickers are
        // read.
        top.getContentView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        StringScrollPicker interval = field("sspInterval");
        // The last offered interval is used rather than a fixed string, so the test follows
        // whatever list the picker holds.
        String newInterval = interval.getData().get(interval.getData().size() - 1);
        pick(interval, newInterval);
        await("interval", () -> newInterval.equals(camera.param("LPSE_REC", "LAPSE_INTERVAL")), 5000);
        pick(field("sspPeriod"), "1H");
        await("duration read back", () -> "1H".equals(text(top.getContentView(), R.id.tv_period))
                && newInterval.equals(text(top.getContentView(), R.id.tv_interval)), 5000);
    }

    @Test
    public void gimbalCentreRollLockSportAndFpvReadBack() throws Exception {
        open();
        click(R.id.iv_return_center);
        await("centred", () -> gimbal.param(0x0F)[0] == 3, 3000);
        assertEquals(preview.getString(R.string.main_huizhong), text(popup(), R.id.tv_operation));
        click(R.id.iv_roll);
        await("rolled", () -> gimbal.param(0x0F)[0] == 7, 3000);

        click(R.id.iv_pocket);
        View modes = popup();
        clickIn(modes, R.id.iv_h_f);
        await("half lock", () -> gimbal.param(0x01)[0] == 1, 3000);
        clickIn(modes, R.id.iv_follow_min);
        await("soft follow", () -> gimbal.param(0x0D)[0] == 0, 3000);
        clickIn(modes, R.id.iv_fpv);
        await("FPV", () -> gimbal.param(0x0E)[0] == 1, 3000);
        // changed past the popup, through the gimbal link: PollingThread reads it back into the open window
        await("set past the popup", () -> {
            DeviceControl.setUserParam((byte) 1, (byte) 0x0E, int_to_bytes(0));
            DeviceControl.setUserParam((byte) 1, (byte) 0x01, int_to_bytes(2));
            return gimbal.param(0x0E)[0] == 0 && gimbal.param(0x01)[0] == 2;
        }, 3000);
        CheckableImageView noLock = modes.findViewById(R.id.iv_no_lock);
        // Up to 8 s allows several polling rounds for the new lock mode to reach the open popup.
        await("no lock read back", noLock::isChecked, 8000);
        assertFalse(((CheckableImageView) modes.findViewById(R.id.iv_fpv)).isChecked());
    }

    @Test
    public void settingsPopupGridMeteringFlickerWhiteBalanceFormatCalibrationAndInfo() throws Exception {
        open();
        click(R.id.iv_setting);
        View settings = popup();
        // The popup must first load the current white balance, anti-flicker and SD values before
        // they are changed.
        await("current settings loaded", () -> text(settings, R.id.tv_cur_awb_mode).length() > 0
                && text(settings, R.id.tv_cur_flicker_mode).length() > 0 && text(settings, R.id.tv_sd_info).contains("G/"), 5000);

        ((CompoundButton) settings.findViewById(R.id.sw_grid_switch)).setChecked(true);
        // The grid switch must both save the choice in SPUtil and show the grid over the live
        // view.
        assertTrue(SPUtil.getInstance(preview).getCameraGridVisibility());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.grid_line_view).getVisibility());

        clickIn(settings, R.id.rl_meter);
        Dialog meter = ShadowDialog.getLatestDialog();
        // Choosing the second option and confirming must store Centre as SING_PHOTO's metering on
        // the camera.
        clickIn(meter.getWindow().getDecorView(), R.id.second_check_box_rl);
        clickIn(meter.getWindow().getDecorView(), R.id.confirm_btn);
        await("metering", () -> "Centre".equals(camera.param("SING_PHOTO", "PROTUNE_METRY")), 5000);

        clickIn(settings, R.id.rl_awb);
        choose(1);
        await("white balance", () -> "Daylight".equals(camera.param("SING_PHOTO", "PROTUNE_WB")), 5000);
        clickIn(settings, R.id.rl_flicker);
        choose(1);
        // Anti-flicker is checked in the camera's System menu rather than among the per-mode
        // parameters.
        await("anti-flicker", () -> Setting.getSecondMenu(GlobalData.CAMERA_DEVICE.ip, "System", "Anti-flash")
                .contains("value=\"60Hz\""), 5000);

        clickIn(settings, R.id.rl_format);
        clickIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_right_btn);
        // Formatting counts as done only when the stub has no files and the dialog shows the
        // success text.
        await("formatted", () -> camera.fileNames().isEmpty() && ShadowDialog.getLatestDialog().isShowing()
                && text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_content)
                .equals(preview.getString(R.string.format_sd_success)), 10_000);

        clickIn(settings, R.id.rl_calibration);
        clickIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_right_btn);
        await("calibrated", () -> text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_content)
                .equals(preview.getString(R.string.completed_calibration_yuntai)), 20_000);

        clickIn(settings, R.id.rl_device_info);
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The info dialog must show the camera hardware string, the stub's software version and
        // GimbalStub.FIRMWARE_APP.
        assertEquals("P6A_HW1.0", text(info, R.id.tv_camera_firmware_info));
        assertEquals(camera.softVersion(), text(info, R.id.tv_version_number));
        assertEquals(String.valueOf(GimbalStub.FIRMWARE_APP), text(info, R.id.tv_device_firmware_info));

        // the gimbal reports a failed calibration (status 3); "try again" shows its progress
        ((CameraSettingPopupWindow) shadowOf((View) settings.findViewById(R.id.rl_calibration)).getOnClickListener()).calibrationFail();
        clickIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_right_btn);
        // Retrying must put up a ProgressBarDialog at once, before the completion text arrives.
        assertTrue("retry progress", ShadowDialog.getLatestDialog() instanceof ProgressBarDialog && ShadowDialog.getLatestDialog().isShowing());
        await("calibrated again", () -> text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_content)
                .equals(preview.getString(R.string.completed_calibration_yuntai)), 20_000);
    }

    /** In the shown PickerSelectorDialog: the wheel on position, then confirm. */
    private static void choose(int position) {
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        StringScrollPicker picker = dialog.findViewById(R.id.picker_selector);
        picker.setSelectedPosition(position);
        clickIn(dialog, R.id.dialog_right_btn);
    }

    @Test
    public void statusBadgesAndCameraPushesSyncTheMode() throws Exception {
        // MessageService is started only for this test, so camera pushes become broadcasts; the
        // finally block destroys it so it cannot outlive the test.
        ServiceController<MessageService> pushes = Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
        try {
            open();
            View status = preview.findViewById(R.id.state_exception_fragment);
            // With the battery at 8 and not charging, the exception_battery_10 badge must appear
            // among the status texts.
            camera.setBattery(8, false);
            await("low battery badge", () -> texts(status).contains(preview.getString(R.string.exception_battery_10)), 5000);
            camera.setSdCard(false);
            await("SD removed badge", () -> texts(status).contains(preview.getString(R.string.exception_sd_pull)), 5000);
            // Once the card is out, the shutter must no longer be clickable.
            assertFalse(preview.findViewById(R.id.iv_shutter).isClickable());

            // the mode changed on the camera itself: its push reaches MessageReceiver
            Thread.sleep(600);
            // A separate CameraDevice on the same address acts as the camera's own buttons,
            // outside the app.
            new CameraDevice(GlobalData.CAMERA_DEVICE.ip).setWorkMode("SLOW_REC");
            await("push broadcast", () -> shadowOf(app()).getBroadcastIntents().stream()
                    .anyMatch(i -> MessageService.MESSAGE_ACTION.equals(i.getAction())), 5000);
            await("mode synced", () -> ((ItemChooseView) preview.findViewById(R.id.mode_choose)).getCurrentPosition() == 2
                    && "SLOW_REC".equals(GlobalData.CAMERA_DEVICE.mode), 5000);
        } finally {
            pushes.destroy();
        }
    }

    /** A card error takes the shutter away; the card read as mounted again gives it back. */
    @Test
    public void sdErrorThenMountedGivesTheShutterBack() throws Exception {
        open();
        // sdState 3 is set by hand and message 17 is delivered straight to the status fragment, so
        // the shutter must go away at once.
        GlobalData.CAMERA_DEVICE.sdCardInfo = new Common.SdCardInfo();
        GlobalData.CAMERA_DEVICE.sdCardInfo.sdState = 3;
        StateExceptionFragment status = (StateExceptionFragment) preview.getSupportFragmentManager()
                .findFragmentById(R.id.state_exception_fragment);
        status.handleMessage(Message.obtain(null, 17));
        assertFalse(preview.findViewById(R.id.iv_shutter).isClickable());
        // The shutter must come back once polling reads the card as mounted again.
        await("shutter back", () -> preview.findViewById(R.id.iv_shutter).isClickable(), 5000);
    }

    /** A pause without a stop (a translucent screen over it) keeps one receiver of each; leaving releases the stream. */
    @Test
    public void aPauseKeepsOneReceiverOfEachAndLeavingReleasesTheStream() throws Exception {
        open();
        // Pausing and resuming without a stop must not register a second receiver of either type.
        controller.pause().resume();
        for (Class<?> type : new Class<?>[]{WifiBroadcastReceiver.class, MessageReceiver.class}) {
            assertEquals(type.getSimpleName(), 1, shadowOf(app()).getRegisteredReceivers().stream()
                    .filter(w -> type.isInstance(w.broadcastReceiver)).count());
        }
        CustomRenderVideoPlayer player = preview.findViewById(R.id.videoPlayer);
        // close runs here and the controller is nulled, so @After does not tear the activity down
        // twice.
        close();
        controller = null;
        assertFalse("stream released", player.isInPlayingState());
    }

    /** The camera's modes map to the app's modes and the chooser's positions. */
    @Test
    public void cameraModesMapToTheChooser() throws Exception {
        open();
        // Each row holds the label, the app's mode and the chooser position expected for that
        // mode.
        String[][] cases = {{"Normal Video", "NORM_REC", "1"}, {"Timelapse Video", "LPSE_REC", "3"},
                {"Slow Motion", "SLOW_REC", "2"}, {"Timing Photo", "DLAY_PHOTO", "0"}};
        for (String[] c : cases) {
            settle();
            // switched on the camera itself (its own buttons): it pushes, and polling reads it too
            assertEquals(0, new CameraDevice(GlobalData.CAMERA_DEVICE.ip).setWorkMode(c[1]));
            await(c[0], () -> ((ItemChooseView) preview.findViewById(R.id.mode_choose)).getCurrentPosition() == Integer.parseInt(c[2]), 5000);
            switched(c[1]);
        }
    }

    /** A nearly full card stops a photo or a recording from starting, never a recording from stopping. */
    @Test
    public void sdFullGuardsOnlyTheStartOfACapture() throws Exception {
        open();
        int files = camera.fileNames().size();
        View status = preview.findViewById(R.id.state_exception_fragment);
        // A lowered free value must make the shutter show exception_sd_full and take no photo.
        GlobalData.CAMERA_DEVICE.sdCardInfo.free = 762;
        click(R.id.iv_shutter);
        assertTrue(texts(status).contains(preview.getString(R.string.exception_sd_full)));
        Thread.sleep(1000);
        assertEquals("no photo", files, camera.fileNames().size());

        tapMode(1, "NORM_REC");
        GlobalData.CAMERA_DEVICE.sdCardInfo.free = 500;
        click(R.id.iv_shutter);
        Thread.sleep(1000);
        assertFalse("no recording", camera.recording());
        // A fresh reading replaces the lowered value so the recording can start.
        GlobalData.CAMERA_DEVICE.getSdCardInfo();
        click(R.id.iv_shutter);
        await("recording", camera::recording, 5000);
        // The value is lowered again while recording; stopping must still go through.
        GlobalData.CAMERA_DEVICE.sdCardInfo.free = 500;
        click(R.id.iv_shutter);
        await("stopped though full", () -> !camera.recording(), 5000);
    }

    private static List<String> texts(View root) {
        List<String> out = new java.util.ArrayList<>();
        // Hidden subtrees add nothing, so only texts the user can see are collected.
        if (root.getVisibility() != View.VISIBLE) return out;
        if (root instanceof TextView) out.add(((TextView) root).getText().toString());
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(texts(g.getChildAt(i)));
        }
        return out;
    }
}
