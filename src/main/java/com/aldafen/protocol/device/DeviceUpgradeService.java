/*
 * Drives a firmware upgrade of one device over CommProtocolService as a step machine that runs on
 * a worker thread. startUpgrade records the device id and file path, sets the first step and
 * starts a serviceThread, whose loop calls gimbalUpgradeProcess about once per millisecond. Each
 * pass runs the current step, sends at most one request and picks the next step from the ack. Each
 * request helper fills a command frame, blocks on a semaphore until its ack handler releases it,
 * and returns the parsed ack or null. Progress and errors reach the eventHandler through
 * statusReport.
 */
package com.aldafen.protocol.device;

import android.util.Log;

import com.aldafen.protocol.protocol.CommProtocol;
import com.aldafen.protocol.protocol.CommProtocolCmd;
import com.aldafen.protocol.protocol.CommProtocolCommon;
import com.aldafen.protocol.protocol.CommProtocolService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Semaphore;

@SuppressWarnings("unused")
public class DeviceUpgradeService {
	final String LOG_TAG = "DeviceUpgradeService";

	/**
	 * The default receiver of status reports does nothing; callers pass a subclass to
	 * setEventHandler. progress is on a 0 to 1000 scale: the transmit step reports thousandths
	 * sent, the exit, error and idle steps report 1000, and several steps report 0 on entry.
	 */
	public static class eventHandler{
		public void statusReport(upgradeStep step, int progress){
			//Nothing to do...
		}
	}

	/**
	 * Steps in the order a normal run visits them, followed by the error and idle states;
	 * startUpgrade accepts a new upgrade only while the step is ERR or idle.
	 */
	public enum upgradeStep {
		UPGRADE_STEP_REQUEST_DEV_TEST_ENV,
		UPGRADE_STEP_REQUEST_DEV_STATE,
		UPGRADE_STEP_REQUEST_DEV_ENTER_UPGRADE,
		UPGRADE_STEP_REQUEST_TRANSMIT_START,
		UPGRADE_STEP_REQUEST_TRANSMIT,
		UPGRADE_STEP_REQUEST_TRANSMIT_END,
		UPGRADE_STEP_REQUEST_DEV_EXIT_UPGRADE,
		UPGRADE_STEP_ERR,
		UPGAREDE_IDLE
	};

	/**
	 * Written by the worker thread on each pass and read by startUpgrade on the caller's thread.
	 */
	private upgradeStep 		upgrade_step = upgradeStep.UPGAREDE_IDLE;
	private serviceThread 		service_thread = null;

	private int 				device_id = 15;						        //Used to upgrade device. !Device ID should get from UI.
	private String 				m_firmware_path = null;				        //Firmware file path. !Path should get from UI.
	private InputStream 		stream_firmware = null;			            //Firmware file input stream.
	/**
	 * Counts the bytes after the 64-byte header. firmwareLoad sets it, and it is the divisor of
	 * the progress value.
	 */
	private long 				firmware_size = 0;				            //Firmware file size.
	private long 				firmware_size_transmitted = 0;	            //Length of firmware transmitted to device.

	private int 				m_package_size_max = 0;		                //One package max size. Got from transmitStartAck!
	private int 				m_package_index = 0;			            //One package index. Increased with transmitReq and reset with transmitStart.
	private int 				m_package_sequnce = 0;			            //One package sequnce. Increased with transmitReq and send with transmitReq, reset with transmitStart.
	private eventHandler 		m_event_handler = null;

	/**
	 * Each request helper clears its ack field before sending and the ack handler sets it, so the
	 * field is null unless an ack with status 1 arrived.
	 */
	private CommProtocolCmd.enterUpgradeAck 	 upgradeAck;
	private CommProtocolCmd.statusRequestAck 	 requestAck;
	private CommProtocolCmd.transmitStartAck 	 startAck;
	private CommProtocolCmd.firmwareTransmitingAck  transmitingAck;
	private CommProtocolCmd.transmitEndAck 		 endAck;
	private CommProtocolCmd.exitUpgradeAck 		 exitAck;

	public DeviceUpgradeService(){
		Log.d(LOG_TAG, "DeviceUpgradeService create()");
		m_event_handler = new eventHandler();
	}

	/**
	 * Only clears the worker's run flag, so the loop ends after its current pass.
	 */
	@Override
	protected void finalize() throws Throwable {
		if(service_thread != null){
			service_thread.flag_run = false;
		}
		Log.d(LOG_TAG, "DeviceUpgradeService finalize()");
		super.finalize();
	}

