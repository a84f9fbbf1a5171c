/*
 * Keeps a process-wide cached copy of three device user parameters (lock mode, sport mode and FPV)
 * and tells registered listeners when a cached value changes. The pull methods read a parameter
 * with DeviceControl.getUserParam on the calling thread, check the ack and update the cache only
 * when the value differs. The setRemote methods and center write with DeviceControl.setUserParam
 * on a shared cached thread pool, and the setRemote methods then update the cache. Calibration and
 * status requests are wrapped in RxJava Observables that run on the io scheduler and deliver to
 * the observer on the Android main thread.
 */
package com.aldafen.protocol.device;

import android.util.Log;

import com.aldafen.protocol.protocol.CommProtocol;
import com.aldafen.protocol.protocol.CommProtocolCmd;
import com.aldafen.protocol.protocol.CommProtocolCmd.acaProgressPush;
import com.aldafen.protocol.protocol.CommProtocolCmd.statusRequestAck;
import com.aldafen.protocol.protocol.CommProtocolCmd.userParamAck;
import com.aldafen.protocol.protocol.CommProtocolCommon;
import com.aldafen.protocol.protocol.CommProtocolService;
import com.aldafen.protocol.protocol.DeviceControl;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static com.aldafen.protocol.protocol.CommProtocolCmd.int_to_bytes;

public class Pocket {
    private final static String TAG = "Pocket";

    /**
     * Shared by every instance; each remote write runs as its own task, so two quick set calls may
     * reach the device in either order.
     */
    private final static ExecutorService executorService = Executors.newCachedThreadPool();
    public static int yaw = 0;
    public static int pitch = 0;
    private static Pocket pocket = null;
    /**
     * Cached values start as ALL_Lock, SENSITIVE and DISABLE until a pull or set replaces them.
     */
    private int lockMode = LockMode.ALL_Lock;
    private int sportMode = SportMode.SENSITIVE;
    private int fpv = FPV.DISABLE;
    private ArrayList<FpvChangeListener> fpvChangeListeners = new ArrayList<>();
    private ArrayList<SportModeChangeListener> sportModeChangeListeners = new ArrayList<>();
    private ArrayList<LockModeChangeListener> lockModeChangeListeners = new ArrayList<>();

    /**
     * Double-checked locking: the unsynchronized check skips the lock once the instance exists,
     * and the second check inside the lock stops two racing threads from each creating one.
     */
    public static Pocket getInstance() {
        if (pocket == null) {
            synchronized (Pocket.class) {
                if (pocket == null) {
                    pocket = new Pocket();
                }
            }
        }
        return pocket;
    }

    /**
     * Listeners run synchronously on the caller's thread: a pool thread when reached from
     * setRemoteFpv or setRemoteLockMode, the calling thread when reached from pullFpv.
     */
    private void setFpv(int mode) {
        fpv = mode;
        for (FpvChangeListener fpvChangeListener : fpvChangeListeners) {
            fpvChangeListener.onFpvChanged(mode);
        }
    }

    private void setSportMode(int mode) {
        sportMode = mode;
        for (SportModeChangeListener sportModeChangeListener : sportModeChangeListeners) {
            sportModeChangeListener.onSportModeChange(mode);
        }
    }

    private void setLockMode(int mode) {
        lockMode = mode;
        for (LockModeChangeListener lockModeChangeListener : lockModeChangeListeners) {
            lockModeChangeListener.onLockModeChanged(mode);
        }
    }

    public int getLockMode() {
        return lockMode;
    }

    public int getSportMode() {
        return sportMode;
    }

    public int getFpv() {
        return fpv;
    }

    public void addFpvListener(FpvChangeListener fpvChangeListener) {
        fpvChangeListeners.add(fpvChangeListener);
    }

    public void addSportModeListener(SportModeChangeListener listener) {
        sportModeChangeListeners.add(listener);
    }

    public void addLockModeListener(LockModeChangeListener listener) {
        lockModeChangeListeners.add(listener);
    }

    /**
     * Blocks on the device request, so call it off the main thread. Returns -1 when checkAck
     * rejects the ack, otherwise the first data byte; listeners fire only when that byte differs
     * from the cache.
     */
    public int pullLockMode() {
        userParamAck lockModeAck = DeviceControl.getUserParam((byte) 1, (byte) 0x01);
        if (!checkAck(lockModeAck)) return -1;
        if (lockModeAck.data[0] != lockMode) {
            setLockMode(lockModeAck.data[0]);
        }
        return lockModeAck.data[0];
    }

