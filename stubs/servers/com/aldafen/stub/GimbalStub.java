/*
 * Stand-in for the handheld gimbal's controller, which the app reaches over the camera's Wi-Fi on
 * TCP port 12345 with the com.aldafen.protocol frames. It listens on 127.0.0.1:12345 only and keeps
 * its own state: user parameters (0x11), status and firmware versions (0x04), heartbeat (0x14),
 * rotate points (0x17), the firmware upgrade sequence (0x05..0x09), and it pushes attitude and
 * battery (0x0E) and calibration progress (0x16).
 * Run: mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.aldafen.stub.GimbalStub
 */
package com.aldafen.stub;

import com.aldafen.protocol.protocol.CommProtocol;
import com.aldafen.protocol.protocol.CommProtocolCmd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Each accepted connection gets its own thread, its own CommProtocol decoder and its own push
 * thread, but all of them share one set of parameter, rotate-point and upgrade state, guarded by
 * the instance's monitor. Bytes read from the socket go to decode(). Its handler rebuilds a frame
 * from the header bytes and body, asks answer() for a reply and sends it as an ack with sender and
 * receiver swapped; incoming acks get no reply. Link.send is synchronized, so acks, half-second
 * pushes and calibration frames never interleave on a socket. An upgrade succeeds only in order:
 * enter, start with the size, packages in sequence, end.
 */
public class GimbalStub {
    public static final int PORT = 12345;
    public static final int FIRMWARE_APP = 0x00010203;
    public static final int FIRMWARE_BOOTLOADER = 0x00010000;
    public static final int SERIAL_NUMBER = 0x00123456;
    public static final int PACKAGE_SIZE_MAX = 128;

    private static GimbalStub instance;

    private final byte[][] params = new byte[0x10][];
    private final List<byte[]> rotatePoints = new ArrayList<>();
    private boolean rotating;
    private boolean calibrating;
    private int heartbeats;
    private int appPushAcks;
    private int batteryLevel = 80;
    // Upgrade state: in the loader after 0x05 until 0x09; an image is taken between 0x06 and 0x08.
    private boolean inLoader;
    private int imageSize = -1;
    private int nextSequence;
    private ByteArrayOutputStream image = new ByteArrayOutputStream();
    private byte[] lastImage;

    /** Starts listening once per JVM; later calls return the running instance. */
    public static synchronized GimbalStub start() throws IOException {
        if (instance == null) {
            GimbalStub stub = new GimbalStub();
            ServerSocket server;
            try {
                server = new ServerSocket(PORT, 8, InetAddress.getByName("127.0.0.1"));
            } catch (BindException e) {
                throw new IOException("port " + PORT + " is taken by another program", e);
            }
            Thread t = new Thread(() -> stub.acceptLoop(server), "gimbal-stub");
            t.setDaemon(true);
            t.start();
            instance = stub;
        }
        return instance;
    }

    /** Runs the stand-in for the given seconds (default 3600). */
    public static void main(String[] args) throws Exception {
        int seconds = args.length > 0 ? Integer.parseInt(args[0]) : 3600;
        start();
        System.out.println("Gimbal stand-in listening on 127.0.0.1:" + PORT + " for " + seconds + " s");
        Thread.sleep(seconds * 1000L);
    }

    private GimbalStub() {
        for (int i = 0; i < params.length; i++) params[i] = new byte[4];
    }

    public synchronized byte[] param(int index) {
        return params[index].clone();
    }

    public synchronized int heartbeats() {
        return heartbeats;
    }

    public synchronized int appPushAcks() {
        return appPushAcks;
    }

    /** The last firmware image received whole (0x08 accepted), or null. */
    public synchronized byte[] lastImage() {
        return lastImage;
    }

