/*
 * Keeps the device link active. start registers a handler that answers pushed frames, then sends a
 * fixed frame every 500 ms from a new thread while DeviceManageService reports a connection. The
 * loop ends when the connection drops or when finish clears running.
 */
package com.aldafen.protocol.device;

import android.util.Log;

import com.aldafen.protocol.protocol.CommProtocol;
import com.aldafen.protocol.protocol.CommProtocolCmd;
import com.aldafen.protocol.protocol.CommProtocolService;

public class HeartBeatConnection {
	private static final String TAG = "HeartBeatConnection";
	private static CommProtocolService.cmdHandler handler;
	private static HeartBeatConnection connection;

	private boolean running;

	/**
	 * Creates the single shared instance lazily under the class lock.
	 */
	public static HeartBeatConnection getInstance() {
		synchronized (HeartBeatConnection.class) {
			if (connection == null){
				connection = new HeartBeatConnection();
			}
		}
		return connection;
	}
	public void start() {
		running = true;
		initHandler();
		new Thread(new Runnable() {

			@Override
			public void run() {
				CommProtocol.cmdFrame cmd_frame = new CommProtocol.cmdFrame();

				cmd_frame.body = null;
				cmd_frame.cmd_type = 0;
				cmd_frame.cmd_id = 20;
				cmd_frame.id_receiver = 6;
				cmd_frame.id_sender = 0;

				Log.i("ble-state", "start");
				CommProtocolService.getService().addCmdHandler(handler);
				while(running) {
					if(DeviceManageService.getService().isConnected()) {
						CommProtocolService.getService().sendCmd(cmd_frame);
					} else {
						// A lost connection ends the loop, so start must be called again after
						// reconnecting.
						running = false;
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

		}).start();
	}

	private void initHandler() {
		// Frames matching (14, 0) are parsed as appPush. The pitch is stored in Pocket.pitch, and
		// a reply with cmd_type 1 goes back with sender and receiver swapped.
		handler = new CommProtocolService.cmdHandler(14, 0) {

			@Override
			public int handler(CommProtocol.cmdFrame cmd_pack) {

				CommProtocolCmd.appPush push = new CommProtocolCmd.appPush(cmd_pack.body);
				Log.i(TAG, "CommProtocolCmd.battery_level!" + push.battery_level);
				Pocket.pitch = (int)push.pitch;
				Log.d(TAG, "handler: pitch=" + Pocket.pitch);
				CommProtocol.cmdFrame cmd_frame = new CommProtocol.cmdFrame();
				cmd_frame.body = null;
				cmd_frame.cmd_type = 1;
				cmd_frame.cmd_id = 19;
				cmd_frame.id_receiver = cmd_pack.id_sender;
				cmd_frame.id_sender = cmd_pack.id_receiver;
				CommProtocolService.getService().sendCmd(cmd_frame);
				return 0;
			}
		};

	}

	public boolean isRunning() {
		return running;
	}

	public void finish() {
		running = false;
	}

}