    /**
     * Unlike the other setters this always writes, even for the cached mode, and afterwards resets
     * the cached FPV to DISABLE and notifies FPV listeners without writing FPV to the device.
     */
    public void setRemoteLockMode(int mode) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                DeviceControl.setUserParam((byte) 1, (byte) 0x01, int_to_bytes(mode));
                setLockMode(mode);
                setFpv(FPV.DISABLE);
            }
        });
    }

    public int pullSportMode() {
        userParamAck sportModeAck = DeviceControl.getUserParam((byte) 1, (byte) 0x0D);
        if (!checkAck(sportModeAck)) return -1;
        if (sportModeAck.data[0] != sportMode) {
            setSportMode(sportModeAck.data[0]);
        }
        return sportModeAck.data[0];
    }

    public void setRemoteSportMode(int mode) {
        // The check uses the cache, so if the device changed on its own, call pullSportMode first
        // or a write of the cached value is skipped.
        if (getSportMode() == mode) return;
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                DeviceControl.setUserParam((byte) 1, (byte) 0x0D, int_to_bytes(mode));
                setSportMode(mode);
            }
        });
    }

    public int pullFpv() {
        userParamAck fpvModeAck = DeviceControl.getUserParam((byte) 1, (byte) 0x0E);
        if (!checkAck(fpvModeAck)) return -1;
        if (fpvModeAck.data[0] != fpv) {
            setFpv(fpvModeAck.data[0]);
        }
        return fpvModeAck.data[0];
    }

    public void setRemoteFpv(int mode) {
        if (getFpv() == mode) return;
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                DeviceControl.setUserParam((byte) 1, (byte) 0x0E, int_to_bytes(mode));
                setFpv(mode);
            }
        });
    }

    /**
     * Writes value 3 to parameter 0x0F; roll writes 7 to the same parameter.
     */
    public void center() {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                DeviceControl.setUserParam((byte) 1, (byte) 0x0F, int_to_bytes(3));
            }
        });
    }

    /**
     * Sends a write of 0 to parameter 0x05, then registers a handler for command 0x16/0x00; each
     * frame it receives is decoded into an acaProgressPush and emitted, and a status of 2 or 3
     * completes the stream.
     */
    public void calibrationYuntai(Observer<CommProtocolCmd.acaProgressPush> observer) {
        Observable.create(new ObservableOnSubscribe<acaProgressPush>() {
            @Override
            public void subscribe(ObservableEmitter<acaProgressPush> e) throws Exception {
                DeviceControl.setUserParam((byte) 1, (byte) 0x05, int_to_bytes(0));
                CommProtocolService.getService().addCmdHandler(new CommProtocolService.cmdHandler((byte) 0x16, (byte) 0x00) {

                    @Override
                    public int handler(CommProtocol.cmdFrame rframe) {
                        acaProgressPush push = new acaProgressPush(rframe.body);
                        e.onNext(push);
                        if (push.status == 2 || push.status == 3) {
                            e.onComplete();
                        }
                        // The push status is passed back as the handler's result.
                        return push.status;
                    }

                });
            }
        }).subscribeOn(Schedulers.io())               // 被观察者在io线程进行处理
                .observeOn(AndroidSchedulers.mainThread()) // 观察者在主线程中进行处理
                .subscribe(observer);
    }

    public void obtainDeviceStatus(final Observer<String> observer) {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                // A null ack ends the stream with onComplete and no onNext, so observers must
                // handle an empty result.
                statusRequestAck stateAck = CommProtocolCommon.getDeviceStatus((byte) 1, (byte) 0x03, 200);
                if (null != stateAck) {
                    Log.d(TAG, stateAck.firmware_app + "");
                    emitter.onNext(String.valueOf(stateAck.firmware_app));
                }
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())               // 被观察者在io线程进行处理
                .observeOn(AndroidSchedulers.mainThread()) // 观察者在主线程中进行处理
                .subscribe(observer);
    }

    /**
     * Unlike center, this write runs on the calling thread.
     */
    public void roll() {
        DeviceControl.setUserParam((byte) 1, (byte) 0x0F, int_to_bytes(7));
    }

    /**
     * Passing here guarantees data[0] exists, so the pull methods can index it without further
     * checks.
     */
    private boolean checkAck(userParamAck ack) {
        if (ack == null || ack.status != 0 || ack.data == null || ack.data.length <= 0)
            return false;
        return true;
    }

    /**
     * Values the device uses for FPV; the cached fpv field and FpvChangeListener carry these.
     */
    public @interface FPV {
        int DISABLE = 0x00;

        int ENABLE = 0x01;
    }

    public @interface SportMode {
        int SOFT = 0x00;

        int SENSITIVE = 0x01;
    }

    /**
     * Values for the lock parameter (0x01); pullLockMode passes the device byte through unchecked,
     * so a listener may also see other values.
     */
    public @interface LockMode {
        int ALL_Lock = 0x00;

        int H_F = 0x01;

        int ALL_FOLLOW = 0x02;
    }

    public interface LockModeChangeListener {
        void onLockModeChanged(int mode);
    }

    public interface FpvChangeListener {
        void onFpvChanged(int mode);
    }

    public interface SportModeChangeListener {
        void onSportModeChange(int mode);
    }
}
