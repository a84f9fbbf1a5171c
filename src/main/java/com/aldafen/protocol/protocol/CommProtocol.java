package com.aldafen.protocol.protocol;

/**
 * Frame layout (length = body + 7):
 *   0     start byte 0xA5
 *   1     frame length (whole frame, 7..255)
 *   2     receiver id (high nibble) | sender id (low nibble)
 *   3     cmd id (bits 0-6) | ack flag (bit 7)
 *   4     sequence number, counting up per encoded frame
 *   5..   body
 *   last2 CRC-16 (Modbus: poly 0xA001 reflected, init 0xFFFF) over bytes 0..len-3, low byte first
 * decode() keeps the bytes of an unfinished frame for the next call, so frames split or joined
 * across reads come out whole; a frame whose CRC does not match is dropped.
 */
public class CommProtocol {
	public static final int FRAME_START = 0xA5;
	public static final int FRAME_OVERHEAD = 7;
	public static final int FRAME_LEN_MAX = 0xFF;
	private static int sequence = 0;
	private final ByteBuffer m_rx_buffer = new ByteBuffer(4096);
	private excuteCmdHandler m_handler = new excuteCmdHandler();

	public static class cmdFrame {
		public int cmd_type = 0;
		public int cmd_id = 0;
		public int id_receiver = 0;
		public int id_sender = 0;
		public byte[] body = null;

		@Override
		public String toString() {
			return "cmdFrame{type=" + cmd_type + ",id=" + cmd_id + ",receiver=" + id_receiver
					+ ",sender=" + id_sender + ",body=" + (body == null ? 0 : body.length) + "}";
		}
	}

	/**
	 * Called with each whole frame that passed the CRC check; len is the frame length.
	 */
	public static class excuteCmdHandler {
		public void handler(byte[] data, int len) {
		}
	}

	public void setExcuteCmdHandler(excuteCmdHandler handler) {
		m_handler = handler;
	}

	/**
	 * The body must stay within FRAME_LEN_MAX - 7 = 248 bytes: the length byte holds the whole
	 * frame length.
	 */
	public static byte[] encode_data(cmdFrame frame) {
		int body_len = frame.body == null ? 0 : frame.body.length;
		int len = body_len + FRAME_OVERHEAD;
		byte[] data = new byte[len];
		data[0] = (byte) FRAME_START;
		data[1] = (byte) len;
		data[2] = (byte) (((frame.id_receiver & 0x0f) << 4) | (frame.id_sender & 0x0f));
		data[3] = (byte) ((frame.cmd_id & 0x7f) | (frame.cmd_type == 1 ? 0x80 : 0));
		synchronized (CommProtocol.class) {
			data[4] = (byte) sequence;
			sequence = (sequence + 1) & 0xff;
		}
		if (body_len > 0)
			System.arraycopy(frame.body, 0, data, 5, body_len);
		int crc = crc16(data, len - 2);
		data[len - 2] = (byte) (crc & 0xff);
		data[len - 1] = (byte) ((crc >> 8) & 0xff);
		return data;
	}

	/**
	 * Same frame layout as encode_data.
	 */
	public static byte[] encode_dataV2(cmdFrame frame) {
		return encode_data(frame);
	}

	public static int crc16(byte[] data, int len) {
		int crc = 0xffff;
		for (int i = 0; i < len; i++) {
			crc ^= data[i] & 0xff;
			for (int j = 0; j < 8; j++)
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xa001 : crc >>> 1;
		}
		return crc;
	}

	public void decode(byte[] data) {
		int offset = 0;
		while (offset < data.length) {
			int n = Math.min(m_rx_buffer.free(), data.length - offset);
			if (n > 0) {
				byte[] part = new byte[n];
				System.arraycopy(data, offset, part, 0, n);
				m_rx_buffer.push(part);
				offset += n;
			}
			parse();
		}
	}

	private void parse() {
		while (m_rx_buffer.used() > 0) {
			byte[] head = m_rx_buffer.read_no_pop(Math.min(2, m_rx_buffer.used()));
			if ((head[0] & 0xff) != FRAME_START) {
				m_rx_buffer.popByte();
				continue;
			}
			if (head.length < 2)
				return;
			int len = head[1] & 0xff;
			if (len < FRAME_OVERHEAD) {
				m_rx_buffer.popByte();
				continue;
			}
			if (m_rx_buffer.used() < len)
				return;
			byte[] frame = m_rx_buffer.read_no_pop(len);
			int crc = (frame[len - 2] & 0xff) | ((frame[len - 1] & 0xff) << 8);
			if (crc != crc16(frame, len - 2)) {
				// Not a frame start after all, or a damaged frame: resync on the next byte.
				m_rx_buffer.popByte();
				continue;
			}
			m_rx_buffer.pop(len);
			m_handler.handler(frame, len);
		}
	}
}
