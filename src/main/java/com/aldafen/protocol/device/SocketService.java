/*
 * Holds one TCP connection, with a read thread that fills a receive ByteBuffer and a write thread
 * that drains a send ByteBuffer whenever a semaphore permit is released. open connects on a new
 * thread with a 3000 ms timeout, starts both threads on success and reports the outcome through
 * the registered eventHandler. Callers poll read for received bytes and call write to queue
 * outgoing ones; close shuts the socket, stops both threads and drops both buffers. Connection
 * loss seen by either thread is reported as SOCKET_CONNECT_FAILURE.
 */
package com.aldafen.protocol.device;

import android.util.Log;

import com.aldafen.protocol.protocol.ByteBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.Semaphore;

public class SocketService {
    public static final String SOCKET_CONNECT_SUCCESS = "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED";
    public static final String SOCKET_CONNECT_FAILURE = "SOCKET_CONNECT_FAILURE";
    private static final String TAG = "SocketServicess";
    public static final int SOCKET_TIME_OUT = 3000;
    private Socket socket;
    private eventHandler m_event_handler = new eventHandler();
    private ByteBuffer m_receive_buffer = null;
    private ByteBuffer m_send_buffer = null;
    private Semaphore m_send_sema = null;
    private ReadThread mReadThread = null;
    private WriteThread mWriteThread = null;

    private String ip_addr;

    private int ip_port;

    /**
     * Returns every buffered byte at once, or null when nothing was received or the service is not
     * open.
     */
    public byte[] read() {
        if (m_receive_buffer == null) return null;

        int size = m_receive_buffer.used();

        if (size > 0) {
            return m_receive_buffer.pop(size);
        }
        return null;
    }

    /**
     * Data is dropped silently before a successful open and after close. Each call releases one
     * permit per 1000 bytes or part of them, as the write thread sends up to 1000 bytes a permit.
     */
    public void write(byte b[]) {
        if (m_send_buffer == null) return;

        m_send_buffer.push(b);
        m_send_sema.release((b.length + 999) / 1000);
    }