	/**
	 * Returns false and changes nothing while an upgrade is between its first step and ERR.
	 * Otherwise it records the target, resets the step to the first one and returns true as soon
	 * as the worker starts, before any request is sent.
	 */
	public boolean startUpgrade(int device_id, String m_firmware_path) {
		if((this.upgrade_step != upgradeStep.UPGAREDE_IDLE) && (this.upgrade_step != upgradeStep.UPGRADE_STEP_ERR)){
			return false;
		}

		this.device_id = device_id;											    //Todo: Device ID need check.
		this.m_firmware_path = m_firmware_path;
		this.upgrade_step = upgradeStep.UPGRADE_STEP_REQUEST_DEV_TEST_ENV;

		// Each upgrade runs on its own new thread, which stops itself when the step reaches idle.
		// The thread of an earlier upgrade that has not reached idle yet is stopped.
		if(this.service_thread != null){
			this.service_thread.safeStop();
		}
		this.service_thread = new serviceThread();
		this.service_thread.start();

		Log.d(LOG_TAG, "DeviceUpgradeService startUpgrade：device_id = "+device_id + ",file path = " + m_firmware_path);
		return true;
	}

	/**
	 * Sends a frame with no body and waits for its ack. The handler parses the body into
	 * requestAck only for status 1, and it releases the semaphore on every status, so the waiting
	 * thread wakes once the handler runs.
	 */
	private CommProtocolCmd.statusRequestAck getDeviceStatus(int id_receiver)
	{
		final Semaphore semp = new Semaphore(0);
		final CommProtocolService service = CommProtocolService.getService(); 

		CommProtocol.cmdFrame cmd_frame = new CommProtocol.cmdFrame();
		// Cleared first, so a failed or interrupted wait returns null rather than an ack from an
		// earlier run.
		this.requestAck = null;
		
		cmd_frame.body = null;
		cmd_frame.cmd_type = 0;
		cmd_frame.cmd_id = 4;
		cmd_frame.id_receiver = id_receiver;
		cmd_frame.id_sender = 0;
		
		service.requestCmd(cmd_frame, new CommProtocolService.cmdRequestHandler()	{	
			@Override
			public int handle(CommProtocol.cmdFrame cmd_ack, int status) {				
				if(status == 1)	{								
					requestAck = new CommProtocolCmd.statusRequestAck(cmd_ack.body);
					Log.d(LOG_TAG,"Device requestAck get. device_id = " +cmd_ack.id_sender+
							" firmware version = " + requestAck.firmware_app + " product_code = " + new String(requestAck.product_code));
				}
				else{															
					Log.d(LOG_TAG, "getDeviceStatus:" + (status == 0));
				}
				
				semp.release();
				return 0;
			}
		}, 5, 500);
		
		try {
			// The semaphore starts with zero permits, so this blocks the worker thread until the
			// handler releases one.
			semp.acquire();
		} catch (InterruptedException e) {			
			e.printStackTrace();
			Log.d(LOG_TAG,"getDeviceStatus: Semaphore error");
		}
		
		return requestAck; 
	}

	/**
	 * Uses the same request-and-wait pattern as getDeviceStatus with another command id; null
	 * means no ack with status 1 arrived.
	 */
	private CommProtocolCmd.enterUpgradeAck deviceEnterUpgrade(int id_receiver) {
		final Semaphore semp = new Semaphore(0);
		final CommProtocolService service = CommProtocolService.getService();

		CommProtocol.cmdFrame cmd_frame = new CommProtocol.cmdFrame();
		this.upgradeAck = null;

		cmd_frame.body = null;
		cmd_frame.cmd_type = 0;
		cmd_frame.cmd_id = 5;
		cmd_frame.id_receiver = id_receiver;
		cmd_frame.id_sender = 0;

		service.requestCmd(cmd_frame, new CommProtocolService.cmdRequestHandler(){
			@Override
			public int handle(CommProtocol.cmdFrame cmd_ack, int status) {

				if(status == 1)	{
					upgradeAck = new CommProtocolCmd.enterUpgradeAck(cmd_ack.body);
				}

				semp.release();
				return 0;
			}
		}, 5, 500);

		try{
			semp.acquire();
		}catch (InterruptedException e) {
			e.printStackTrace();
			Log.d("DeviceUpgradeService","getDeviceStatus: Semaphore error");
		}
		return upgradeAck;
	}

