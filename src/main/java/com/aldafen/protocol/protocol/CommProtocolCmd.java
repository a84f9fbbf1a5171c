/*
 * Defines the numeric codes of a roll, pitch and yaw device link: device ids, command codes,
 * parameter indices and status values. It also holds little-endian byte helpers and small message
 * classes built on those codes. Outgoing message classes keep the values passed to their
 * constructors and build a new byte array on each getBytes call. Incoming message classes decode a
 * received payload once, in their constructor, into public fields. Every multi-byte field is
 * written and read least significant byte first. The parsers index the array directly, so a
 * payload shorter than the offsets they read throws ArrayIndexOutOfBoundsException.
 */
package com.aldafen.protocol.protocol;

import android.util.Log;

public class CommProtocolCmd {
    public static final String DEFAULT_IP = "192.168.0.1";
    public static final int DEFAULT_PORT = 12345;

    public static final int DECODER_CMD_TYPE_REQ = 0;
    public static final int DECODER_CMD_TYPE_ACK = 1;

    public static final int GIMBAL_MODE_LOCK_ALL = 0;
    public static final int GIMBAL_MODE_LOCK_PITCH = 1;
    public static final int GIMBAL_MODE_FOLLOW = 2;

    public static final int ZOOM_NONE = 0;
    public static final int ZOOM_ADD = 1;
    public static final int ZOOM_ABSOLUTE = 2;

    public static final int CAMERA_SWAP_NONE = 0;
    public static final int CAMERA_SWAP_SINGLE = 1;
    public static final int CAMERA_SWAP_ABSOLUTE = 2;

    public static final int PHOTO_BUTTON_NONE = 0;
    public static final int PHOTO_BUTTON = 1;
    public static final int PHOTO_RECORD_BUTTON = 2;


    public static final int USER_PARAM_STATUS_OK = 0;
    public static final int USER_PARAM_STATUS_BUSY = 1;
    public static final int USER_PARAM_STATUS_NOT_SUPPORT = 2;
    public static final int USER_PARAM_STATUS_ERROR = 4;

    /**
     * Some indices share a value: SPORT_MODE and BLE_NAME are both 0x0D, and DEVICE_INDEX and
     * FIX_BY_HAND_EN are both 0x0E. A received param_index of 0x0D therefore matches both names,
     * and the byte alone does not tell them apart.
     */
    public static final int USER_PARAM_INDEX_DEVICE_USED_TIME = 0X00;
    public static final int USER_PARAM_INDEX_WORKING_MODE = 0X01;
    public static final int USER_PARAM_INDEX_FOLLOW_SPEED_MAX_PITCH = 0X02;
    public static final int USER_PARAM_INDEX_FOLLOW_SPEED_MAX_YAW = 0X03;
    public static final int USER_PARAM_INDEX_ROLL_ADJUST = 0X04;
    public static final int USER_PARAM_INDEX_IMU_CALIBRATION = 0X05;
    public static final int USER_PARAM_INDEX_JOYSTICK_SPEED_PITCH = 0X06;
    public static final int USER_PARAM_INDEX_JOYSTICK_SPEED_YAW = 0X07;
    public static final int USER_PARAM_INDEX_JOYSTICK_INV_PITCH = 0X08;
    public static final int USER_PARAM_INDEX_JOYSTICK_INV_YAW = 0X09;
    public static final int USER_PARAM_INDEX_JOYSTICK_CONTROL_MODE = 0X0A;
    public static final int USER_PARAM_INDEX_PARAM_RESTORE = 0X0B;
    public static final int USER_PARAM_INDEX_GPM_STUDY = 0X0C;
    public static final int USER_PARAM_INDEX_SPORT_MODE = 0X0D;
    public static final int USER_PARAM_INDEX_BLE_NAME = 0X0D;
    public static final int USER_PARAM_INDEX_DEVICE_INDEX = 0X0E;
    public static final int USER_PARAM_INDEX_FIX_BY_HAND_EN = 0X0E;
    public static final int USER_PARAM_INDEX_RETURN_CENTER = 0X0F;

    public static final int PROTOCOL_ID_APP = 0;
    public static final int PROTOCOL_ID_IMU = 1;
    public static final int PROTOCOL_ID_MOTOR1 = 2;
    public static final int PROTOCOL_ID_MOTOR2 = 3;
    public static final int PROTOCOL_ID_MOTOR3 = 4;

    public static final int PROTOCOL_ID_BLE = 6;
    public static final int PROTOCOL_ID_NONE = 15;

