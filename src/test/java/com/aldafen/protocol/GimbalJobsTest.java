/*
 * Drives the gimbal features end to end through Pocket, DeviceControl, DeviceUpgradeService and
 * DeviceManageService under Robolectric, with GimbalStub playing the gimbal. Before each test,
 * GimbalLink.up links the app side to the stub. A test then acts through the app API and checks
 * the stub's state or the values read back, polling with await and a timeout wherever replies
 * arrive asynchronously. Pocket is a shared singleton, so tests read the current modes before
 * changing them, rather than assuming defaults.
 */
package com.aldafen.protocol;

import android.app.Application;

import com.aldafen.protocol.device.DeviceManageService;
import com.aldafen.protocol.device.DeviceUpgradeService;
import com.aldafen.protocol.device.Pocket;
import com.aldafen.protocol.protocol.CommProtocolCmd;
import com.aldafen.protocol.protocol.DeviceControl;
import com.aldafen.stub.GimbalStub;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import static com.aldafen.protocol.GimbalLink.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The gimbal jobs through Pocket, DeviceUpgradeService, DeviceManageService and the protocol service, against GimbalStub. */
// The gimbal layer needs no app start: a plain Application keeps MyApplication's start-up out.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GimbalJobsTest {
    /**
     * Holds the firmware files for the upgrade tests and is deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The gimbal side returned by GimbalLink.up; tests read its parameters and its last received
     * image.
     */
    private GimbalStub stub;
    private final Pocket pocket = Pocket.getInstance();

    @Before
    public void link() throws Exception {
        stub = GimbalLink.up();
    }

    @Test
    public void lockSportAndFpvAreSetThenReadBack() throws Exception {
        // Picks the mode that is not currently set, so a successful set is always a visible
        // change.
        int lock = pocket.pullLockMode() == Pocket.LockMode.H_F ? Pocket.LockMode.ALL_FOLLOW : Pocket.LockMode.H_F;
        pocket.setRemoteLockMode(lock);
        // Waits up to 3 s for getLockMode to show the new mode, then requires a fresh pullLockMode
        // to agree.
        await("lock mode set", () -> pocket.getLockMode() == lock, 3000);
        assertEquals(lock, pocket.pullLockMode());

        // 1 - x swaps 0 and 1, again forcing a change.
        int sport = 1 - pocket.pullSportMode();
        pocket.setRemoteSportMode(sport);
        await("sport mode set", () -> pocket.getSportMode() == sport, 3000);
        assertEquals(sport, pocket.pullSportMode());

        int fpv = 1 - pocket.pullFpv();
        pocket.setRemoteFpv(fpv);
        await("fpv set", () -> pocket.getFpv() == fpv, 3000);
        assertEquals(fpv, pocket.pullFpv());
    }

    @Test
    public void readsFromTwoThreadsAtOnceEachGetTheirOwnParameter() throws Exception {
        int sport = 1 - pocket.pullLockMode(); // lock and sport differ, so a swapped reply shows
        pocket.pullSportMode();
        pocket.setRemoteSportMode(sport);
        // Ensures the gimbal holds the chosen sport value before the concurrent reads begin.
        await("sport mode set", () -> pocket.pullSportMode() == sport, 3000);
        int lock = pocket.pullLockMode();
        List<Integer> wrong = Collections.synchronizedList(new ArrayList<>());
        // One thread reads the sport mode 50 times while the main thread reads the lock mode 50
        // times; any read that returns the other value, or none, records its index.
        Thread poll = new Thread(() -> { for (int i = 0; i < 50; i++) if (pocket.pullSportMode() != sport) wrong.add(i); });
        poll.start();
        for (int i = 0; i < 50; i++) if (pocket.pullLockMode() != lock) wrong.add(i);
        poll.join();
        // An empty list means each reader always got its own parameter.
        assertEquals("reads given another's reply or none", Collections.emptyList(), wrong);
    }

    @Test
    public void centreAndRollReachTheGimbal() throws Exception {
        pocket.center();
        // Centre is awaited until the stub's first parameter byte reads 3.
        await("centre", () -> stub.param(CommProtocolCmd.USER_PARAM_INDEX_RETURN_CENTER)[0] == 3, 3000);
        pocket.roll();
        // The roll result is checked at once, with no wait.
        assertEquals(7, stub.param(CommProtocolCmd.USER_PARAM_INDEX_RETURN_CENTER)[0]);
    }

    @Test
    public void calibrationReportsProgressToDone() throws Exception {
        List<CommProtocolCmd.acaProgressPush> pushes = new ArrayList<>();
        Recorder<CommProtocolCmd.acaProgressPush> rec = new Recorder<>(pushes);
        // The recorder collects every progress push until completion or error.
        pocket.calibrationYuntai(rec);
        await("calibration done", () -> rec.done, 5000);
        CommProtocolCmd.acaProgressPush last = pushes.get(pushes.size() - 1);
        assertEquals(CommProtocolCmd.ACA_STATUS_SUCCESS, last.status);
        assertEquals(100, last.progress);
        // Progress must never go down from one push to the next.
        for (int i = 1; i < pushes.size(); i++) assertFalse(pushes.get(i).progress < pushes.get(i - 1).progress);
    }

    @Test
    public void deviceStatusGivesTheGimbalFirmwareVersion() throws Exception {
        List<String> versions = new ArrayList<>();
        Recorder<String> rec = new Recorder<>(versions);
        pocket.obtainDeviceStatus(rec);
        await("status", () -> rec.done, 3000);
        // Exactly one value, the stub's firmware version as String.valueOf renders it.
        assertEquals(Arrays.asList(String.valueOf(GimbalStub.FIRMWARE_APP)), versions);
    }

    @Test
    public void panoramaRecordsItsPointThenStarts() {
        // Called without await; the returned ack must carry the start command and status 0.
        CommProtocolCmd.RotatePointAck ack = DeviceControl.panoramaStart(10, 20, 30);
        assertEquals(CommProtocolCmd.CMD_ROTATE_POINTS_START, ack.cmd);
        assertEquals(0, ack.status);
    }

    @Test
    public void upgradeSendsTheFirmwareWhole() throws Exception {
        // 64 leading bytes plus a 1000-byte body; the fixed seed makes the content the same on
        // every run.
        byte[] file = new byte[64 + 1000];
        new Random(7).nextBytes(file);
        File fw = tmp.newFile("gimbal.bin");
        Files.write(fw.toPath(), file);
        List<DeviceUpgradeService.upgradeStep> steps = new ArrayList<>();
        DeviceUpgradeService upgrade = new DeviceUpgradeService();
        upgrade.setEventHandler(new DeviceUpgradeService.eventHandler() {
            @Override
            public void statusReport(DeviceUpgradeService.upgradeStep step, int progress) {
                synchronized (steps) {
                    steps.add(step);
                }
            }
        });
        upgrade.startUpgrade(1, fw.getPath());
        await("upgrade ends", () -> {
            synchronized (steps) {
                // UPGAREDE_IDLE marks the end of the upgrade; the wait allows up to 20 s.
                return steps.contains(DeviceUpgradeService.upgradeStep.UPGAREDE_IDLE);
            }
        }, 20_000);
        assertFalse(steps.toString(), steps.contains(DeviceUpgradeService.upgradeStep.UPGRADE_STEP_ERR));
        // The stub must have received the file from byte 64 on, exactly.
        assertArrayEquals(Arrays.copyOfRange(file, 64, file.length), stub.lastImage());
    }

    @Test
    public void upgradeStartedAgainRightAfterAFailureRunsAloneToTheEnd() throws Exception {
        byte[] file = new byte[64 + 300];
        new Random(9).nextBytes(file);
        File fw = tmp.newFile("retry.bin");
        Files.write(fw.toPath(), file);
        List<DeviceUpgradeService.upgradeStep> steps = Collections.synchronizedList(new ArrayList<>());
        DeviceUpgradeService upgrade = new DeviceUpgradeService();
        upgrade.setEventHandler(new DeviceUpgradeService.eventHandler() {
            @Override
            public void statusReport(DeviceUpgradeService.upgradeStep step, int progress) {
                steps.add(step);
                // Restarts the upgrade from inside the error report, with the real file this time.
                if (step == DeviceUpgradeService.upgradeStep.UPGRADE_STEP_ERR) upgrade.startUpgrade(1, fw.getPath());
            }
        });
        // A file that does not exist makes the first run fail and triggers the restart.
        upgrade.startUpgrade(1, new File(tmp.getRoot(), "missing.bin").getPath());
        await("retry ends", () -> steps.contains(DeviceUpgradeService.upgradeStep.UPGAREDE_IDLE), 30_000);
        // Extra time, so that a second end report from the failed run would show up.
        Thread.sleep(300);
        synchronized (steps) {
            // Exactly one run may reach the end.
            assertEquals(steps.toString(), 1, Collections.frequency(steps, DeviceUpgradeService.upgradeStep.UPGAREDE_IDLE));
        }
        assertArrayEquals(Arrays.copyOfRange(file, 64, file.length), stub.lastImage());
    }

    @Test
    public void serviceStartedAgainAfterDestroyLinksUpAlone() throws Exception {
        DeviceManageService old = DeviceManageService.getService();
        // Counted before destroy, so the old service's write thread can be seen to end.
        long writers = writeThreads();
        old.onDestroy();
        // Robolectric builds and creates a second service in place of the destroyed one.
        DeviceManageService again = Robolectric.buildService(DeviceManageService.class).create().get();
        await("new service linked", () -> DeviceManageService.getService() == again && again.isConnected(), 10_000);
        await("old write thread ends", () -> writeThreads() == writers, 3000);
        Thread.sleep(1500); // a reconnect comes 1 s after a failure report
        // The destroyed service must stay disconnected after the reconnect delay.
        assertFalse("the destroyed service linked again", old.isConnected());
    }

    /**
     * Counts live threads by class name, matching the nested WriteThread class.
     */
    private static long writeThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().endsWith("SocketService$WriteThread")).count();
    }

    /**
     * An Observer that stores each onNext value and sets done on completion or error. done is
     * volatile because await polls it from another thread.
     */
    private static class Recorder<T> implements Observer<T> {
        private final List<T> values;
        volatile boolean done;

        Recorder(List<T> values) {
            this.values = values;
        }

        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onNext(T t) {
            values.add(t);
        }

        @Override
        public void onError(Throwable e) {
            // An error also ends the wait, so the assertions that follow report it.
            done = true;
        }

        @Override
        public void onComplete() {
            done = true;
        }
    }
}