    private void acceptLoop(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "gimbal-stub-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        Link link = new Link(s);
        CommProtocol protocol = new CommProtocol();
        protocol.setExcuteCmdHandler(new CommProtocol.excuteCmdHandler() {
            @Override
            public void handler(byte[] data, int len) {
                CommProtocol.cmdFrame f = new CommProtocol.cmdFrame();
                f.id_sender = data[2] & 0x0f;
                f.id_receiver = (data[2] >> 4) & 0x0f;
                f.cmd_id = data[3] & 0x7f;
                f.cmd_type = (data[3] & 0x80) != 0 ? 1 : 0;
                f.body = new byte[len - CommProtocol.FRAME_OVERHEAD];
                System.arraycopy(data, 5, f.body, 0, f.body.length);
                byte[] reply = answer(f, link);
                if (reply != null) link.send(f.cmd_id, 1, f.id_sender, f.id_receiver, reply);
            }
        });
        Thread pusher = new Thread(() -> pushLoop(link), "gimbal-stub-push");
        pusher.setDaemon(true);
        pusher.start();
        byte[] buf = new byte[1024];
        try (InputStream in = s.getInputStream()) {
            int n;
            while ((n = in.read(buf)) >= 0) {
                byte[] got = new byte[n];
                System.arraycopy(buf, 0, got, 0, n);
                protocol.decode(got);
            }
        } catch (IOException e) {
            // link gone
        }
        link.close();
    }

    /** Returns the ack body for a request, or null when the frame gets no ack. */
    private synchronized byte[] answer(CommProtocol.cmdFrame f, Link link) {
        byte[] b = f.body;
        if (f.cmd_type == 1) {
            if (f.cmd_id == CommProtocolCmd.PROTOCOL_CMD_APP_PUSH) appPushAcks++;
            return null;
        }
        switch (f.cmd_id) {
            case CommProtocolCmd.PROTOCOL_CMD_HEAT_BEAT:
                heartbeats++;
                return new byte[0];
            case CommProtocolCmd.PROTOCOL_CMD_USER_PARAM:
                return userParam(b, link);
            case CommProtocolCmd.PROTOCOL_CMD_STATUS:
                return status();
            case CommProtocolCmd.PROTOCOL_CMD_ROTATE_POINTS:
                return rotatePoints(b);
            case CommProtocolCmd.PROTOCOL_CMD_ENTER_UPGRADE:
                inLoader = true;
                return new byte[]{0};
            case CommProtocolCmd.PROTOCOL_CMD_FIRMWARE_TRANSMIT_START: {
                if (!inLoader || b.length < 4) return new byte[]{1, 0, 0};
                imageSize = CommProtocolCmd.bytes_to_int_a(b, 0);
                image = new ByteArrayOutputStream();
                nextSequence = 0;
                byte[] size = CommProtocolCmd.short_to_bytes(PACKAGE_SIZE_MAX);
                return new byte[]{0, size[0], size[1]};
            }
            case CommProtocolCmd.PROTOCOL_CMD_FIRMWARE_TRANSMIT:
                return transmit(b);
            case CommProtocolCmd.PROTOCOL_CMD_FIRMWARE_TRANSMIT_END: {
                boolean whole = imageSize >= 0 && image.size() == imageSize;
                if (whole) lastImage = image.toByteArray();
                imageSize = -1;
                return new byte[]{(byte) (whole ? 0 : 1)};
            }
            case CommProtocolCmd.PROTOCOL_CMD_EXIT_UPGRADE:
                inLoader = false;
                imageSize = -1;
                return new byte[]{0};
            default:
                return null;
        }
    }

    private byte[] userParam(byte[] b, Link link) {
        if (b.length < 2) return new byte[]{CommProtocolCmd.USER_PARAM_STATUS_ERROR, 0};
        int op = b[0], index = b[1] & 0xff;
        if (index >= params.length) return new byte[]{CommProtocolCmd.USER_PARAM_STATUS_NOT_SUPPORT, (byte) index};
        if (op == 0) {
            if (index == CommProtocolCmd.USER_PARAM_INDEX_IMU_CALIBRATION) {
                if (calibrating) return new byte[]{CommProtocolCmd.USER_PARAM_STATUS_BUSY, (byte) index};
                calibrating = true;
                Thread t = new Thread(() -> calibrate(link), "gimbal-stub-calibration");
                t.setDaemon(true);
                t.start();
            }
            byte[] data = new byte[b.length - 2];
            System.arraycopy(b, 2, data, 0, data.length);
            params[index] = data;
        }
        byte[] data = params[index];
        byte[] ack = new byte[2 + data.length];
        ack[0] = CommProtocolCmd.USER_PARAM_STATUS_OK;
        ack[1] = (byte) index;
        System.arraycopy(data, 0, ack, 2, data.length);
        return ack;
    }

