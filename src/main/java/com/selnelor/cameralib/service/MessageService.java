/*
 * Runs a background TCP server on port 5678 and turns the text each client sends into a broadcast
 * to this app only. One server thread, started from onStartCommand, binds the listening socket and
 * hands each accepted client to the cached thread pool made in onCreate, so onCreate must run
 * before any client is served. Each RecvThread reads up to 512 bytes, decodes them with the
 * platform default charset and sends them as the "data" extra of a MESSAGE_ACTION broadcast.
 * onDestroy sets the stop flag and closes the listening socket; the blocked accept then throws,
 * and both loops see the flag and exit.
 */
package com.selnelor.cameralib.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.selnelor.cameralib.utils.DeviceType;
import com.selnelor.cameralib.utils.LogHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MessageService extends Service {

    /**
     * Action of the broadcast each received message is sent with; a receiver must register for
     * this exact string.
     */
    public static final String MESSAGE_ACTION = "com.selnelor.CAMERA_DEVICE.MESSAGE_ACTION";
    private static final String TAG = "MessageService";
    private static final int SERVER_PORT_SPORT_CAMERA = 9000;
    private static final int SERVER_PORT_DRIVING_RECORD = 9002;
    private ServerSocket mServerSocket = null;
    /**
     * Volatile because onStartCommand and onDestroy write it on the main thread while the server
     * thread reads it.
     */
    private volatile boolean bStopService = false;
    private ExecutorService executorService;
    /**
     * A Thread object can be started only once, so onStartCommand guards start with isAlive.
     */
    private final Thread mServerThread = new Thread("messageServerThread") {
        public void run() {
            // If binding or accepting throws, the exception is logged and the socket is rebuilt
            // and bound again, for as long as the stop flag is false.
            do {
                try {
                    // Closes the socket from a failed pass first, so the port is released before
                    // it is bound again.
                    if (mServerSocket != null && !mServerSocket.isClosed()) {
                        mServerSocket.close();
                    }
                    LogHelper.d(TAG, "Current DeviceType = " + DeviceType.getCurrentDevice());
                    switch (DeviceType.getCurrentDevice()) {
                        case SPORT_CAMERA:
                            mServerSocket = new ServerSocket();
                            break;
                        case DRIVING_RECORD:
                            mServerSocket = new ServerSocket();
                            break;
                        default:
                            mServerSocket = new ServerSocket();
                            break;
                    }

                    // Must be set before bind; it allows binding to the port while an earlier
                    // connection on it is still in TIME_WAIT.
                    mServerSocket.setReuseAddress(true);

                    mServerSocket.bind(new InetSocketAddress(5678));
                    while (bStopService == false) {
                        LogHelper.d(TAG, "Server begin accept");
                        // Blocks until a client connects, or throws once onDestroy closes the
                        // socket.
                        Socket client = mServerSocket.accept();
                        // Gives reads a 3000 ms timeout, so a peer that never closes its side
                        // cannot hold a pool thread forever; RecvThread treats the timeout as the
                        // end of the message.
                        client.setSoTimeout(3000);
                        executorService.execute(new RecvThread(getApplicationContext(), client));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (bStopService == false);
        }
    };

    public MessageService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        executorService = Executors.newCachedThreadPool();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogHelper.d(TAG, "onStartCommand");
        // Cleared again because START_STICKY can restart the service after the flag was set.
        bStopService = false;
        if (!mServerThread.isAlive()) {
            mServerThread.start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        LogHelper.d(TAG, "onDestroy");
        bStopService = true;
        try {
            if (mServerSocket != null && !mServerSocket.isClosed()) {
                mServerSocket.close();
            }
            if (mServerThread.isAlive()) {
                mServerThread.interrupt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    private static class RecvThread implements Runnable {
        private static final int BUFFER_LENGTH = 512;
        private Context mContext;
        private Socket mSocket = null;

        public RecvThread(Context context, Socket socket) {
            mContext = context;
            mSocket = socket;
        }

        @Override
        public void run() {
            int nRecvLength = -1;
            int nOffset = 0;
            String recvMessageClient;
            byte[] buffer = new byte[BUFFER_LENGTH];
            try {
                InputStream inputStream = mSocket.getInputStream();
                // Read until the peer closes the stream, the buffer is full or the read times out
                try {
                    // Example: a peer sends 20 bytes and closes, so the first read returns 20 and
                    // the next returns -1. With 600 bytes sent, the loop stops at an offset of 512
                    // and the rest is dropped when the socket closes.
                    while (nOffset < BUFFER_LENGTH
                            && (nRecvLength = inputStream.read(buffer, nOffset, BUFFER_LENGTH - nOffset)) >= 0) {
                        nOffset += nRecvLength;
                    }
                } catch (SocketTimeoutException e) {
                    // the peer keeps the connection open: what came so far is the message
                }
                // A connection that sent nothing, or timed out before any data came, produces no
                // broadcast.
                if (nOffset > 0) {
                    recvMessageClient = new String(buffer, 0, nOffset, Charset.defaultCharset());
                    LogHelper.d(TAG, "Receive data = " + recvMessageClient);
                    Intent intent = new Intent(MESSAGE_ACTION);
                    // Limits delivery to receivers in this app's own package.
                    intent.setPackage(mContext.getPackageName());
                    intent.putExtra("data", recvMessageClient);
                    mContext.sendBroadcast(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    mSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
