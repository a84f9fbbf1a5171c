package com.aldafen.protocol;

import android.os.Looper;

import com.aldafen.protocol.device.DeviceManageService;
import com.aldafen.stub.GimbalStub;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the gimbal stand-in and DeviceManageService once, linked over loopback. */
final class GimbalLink {
    private GimbalLink() {
    }

    static GimbalStub up() throws Exception {
        GimbalStub stub = GimbalStub.start();
        if (DeviceManageService.getService() == null) {
            System.setProperty("pocket.gimbal.host", "127.0.0.1");
            Robolectric.buildService(DeviceManageService.class).create();
        }
        await("link up", () -> DeviceManageService.getService().isConnected(), 10_000);
        return stub;
    }

    /** Polls cond (running main-looper tasks between polls) until it holds or the time is up. */
    static void await(String what, BooleanSupplier cond, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(what, cond.getAsBoolean());
    }
}
