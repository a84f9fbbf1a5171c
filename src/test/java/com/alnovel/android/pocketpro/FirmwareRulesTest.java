/*
 * Checks two firmware rules under Robolectric. The first is whether a server firmware version
 * counts as newer than the camera's: the test saves both versions through the SPUtil preferences
 * singleton, then asks a fresh UpdateManager. The second is which prompt DeviceFragmentPresenter
 * gives first when an upload is attempted, with battery and SD card readings written straight onto
 * GlobalData.CAMERA_DEVICE. The preferences singleton is cleared before and after each test, so
 * saved versions never carry from one test into the next.
 */
package com.alnovel.android.pocketpro;

import com.alnovel.android.pocketpro.Presenter.DeviceFragmentPresenter;
import com.alnovel.android.pocketpro.Presenter.IView.IDeviceFragment;
import com.alnovel.android.pocketpro.utils.SPUtil;
import com.alnovel.android.pocketpro.utils.updateVersion.UpdateManager;
import com.alnovel.android.pocketpro.utils.updateVersion.VersionInfoBean;
import com.selnelor.cameralib.utils.Common;
import com.selnelor.cameralib.utils.GlobalData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the firmware jobs rest on: when the server's firmware counts as new for the camera,
 * and the battery / SD card conditions of the upload.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareRulesTest {

    @Before
    @After
    public void freshPreferences() {
        // Nulling the cached instance makes the next SPUtil.getInstance build a new one for the
        // current Robolectric application, so versions saved by an earlier test cannot answer for
        // this one.
        ReflectionHelpers.setStaticField(SPUtil.class, "instance", null);
    }

    /**
     * Both versions are written before the UpdateManager is built, so isNewVersionInDevice is
     * asked about exactly this pair; each call overwrites the pair from the previous call.
     */
    private boolean isNew(String server, String camera) {
        SPUtil sp = SPUtil.getInstance(RuntimeEnvironment.getApplication());
        // The server version is wrapped in a one-field JSON object so Gson fills VersionInfoBean's
        // version the same way a server reply would.
        VersionInfoBean bean = new com.google.gson.Gson().fromJson("{\"version\":\"" + server + "\"}", VersionInfoBean.class);
        sp.saveServerCameraVersionInfo(bean);
        sp.saveDeviceCameraVersion(camera);
        return new UpdateManager(RuntimeEnvironment.getApplication()).isNewVersionInDevice();
    }

    @Test
    public void firmwareIsNewWhenTheServersRevisionIsHigher() {
        // Worked cases: a revision of 7 against 3 is new. Equal revisions are not new, and neither
        // is a camera that is ahead (9 against 7).
        assertTrue(isNew("1.0.7", "1.0.3"));
        assertFalse(isNew("1.0.7", "1.0.7"));
        assertFalse(isNew("1.0.7", "1.0.9"));
        // only the revision (the last number) is compared
        assertFalse(isNew("2.0.1", "1.0.7"));
        // A camera that never reported a version (null) must give false, not an exception.
        assertFalse(isNew("1.0.7", null));
    }

    /** Records what the presenter asks the Device tab to show. */
    private static class View implements IDeviceFragment {
        /**
         * Calls are kept in order, so index 0 is the first thing the presenter asked the Device
         * tab to show.
         */
        final List<String> shown = new ArrayList<>();

        public void downloadProgress(int progress, String version) { shown.add("downloadProgress"); }
        public void downloadFailed() { shown.add("downloadFailed"); }
        public void downloadCompleted() { shown.add("downloadCompleted"); }
        public void upgradeFirmwareDialog() { shown.add("upgradeFirmwareDialog"); }
        public void noSdCard() { shown.add("noSdCard"); }
        public void notEnoughPower() { shown.add("notEnoughPower"); }
        public void startUploadFirmware() { shown.add("startUploadFirmware"); }
        public void uploadCompleted() { shown.add("uploadCompleted"); }
        public void uploadFailed() { shown.add("uploadFailed"); }
        public void uploadProgress(int progress) { shown.add("uploadProgress"); }
    }

    /** sdState: the camera's SD state (0 ready, 2 no card), or null when it gave none. */
    private String uploadWith(Integer capacity, boolean charging, Integer sdState) {
        // A null capacity leaves batteryInfo null, as when the camera gave no battery reading; the
        // first assertion expects that to count as too little power.
        Common.BatteryInfo battery = null;
        if (capacity != null) {
            battery = new Common.BatteryInfo();
            battery.capactiy = capacity;
            battery.bCharging = charging;
        }
        GlobalData.CAMERA_DEVICE.batteryInfo = battery;
        Common.SdCardInfo sdCard = null;
        if (sdState != null) {
            sdCard = new Common.SdCardInfo();
            sdCard.sdState = sdState;
        }
        GlobalData.CAMERA_DEVICE.sdCardInfo = sdCard;
        View view = new View();
        // startUpgrade, then the acceptance flag, then uploadFirmwareToDevice, in the order the
        // upgrade dialog flow drives them.
        DeviceFragmentPresenter presenter = new DeviceFragmentPresenter(RuntimeEnvironment.getApplication(), view);
        presenter.startUpgrade();
        presenter.setIsUploadDeviceOption(true); // the user accepts the upgrade
        presenter.uploadFirmwareToDevice();
        // An empty string when nothing was shown, so a silent path fails the equality asserts
        // instead of throwing on get(0).
        return view.shown.isEmpty() ? "" : view.shown.get(0);
    }

    @Test
    public void uploadNeedsHalfABatteryOrChargingAndAnSdCard() {
        // Boundaries: 49% while not charging is refused and 50% passes. Charging lets even 5%
        // through. A missing card and sdState 2 both give noSdCard.
        assertEquals("notEnoughPower", uploadWith(null, false, 0));
        assertEquals("notEnoughPower", uploadWith(49, false, 0));
        assertEquals("startUploadFirmware", uploadWith(50, false, 0));
        assertEquals("startUploadFirmware", uploadWith(5, true, 0));
        assertEquals("noSdCard", uploadWith(80, false, null));
        assertEquals("noSdCard", uploadWith(80, false, 2));
        // power is checked first
        assertEquals("notEnoughPower", uploadWith(10, false, null));
    }
}
