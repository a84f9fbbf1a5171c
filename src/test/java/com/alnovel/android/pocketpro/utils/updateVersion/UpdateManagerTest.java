/*
 * Runs UpdateManager in Robolectric against FtpStub as the update server and, for uploads,
 * CameraStub as the camera. setUp gives the FTP server release 1.0.7 with two notes, then calls
 * takeRestOffsets so that a later call reports only offsets requested in that test. Tests either
 * fetch the release with getFtpServerVersion or store it directly through SPUtil with knowRelease;
 * downloadCameraFirmware and uploadFileToDevice then work on the firmware file the tests expect
 * for that version. Each asynchronous call ends in a callback that sets a flag, which await polls
 * while idling the main looper.
 */
package com.alnovel.android.pocketpro.utils.updateVersion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alnovel.android.pocketpro.utils.SPUtil;
import com.alnovel.stub.FtpStub;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.stub.CameraStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The firmware update engine against the FTP update server and camera stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpdateManagerTest {

    private Application app;
    private FtpStub ftp;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ftp = FtpStub.start();
        ftp.setRelease("1.0.7", "Better video stabilisation", "Faster Wi-Fi connection");
        ftp.takeRestOffsets();
    }

    /** Runs main-looper tasks until cond holds or the time is up. */
    private static void await(String what, BooleanSupplier cond, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(what, cond.getAsBoolean());
    }

    private void checkServerVersion() throws InterruptedException {
        // A one-element array, because the lambda can only capture an effectively final variable
        // yet must set the flag.
        boolean[] done = {false};
        // A new UpdateManager is made each time, so what carries over between checks is whatever
        // SPUtil saved.
        new UpdateManager(app).getFtpServerVersion(() -> done[0] = true);
        await("release config fetched", () -> done[0], 20000);
    }

    private File firmwareDir() {
        return new File(app.getFilesDir(), "camera_firmware");
    }

    /** Remembers a server release as getFtpServerVersion does, so that UpdateManager names its firmware. */
    private void knowRelease(String version) {
        // Only the version is set; the other fields of the bean keep their defaults.
        VersionInfoBean bean = new VersionInfoBean();
        bean.setVersion(version);
        SPUtil.getInstance(app).saveServerCameraVersionInfo(bean);
    }

    @Test
    public void getFtpServerVersionSavesTheServersVersion() throws Exception {
        checkServerVersion();

        VersionInfoBean saved = SPUtil.getInstance(app).getServerCameraVersionInfo();
        assertEquals("1.0.7", saved.getVersion());
        assertEquals(Arrays.asList("Better video stabilisation", "Faster Wi-Fi connection"), saved.getContent());
        // camera on 1.0.3: the server's firmware is new for it
        SPUtil.getInstance(app).saveDeviceCameraVersion("1.0.3");
        assertTrue(new UpdateManager(app).isNewVersionInDevice());
    }

    @Test
    public void aLaterCheckSeesTheNextReleaseOfTheSameLength() throws Exception {
        checkServerVersion();
        // "1.0.8" has the same length as "1.0.7" and the notes are unchanged, so the new release
        // data differs from the old by one character, not in length.
        ftp.setRelease("1.0.8", "Better video stabilisation", "Faster Wi-Fi connection");

        checkServerVersion();

        assertEquals("1.0.8", SPUtil.getInstance(app).getServerCameraVersionInfo().getVersion());
    }

    @Test
    public void downloadCameraFirmwareResumesAPartialTempToTheZip() throws Exception {
        knowRelease("1.0.7");
        byte[] served = Files.readAllBytes(ftp.firmwareFile("1.0.7").toPath());
        File dir = firmwareDir();
        assertTrue(dir.mkdirs());
        int half = served.length / 2;
        // For release 1.0.7 the test expects the partial download at JX01_7.temp and the finished
        // firmware at JX01_7.zip.
        Files.write(new File(dir, "JX01_7.temp").toPath(), Arrays.copyOf(served, half));
        File older = new File(dir, "JX01_5.zip");
        // A firmware zip of an older release, which the test expects to be deleted after the
        // download.
        Files.write(older.toPath(), new byte[]{1, 2, 3});

        List<Integer> progress = Collections.synchronizedList(new ArrayList<>());
        boolean[] done = {false};
        UpdateManager manager = new UpdateManager(app);
        manager.downloadCameraFirmware(new DownloadCallback() {
            @Override
            public void downloadProgress(int p) {
                progress.add(p);
            }

            @Override
            public void downloadOnError(Throwable throwable) {
                // Any error fails the test; if the callback runs off the test thread, done stays
                // false and the await below fails instead.
                throw new AssertionError(throwable);
            }

            @Override
            public void downloadCompleted() {
                done[0] = true;
            }
        });
        await("firmware downloaded", () -> done[0], 20000);

        File zip = new File(dir, "JX01_7.zip");
        assertArrayEquals(served, Files.readAllBytes(zip.toPath()));
        assertFalse(new File(dir, "JX01_7.temp").exists());
        // Exactly one REST offset is expected, equal to the bytes already on disk: a
        // 2,000,001-byte firmware leaves 1,000,000 on disk and gives REST 1000000.
        assertEquals(Collections.singletonList((long) half), ftp.takeRestOffsets());
        // Half the file was already on disk, so the first reported progress should already be 50
        // or more.
        assertTrue("progress starts past the part on disk: " + progress, progress.get(0) >= 50);
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertTrue(manager.isCameraFirmwareExists());
        assertFalse(manager.isExistUndoneDownload());
        // Polled, as the removal may happen after downloadCompleted has been reported.
        await("older firmware removed", () -> !older.exists(), 5000);
    }

    /** Downloads the known release's firmware; returns why it failed, or null once it completed. */
    private Throwable downloadFailure() throws InterruptedException {
        Throwable[] failure = {null};
        boolean[] ended = {false};
        new UpdateManager(app).downloadCameraFirmware(new DownloadCallback() {
            @Override
            public void downloadProgress(int p) {
            }

            @Override
            public void downloadOnError(Throwable throwable) {
                failure[0] = throwable;
                ended[0] = true;
            }

            @Override
            public void downloadCompleted() {
                ended[0] = true;
            }
        });
        // Every failure case must end within 10 s, either through downloadOnError or through
        // downloadCompleted.
        await("download ended", () -> ended[0], 10000);
        return failure[0];
    }

    @Test
    public void aDownloadThatCannotFinishReportsAFailure() throws Exception {
        knowRelease("1.0.7");
        ftp.refuseLogins(true);
        try {
            assertNotNull(downloadFailure());
        } finally {
            ftp.refuseLogins(false);
        }

        ftp.cutDownloads(true);
        try {
            assertNotNull(downloadFailure());
        } finally {
            ftp.cutDownloads(false);
        }

        knowRelease("1.0.9"); // the server has no such firmware
        assertNotNull(downloadFailure());
    }

    private static class Upload implements UploadCallback {
        final List<Integer> progress = Collections.synchronizedList(new ArrayList<>());
        /**
         * Set by the upload callbacks and polled by await in the upload tests.
         */
        boolean completed;
        boolean failed;

        @Override
        public void uploadCompleted() {
            completed = true;
        }

        @Override
        public void uploadProgress(int p) {
            progress.add(p);
        }

        @Override
        public void uploadFailed() {
            failed = true;
        }
    }

    private File firmwareOnPhone() throws Exception {
        knowRelease("1.0.7");
        File zip = new File(firmwareDir(), "JX01_7.zip");
        // mkdirs returns false when the directory already exists, so this expects the app's files
        // directory to start empty in each test.
        assertTrue(firmwareDir().mkdirs());
        Files.copy(ftp.firmwareFile("1.0.7").toPath(), zip.toPath());
        return zip;
    }

    @Test
    public void uploadReachesTheCameraWithAMatchingMd5() throws Exception {
        CameraStub camera = CameraStub.start();
        camera.reset();
        // Points the upload at the CameraStub host.
        GlobalData.CAMERA_DEVICE.setIP(CameraStub.HOST);
        File zip = firmwareOnPhone();

        Upload upload = new Upload();
        new UpdateManager(app).uploadFileToDevice(upload);
        await("upload finished", () -> upload.completed || upload.failed, 30000);

        assertTrue(upload.completed);
        assertEquals(100, (int) upload.progress.get(upload.progress.size() - 1));
        // The camera must have received the file under its own name and with its full length, and
        // uploadOk must report the upload as good.
        assertEquals("JX01_7.zip", camera.uploadName());
        assertEquals(zip.length(), camera.uploadBytes());
        assertTrue(camera.uploadOk());
    }

    @Test
    public void uploadFailsWhenTheCameraAnswersNoSdCard() throws Exception {
        CameraStub camera = CameraStub.start();
        camera.reset();
        // The camera then answers that it has no SD card.
        camera.setSdCard(false);
        GlobalData.CAMERA_DEVICE.setIP(CameraStub.HOST);
        firmwareOnPhone();

        Upload upload = new Upload();
        new UpdateManager(app).uploadFileToDevice(upload);
        await("upload refused", () -> upload.completed || upload.failed, 20000);

        assertTrue(upload.failed);
        // The refusal must come before any progress is reported, and the camera's uploadBytes must
        // stay at -1, the value the test expects when no upload reached it.
        assertTrue(upload.progress.isEmpty());
        assertEquals(-1, camera.uploadBytes());
    }
}