    private byte[] status() {
        byte[] s = new byte[22];
        System.arraycopy(CommProtocolCmd.int_to_bytes(FIRMWARE_APP), 0, s, 0, 4);
        System.arraycopy(CommProtocolCmd.int_to_bytes(FIRMWARE_BOOTLOADER), 0, s, 4, 4);
        System.arraycopy("GMBL".getBytes(), 0, s, 8, 4);
        System.arraycopy("V010".getBytes(), 0, s, 12, 4);
        s[16] = (byte) (inLoader ? 1 : 0);
        System.arraycopy(CommProtocolCmd.int_to_bytes(SERIAL_NUMBER), 0, s, 17, 4);
        return s;
    }

    private byte[] rotatePoints(byte[] b) {
        int cmd = b.length > 0 ? b[0] : -1;
        int status = 0;
        switch (cmd) {
            case CommProtocolCmd.CMD_ROTATE_POINTS_CLEAR: rotatePoints.clear(); rotating = false; break;
            case CommProtocolCmd.CMD_ROTATE_POINTS_RECORD:
            case CommProtocolCmd.CMD_ROTATE_POINTS_RECORD_CUSTOM: rotatePoints.add(b.clone()); break;
            case CommProtocolCmd.CMD_ROTATE_POINTS_START:
                if (rotatePoints.isEmpty()) status = 1; else rotating = true;
                break;
            case CommProtocolCmd.CMD_ROTATE_POINTS_STOP: rotating = false; break;
            default: status = 1;
        }
        return new byte[]{(byte) cmd, (byte) status};
    }

    private byte[] transmit(byte[] b) {
        if (b.length < 6) return new byte[]{1, 0, 0, 0, 0};
        int seq = CommProtocolCmd.bytes_to_ushort(b, 0);
        int index = CommProtocolCmd.bytes_to_ushort(b, 2);
        int len = CommProtocolCmd.bytes_to_ushort(b, 4);
        int result = 0;
        if (seq == nextSequence - 1) {
            // A resend of the package already taken: ack it again.
        } else if (imageSize < 0 || seq != nextSequence || index != nextSequence || len != b.length - 6
                || len > PACKAGE_SIZE_MAX || image.size() + len > imageSize) {
            result = 1;
        } else {
            image.write(b, 6, len);
            nextSequence++;
        }
        return new byte[]{(byte) result, b[0], b[1], b[2], b[3]};
    }

    private void calibrate(Link link) {
        int[][] steps = {{CommProtocolCmd.ACA_STATUS_START, 0}, {CommProtocolCmd.ACA_STATUS_WORKING, 25},
                {CommProtocolCmd.ACA_STATUS_WORKING, 50}, {CommProtocolCmd.ACA_STATUS_WORKING, 75},
                {CommProtocolCmd.ACA_STATUS_SUCCESS, 100}};
        for (int[] step : steps) {
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                break;
            }
            link.send(CommProtocolCmd.PROTOCOL_CMD_ACA_PROGRESS_PUSH, 0, 0, 1, new byte[]{(byte) step[0], (byte) step[1]});
        }
        synchronized (this) {
            calibrating = false;
        }
    }

    private synchronized byte[] appPush() {
        byte[] p = new byte[11];
        p[0] = (byte) (((params[CommProtocolCmd.USER_PARAM_INDEX_WORKING_MODE][0] & 0x03) << 4) | (calibrating ? 0x08 : 0));
        p[1] = (byte) (((params[CommProtocolCmd.USER_PARAM_INDEX_SPORT_MODE][0] & 1) << 1)
                | ((params[CommProtocolCmd.USER_PARAM_INDEX_FIX_BY_HAND_EN][0] & 1) << 2) | (inLoader ? 0x08 : 0));
        p[10] = (byte) batteryLevel;
        return p;
    }

    private void pushLoop(Link link) {
        while (!link.closed()) {
            link.send(CommProtocolCmd.PROTOCOL_CMD_GIMBAL_PUSH, 0, 0, 1, appPush());
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static class Link {
        private final Socket socket;

        Link(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(int cmdId, int cmdType, int receiver, int sender, byte[] body) {
            CommProtocol.cmdFrame f = new CommProtocol.cmdFrame();
            f.cmd_id = cmdId;
            f.cmd_type = cmdType;
            f.id_receiver = receiver;
            f.id_sender = sender;
            f.body = body;
            try {
                OutputStream out = socket.getOutputStream();
                out.write(CommProtocol.encode_data(f));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        boolean closed() {
            return socket.isClosed();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
