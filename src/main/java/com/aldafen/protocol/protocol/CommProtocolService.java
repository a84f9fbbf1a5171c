/*
 * Runs a single shared command channel over a pluggable devicePort. A timer polls the port every 5
 * ms and feeds the bytes to CommProtocol.decode, whose callback turns each complete frame into a
 * cmdFrame in excute_cmd_handler; the same tick then ages the pending requests. requestCmd queues
 * a request, which the timer sends and resends until a matching response arrives or the retries
 * run out. A response goes first to a matching pending request, and otherwise to every registered
 * cmdHandler with the same cmd_id and cmd_type.
 */
package com.aldafen.protocol.protocol;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class CommProtocolService {
	private static final String LOG_TAG = "ProtocolService";
	private static CommProtocolService service = null;
	private CommProtocol m_comm_protocol = null;
	private devicePort m_device_port = null;
	private List<cmdHandler> cmdlist;
	private List<cmdRequest> reqlist;
	private final Semaphore semp = new Semaphore(1); 
	private Timer m_protocol_timer = null;
	private TimerTask m_protocol_task = null;
	/**
	 * Listener for frames the device sends without a request; subclasses override handler and are
	 * matched on cmd_id and cmd_type.
	 */
	public static class cmdHandler {
		public int cmd_id = 0;
		public int cmd_type = 0;
		public cmdHandler next = null;
		public cmdHandler(int cmd_id, int cmd_type) {
			this.cmd_id = cmd_id;
			this.cmd_type = cmd_type;
		}
		
		public int handler(CommProtocol.cmdFrame frame) {
			Log.d(LOG_TAG, "cmdFrame:" + frame + "cmd_id(" + this.cmd_id + ")does not have handle.");
			return 1;
		}
	}
	
	public static class cmdRequestHandler {
		public cmdHandler next = null;
		/**
		 * Called with the response frame and result 1 on a match, or with null and 0 once the
		 * retries run out; returning 0 from a match drops the request, and any other value keeps
		 * it listed for later responses.
		 */
		public int handle(CommProtocol.cmdFrame frame, int result) {
			Log.d(LOG_TAG, "cmdFrame:" + frame + "does not have handle.");
			return 1;
		}
	}
	
	public static class cmdRequest {
		public CommProtocol.cmdFrame cmd_frame = null;
		public cmdRequestHandler cmd_handler = null;
		public cmdRequest next = null;
		public int retry_max;
		public int timeout_every_retry;
		public int timeout;
		public cmdRequest(CommProtocol.cmdFrame cmd_frame, cmdRequestHandler cmd_handler,
				int retry_max, int timeout_every_retry) {
			this.cmd_frame = cmd_frame;
			this.cmd_handler = cmd_handler;
			this.retry_max = retry_max;
			this.timeout_every_retry = timeout_every_retry;
		}		
	}
	
	/**
	 * Transport for callers to subclass; a read that returns null or an empty array means nothing
	 * arrived this tick.
	 */
	public static class devicePort {
		public void write(byte[] b) {
			Log.e(LOG_TAG, "Not regist the ble write function.");
		}
		
		public byte[] read() {
			Log.e(LOG_TAG, "Not regist the ble read function.");
			return null;
		}
		public void tx_fifo_clear(){
			Log.e(LOG_TAG, "Not regist the ble tx_fifo_clear function.");
		}
	}
	
	public void registerDevicePort(devicePort port) {
		m_device_port = port;
	}
	
	public void sendCmd(CommProtocol.cmdFrame frame) {
		if(m_device_port != null) {
			byte[] data = CommProtocol.encode_data(frame);
			m_device_port.write(data);
		}
	}
	
	public void sendCmdv2(CommProtocol.cmdFrame frame) {
		if(m_device_port != null) {
			byte[] data = CommProtocol.encode_dataV2(frame);
			
			String s = String.format("Send(%d):", data.length);
			for(byte b: data)
				s += String.format(" 0x%02x", b);
			Log.d(LOG_TAG, s);
			
			m_device_port.write(data);
		}
	}
	
	public void sendData(byte[] data) {
		 m_device_port.write(data);
	}
	 
	/**
	 * Only the first instance stores itself as the shared service and starts polling, first after
	 * 200 ms and then every 5 ms.
	 */
	public CommProtocolService() {
		if(service != null) {
			Log.e(LOG_TAG, "protocol service init error, there has another handle exist!");
			return;
		}
		Log.i(LOG_TAG, "protocol service init!");
		service = this;
		m_comm_protocol = new CommProtocol();
		m_comm_protocol.setExcuteCmdHandler(
				new CommProtocol.excuteCmdHandler() {
					public void handler(byte[] data, int len){
						excute_cmd_handler(data, len);
					}
				});
		m_protocol_task = new ProtocolTimerTask();
		m_protocol_timer = new Timer();
		m_protocol_timer.schedule(m_protocol_task, 200, 5);
		cmdlist = new ArrayList<cmdHandler>();
		reqlist = new ArrayList<cmdRequest>();	
	}
	
	public static CommProtocolService getService() {
		if(service == null) {
			service = new CommProtocolService();
		}
		return service;
	}
	
	private class ProtocolTimerTask extends TimerTask {
		 @Override
		 public void run() {
			if(m_device_port != null) {
				byte[] data = m_device_port.read();	
				if(data != null && data.length != 0) {
					m_comm_protocol.decode(data);
				}
				requestCmdProcess(5);
			}
		 }
	}
	
	private void requestCmdProcess(int delta) {
		try {
			semp.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		synchronized(reqlist) {
			if(reqlist != null && reqlist.size() > 0) {
				for(int i = 0; i < reqlist.size(); i++) {
					if(reqlist.get(i) == null)
						return;
					cmdRequestHandler handler = reqlist.get(i).cmd_handler;
					// delta must equal the timer period so that timeout counts in milliseconds.
					if(reqlist.get(i).timeout > 0)
						reqlist.get(i).timeout -= delta; //change it according to the timer duration
					if(reqlist.get(i).timeout <= 0) {
						// retry_max counts the sends still allowed. With retry 1 and 200, the
						// first tick sends, the timeout then drops by 5 per tick, and after 40
						// ticks handle(null, 0) reports the failure.
						if(reqlist.get(i).retry_max <= 0) {
							if(handler == null)
								break;
							handler.handle(null, 0);
							this.removeRequestFromList(reqlist.get(i));
							// Removing an entry shifts the later ones, so the scan stops here and
							// resumes on the next tick.
							break;
						} else {
							reqlist.get(i).retry_max--;
							// Resends use encode_data rather than the V2 encoding.
							sendCmd(reqlist.get(i).cmd_frame);
							reqlist.get(i).timeout = reqlist.get(i).timeout_every_retry;
						}
					}
				}
			}
		}
		
		semp.release();		
	}
	
	private void addRequestToList(cmdRequest req) {
		req.next = null;
		// A timeout of 0 makes the next timer tick send the frame at once; requestCmd itself does
		// not transmit.
		req.timeout = 0;
		synchronized(reqlist) {
			if(!reqlist.contains(req))
				reqlist.add(req);
		}
		return;
	}
	
	private boolean removeRequestFromList(cmdRequest req) {
		synchronized(reqlist) {
			if(reqlist != null && reqlist.size() > 0 && reqlist.contains(req))
				return reqlist.remove(req);
		}
		return false;
	}
	
	public void addCmdHandler(cmdHandler handler) {
		synchronized(cmdlist) {
			if(cmdlist.contains(handler))
				return;
			cmdlist.add(handler);
		}		
	}
	
	public boolean removeCmdHandler(cmdHandler handler) {
		synchronized(cmdlist) {
			if(!cmdlist.contains(handler))
				return false;
			return cmdlist.remove(handler);
		}
	}
	
	/*
	 * Remove one of the cmdHandler that match the cmd_id and cmd_type.
	 */
	public boolean removeCmdHandler(int cmd_id, int cmd_type) {
		boolean result = false;
		synchronized(cmdlist) {
			if(cmdlist != null && cmdlist.size() > 0) {
				for(int i = 0; i < cmdlist.size(); i++) {
					if(cmdlist.get(i).cmd_id == cmd_id 
							&& cmdlist.get(i).cmd_type == cmd_type) {
						cmdlist.remove(i);
						result = true;
						break;
					}	
				}
			}
		}	
		return result;
	}
	
	private void excute_cmd_handler(byte[] data, int len) {
		// Needs at least 7 bytes. The body starts at offset 5 and the last two bytes are left out,
		// so len 10 gives a 3-byte body.
		if(data == null || len < 3 + 2 + 2 || len > data.length) {
			Log.e(LOG_TAG, "excute_cmd_handler: invalid frame length " + len);
			return;
		}
		CommProtocol.cmdFrame frame = new CommProtocol.cmdFrame();
		// Byte 2 holds the sender in its low nibble and the receiver in its high nibble; byte 3
		// holds cmd_id in its low 7 bits and the type flag in its top bit.
		frame.id_sender = data[2] & 0x0f;
		frame.id_receiver = (data[2] >> 4) & 0x0f;
		frame.cmd_id = data[3] & 0x7f;
		frame.cmd_type = (data[3] & 0x80) == 0x80 ? 1 : 0;
		frame.body = new byte[len - 3 - 2 - 2];
		System.arraycopy(data, 5, frame.body, 0, frame.body.length);
		synchronized(reqlist) {
			if(reqlist != null && reqlist.size() > 0) {
				for(cmdRequest req: reqlist) {
					cmdRequestHandler handler = req.cmd_handler;
					// A response matches when its addresses are swapped relative to the request,
					// the cmd_id agrees and cmd_type is 1.
					if(req.cmd_frame.cmd_id == frame.cmd_id
							&& req.cmd_frame.id_receiver == frame.id_sender
							&& req.cmd_frame.id_sender == frame.id_receiver
							&& frame.cmd_type == 1) {
						int ret = handler.handle(frame, 1);
						if(ret == 0) {// one time request
							this.removeRequestFromList(req);
						}
						// A response that matches a request never reaches the cmdHandler list.
						return;
					}
				}
			}
		}
		// Every handler that matches is called, not just the first.
		synchronized(cmdlist) {
			if(cmdlist != null && cmdlist.size() > 0)
				for(int i = 0; i < cmdlist.size(); i++) {
					if(cmdlist.get(i).cmd_id == frame.cmd_id
							&& cmdlist.get(i).cmd_type == frame.cmd_type)
						cmdlist.get(i).handler(frame);
				}
		}
	}
	
	public int requestCmd(CommProtocol.cmdFrame cmd_frame, cmdRequestHandler cmd_handler, 
			int retry_max,
			int timeout_every_retry) {
		addRequestToList(new cmdRequest(cmd_frame, cmd_handler, retry_max,
				timeout_every_retry));
		return 0;
	}
}