	/**
	 * Opens the file for firmwareRead and sets firmware_size to the file length less the 64-byte
	 * header; for example, a 1064-byte file gives 1000 bytes to send. Returns false when no path
	 * is set or the file is missing or cannot be opened.
	 */
	private boolean firmwareLoad(){
		if(this.m_firmware_path == null){
			return false;
		}

		File firmware = new File(m_firmware_path);
		if(!firmware.exists()) {
			Log.e(LOG_TAG,"Firmware not exist.");
			return false;
		}

		this.firmware_size = firmware.length() - 64;
		Log.e(LOG_TAG,"Firmware size = " + this.firmware_size);

		try {
			this.stream_firmware = new FileInputStream(this.m_firmware_path);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			this.stream_firmware = null;
		}

		//Skip the 64-byte file header!
		if(this.stream_firmware != null){
			try{
				this.stream_firmware.skip(64);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return (this.stream_firmware != null?true:false);
	}

	/**
	 * Reads the next package of at most m_package_size_max bytes, so the transmit-start step must
	 * have set that size. At end of stream it returns an empty array, which the transmit step
	 * takes as the end of the data. An IOException gives null, which the step turns into ERR.
	 */
	private byte[] firmwareRead(){
		byte [] buff = new byte[this.m_package_size_max];
		int read_size;

		try {
			read_size = this.stream_firmware.read(buff, 0, buff.length);
			if(read_size < 0){
				read_size = 0;
			}
		}catch (IOException e){
			e.printStackTrace();
			return null;
		}

		// Trims the buffer to the bytes actually read; for example, 300 bytes read into a 512-byte
		// buffer give a 300-byte package.
		byte [] buff_ret = new byte[read_size];
		System.arraycopy(buff, 0, buff_ret, 0, buff_ret.length);

		return buff_ret;
	}
	
	/**
	 * Sends firmware_size narrowed to int in the frame body, so firmwareLoad must run first. The
	 * ack carries the maximum package size that later reads use.
	 */
	private CommProtocolCmd.transmitStartAck firmwareTransmitStart(int id_receiver){
		final Semaphore semp = new Semaphore(0);
		final CommProtocolService service = CommProtocolService.getService();

		CommProtocol.cmdFrame cmd_frame = new CommProtocol.cmdFrame();
		this.startAck = null;

		CommProtocolCmd.transmitStart transmit_start = new CommProtocolCmd.transmitStart((int)this.firmware_size);
		cmd_frame.body = transmit_start.getBytes();
		cmd_frame.cmd_type = 0;
		cmd_frame.cmd_id = 6;
		cmd_frame.id_receiver = id_receiver;
		cmd_frame.id_sender = 0;

		service.requestCmd(cmd_frame, new CommProtocolService.cmdRequestHandler(){
			@Override
			public int handle(CommProtocol.cmdFrame cmd_ack, int status) {
				if(status == 1)	{
					startAck = new CommProtocolCmd.transmitStartAck(cmd_ack.body);
				}

				semp.release();
				return 0;
			}
		}, 5, 2000);

		try{
			semp.acquire();
		}catch (InterruptedException e) {
			e.printStackTrace();
			Log.d("DeviceUpgradeService","getDeviceStatus: Semaphore error");
		}

		return this.startAck;
	}

	/**
	 * Sends one package with its sequence and index. Unlike the other helpers, its handler returns
	 * 1 without releasing when an ack carries a different sequence, so the wait lasts until the
	 * matching ack or a status other than 1. A status other than 1 releases the wait with a null
	 * result.
	 */
	private CommProtocolCmd.firmwareTransmitingAck firmwareTransmiting(int id_receiver, final int package_sequnce, int package_index, byte [] data){
		final Semaphore semp = new Semaphore(0);
		final CommProtocolService service = CommProtocolService.getService();

		CommProtocol.cmdFrame cmd_frame = new CommProtocol.cmdFrame();
		this.transmitingAck = null;

		CommProtocolCmd.firmwareTransmiting transmiting = new CommProtocolCmd.firmwareTransmiting(package_sequnce, package_index, data);
		cmd_frame.body = transmiting.getBytes();
		cmd_frame.cmd_type = 0;
		cmd_frame.cmd_id = 7;
		cmd_frame.id_receiver = id_receiver;
		cmd_frame.id_sender = 0;

		service.requestCmd(cmd_frame, new CommProtocolService.cmdRequestHandler(){
			@Override
			public int handle(CommProtocol.cmdFrame cmd_ack, int status) {
				if(status == 1)	{
					transmitingAck = new CommProtocolCmd.firmwareTransmitingAck(cmd_ack.body);

					//Ack for another package: keep waiting.
					if(transmitingAck == null || transmitingAck.sequnce_num != package_sequnce){
						transmitingAck = null;
						return 1;
					}
				}else{
					semp.release();
					Log.d("DeviceUpgradeService","getDeviceStatus: Semaphore error  "+status);
					return 0;
				}
				semp.release();
				return 0;
			}
		}, 5, 500);

		try{
			semp.acquire();
		}catch (InterruptedException e) {
			e.printStackTrace();
			Log.d("DeviceUpgradeService","getDeviceStatus: Semaphore error");
		}

		return this.transmitingAck;
	}

	/**
	 * Sends a request with no body; the caller treats a null ack or a non-zero status as failure.
	 */
	private CommProtocolCmd.transmitEndAck firmwareTransmitEnd(int id_receiver){
		final Semaphore semp = new Semaphore(0);
		final CommProtocolService service = CommProtocolService.getService();

		CommProtocol.cmdFrame cmd_frame = new CommProtocol.cmdFrame();
		this.endAck = null;

		cmd_frame.body = null;
		cmd_frame.cmd_type = 0;
		cmd_frame.cmd_id = 8;
		cmd_frame.id_receiver = id_receiver;
		cmd_frame.id_sender = 0;

		service.requestCmd(cmd_frame, new CommProtocolService.cmdRequestHandler(){
			@Override
			public int handle(CommProtocol.cmdFrame cmd_ack, int status) {
				if(status == 1)	{
					endAck = new CommProtocolCmd.transmitEndAck(cmd_ack.body);
				}

				semp.release();
				return 0;
			}
		}, 5, 500);

		try{
			semp.acquire();
		}catch (InterruptedException e) {
			e.printStackTrace();
			Log.d("DeviceUpgradeService","getDeviceStatus: Semaphore error");
		}

		return this.endAck;
	}

	/**
	 * The caller ignores the returned ack and moves to idle either way.
	 */
	private CommProtocolCmd.exitUpgradeAck exitUpgradeMode(int id_receiver){
		final Semaphore semp = new Semaphore(0);
		final CommProtocolService service = CommProtocolService.getService();

		CommProtocol.cmdFrame cmd_frame = new CommProtocol.cmdFrame();
		this.exitAck = null;

		cmd_frame.body = null;
		cmd_frame.cmd_type = 0;
		cmd_frame.cmd_id = 9;
		cmd_frame.id_receiver = id_receiver;
		cmd_frame.id_sender = 0;

		service.requestCmd(cmd_frame, new CommProtocolService.cmdRequestHandler(){
			@Override
			public int handle(CommProtocol.cmdFrame cmd_ack, int status) {
				if(status == 1)	{
					exitAck = new CommProtocolCmd.exitUpgradeAck(cmd_ack.body);
				}

				semp.release();
				return 0;
			}
		}, 5, 500);

		try{
			semp.acquire();
		}catch (InterruptedException e) {
			e.printStackTrace();
			Log.d("DeviceUpgradeService","getDeviceStatus: Semaphore error");
		}

		return this.exitAck;
	}
 
	/**
	 * Runs one step per call on the worker thread and sets upgrade_step for the next call; a
	 * failed request sends the run to ERR, which reports and falls back to idle. A normal run goes
	 * through test, state, enter upgrade when needed, transmit start, one TRANSMIT pass per
	 * package, transmit end, exit and idle.
	 */
	private void gimbalUpgradeProcess()
	{
		switch(upgrade_step){
			case UPGRADE_STEP_REQUEST_DEV_EXIT_UPGRADE: {
				Log.d(LOG_TAG, "UPGRADE_STEP_REQUEST_DEV_EXIT_UPGRADE");
				m_event_handler.statusReport(upgradeStep.UPGRADE_STEP_REQUEST_DEV_EXIT_UPGRADE, 1000);

				CommProtocolCmd.exitUpgradeAck ack = exitUpgradeMode(device_id);
				Log.d(LOG_TAG, "Exit upgrade mode success.");

                // Pauses one second after the exit request before the step turns idle.
                try {
                    Thread.sleep(1000);
                }catch (InterruptedException e){
                    e.printStackTrace();
                }

				upgrade_step = upgradeStep.UPGAREDE_IDLE;
			}break;

			case UPGRADE_STEP_REQUEST_TRANSMIT_END:{
				Log.d(LOG_TAG, "UPGRADE_STEP_REQUEST_TRANSMIT_END");
				m_event_handler.statusReport(upgradeStep.UPGRADE_STEP_REQUEST_TRANSMIT_END, 0);

				CommProtocolCmd.transmitEndAck ack = firmwareTransmitEnd(device_id);
				if(ack == null || ack.status != 0){
					upgrade_step = upgradeStep.UPGRADE_STEP_ERR;
				}
				else{
					Log.d(LOG_TAG, "Transmit end success.");
					upgrade_step = upgradeStep.UPGRADE_STEP_REQUEST_DEV_EXIT_UPGRADE;
				}
			}break;


			case UPGRADE_STEP_REQUEST_TRANSMIT:{
				Log.d(LOG_TAG, "UPGRADE_STEP_REQUEST_TRANSMIT");

				// Each pass sends at most one package, and the step stays TRANSMIT until
				// firmwareRead runs out of data.
				byte [] data = firmwareRead();
				if(data == null){
					upgrade_step = upgradeStep.UPGRADE_STEP_ERR;
				}
				else if(data.length <= 0){
					Log.d(LOG_TAG, "Firmware transmit end.");
					upgrade_step = upgradeStep.UPGRADE_STEP_REQUEST_TRANSMIT_END;
				}
				else{
					CommProtocolCmd.firmwareTransmitingAck ack = firmwareTransmiting(device_id, m_package_sequnce, m_package_index, data);
					if(ack == null){
						upgrade_step = upgradeStep.UPGRADE_STEP_ERR;
					}
					else {
						Log.d(LOG_TAG, "Device return  code = "+ack.result + " m_package_sequnce = "+m_package_sequnce+" m_package_index = "+m_package_index + " m_receive_index = " + ack.package_index);
						// A non-zero result is tolerated only when the device's package_index is
						// ahead of ours. For example, ours 3 and its 5 continues as if the package
						// were accepted, while its 3 or lower sets ERR. The break on that path
						// leaves the switch before the counters advance.
						if(ack.result != 0){
							if(m_package_index < ack.package_index){
								Log.i(LOG_TAG, "Device return error code = "+ack.result + " m_package_index = "+m_package_index + " m_receive_index = " + ack.package_index);
								//Todo: retransmit...
							}
							else{
								Log.d(LOG_TAG, "Device return error code = "+ack.result);
								upgrade_step = upgradeStep.UPGRADE_STEP_ERR;
								break;
							}
						}

						m_package_sequnce++;
						m_package_index++;

						firmware_size_transmitted += data.length;
						// Progress is in thousandths: 2500 of 10000 bytes sent gives 250.
						m_event_handler.statusReport(upgradeStep.UPGRADE_STEP_REQUEST_TRANSMIT, (int)((firmware_size_transmitted * 1000)/firmware_size));
					}
				}
			}break;

			case UPGRADE_STEP_REQUEST_TRANSMIT_START:{
				Log.d(LOG_TAG, "UPGRADE_STEP_REQUEST_TRANSMIT_START");
				m_event_handler.statusReport(upgradeStep.UPGRADE_STEP_REQUEST_TRANSMIT_START, 0);

				//Firmware transmit start.
				boolean load_success = firmwareLoad();
				if(!load_success){
					upgrade_step = upgradeStep.UPGRADE_STEP_ERR;
				}
				else {
					CommProtocolCmd.transmitStartAck ack = firmwareTransmitStart(device_id);
					if (ack == null) {
						upgrade_step = upgradeStep.UPGRADE_STEP_ERR;
					} else {
						Log.d(LOG_TAG, "Start transmit firmware success.");
						// These values must be set before the first TRANSMIT pass, because
						// firmwareRead sizes its buffer from m_package_size_max and packages are
						// numbered from 0.
						this.m_package_size_max     = ack.package_size_max;
						this.m_package_index        = 0;
						this.m_package_sequnce      = 0;
						this.firmware_size_transmitted = 0;

						Log.d(LOG_TAG, "m_package_size_max = " + m_package_size_max);

						upgrade_step = upgradeStep.UPGRADE_STEP_REQUEST_TRANSMIT;
					}
				}
			}break;

			case UPGRADE_STEP_REQUEST_DEV_ENTER_UPGRADE:{
				Log.d(LOG_TAG, "UPGRADE_STEP_REQUEST_DEV_ENTER_UPGRADE");

				CommProtocolCmd.enterUpgradeAck ack = deviceEnterUpgrade(device_id);
				if(ack == null){
					upgrade_step = upgradeStep.UPGRADE_STEP_ERR;
				}else{
					Log.d(LOG_TAG, "Get device requestAck success.");
					upgrade_step = upgradeStep.UPGRADE_STEP_REQUEST_TRANSMIT_START;

					// Waits 500 ms after a successful enter request before the transmit-start step
					// runs.
					try{
						Thread.sleep(500);
					}catch (InterruptedException e){
						e.printStackTrace();
					}
				}
			}break;

			case UPGRADE_STEP_REQUEST_DEV_STATE:{
				Log.d(LOG_TAG, "UPGRADE_STEP_REQUEST_DEV_STATE");

				m_event_handler.statusReport(upgradeStep.UPGRADE_STEP_REQUEST_DEV_STATE, 0);

				CommProtocolCmd.statusRequestAck ack = getDeviceStatus(device_id);
				if(ack == null){
					upgrade_step = upgradeStep.UPGRADE_STEP_ERR;
				}
				else{

					Log.d(LOG_TAG, "Get device requestAck success.");
					// A device already in loader mode skips the enter-upgrade request and goes
					// straight to transmit start.
					if(ack.is_loader == false){
						upgrade_step = upgradeStep.UPGRADE_STEP_REQUEST_DEV_ENTER_UPGRADE;
					}else{
						upgrade_step = upgradeStep.UPGRADE_STEP_REQUEST_TRANSMIT_START;
					}
				}
			}break;

			case UPGRADE_STEP_REQUEST_DEV_TEST_ENV:{
				Log.d(LOG_TAG, "UPGRADE_STEP_REQUEST_DEV_TEST_ENV");

				// The connection check runs before any upgrade command is sent; a failed check
				// goes to ERR.
				boolean flag_test_ok = CommProtocolCommon.testConnectionQuality(device_id);
				if(flag_test_ok){
					Log.d(LOG_TAG, "Comunication test ok.");
					upgrade_step = upgradeStep.UPGRADE_STEP_REQUEST_DEV_STATE;
				}else{
					Log.d(LOG_TAG, "Comunication test faild.");
					upgrade_step = upgradeStep.UPGRADE_STEP_ERR;
				}
			}break;

			case UPGRADE_STEP_ERR:{
				Log.d(LOG_TAG, "UPGRADE_STEP_ERR");
				// Idle before the report, so an upgrade started from the report keeps its first step.
				upgrade_step = upgradeStep.UPGAREDE_IDLE;
				m_event_handler.statusReport(upgradeStep.UPGRADE_STEP_ERR, 1000);
			}break;

			// After an error the handler gets ERR, then IDLE on the following pass, both with
			// 1000 (no IDLE when a new upgrade starts from the ERR report).
			case UPGAREDE_IDLE:{
				m_event_handler.statusReport(upgradeStep.UPGAREDE_IDLE, 1000);
				// Ends the loop after this pass, so the thread exits once idle is reported. The thread
				// running this pass is stopped: service_thread may already be a newer upgrade's.
				((serviceThread) Thread.currentThread()).safeStop();
			}break;
		}
	}

	/**
	 * Calls gimbalUpgradeProcess repeatedly with a 1 ms sleep until flag_run is cleared. The flag
	 * is checked only between passes, so a stop waits for the current request to finish.
	 */
	private class serviceThread extends Thread
	{
	   public boolean flag_run = true; 
		
	   @Override
	   public void run()
	   {
		   while(this.flag_run)
		   {
			   gimbalUpgradeProcess();

			   try {
				   Thread.sleep(1);
			   } catch (InterruptedException e) {
				   e.printStackTrace();
			   }
		   }
		   
		   Log.d(LOG_TAG,"serviceThread stop.");
	   }
	   
	   public void safeStop(){
		   this.flag_run = false;
	   }
	}

	/**
	 * Replaces the default no-op handler; the worker reports to whichever handler is set when it
	 * reaches a step.
	 */
	public void setEventHandler(eventHandler handler) {
		this.m_event_handler = handler;
	}
}
