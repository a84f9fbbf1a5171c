/*
 * Android service that holds one socket link to a device and lends it to the protocol layer as a
 * device port with write and read. On creation the first instance publishes itself statically,
 * fetches or creates the protocol service, opens the socket through setIp and registers a port.
 * That port passes bytes only while connect_state reports success. Socket status reports drive
 * connect_state and start the heartbeat, and on failure they schedule a reconnect one second later
 * that closes and reopens the socket. Connect reports, failure reports and byte dumps all go to a
 * single replaceable event handler.
 */
package com.aldafen.protocol.device;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.aldafen.protocol.protocol.CommProtocolCmd;
import com.aldafen.protocol.protocol.CommProtocolService;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Service that owns the socket to the device and plugs it into CommProtocolService as its device
 * port. Only the first instance registers itself and becomes reachable through getService(), until
 * it is destroyed.
 */
public class DeviceManageService extends Service {
    public static final String TAG = "DeviceManageService";

    // Socket Message
    public static final String SOCKET_DEVICE_SUCCESS = "Socket connect success.";
    public static final String SOCKET_DEVICE_FAILURE = "Socket connecting fail.";
    public static final String SOCKET_HEART_START = "Socket heart start.";
    public static final String SOCKET_HEART_END = "Socket heart end.";

    /**
     * Static instance returned by getService; set only by the first onCreate and cleared only when
     * that same instance is destroyed.
     */
    private static DeviceManageService m_device_manage_service = null;
    private DeviceManageBinder m_binder = new DeviceManageBinder();

    private CommProtocolService m_protocol_service = null;

    private SocketService socketService = null;

    /**
     * Starts as a no-op handler, so reports sent before registerEventHandler is called are
     * dropped.
     */
    private eventHandler m_event_handler = new eventHandler();

    /**
     * The host comes from the system property when it is set, else from the protocol default; the
     * port always starts at the protocol default.
     */
    private String host = System.getProperty("pocket.gimbal.host", CommProtocolCmd.DEFAULT_IP);
    private int port = CommProtocolCmd.DEFAULT_PORT;
    /**
     * Mirrors the last socket status report; write, read and isConnected compare it to
     * SOCKET_DEVICE_SUCCESS instead of asking the socket.
     */
    private String connect_state = SOCKET_DEVICE_FAILURE;

    private Timer mReconnectTimer = null;

    public static DeviceManageService getService() {
        return m_device_manage_service;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.w(TAG, "in onCreate");
        // A later instance skips initService, so its socketService stays null and it never becomes
        // reachable through getService.
        if (m_device_manage_service != null) {
            Log.e(TAG, "There has another DeviceManageService!");
            return;
        }
        m_device_manage_service = this;

        initService();
    }

    /**
     * The socket is opened at host and port unless it is already connected; a new address while
     * connected takes effect at the next reconnect. socketService must already exist.
     */
    public void setIp(final String host, final int port) {
        // 判断当前的ip和port是否相等，相等则不重复设置
        if (socketService != null && socketService.isConnect() && this.host != null) {
            // The open is skipped only when already connected to the same address, so calling with
            // the same address while disconnected retries the open.
            if (this.host.equals(host) && this.port == port) {
                Log.i(TAG, "Current ip and port is equal:" + host + ":" + port);
                return;
            }
        }
        this.host = host;
        this.port = port;
        socketService.open(host, port);
    }