    public static final int PROTOCOL_CMD_STATUS = 0X04;
    public static final int PROTOCOL_CMD_ENTER_UPGRADE = 0X05;
    public static final int PROTOCOL_CMD_FIRMWARE_TRANSMIT_START = 0X06;
    public static final int PROTOCOL_CMD_FIRMWARE_TRANSMIT = 0X07;
    public static final int PROTOCOL_CMD_FIRMWARE_TRANSMIT_END = 0X08;
    public static final int PROTOCOL_CMD_EXIT_UPGRADE = 0X09;
    public static final int PROTOCOL_CMD_CUSTOM_CONTROL = 0X0C;
    public static final int PROTOCOL_CMD_JOYSTICK_CONTROL = 0X0B;
    public static final int PROTOCOL_CMD_POWER_CONTROL = 0X0D;
    public static final int PROTOCOL_CMD_GIMBAL_PUSH = 0X0E;
    public static final int PROTOCOL_CMD_FACTORY = 0X0F;
    public static final int PROTOCOL_CMD_TRACKING = 0X10;
    public static final int PROTOCOL_CMD_USER_PARAM = 0X11;
    public static final int PROTOCOL_CMD_ROTATE_POINTS = 0X17;
    public static final int PROTOCOL_CMD_APP_PUSH = 0X13;
    public static final int PROTOCOL_CMD_HEAT_BEAT = 0X14;
    public static final int PROTOCOL_CMD_CAR_APP_PUSH = 0X15;
    public static final int PROTOCOL_CMD_ACA_PROGRESS_PUSH = 0X16;
    public static final int PROTOCOL_CMD_BEEP_CONTROL = 0X12;

    /**
     * These values are written to byte 4 of factoryControl.getBytes, where the motor-test
     * constructors set MOTORTEST (0x07).
     */
    public static final int PROTOCOL_CMD_FACTORY_CONTROL_CMD_TYPE_NONE = 0;
    public static final int PROTOCOL_CMD_FACTORY_CONTROL_CMD_TYPE_ACC_ROLL_OFFSET = 0X01;
    public static final int PROTOCOL_CMD_FACTORY_CONTROL_CMD_TYPE_MOTORTEST = 0X07;

    /**
     * These sub-command codes are the first byte of every RotatePointCustom payload. CMD_TO_DEVICE
     * repeats values 1 to 5. PUSH (0) has no case in RotatePointCustom.getBytes, so it produces an
     * empty array.
     */
    public static final int CMD_ROTATE_POINTS_PUSH = 0X0;
    public static final int CMD_ROTATE_POINTS_START = 0X1;
    public static final int CMD_ROTATE_POINTS_STOP = 0X2;
    public static final int CMD_ROTATE_POINTS_CLEAR = 0X3;
    public static final int CMD_ROTATE_POINTS_RECORD = 0X4;
    public static final int CMD_ROTATE_POINTS_RECORD_CUSTOM = 0X5;

    /**
     * All four values fit in two bits, which matches the 0x03 mask that acaProgressPush applies to
     * its status byte.
     */
    public static final int ACA_STATUS_START = 0X0;
    public static final int ACA_STATUS_WORKING = 0X1;
    public static final int ACA_STATUS_SUCCESS = 0X2;
    public static final int ACA_STATUS_FAILD = 0X3;

    public static final int ROTATE_POINTS_STATUS_REPORT_START=0X00;
    public static final int ROTATE_POINTS_STATUS_REPORT_WORKING=0X01;
    public static final int ROTATE_POINTS_STATUS_REPORT_SUCCESS=0X02;
    public static final int ROTATE_POINTS_STATUS_REPORT_FAILD=0X03;