    /**
     * Returns at once, and does nothing while connected. The connect result is reported through
     * statusReport from the connecting thread.
     */
    public void open(final String host, final int port) {
        if (socket != null && socket.isConnected()) {
            Log.i(TAG, "Socket has connected to:+" + ip_addr + ":" + ip_port);
            return;
        }
        Log.d(TAG, "open: ");
        ip_addr = host;
        ip_port = port;

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // A socket whose connect failed cannot connect again.
                    socket = new Socket();
                    socket.connect(new InetSocketAddress(host, port), SOCKET_TIME_OUT);
                    // Because close nulls both buffers, a successful reopen creates fresh
                    // 4096-byte buffers and a new semaphore with no permits, so no stale data or
                    // permits survive a close.
                    if (m_receive_buffer == null) {
                        m_receive_buffer = new ByteBuffer(4096);
                    }
                    if (m_send_buffer == null) {
                        m_send_buffer = new ByteBuffer(4096);
                        m_send_sema = new Semaphore(0);
                    }
                    mReadThread = new ReadThread();
                    mReadThread.start();
                    mWriteThread = new WriteThread();
                    mWriteThread.start();
                    m_event_handler.statusReport(SOCKET_CONNECT_SUCCESS);
                    Log.i(TAG, "连接成功:+" + host + ":" + port);
                } catch (UnknownHostException e) {
                    m_event_handler.statusReport(SOCKET_CONNECT_FAILURE);
                    Log.i(TAG, "连接失败:+" + host + ":" + port);
                } catch (IOException e) {
                    m_event_handler.statusReport(SOCKET_CONNECT_FAILURE);
                    Log.i(TAG, "连接失败:+" + host + ":" + port);
                }
            }
        }).start();

    }

    /**
     * Socket.isConnected stays true once a connection was made, so a peer that went away still
     * reads as connected here until close clears the field.
     */
    public boolean isConnect() {
        if (socket == null) {
            return false;
        }
        return socket.isConnected();
    }

    public void close() {
        if (socket != null) {
            // Closing the socket first makes a read blocked in ReadThread throw, which ends that
            // thread and reports SOCKET_CONNECT_FAILURE through the handler.
            try {
                socket.close();
            } catch (IOException e) {
                Log.d(TAG, "socket close faild.");
            }
            socket = null;
        }
        if (mReadThread != null) {
            mReadThread.release();
            mReadThread = null;
        }
        if (mWriteThread != null) {
            mWriteThread.release();
            mWriteThread = null;
        }
        m_receive_buffer = null;
        m_send_buffer = null;
    }


    /**
     * Replaces the default handler, which only logs; register before open so the connect result
     * reaches the new handler.
     */
    public void registerEventHandler(eventHandler handler) {
        m_event_handler = handler;
    }

    private class WriteThread extends Thread {
        private boolean isRun = true;

        public void release() {
            isRun = false;
            // Wakes the thread if it waits for a permit, so that it ends.
            m_send_sema.release();
        }

        @Override
        public void run() {

            while (isRun) {
                try {
                    // An interrupt falls through to the isRun check and the buffer check below
                    // rather than ending the loop.
                    m_send_sema.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!isRun) {
                    break;
                }

                int size = m_send_buffer.used();              //获取允许发送的长度
                // Permits can outnumber queued data: if two 10-byte writes both land before the
                // thread wakes, the first permit sends all 20 bytes and the second finds the
                // buffer empty.
                if (size == 0) {
                    continue;
                }

                // At most 1000 bytes go out per permit. For example, 2500 bytes pushed in a single
                // write come with three permits and go out as 1000, 1000 and 500.
                if (size > 1000) {
                    size = 1000;
                }
                byte bytes[] = m_send_buffer.pop(size);         //提取要发送的数据
                size = bytes.length;
                String send_hex = "send_hex:";
                // Each byte is logged as two hex digits; Formatter prints a negative byte as its
                // unsigned value, so -1 appears as 0xff.
                for (int i = 0; i < size; i++) {
                    send_hex += String.format("0x%02x ", bytes[i]);
                }
                Log.d(TAG, send_hex);

                if (socket != null && !socket.isClosed() && !socket.isInputShutdown()) {
                    try {
                        OutputStream os = socket.getOutputStream();
                        os.write(bytes);
                        os.flush();
                    } catch (IOException e) {
                        // A failed write stops the loop for good; further write calls still queue
                        // data and permits, but nothing sends them until close and open start a
                        // new thread.
                        isRun = false;
                        m_event_handler.statusReport(SOCKET_CONNECT_FAILURE);
                        e.printStackTrace();
                    }
                } else {
                    isRun = false;
                    m_event_handler.statusReport(SOCKET_CONNECT_FAILURE);
                }

            }
        }
    }

    public class ReadThread extends Thread {
        private boolean isStart = true;

        public void release() {
            isStart = false;
        }

        @Override
        public void run() {
            // Each blocking read takes up to 1024 bytes, pushed as-is into the shared receive
            // buffer for read to collect.
            byte[] receive_buffer = new byte[1024];
            while (isStart) {
                if (socket != null && !socket.isClosed() && !socket.isInputShutdown()) {
                    try {
                        InputStream input_stream = socket.getInputStream();
                        int size = input_stream.read(receive_buffer);
                        if (size >= 0) {
                            m_receive_buffer.push(receive_buffer, size);
                        } else if (size == -1) {
                            m_event_handler.statusReport(SOCKET_CONNECT_FAILURE);
                            isStart = false;
                            Log.i(TAG, "读取失败");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.i(TAG, "读取错误" + e.toString());
                        m_event_handler.statusReport(SOCKET_CONNECT_FAILURE);
                        isStart = false;
                    }

                } else {
                    isStart = false;
                }
            }
            release();
        }
    }

    /**
     * The default implementation only logs; subclasses passed to registerEventHandler receive each
     * status string, which may come from the connecting, read or write thread.
     */
    public static class eventHandler {

        public void statusReport(String status) {
            Log.d(TAG, "statusReport:" + status);
        }

    }
}
