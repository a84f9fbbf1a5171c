/*
 * Sends gimbal device commands through CommProtocolService and turns the asynchronous replies into
 * blocking calls. Most methods build a cmdFrame with cmd_type 0 and sender 0, pass it to
 * requestCmd with the arguments 3 and 200, and then wait on a new zero-permit Semaphore. The reply
 * handler releases that semaphore whatever the result value, after storing its outcome in a static
 * field that the method then returns. User-parameter reads and writes use command id 17, the
 * clear, record, start and status commands use id 23, and tracking uses id 16 through sendCmd
 * without waiting for a reply. The panorama flow runs clear, then a point record, then start, and
 * each step runs only if the one before it succeeded.
 */
package com.aldafen.protocol.protocol;

import android.util.Log;

import com.aldafen.protocol.device.DeviceManageService;

import java.util.Arrays;
import java.util.concurrent.Semaphore;

/**
 * 设备业务
 */

public class DeviceControl {
    private static final String TAG = "DeviceControl";
    /**
     * Used by setDeviceStatus, whose handler calls it without a null check, so it must be set
     * through setDeviceCallBack before that call.
     */
    private static Device_Call_Back device_callback;
    /**
     * Hysteresis state for gimbalTracking that persists between calls: the flag picks whether the
     * dead band grows or shrinks, and the band moves in steps of 2 between 0 and 200.
     */
    private static boolean dead_band_en = false;
    private static float dead_band = 0.0f;
    /**
     * Written by the reply handler and read after semp.acquire(); the release/acquire pair makes
     * the handler's write visible to the waiting thread.
     */
    private static CommProtocolCmd.userParamAck userParamAck;
    private static CommProtocolCmd.RotatePointAck rotatePointAck;
    /**
     * Set true by pointClear's handler when the ack status is 0, and set back to false by
     * panoramaMoving once it has been read.
     */
    private static boolean isClear;
    private static boolean isRecord;
    private static CommProtocolCmd.acaProgressPush sAcaProgressPush;

    public interface Device_Call_Back {
        /**
         * index is passed through unchanged from setDeviceStatus, so the listener can match a
         * reply to its request.
         */
        void result(CommProtocolCmd.RotatePointAck ack, int result, CommProtocolCmd.INDEX_NUMBER index);

    }