    private void initService() {
        // Reuses an existing protocol service so the device port below is attached to the instance
        // already in use.
        m_protocol_service = CommProtocolService.getService();
        if (m_protocol_service == null) {
            m_protocol_service = new CommProtocolService();
            Log.i(TAG, "Create new protocol service.");
        } else {
            Log.i(TAG, "Protocol service exist, use it.");
        }
        Log.d(TAG, "initService: ");

        socketService = new SocketService();

        // Registered before setIp opens the socket, so the connect report reaches it.
        socketService.registerEventHandler(new SocketService.eventHandler() {
            @Override
            public void statusReport(String status) {
                // This status marks the link as up, which is what enables the port's write and
                // read below.
                if (status.equals("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED")) {
                    HeartBeatConnection.getInstance().start();
                    // Connected. Start monitoring the heartbeat
                    connect_state = SOCKET_DEVICE_SUCCESS;
                    m_event_handler.eventReport(SOCKET_DEVICE_SUCCESS);
                } else if (status.equals("SOCKET_CONNECT_FAILURE")) {
                    connect_state = SOCKET_DEVICE_FAILURE;
                    m_event_handler.eventReport(SOCKET_DEVICE_FAILURE);
                    // Can not connect. Start timer to reconnect device
                    if (mReconnectTimer != null) {
                        mReconnectTimer.cancel();
                    }
                    mReconnectTimer = new Timer();
                    mReconnectTimer.schedule(new ReConnectTimerTask(), 1000);
                }
            }
        });
        setIp(host, port);

        m_protocol_service.registerDevicePort(new CommProtocolService.devicePort() {
            // Separate locks let a write and a read run at the same time while writers wait for
            // each other and readers wait for each other.
            Lock write_mutex = new ReentrantLock();
            Lock read_mutex = new ReentrantLock();

            @Override
            public void tx_fifo_clear() {
            }

            @Override
            public void write(byte[] buffer) {
                // While disconnected the buffer is dropped with no dump reported.
                if (socketService != null && connect_state.equals(SOCKET_DEVICE_SUCCESS)) {
                    write_mutex.lock();
                    socketService.write(buffer);
                    write_mutex.unlock();
                    // Builds a dump such as "DeviceWrite(2): 0x01 0xab" for the bytes 0x01 and
                    // 0xAB.
                    String hex_dump = String.format("DeviceWrite(%d):", buffer.length);
                    for (byte b : buffer) {
                        hex_dump += String.format(" 0x%02x", b);
                    }
                    m_event_handler.eventReport(hex_dump);
                }
            }

            @Override
            public byte[] read() {
                // Returns null when disconnected or when the socket yields nothing; only a
                // non-null buffer is dumped.
                byte[] rx_buffer = null;
                if (socketService != null && connect_state.equals(SOCKET_DEVICE_SUCCESS)) {
                    read_mutex.lock();
                    rx_buffer = socketService.read();
                    read_mutex.unlock();
                    if (rx_buffer != null) {
                        String hex_dump = String.format("DeviceRead(%d):", rx_buffer.length);
                        for (byte b : rx_buffer) {
                            hex_dump += String.format(" 0x%02x", b);
                        }
                        m_event_handler.eventReport(hex_dump);
                    }
                }
                return rx_buffer;
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.w(TAG, "in onBind");
        // Binding starts the heartbeat and unbinding stops it, separately from the connect report
        // that also starts it.
        HeartBeatConnection.getInstance().start();
        return m_binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.w(TAG, "in onUnbind");
        HeartBeatConnection.getInstance().finish();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.w(TAG, "in onDestroy");
        if (socketService != null) {
            // The failure reported by the closing socket must not start a reconnect.
            socketService.registerEventHandler(new SocketService.eventHandler());
            socketService.close();
        }
        // A pending reconnect task would otherwise reopen the socket after the service is gone.
        if (mReconnectTimer != null) {
            mReconnectTimer.cancel();
        }
        connect_state = SOCKET_DEVICE_FAILURE;
        // The heartbeat asks getService() for the link, which is null from here on.
        HeartBeatConnection.getInstance().finish();
        // Clears the static only for the registered instance, so destroying a later duplicate
        // leaves the first one reachable.
        if (m_device_manage_service == this) {
            m_device_manage_service = null;
        }
    }

    public boolean connect() {
        // Opens at the last host and port stored by setIp; returns true whether or not the open
        // succeeds, since the outcome arrives later as a status report.
        if (!socketService.isConnect()) {
            // Connect to default device if not
            socketService.open(host, port);
        }
        return true;
    }

    public boolean disconnect() {
        socketService.close();
        // Marks the link down at once instead of waiting for a failure report, which stops port
        // traffic immediately.
        connect_state = SOCKET_DEVICE_FAILURE;
        return true;
    }

    public boolean isConnected() {
        return connect_state.equals(SOCKET_DEVICE_SUCCESS);
    }

    /**
     * Only one handler is kept, and a new one replaces the old; if already connected, the success
     * event is replayed so a late subscriber learns the current state.
     */
    public void registerEventHandler(eventHandler handler) {
        m_event_handler = handler;
        if (connect_state.equals(SOCKET_DEVICE_SUCCESS)) {
            m_event_handler.eventReport(SOCKET_DEVICE_SUCCESS);
        }
    }

    public class DeviceManageBinder extends Binder {
        DeviceManageService getService() {
            return DeviceManageService.this;
        }
    }

    /**
     * Base handler whose eventReport does nothing; subclasses override it to receive status
     * strings and hex dumps.
     */
    public static class eventHandler {
        public void eventReport(String message) {
        }
    }

    /**
     * Runs on the timer's thread: disconnect resets connect_state, then connect reopens at the
     * current address, and another failure report schedules the next try, so retries repeat about
     * once a second until a connect succeeds.
     */
    private class ReConnectTimerTask extends TimerTask {
        @Override
        public void run() {
            Log.d(TAG, "Reconnect Socket");
            disconnect();
            connect();
        }
    }
}
