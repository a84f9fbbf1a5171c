package com.aldafen.protocol.protocol;

import android.util.Log;

import java.util.concurrent.Semaphore;

public class CommProtocolCommon {
	private static final String LOG_TAG = "CommProtocolCommon";
	
	/*
	 * This is a public function to get the status of the application.
	 * This method will block until finish.
	 * Since it's a block method, make sure inform the user that you're working on the 
	 * progress dialog.
	 */
	static public CommProtocolCmd.statusRequestAck getDeviceStatus(int deveice_id, int retry, int time_delta) {
		Log.d(LOG_TAG, "getDeviceStatus:deveice_id = " + deveice_id + ","
				+ "retry = " + retry + ",time_delta = " + time_delta);
		// Starts at zero, so acquire() below blocks until the handler releases it, either after an
		// ack or after all retries have timed out.
		final Semaphore semp = new Semaphore(0);
		// One-element arrays let the anonymous handler write results back, since it can only
		// capture final locals.
		final int op_result[] = new int[1];
		final CommProtocolService service = CommProtocolService.getService();
		CommProtocol.cmdFrame frame = new CommProtocol.cmdFrame();
		final CommProtocolCmd.statusRequestAck status[] = new CommProtocolCmd.statusRequestAck[1];
		status[0] = null;
		frame.body = null;
		frame.cmd_type = 0;
		// cmd_type 0 marks a request; the reply must come back with type 1 and swapped ids.
		frame.cmd_id = 4;
		frame.id_receiver = deveice_id;
		frame.id_sender = 0;
		CommProtocolService.cmdRequestHandler handler = new CommProtocolService.cmdRequestHandler() {
			public int handle(CommProtocol.cmdFrame frame, int result) {
		        op_result[0] = result;
            	if (result == 1) {
            		status[0] = new CommProtocolCmd.statusRequestAck(frame.body);
            		Log.d(LOG_TAG, "getDeviceStatus get: device_id = " + frame.id_sender 
            				+ String.format(" firmware version(0x%08x)", status[0].firmware_app)
            				+ " product_code(" + new String(status[0].product_code) 
            				+ ":" + new String(status[0].version_code) + ")");
            	} else {
            		Log.d(LOG_TAG, "getDeviceStatus: timeout");
            	}
            	semp.release();
            	// Returning 0 makes the service drop this request after the first reply.
            	return 0;
			}
		};
		if (service == null)
			return null;
		service.requestCmd(frame, handler, retry, time_delta);
		try {
			semp.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
			Log.d(LOG_TAG, "getDeviceStatus: Semaphore error");
		}
		// Null when all retries expired or the wait was interrupted.
		return status[0];
	}
	
	/*
	 * This is a public function to test the connection quality.
	 * This method will block until finish.
	 * Since it's a block method, make sure inform the user that you're working on the 
	 * progress dialog.
	 */
	static public boolean testConnectionQuality(int deveice_id) {
		boolean is_good_quality = false;
		// Sends up to 50 probes, one send each with a 200 ms timeout, and stops early after 11
		// failures. Quality counts as good only below 10 failures, so exactly 10 is a failure.
		int count = 50;
		int error_count = 0;
		while(count-- > 0) {
			if(getDeviceStatus(deveice_id, 1, 200) == null)
				if(++error_count > 10)
					break;
		}
		Log.d(LOG_TAG, "testConnectionQuality error counter = " + error_count);
		if(error_count < 10)
			is_good_quality = true;
		return is_good_quality;
	}
}