    // getUserParam and setUserParam run one at a time: they share userParamAck, and a reply is
    // matched to its request by command id only, so two at once could swap or lose their replies.
    public static synchronized CommProtocolCmd.userParamAck getUserParam(final int id_receiver, final int param_id) {
        // Cleared first so that a failed reply returns null rather than the previous call's ack.
        userParamAck = null;
        final Semaphore semp = new Semaphore(0);
        CommProtocolService service = CommProtocolService.getService();
        CommProtocol.cmdFrame cmd = new CommProtocol.cmdFrame();
        // The leading 1 with null data is the only difference in the frame from setUserParam,
        // which sends 0 and the data bytes.
        cmd.body = new CommProtocolCmd.userParam(1, param_id, null).getBytes();
        cmd.cmd_type = 0;
        cmd.cmd_id = 17;
        cmd.id_receiver = id_receiver;
        cmd.id_sender = 0;

        service.requestCmd(cmd, new CommProtocolService.cmdRequestHandler() {
            @Override
            public int handle(CommProtocol.cmdFrame ack, int result) {
                if (result == 1) {
                    userParamAck = new CommProtocolCmd.userParamAck(ack.body);
                }
                semp.release();
                return 0;
            }
        }, 3, 200);

        try {
            // Blocks until the handler runs; on interrupt the method returns whatever userParamAck
            // holds, possibly null.
            semp.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return userParamAck;
    }

    public static synchronized CommProtocolCmd.userParamAck setUserParam(final int id_receiver, final int param_id, byte data[]) {
        userParamAck = null;
        final Semaphore semp = new Semaphore(0);
        CommProtocolService service = CommProtocolService.getService();
        CommProtocol.cmdFrame cmd = new CommProtocol.cmdFrame();
        cmd.body = new CommProtocolCmd.userParam(0, param_id, data).getBytes();
        cmd.cmd_type = 0;
        cmd.cmd_id = 17;
        cmd.id_receiver = id_receiver;
        cmd.id_sender = 0;

        service.requestCmd(cmd, new CommProtocolService.cmdRequestHandler() {
            @Override
            public int handle(CommProtocol.cmdFrame ack, int result) {
                if (result == 1) {
                    userParamAck = new CommProtocolCmd.userParamAck(ack.body);
                }
                semp.release();
                return 0;
            }
        }, 3, 200);

        try {
            semp.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return userParamAck;
    }

    public static int getDeviceUsedTime(int id_receiver) {
        // Parameter 0 is read from the given receiver, and its data bytes are converted with
        // bytes_to_int; a missing ack yields 0, the same value as a zero reading.
        CommProtocolCmd.userParamAck ack = getUserParam(id_receiver, 0);

        if (ack != null) {
            return CommProtocolCmd.bytes_to_int(ack.data);
        } else {
            return 0;
        }
    }

    /**
     * While disabled, the band shrinks by 2 per call and becomes enabled once both offsets are
     * under 100. While enabled, it grows by 2 up to 200 and becomes disabled when either offset
     * exceeds 200. The band is updated before it is applied in the same call.
     */
    public static void gimbalTracking(float dx, float dy) {

        if (!dead_band_en) {
            if (dead_band > 0)
                dead_band -= 2;
            if (Math.abs(dx) < 100 && Math.abs(dy) < 100)
                dead_band_en = true;
        } else {
            if (dead_band < 200.0f)
                dead_band += 2;
            if (Math.abs(dx) > 200 || Math.abs(dy) > 200)
                dead_band_en = false;
        }

        // The band is subtracted rather than just used as a cutoff, so the output starts from 0 at
        // the edge: with a band of 50, dx 80 gives 30, dx -60 gives -10 and dx 40 gives 0.
        if (dx > dead_band) {
            dx = dx - dead_band;
        } else if (dx < -dead_band) {
            dx = dx + dead_band;
        } else {
            dx = 0;
        }

        if (dy > dead_band) {
            dy = dy - dead_band;
        } else if (dy < -dead_band) {
            dy = dy + dead_band;
        } else {
            dy = 0;
        }

        // The int cast truncates toward zero, so 30.7 becomes 30 and -10.9 becomes -10.
        CommProtocolCmd.trackingControl cmd = new CommProtocolCmd.trackingControl((int) dx, (int) dy);
        CommProtocol.cmdFrame frame = new CommProtocol.cmdFrame();
        frame.body = cmd.getBytes();
        frame.cmd_type = 0;
        frame.cmd_id = 16;
        frame.id_sender = 0;
        frame.id_receiver = 1;

        // Sent once with no reply handler, always to receiver 1.
        CommProtocolService.getService().sendCmd(frame);
    }

    public static CommProtocolCmd.RotatePointAck panoramaStart(int euler_pitch, int euler_yaw, int rotate_speed) {
        // Returns null if the clear or the point record fails; otherwise it returns movingStart's
        // ack, which is itself null when no successful reply came.
        if (panoramaMoving(euler_pitch, euler_yaw, rotate_speed)) {
            isRecord = false;//重置
            return movingStart();
        } else {
            return null;
        }
    }


    /**
     * 记录点
     *
     * @param euler_pitch  俯仰角
     * @param euler_yaw    偏航角
     * @param rotate_speed 角速度
     */
    public static boolean panoramaMoving(int euler_pitch, int euler_yaw, int rotate_speed) {
        // A clear must succeed before the single point is recorded with index -1.
        if (pointClear()) {
            isClear = false;
            return movingPointRecord(euler_pitch, euler_yaw, rotate_speed, 0, -1);
        } else {
            return false;
        }
    }

    /**
     * 延时拍摄
     */
    public static CommProtocolCmd.RotatePointAck timelpaseStart() {
        // Unlike panoramaStart, this sends the start command with no clear or record step before
        // it.
        isRecord = false;
        return movingStart();
    }

    public static void timelapseMoving(int rotate_speed, int delay_time, int index) {
        // Index -1 would take the mode-5 path with pitch and yaw 0.
        movingPointRecord(0, 0, rotate_speed, delay_time, index);
    }

    public static boolean pointClear() {
        final Semaphore semp = new Semaphore(0);
        Log.i("panotest", "clear");

        // Mode 3 with no other fields; success requires a reply with result 1 and an ack status of
        // 0.
        CommProtocolCmd.RotatePointCustom rotatePointCustom = new CommProtocolCmd.RotatePointCustom(3);
        CommProtocol.cmdFrame cmd = new CommProtocol.cmdFrame();
        cmd.body = rotatePointCustom.getBytes();
        cmd.cmd_type = 0;
        cmd.cmd_id = 23;
        cmd.id_sender = 0;
        cmd.id_receiver = 1;

        CommProtocolService.cmdRequestHandler cmdRequestHandler = new CommProtocolService.cmdRequestHandler() {
            @Override
            public int handle(CommProtocol.cmdFrame ack, int status) {
                if (status == 1) {
                    CommProtocolCmd.RotatePointAck ackdata = new CommProtocolCmd.RotatePointAck(ack.body);
                    if (ackdata.status == 0) {
                        isClear = true;
                        Log.i("panotest", "clearok");
                    }
                } else {
                    Log.i("panotest", "clearfail  " + status);
                }
                semp.release();
                return 0;
            }
        };
        CommProtocolService.getService().requestCmd(cmd, cmdRequestHandler, 3, 200);
        try {
            semp.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return isClear;
    }

    private static boolean movingPointRecord(int euler_pitch, int euler_yaw, int rotate_speed, int delay_time, int index) {
        Log.i("movingPointRecord","euler_pitch:"+euler_pitch+"/euler_yaw:"+euler_yaw+"/rotate_speed:"+rotate_speed+"/delay_time:"+delay_time+"/index:"+index);
        // Reset so that a failed record returns false, not an earlier record's success.
        isRecord = false;
        final Semaphore semp = new Semaphore(0);

        Log.i("panotest", "moving");
        CommProtocolCmd.RotatePointCustom rotatePointCustom;
        // Any index other than -1 selects mode 4, carrying speed, delay and index but not pitch or
        // yaw. Index -1 selects mode 5, carrying pitch, yaw and speed plus two zero fields.
        if (index != -1){
            rotatePointCustom = new CommProtocolCmd.RotatePointCustom(4, rotate_speed, delay_time, index);
        }else {
            rotatePointCustom = new CommProtocolCmd.RotatePointCustom(5, euler_pitch, euler_yaw, rotate_speed, 0, 0);
        }
        CommProtocol.cmdFrame cmd = new CommProtocol.cmdFrame();
        cmd.body = rotatePointCustom.getBytes();
        // Logs a second encoding of the same command; it has no effect on the frame that is sent.
        Log.d("lllllllll", Arrays.toString(rotatePointCustom.getBytes()));
        cmd.cmd_type = 0;
        cmd.cmd_id = 23;
        cmd.id_sender = 0;
        cmd.id_receiver = 1;

        CommProtocolService.cmdRequestHandler cmdRequestHandler = new CommProtocolService.cmdRequestHandler() {
            @Override
            public int handle(CommProtocol.cmdFrame ack, int status) {
                if (status == 1) {
                    CommProtocolCmd.RotatePointAck ackdata = new CommProtocolCmd.RotatePointAck(ack.body);
                    if (ackdata.status == 0) {
                        Log.i("panotest", "movingok");

                        // The flag is only set here when a reply arrives with result 1 and an ack
                        // status of 0.
                        isRecord = true;
                    }
                } else {
                    Log.i("panotest", String.valueOf(status));
                }
                semp.release();
                return 0;
            }
        };
        CommProtocolService.getService().requestCmd(cmd, cmdRequestHandler, 3, 200);
        try {
            semp.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return isRecord;
    }

    private static CommProtocolCmd.RotatePointAck movingStart() {
        // Reset so that a failed reply returns null instead of an earlier start's ack.
        rotatePointAck = null;
        final Semaphore semp = new Semaphore(0);
        Log.i("panotest", "start");

        CommProtocolCmd.RotatePointCustom rotatePointCustom = new CommProtocolCmd.RotatePointCustom(1);
        CommProtocol.cmdFrame cmd = new CommProtocol.cmdFrame();
        cmd.body = rotatePointCustom.getBytes();
        cmd.cmd_type = 0;
        cmd.cmd_id = 23;
        cmd.id_sender = 0;
        cmd.id_receiver = 1;

        CommProtocolService.cmdRequestHandler cmdRequestHandler = new CommProtocolService.cmdRequestHandler() {
            @Override
            public int handle(CommProtocol.cmdFrame ack, int status) {

                if (status == 1) {
                    // The ack status is not checked here, so a non-null result can still carry a
                    // nonzero status for the caller to inspect.
                    rotatePointAck = new CommProtocolCmd.RotatePointAck(ack.body);
                }
                semp.release();
                return 0;
            }
        };
        CommProtocolService.getService().requestCmd(cmd, cmdRequestHandler, 3, 200);

        try {
            semp.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return rotatePointAck;
    }

    /**
     * Returns 0 on success, 1 when there is no ack or its status is nonzero, and 2 when the device
     * is not connected. value is cut to one byte, so 300 is sent as 44.
     */
    public static int setGimbalParam(int value, int param) {
        if (DeviceManageService.getService().isConnected()) {
            CommProtocolCmd.userParamAck ack = DeviceControl.setUserParam(1, param, new byte[]{(byte) value});

            if (ack == null || ack.status != 0) {
                return 1;
            } else {
                return 0;
            }
        } else {
            return 2;
        }
    }

    /**
     * A single static listener, replaced by each call and shared by all setDeviceStatus requests.
     */
    public static void setDeviceCallBack(Device_Call_Back device_callback) {
        DeviceControl.device_callback = device_callback;
    }

    /**
     * Blocks until the reply is handled. The callback always runs before this method returns, with
     * result 1 and the parsed ack, or result 0 and null.
     */
    public static void setDeviceStatus(CommProtocolCmd.CMD_TO_DEVICE cmd_to_device, final CommProtocolCmd.INDEX_NUMBER index) {
        final Semaphore semp = new Semaphore(0);
        // The enum's numeric value is sent as the RotatePointCustom mode, in the same frame layout
        // as the clear and start commands.
        CommProtocolCmd.RotatePointCustom rotatePointCustom = new CommProtocolCmd.RotatePointCustom(cmd_to_device.getValue());
        CommProtocol.cmdFrame cmd = new CommProtocol.cmdFrame();
        cmd.body = rotatePointCustom.getBytes();
        cmd.cmd_type = 0;
        cmd.cmd_id = 23;
        cmd.id_sender = 0;
        cmd.id_receiver = 1;

        CommProtocolService.cmdRequestHandler cmdRequestHandler = new CommProtocolService.cmdRequestHandler() {
            @Override
            public int handle(CommProtocol.cmdFrame ack, int result) {
                if (result == 1) {
                    CommProtocolCmd.RotatePointAck ackdata = new CommProtocolCmd.RotatePointAck(ack.body);
                    device_callback.result(ackdata, 1, index);
                } else {
                    device_callback.result(null, 0, index);
                }
                semp.release();
                return 0;
            }
        };
        CommProtocolService.getService().requestCmd(cmd, cmdRequestHandler, 3, 200);
        try {
            semp.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
