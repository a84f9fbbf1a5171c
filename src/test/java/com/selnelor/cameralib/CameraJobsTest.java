/*
 * Runs the library's camera jobs through the shared GlobalData.CAMERA_DEVICE against a CameraStub
 * that link resets before each test. Each test calls a device method and checks its return code: 0
 * on success, and -1 where a refusal or failure is asserted. It then compares the fields the call
 * filled in, such as mode, currentWorkState, batteryInfo or sdCardInfo, with what the stub
 * reports. The device is one static object shared by every test, so link must run first to point
 * its ip, client address and mode at the reset stub. The push test also starts MessageService and
 * listens for the broadcast it sends.
 */
package com.selnelor.cameralib;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selnelor.cameralib.control.CameraDevice;
import com.selnelor.cameralib.control.simplyfyobserver.BaseCameraDeviceObserver;
import com.selnelor.cameralib.service.MessageService;
import com.selnelor.cameralib.utils.Common;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.stub.CameraStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import static com.selnelor.cameralib.CameraLink.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The camera library's jobs through GlobalData.CAMERA_DEVICE against CameraStub. */
// A plain Application keeps the app's start-up out: these jobs need only the library.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CameraJobsTest {
    private CameraStub stub;
    /**
     * One static device for all tests, so a field that one test changes stays changed until link
     * runs again.
     */
    private final CameraDevice camera = GlobalData.CAMERA_DEVICE;

    @Before
    public void link() throws Exception {
        // Resets the stub to its factory state and sets the device's ip and client address from
        // the phone's Wi-Fi address, so each test starts from the same files and mode.
        stub = CameraLink.up();
    }

    @Test
    public void registerClientRegistersThePhone() {
        // The camera's address is the phone's address with its last part replaced by 1.
        // Registering sends the phone's address, and the stub then lists it as its only client.
        assertEquals("127.0.0.1", camera.ip);
        assertEquals(0, camera.registerClient());
        assertEquals(List.of("127.0.0.2"), stub.clients());
        assertEquals(0, camera.unregisterClient());
        assertTrue(stub.clients().isEmpty());
    }

    @Test
    public void phoneTimeIsSetOnTheCamera() throws Exception {
        assertEquals(0, camera.setPhoneTime2Camera());
        // The stub keeps the time as yyyyMMddHHmmss text. Parsing it in the default zone and
        // comparing it with now allows 5 s for the round trip.
        long set = new SimpleDateFormat("yyyyMMddHHmmss").parse(stub.systemTime()).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - set) < 5000);
    }

    @Test
    public void workModeSwitchIsReadBack() {
        assertEquals(0, camera.timelapseVideoMode());
        // The switch sets mode to the local name at once. The work state read back carries the
        // camera's display name instead, which workModeRemote2Local maps back to the local name.
        assertEquals("LPSE_REC", camera.mode);
        assertEquals("LPSE_REC", camera.getWorkMode());
        assertEquals(0, camera.updateWorkState());
        assertEquals("Timelapse Video", camera.currentWorkState.mode);
        assertEquals("LPSE_REC", camera.workModeRemote2Local.get(camera.currentWorkState.mode));
    }

    @Test
    public void photoAndRecordingMakeFiles() {
        // Counts are taken relative to the starting count, so the test does not depend on how many
        // files the stub starts with.
        int files = camera.getFileCount();
        assertEquals(0, camera.photograph().returnCode);
        assertEquals(files + 1, camera.getFileCount());

        assertEquals(0, camera.normalVideoMode());
        assertEquals(0, camera.startRecord().returnCode);
        camera.updateWorkState();
        assertEquals("20", camera.currentWorkState.state);
        // A mode switch during recording returns -1 and leaves mode as it was, checked on the next
        // line.
        assertEquals("refused while recording", -1, camera.slowVideoMode());
        assertEquals("NORM_REC", camera.mode);
        assertEquals(0, camera.stopRecord().returnCode);
        camera.updateWorkState();
        assertEquals("0", camera.currentWorkState.state);
        List<String> names = new ArrayList<>();
        // The photo took index files and the recording took files + 1, so a range from files + 1
        // to files + 1 returns just the recording.
        assertEquals(1, camera.getFileList(files + 1, files + 1, names));
        assertTrue(names.get(0).endsWith(".MP4"));
        assertEquals(0, camera.slowVideoMode());
        // Once recording has stopped, the same switch succeeds; it is checked on the stub's side.
        assertEquals("SLOW_REC", stub.mode());
    }

    @Test
    public void parametersAreSetThenRead() {
        camera.setIso("400");
        assertEquals("400", camera.getIso());
        // getIso returns null when the value has not changed since the last read, so a second read
        // with no set in between gives null.
        assertNull("unchanged since the last read", camera.getIso());
        camera.setEv("+1.0");
        assertEquals("+1.0", camera.getEv());
        camera.setShutter("1/500");
        // getShutter returns the camera's text with a Sec suffix, while the shutter field keeps
        // the value as it was set.
        assertEquals("1/500Sec", camera.getShutter());
        assertEquals("1/500", camera.shutter);

        // The resolution is set in normal video mode, and both the current and the video getters
        // read 4K30 back.
        assertEquals(0, camera.normalVideoMode());
        camera.setResolution("4K30");
        assertEquals("4K30", camera.getCurrentResolution());
        assertEquals("4K30", camera.getVideoResolution());
        assertEquals("3Sec,5Sec,10Sec", camera.getAllDelayTime());
    }

    @Test
    public void deviceAttrReadFailureReachesTheObserver() throws Exception {
        // No camera answers at this address, so the read fails and the error reaches onError; the
        // test waits up to 5 s for it to arrive.
        camera.ip = "127.0.0.3"; // no camera there
        AtomicReference<Throwable> error = new AtomicReference<>();
        camera.getDeviceAttr(new Common.DeviceAttr(), new BaseCameraDeviceObserver() {
            public void onCompleted() { }
            public void onError(Throwable e) { error.set(e); }
        });
        await("onError", () -> error.get() != null, 5000);
    }

    @Test
    public void batteryAndSdCardInfo() {
        stub.setBattery(55, true);
        assertEquals(0, camera.getBatteryInfo());
        assertEquals(55, camera.batteryInfo.capactiy);
        assertTrue(camera.batteryInfo.bCharging);

        assertEquals(0, camera.getSdCardInfo());
        assertEquals(0, camera.sdCardInfo.sdState);
        assertEquals(CameraStub.SD_TOTAL_MB, camera.sdCardInfo.total);
        // The free space is the stub's total less its base usage.
        assertEquals(CameraStub.SD_TOTAL_MB - CameraStub.SD_BASE_USED_MB, camera.sdCardInfo.free);
        assertTrue(camera.sdCardInfo.remain > 0);

        stub.setSdCard(false);
        assertEquals(0, camera.getSdCardInfo());
        // With the card removed, the call still returns 0 and reports the missing card through
        // sdState.
        assertEquals("no card", 2, camera.sdCardInfo.sdState);
    }

    @Test
    public void fileListInfoAndDelete() {
        int count = camera.getFileCount();
        List<String> names = new ArrayList<>();
        // The range 0 to count - 1 asks for every file, and the names come back in the stub's
        // order.
        assertEquals(count, camera.getFileList(0, count - 1, names));
        assertEquals(stub.fileNames(), names);

        Map<String, String> info = new TreeMap<>();
        assertEquals(0, camera.getFileInfo(names.get(1), info));
        assertEquals("5", info.get("time"));
        assertEquals(String.valueOf(stub.fileBytes(names.get(1)).length), info.get("size"));
        // The create stamp has the form yyyy/MM/dd HH:mm:ss.
        assertTrue(info.get("create").matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        assertEquals(0, camera.deleteFile(names.get(0)));
        assertEquals(count - 1, camera.getFileCount());
        // Deleting or reading a file that is already gone gives -1.
        assertEquals(-1, camera.deleteFile(names.get(0)));
        assertEquals(-1, camera.getFileInfo(names.get(0), new TreeMap<>()));
    }

    @Test
    public void formatSdCardEmptiesIt() {
        // formatSdCard accepts a null map; with no card it fails with -1.
        assertEquals(0, camera.formatSdCard(null));
        assertEquals(0, camera.getFileCount());
        stub.setSdCard(false);
        assertEquals(-1, camera.formatSdCard(new TreeMap<>()));
    }

    @Test
    public void pushBecomesTheBroadcastMessageReceiverReads() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AtomicReference<String> data = new AtomicReference<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                data.set(intent.getStringExtra("data"));
            }
        };
        // the filter PreviewActivity registers MessageReceiver with
        app.registerReceiver(receiver, new IntentFilter("com.selnelor.CAMERA_DEVICE.MESSAGE_ACTION"));
        // startCommand runs the service's start, which opens its listener; the test then polls
        // until a connection on 5678 succeeds.
        ServiceController<MessageService> service = Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
        try {
            await("listening on 5678", CameraJobsTest::listening, 5000);
            // The mode switch on the camera side leads to a pushed message, which the service
            // turns into the broadcast read below.
            assertEquals(0, camera.slowVideoMode());
            await("broadcast", () -> data.get() != null, 5000);
            JsonObject message = JsonParser.parseString(data.get()).getAsJsonObject();
            // MessageReceiver maps the pushed mode the same way
            assertEquals("SLOW_REC", camera.workModeRemote2Local.get(message.get("mode").getAsString()));

            // a peer that keeps the connection open: the message is sent on the 3 s read timeout
            data.set(null);
            try (Socket peer = new Socket("127.0.0.1", 5678)) {
                peer.getOutputStream().write("{\"mode\":\"Normal Video\"}".getBytes());
                await("broadcast with the connection open", () -> data.get() != null, 5000);
            }
        } finally {
            // The service and the receiver are released in finally, so neither the port nor the
            // receiver carries over to later tests when an assertion fails.
            service.destroy();
            app.unregisterReceiver(receiver);
        }
    }

    /**
     * A connection that succeeds means the service is accepting; the socket is closed at once by
     * try-with-resources.
     */
    private static boolean listening() {
        try (Socket ignored = new Socket("127.0.0.1", 5678)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