    /**
     * Masks each byte to 0..255 so negative bytes do not sign-extend, then pads to two uppercase
     * hex digits. For example, {0x0A, (byte) 0xFF} gives "0AFF". The output is always twice the
     * input length, an empty array gives "", and getserial_number depends on this fixed width to
     * slice by character position.
     */
    public static String parseByte2HexStr(byte buf[]) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < buf.length; i++) {
            String hex = Integer.toHexString(buf[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            sb.append(hex.toUpperCase());
        }
        return sb.toString();
    }

    /**
     * Little-endian decode of exactly four bytes. Any other length returns 0, which cannot be told
     * apart from a real zero. For example, {0x01, 0x02, 0x00, 0x00} gives 0x0201 = 513. A top byte
     * of 0x80 or more lands in the sign bit and gives a negative int.
     */
    public static int bytes_to_int(byte[] buf) {
        if (buf.length != 4) {
            return 0;
        }
        int value = 0;
        for (int i = 0; i < 4; ++i) {
            value += (buf[i] & 0xFF) << i * 8;
        }
        return value;
    }

    /**
     * Reads four bytes starting at offset, least significant first. A byte is skipped only when i
     * reaches buf.length. So a one- to three-byte array with offset 0 decodes just the bytes it
     * has, while any i + offset past the end throws. Callers pass payloads with at least offset +
     * 4 bytes.
     */
    public static int bytes_to_int_a(byte[] buf, int offset) {
        int value = 0;
        for (int i = 0; i < 4; ++i) {
            if (i < buf.length) {
                value += (buf[i + offset] & 0xFF) << i * 8;
            }
        }
        return value;
    }

    /**
     * Assembles two little-endian bytes into 0..65535, then folds values above 32767 into the
     * negative range. For example, {0xFF, 0xFF} gives 65535 and then -1, and {0x10, 0x27} gives
     * 10000.
     */
    public static int bytes_to_short(byte[] buf, int offset) {
        int value = 0;
        for (int i = 0; i < 2; ++i) {
            value += (buf[i + offset] & 0xFF) << i * 8;
        }
        if (value > 32767) value = -65536 +value;
        return value;
    }

    /**
     * Same assembly as bytes_to_short, but without the sign fold, so {0xFF, 0xFF} stays 65535 and
     * the result is always 0..65535.
     */
    public static int bytes_to_ushort(byte[] buf, int offset) {
        int value = 0;
        for (int i = 0; i < 2; ++i) {
            value += (buf[i + offset] & 0xFF) << i * 8;
        }
        return value;
    }

    /**
     * Computes exactly what bytes_to_short does: a signed 16-bit little-endian value at offset.
     */
    public static int bytes_to_short_analysis(byte[] buf, int offset) {
        int value = 0;
        for (int i = 0; i < 2; ++i) {
            value += (buf[i + offset] & 0xFF) << i * 8;
        }
        if (value > 32767) value = -65536 + value;
        return value;
    }

    /**
     * Hex characters 34..41 are bytes 17..20 of the buffer. The four two-character pairs are
     * reversed so the little-endian bytes become a big-endian hex string before parsing. For
     * example, bytes 01 02 03 04 become "04030201", which is 0x04030201. The buffer needs at least
     * 21 bytes, or substring throws outside the try.
     */
    public static int getserial_number(byte[] buf)
    {

        String hex= CommProtocolCmd.parseByte2HexStr(buf);
        String serial_hex=hex.substring(34,42);

       String serial_number = serial_hex.substring(6,8)+ serial_hex.substring(4,6) + serial_hex.substring(2,4) + serial_hex.substring(0,2);
        Log.i("", "getserial_number: "+serial_number);
        // Integer.parseInt rejects eight-digit hex strings above 7FFFFFFF, such as "80000000". The
        // catch turns that case into 0.
        try {
            return Integer.parseInt(serial_number,16);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 转化十六进制字符串
     */
    public static String bytesToHexString(byte[] bArray) {
        // Produces lowercase hex, for example 0x0A as "0a". Unlike parseByte2HexStr, it returns
        // null for both a null and an empty array instead of throwing or returning "".
        StringBuilder sb = new StringBuilder();
        if (bArray == null || bArray.length <= 0) {
            return null;
        }
        for (int i = 0; i < bArray.length; i++) {
            String sTemp = Integer.toHexString(bArray[i] & 0xFF);
            if (sTemp.length() < 2)
                sb.append(0);
            sb.append(sTemp);
        }
        return sb.toString();
    }


    /**
     * Inverse of bytes_to_int, least significant byte first. For example, 513 gives {0x01, 0x02,
     * 0x00, 0x00}. A negative input keeps its two's complement bytes, so -1 gives four 0xFF bytes.
     */
    public static byte[] int_to_bytes(int value) {
        byte[] buf;
        buf = new byte[4];
        buf[0] = (byte) (value & 0xFF);
        buf[1] = (byte) ((value >> 8) & 0xFF);
        buf[2] = (byte) ((value >> 16) & 0xFF);
        buf[3] = (byte) ((value >> 24) & 0xFF);

        return buf;
    }

    /**
     * Keeps only the low 16 bits. For example, 70000 (0x11170) gives {0x70, 0x11} and loses bit
     * 16. The result reads back through bytes_to_ushort, or through bytes_to_short for values in
     * -32768..32767.
     */
    public static byte[] short_to_bytes(int value) {
        byte[] buf;
        buf = new byte[2];
        buf[0] = (byte) (value & 0xFF);
        buf[1] = (byte) ((value >> 8) & 0xFF);

        return buf;
    }


    /**
     * Each constant carries the same number as the matching CMD_ROTATE_POINTS_* int constant, so
     * getValue() can be passed as the cmd of RotatePointCustom.
     */
    public enum CMD_TO_DEVICE{
        CMD_ROTATE_POINTS_START(1),
        CMD_ROTATE_POINTS_STOP(2),
        CMD_ROTATE_POINTS_CLEAR(3),
        CMD_ROTATE_POINTS_RECORD(4),
        CMD_ROTATE_POINTS_RECORD_CUSTOM(5),
        ;

        public int value = 0;

        private CMD_TO_DEVICE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }

    /**
     * getValue() is one more than ordinal(). For example, INDEX_THR has ordinal 2 and value 3.
     */
    public enum INDEX_NUMBER{
        INDEX_ONE(1),
        INDEX_TWO(2),
        INDEX_THR(3),
        INDEX_FOU(4),
        INDEX_FIV(5),
        INDEX_SIX(6),
        INDEX_SEV(7),
        INDEX_EIG(8),
        INDEX_NIN(9),
        INDEX_TEN(10),
        ;

        public int value = 0;

        private INDEX_NUMBER(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }

    /**
     * Payload layout: bytes 0..3 are the firmware code, 4..7 the bootloader code, 8..11 the
     * product code, 12..15 the version code, and bit 0 of byte 16 is the loader flag. Only a
     * 22-byte payload also carries a serial number, in bytes 17..20. A null payload leaves every
     * int at 0, is_loader false and the four arrays zero-filled. Any other payload needs at least
     * 17 bytes.
     */
    public static class statusRequestAck {
        public int firmware_app;
        public int firmware_bootloader;
        public byte[] firmware_code = new byte[4];
        public byte[] bootloader_code = new byte[4];
        public byte[] product_code = new byte[4];
        public byte[] version_code = new byte[4];
        public boolean is_loader;
        public int serial_number;

        public statusRequestAck(byte[] get_bytes) {
            if (get_bytes == null) {
                return;
            }
            // firmware_app and firmware_code hold the same four bytes, one as an int and one as
            // raw bytes. The same holds for firmware_bootloader and bootloader_code.
            firmware_app = CommProtocolCmd.bytes_to_int_a(get_bytes, 0);
            // For any other length, serial_number stays 0.
            if (get_bytes.length==22) {
                serial_number = CommProtocolCmd.getserial_number(get_bytes);
            }
            firmware_bootloader = CommProtocolCmd.bytes_to_int_a(get_bytes, 4);
            System.arraycopy(get_bytes, 0, firmware_code, 0, 4);
            System.arraycopy(get_bytes, 4, bootloader_code, 0, 4);
            System.arraycopy(get_bytes, 8, product_code, 0, 4);
            System.arraycopy(get_bytes, 12, version_code, 0, 4);
            is_loader = (get_bytes[16] & 0x01) == 0x01;
        }
    }

    /**
     * Payload is the firmware size as four little-endian bytes, identical to
     * int_to_bytes(firmware_size).
     */
    public static class transmitStart {
        public int firmware_size;

        public transmitStart(int firmware_size) {
            this.firmware_size = firmware_size;
        }

        public byte[] getBytes() {
            byte[] set_bytes = new byte[4];
            set_bytes[0] = (byte) (firmware_size & 0xFF);
            set_bytes[1] = (byte) ((firmware_size >> 8) & 0xFF);
            set_bytes[2] = (byte) ((firmware_size >> 16) & 0xFF);
            set_bytes[3] = (byte) ((firmware_size >> 24) & 0xFF);
            return set_bytes;
        }
    }

    /**
     * Byte 0 is a Java byte widened to int, so 0x80..0xFF read as negative. package_size_max comes
     * from bytes 1..2 through bytes_to_short, so it lies in -32768..32767. The payload needs at
     * least 3 bytes.
     */
    public static class transmitStartAck {
        public int status;
        public int package_size_max;

        public transmitStartAck(byte[] get_bytes) {
            status = get_bytes[0];
            package_size_max = bytes_to_short(get_bytes, 1);
        }
    }

    /**
     * The payload is a 6-byte header followed by the chunk. The header holds the sequence number,
     * package index and chunk length, each as 16-bit little-endian. For example, sequence 1, index
     * 0 and a 100-byte chunk give 01 00 00 00 64 00 followed by the 100 bytes, 106 in all. The
     * array is stored by reference, not copied, so changes made before getBytes appear in the
     * output. package_data must not be null.
     */
    public static class firmwareTransmiting {
        public int sequnce_num;
        public int package_index;
        public byte[] package_data;

        public firmwareTransmiting(int sequnce_num, int package_index, byte[] package_data) {
            this.sequnce_num = sequnce_num;
            this.package_index = package_index;
            this.package_data = package_data;
        }

        public byte[] getBytes() {
            byte[] set_bytes = new byte[6 + package_data.length];
            set_bytes[0] = (byte) (sequnce_num & 0xFF);
            set_bytes[1] = (byte) ((sequnce_num >> 8) & 0xFF);
            set_bytes[2] = (byte) (package_index & 0xFF);
            set_bytes[3] = (byte) ((package_index >> 8) & 0xFF);
            set_bytes[4] = (byte) ((package_data.length) & 0xFF);
            set_bytes[5] = (byte) (((package_data.length) >> 8) & 0xFF);
            System.arraycopy(package_data, 0, set_bytes, 6, package_data.length);
            return set_bytes;
        }
    }

    /**
     * Reads result from byte 0, sequence from bytes 1..2 and index from bytes 3..4. The two 16-bit
     * fields use the signed reader, so they can be matched against the values sent only while
     * those stay at or below 32767. The payload needs at least 5 bytes.
     */
    public static class firmwareTransmitingAck {
        public int result;
        public int sequnce_num;
        public int package_index;

        public firmwareTransmitingAck(byte[] get_bytes) {
            result = get_bytes[0];
            sequnce_num = bytes_to_short(get_bytes, 1);
            package_index = bytes_to_short(get_bytes, 3);
        }
    }

    /**
     * The constructor copies data, so later changes to the caller's array do not reach the
     * payload. getBytes writes operation, then param_index, each cut to its low 8 bits, then the
     * data bytes. With null data the payload is just those 2 bytes.
     */
    public static class userParam {
        public int operation;
        public int param_index;
        public byte[] data;

        public userParam(int operation, int param_index, byte[] data) {
            this.operation = operation;
            this.param_index = param_index;
            if (data == null) {
                this.data = null;
            } else {
                this.data = new byte[data.length];
                System.arraycopy(data, 0, this.data, 0, data.length);
            }
        }

        public byte[] getBytes() {
            byte[] set_bytes;
            if (data == null) {
                set_bytes = new byte[2];
                set_bytes[0] = (byte) (operation & 0xFF);
                set_bytes[1] = (byte) (param_index & 0xFF);
            } else {
                set_bytes = new byte[2 + data.length];
                set_bytes[0] = (byte) (operation & 0xFF);
                set_bytes[1] = (byte) (param_index & 0xFF);
                System.arraycopy(data, 0, set_bytes, 2, data.length);
            }
            return set_bytes;
        }
    }

    /**
     * ret keeps the received array itself, while data is a copy of everything after byte 1. status
     * and param_index are sign-extended bytes. A 2-byte payload gives an empty data array, and
     * fewer than 2 bytes throws because of a negative array size or a missing index.
     */
    public static class userParamAck {
        public byte[] ret;
        public int status;
        public int param_index;
        public byte[] data;

        public userParamAck(byte[] get_bytes) {
            this.ret = get_bytes;
            this.status = get_bytes[0];
            this.param_index = get_bytes[1];
            data = new byte[get_bytes.length - 2];
            System.arraycopy(get_bytes, 2, this.data, 0, data.length);
        }
    }

    /**
     * status is byte 0 widened with sign, so 0x80..0xFF read as negative values.
     */
    public static class transmitEndAck {
        public int status;

        public transmitEndAck(byte[] get_bytes) {
            status = get_bytes[0];
        }
    }
    /**
     * Same single sign-extended status byte as transmitEndAck.
     */
    public static class enterUpgradeAck {
        public int status;

        public enterUpgradeAck(byte[] get_bytes) {
            status = get_bytes[0];
        }
    }
    /**
     * Same single sign-extended status byte as transmitEndAck.
     */
    public static class exitUpgradeAck {
        public int status;

        public exitUpgradeAck(byte[] get_bytes) {
            status = get_bytes[0];
        }
    }
    /**
     * Builds a 7-byte payload: mode as one byte, then roll, pitch and yaw as 16-bit little-endian
     * values. Only the low 16 bits of each axis are sent. For example, roll -100 becomes 0x9C
     * 0xFF.
     */
    public static class customControl {
        int roll;
        int pitch;
        int yaw;
        int mode;

        public customControl(int roll, int pitch, int yaw, int mode) {
            this.roll = roll;
            this.pitch = pitch;
            this.yaw = yaw;
            this.mode = mode;
        }

        public byte[] getBytes() {
            byte[] set_bytes = new byte[7];
            set_bytes[0] = (byte) (mode);
            set_bytes[1] = (byte) (roll & 0xFF);
            set_bytes[2] = (byte) ((roll >> 8) & 0xFF);
            set_bytes[3] = (byte) (pitch & 0xFF);
            set_bytes[4] = (byte) ((pitch >> 8) & 0xFF);
            set_bytes[5] = (byte) (yaw & 0xFF);
            set_bytes[6] = (byte) ((yaw >> 8) & 0xFF);
            return set_bytes;
        }
    }

    /**
     * cmd and status are sign-extended bytes 0 and 1, and time_left is the four bytes starting at
     * offset 2, so the payload needs at least 6 bytes.
     */
    public static class customControlPush {
        public int cmd;
        public int status;
        public int time_left;

        public customControlPush(byte[] get_bytes) {
            cmd = get_bytes[0];
            status = get_bytes[1];
            time_left = bytes_to_int_a(get_bytes, 2);
        }
    }

    /**
     * Uses the same 16-bit little-endian axis encoding as customControl, but with no mode byte in
     * front. The lock flag goes last, as 1 or 0 in byte 6.
     */
    public static class joystickControl {
        int roll;
        int pitch;
        int yaw;
        boolean is_lock;

        public joystickControl(int roll, int pitch, int yaw, boolean is_lock) {
            this.roll = roll;
            this.pitch = pitch;
            this.yaw = yaw;
            this.is_lock = is_lock;
        }

        public byte[] getBytes() {
            byte[] set_bytes = new byte[7];
            set_bytes[0] = (byte) (roll & 0xFF);
            set_bytes[1] = (byte) ((roll >> 8) & 0xFF);
            set_bytes[2] = (byte) (pitch & 0xFF);
            set_bytes[3] = (byte) ((pitch >> 8) & 0xFF);
            set_bytes[4] = (byte) (yaw & 0xFF);
            set_bytes[5] = (byte) ((yaw >> 8) & 0xFF);
            if (is_lock) {
                set_bytes[6] = 1;
            } else {
                set_bytes[6] = 0;
            }
            return set_bytes;
        }
    }

    /**
     * Each of the three constructors fills a different subset of fields. Every field a constructor
     * does not set keeps its declared 0, and cmd_type keeps TYPE_NONE. getBytes always packs all
     * of them into the same 10-byte layout.
     */
    public static class factoryControl {
        int joint_angle_save = 0;
        int gyro_bias_save = 0;
        int acc_bias_save = 0;
        int motor_calibrate = 0;

        int cali = 0;
        int roll_test = 0;
        int pitch_test = 0;
        int roll_torque = 0;
        int pitch_torque = 0;
        int pitch_dir = 0;
        int roll_dir = 0;
        int cmd_type = PROTOCOL_CMD_FACTORY_CONTROL_CMD_TYPE_NONE;
        byte[] data;

        public factoryControl(int joint_angle_save, int gyro_bias_save, int acc_bias_save, int motor_calibrate, int cmd_type, byte[] data) {
            this.joint_angle_save = joint_angle_save;
            this.gyro_bias_save = gyro_bias_save;
            this.acc_bias_save = acc_bias_save;
            this.motor_calibrate = motor_calibrate;
            this.cmd_type = cmd_type;
            if (data != null) {
                this.data = new byte[data.length];
                System.arraycopy(data, 0, this.data, 0, data.length);
            } else {
                this.data = null;
            }
        }

        /**
         * Parameter order is cali, pitch test, roll test, pitch torque, roll torque. Both
         * direction bits stay 0 with this constructor.
         */
        public factoryControl(boolean cali_value, boolean pitch_test_value, boolean roll_test_value, int pitch_torque_value, int roll_torque_value) {
            this.cali = (cali_value==true)?1:0;
            this.roll_test = (roll_test_value==true)?1:0;
            this.pitch_test = (pitch_test_value==true)?1:0;
            this.roll_torque = roll_torque_value;
            this.pitch_torque = pitch_torque_value;
            this.cmd_type = PROTOCOL_CMD_FACTORY_CONTROL_CMD_TYPE_MOTORTEST;
            this.data = null;
        }

        public factoryControl(boolean pitch_dir_value, boolean roll_dir_value, int pitch_torque_value, int roll_torque_value) {
            // a non-zero torque enables the test on that axis
            if (roll_torque_value != 0) {
                this.roll_test = 1;
                this.roll_torque = roll_torque_value;
            }
            if (pitch_torque_value != 0) {
                this.pitch_test = 1;
                this.pitch_torque = pitch_torque_value;
            }
            this.pitch_dir = (pitch_dir_value==true)?1:0;
            this.roll_dir = (roll_dir_value==true)?1:0;
            this.cmd_type = PROTOCOL_CMD_FACTORY_CONTROL_CMD_TYPE_MOTORTEST;
            this.data = null;
        }

        public byte[] getBytes() {
            byte[] set_bytes = new byte[10];
            // Bit 0 is joint_angle_save, bit 1 gyro_bias_save, bit 2 acc_bias_save and bit 4
            // motor_calibrate, with bit 3 left clear. Each flag must be 0 or 1, because a larger
            // value spills into a neighbouring bit. For example, gyro_bias_save = 2 sets bit 2,
            // the same bit as acc_bias_save.
            set_bytes[0] = (byte) ((joint_angle_save) | (gyro_bias_save << 1) | (acc_bias_save << 2) | (motor_calibrate << 4));
            set_bytes[1] = 0;
            set_bytes[2] = 0;
            set_bytes[3] = 0;
            set_bytes[4] = (byte) (cmd_type);
            // Bit 0 is cali, bit 1 roll_test, bit 2 pitch_test, bit 3 pitch_dir and bit 4
            // roll_dir. For example, the five-argument constructor with cali true, pitch test true
            // and roll test false gives 1 | 0 << 1 | 1 << 2 = 0x05.
            set_bytes[5] = (byte) ((cali) | (roll_test << 1) | (pitch_test << 2) | (pitch_dir << 3) | (roll_dir << 4));
            // The torques follow as 16-bit little-endian values, roll in bytes 6..7 and pitch in
            // bytes 8..9. Only the low 16 bits of each are kept.
            set_bytes[6] = (byte) (roll_torque & 0xFF);
            set_bytes[7] = (byte) ((roll_torque >> 8) & 0xFF);
            set_bytes[8] = (byte) (pitch_torque & 0xFF);
            set_bytes[9] = (byte) ((pitch_torque >> 8) & 0xFF);
            return set_bytes;
        }
    }

    /**
     * Payload is point_x then point_y, each cut to 16 bits little-endian, 4 bytes in all.
     */
    public static class trackingControl {
        int point_x;
        int point_y;

        public trackingControl(int point_x, int point_y) {
            this.point_x = point_x;
            this.point_y = point_y;
        }

        public byte[] getBytes() {
            byte[] set_bytes = new byte[4];
            set_bytes[0] = (byte) (point_x & 0xFF);
            set_bytes[1] = (byte) ((point_x >> 8) & 0xFF);
            set_bytes[2] = (byte) (point_y & 0xFF);
            set_bytes[3] = (byte) ((point_y >> 8) & 0xFF);
            return set_bytes;
        }
    }

    public static class appPush {
        final int WORKING_MODE_LOCK = 0;
        final int WORKING_MODE_HALF_FOLLOW = 1;
        final int WORKING_MODE_FOLLOW = 2;

        final int NEED_AJUST_LEFT = 1;
        final int NEED_AJUST_RIGHT = 2;


        public boolean return_center;
        public boolean mode_change;
        public boolean current_overload;
        public boolean aca_working;
        public int working_mode;
        public int need_ajust_phone;
        public boolean pitch_need_cali;
        public boolean sport_en;
        public boolean fpv_en;
        public boolean in_upgrade;

        public double roll;
        public double pitch;
        public double yaw;
        public int battery_level;
        public boolean battery_charge;

        /**
         * The payload needs at least 11 bytes. Bytes 2 and 3 are not read.
         */
        public appPush(byte[] get_bytes) {
            // In byte 0, bits 0..3 are single flags, bits 4..5 hold working_mode and bits 6..7
            // hold need_ajust_phone. In byte 1, bits 0..3 are single flags.
            return_center = ((get_bytes[0] >> 0) & (0x01)) != 0;
            mode_change = ((get_bytes[0] >> 1) & (0x01)) != 0;
            current_overload = ((get_bytes[0] >> 2) & (0x01)) != 0;
            aca_working = ((get_bytes[0] >> 3) & (0x01)) != 0;
            // The byte is sign-extended before the shift, so the 0x03 masks are what keep the
            // results in 0..3. For example, byte 0 = 0xC0 becomes -64, -64 >> 6 is -1, and -1 & 3
            // gives need_ajust_phone = 3.
            working_mode = (get_bytes[0] >> 4) & (0x03);
            need_ajust_phone = (get_bytes[0] >> 6) & (0x03);
            pitch_need_cali = ((get_bytes[1] >> 0) & (0x01)) != 0;
            sport_en = ((get_bytes[1] >> 1) & (0x01)) != 0;
            fpv_en = ((get_bytes[1] >> 2) & (0x01)) != 0;
            in_upgrade = ((get_bytes[1] >> 3) & (0x01)) != 0;

            // Angles are signed 16-bit counts of tenths. For example, bytes 0x84 0x03 give 900,
            // which is 90.0, and 0xFF 0xFF give -1, which is -0.1.
            roll = bytes_to_short(get_bytes, 4) * 0.1;
            pitch = bytes_to_short(get_bytes, 6) * 0.1;
            yaw = bytes_to_short(get_bytes, 8) * 0.1;
            // Byte 10 holds the level in its low 7 bits and the charging flag in its top bit. For
            // example, 0xD5 gives level 85 and charging true.
            battery_level = (get_bytes[10] & 0x7F);
            battery_charge = ((get_bytes[10] & 0x80) != 0);
        }
    }

    public static class acaProgressPush {
        public int status;
        public int progress;

        public acaProgressPush(byte[] get_bytes) {
            // The 0x03 mask limits status to 0..3, the range of the ACA_STATUS_* values. progress
            // is the raw signed byte, so values above 127 read as negative.
            status = get_bytes[0] & 0X03;
            progress = get_bytes[1];
        }
    }

    /**
     * The three constructors match the three payload shapes getBytes can build: cmd only, a
     * recorded point, or a custom point with angles. Fields a constructor leaves out stay 0.
     */
    public static class RotatePointCustom{
        int cmd;
        int euler_pitch;
        int euler_yaw;
        int rotate_speed;
        int delay_after_excute;
        int index;

        public RotatePointCustom(int cmd){
            this.cmd=cmd;
        }
        public RotatePointCustom(int cmd,int rotate_speed, int delay_after_excute,int index){
            this.rotate_speed=rotate_speed;
            this.delay_after_excute=delay_after_excute;
            this.index=index;
            this.cmd=cmd;
        }

        public RotatePointCustom(int cmd,int euler_pitch, int euler_yaw, int rotate_speed, int delay_after_excute,int index){
            this.euler_pitch=euler_pitch;
            this.euler_yaw=euler_yaw;
            this.rotate_speed=rotate_speed;
            this.delay_after_excute=delay_after_excute;
            this.index=index;
            this.cmd=cmd;
        }

        public byte[] getBytes() {
            byte[] set_bytes=new byte[0];
            switch (cmd){
                // CLEAR and START fall through to STOP's branch. All three send a 1-byte payload
                // holding only the code.
                case CMD_ROTATE_POINTS_CLEAR:

                case CMD_ROTATE_POINTS_START:

                case CMD_ROTATE_POINTS_STOP:
                    set_bytes=new byte[1];
                    set_bytes[0] = (byte) (cmd & 0xFF);
                    break;
                // RECORD sends 7 bytes: cmd, then rotate_speed, delay_after_excute and index, each
                // as 16-bit little-endian. The angle fields are not sent. For example, speed 10,
                // delay 500 and index 2 give 04 0A 00 F4 01 02 00.
                case CMD_ROTATE_POINTS_RECORD:
                    set_bytes=new byte[7];
                    set_bytes[0] = (byte) (cmd & 0xFF);
                    set_bytes[1] = (byte) (rotate_speed & 0xFF);
                    set_bytes[2] = (byte) ((rotate_speed >> 8) & 0xFF);
                    set_bytes[3] = (byte) (delay_after_excute & 0xFF);
                    set_bytes[4] = (byte) ((delay_after_excute >> 8) & 0xFF);
                    set_bytes[5] = (byte) (index & 0xFF);
                    set_bytes[6] = (byte) ((index >> 8) & 0xFF);
                    break;
                // RECORD_CUSTOM sends 11 bytes. It inserts euler_pitch and euler_yaw, each 16-bit
                // little-endian, between the code and the speed, delay and index fields used by
                // RECORD.
                case CMD_ROTATE_POINTS_RECORD_CUSTOM:
                    set_bytes=new byte[11];
                    set_bytes[0] = (byte) (cmd & 0xFF);
                    set_bytes[1] = (byte) (euler_pitch & 0xFF);
                    set_bytes[2] = (byte) ((euler_pitch >> 8) & 0xFF);

                    set_bytes[3] = (byte) (euler_yaw & 0xFF);
                    set_bytes[4] = (byte) ((euler_yaw >> 8) & 0xFF);
                    set_bytes[5] = (byte) (rotate_speed & 0xFF);
                    set_bytes[6] = (byte) ((rotate_speed >> 8) & 0xFF);
                    set_bytes[7] = (byte) (delay_after_excute & 0xFF);
                    set_bytes[8] = (byte) ((delay_after_excute >> 8) & 0xFF);
                    set_bytes[9] = (byte) (index & 0xFF);
                    set_bytes[10] = (byte) ((index >> 8) & 0xFF);
                    break;
                    // Any other cmd, including CMD_ROTATE_POINTS_PUSH, returns the zero-length
                    // array created before the switch.
                    default:
                        break;
            }
            return set_bytes;
        }
    }

    public static class RotatePointAck {
        public int cmd;
        public int status;

        /**
         * Needs at least 2 bytes. Both fields are sign-extended single bytes.
         */
        public RotatePointAck(byte[] get_bytes) {
            cmd = get_bytes[0];
            status = get_bytes[1];
        }
    }

    public static class RotatePointPush {
        public int cmd;
        public int state;
        public int time_left;

        /**
         * cmd and state are sign-extended bytes 0 and 1, and time_left is the four little-endian
         * bytes from offset 2, so the payload needs at least 6 bytes.
         */
        public RotatePointPush(byte[] get_bytes) {
            cmd = get_bytes[0];
            state = get_bytes[1];
            time_left = bytes_to_int_a(get_bytes, 2);
        }
    }

}
