/*
 * Fixed-size circular byte queue: writes advance m_wp, reads advance m_rp, and both wrap to index
 * 0 at the array end. One slot is kept empty so that equal pointers mean empty, which leaves a
 * capacity of size minus one. The push methods refuse or drop data that does not fit, and the pop
 * methods refuse more than is stored. read_no_pop copies data without consuming it.
 */
package com.aldafen.protocol.protocol;

public class ByteBuffer {
	private byte[] m_buf = null;
	private int m_wp = 0, m_rp = 0;
	public ByteBuffer(int size) {
		m_buf = new byte[size];
	}
	public int bufSize() {
		if(m_buf == null)
			return 0;
		return m_buf.length;
	}
	public int used() {
		int used = 0;
		// When the write pointer has wrapped behind the read pointer, the array length is added
		// back: with size 8, m_wp 2 and m_rp 6, used = 8 + (2 - 6) = 4, and free() then gives 8 -
		// 4 - 1 = 3.
		if(m_wp - m_rp >= 0) {
			used = m_wp - m_rp;
		} else {
			used = m_buf.length + (m_wp - m_rp);
		}
		return used;
	}
	public int free() {
		int free = 0;
		free = m_buf.length - used() - 1;
		return free;
	}
	public void pushByte(byte b) {
		// A full buffer silently drops the byte, and popByte returns 0 when the buffer is empty.
		if(free() <= 0)
			return;
		m_buf[m_wp] = b;
		m_wp++;
		if(m_wp >= m_buf.length)
			m_wp = 0;
	}
	public byte popByte() {
		byte b = 0x00;
		if(used() <= 0)
			return b;
		b = m_buf[m_rp];
		m_rp++;
		if(m_rp >= m_buf.length)
			m_rp = 0;
		return b;
	}
	public boolean push(byte b[], int len) {
		if(free() < len)
			return false;
		// Data that crosses the array end is copied in two pieces: with size 8, m_wp 6 and len 4,
		// two bytes go to indexes 6..7, two go to 0..1, and m_wp ends at 2.
		if(len > m_buf.length - m_wp) {
			System.arraycopy(b, 0, m_buf, m_wp, m_buf.length - m_wp);
			System.arraycopy(b, m_buf.length - m_wp, m_buf, 0, 
					len - (m_buf.length - m_wp));
			m_wp = len - (m_buf.length - m_wp);
		} else {
			System.arraycopy(b, 0, m_buf, m_wp, len);
			m_wp += len;
			if(m_wp >= m_buf.length)
				m_wp = 0;
		}
		return true;
	}
	public boolean push(byte b[]) {
		int len = b.length;
		if(free() < len)
			return false;
		if(len > m_buf.length - m_wp) {
			System.arraycopy(b, 0, m_buf, m_wp, m_buf.length - m_wp);
			System.arraycopy(b, m_buf.length - m_wp, m_buf, 0, 
					len - (m_buf.length - m_wp));
			m_wp = len - (m_buf.length - m_wp);
		} else {
			System.arraycopy(b, 0, m_buf, m_wp, len);
			m_wp += len;
			if(m_wp >= m_buf.length)
				m_wp = 0;
		}
		return true;
	}
	
	public byte[] pop(int len) {
		if(used() < len)
			return null;
		byte[] b = new byte[len];
		if(len > m_buf.length - m_rp) {
			System.arraycopy(m_buf, m_rp, b, 0, m_buf.length - m_rp);
			System.arraycopy(m_buf, 0, b, m_buf.length - m_rp, 
					len - (m_buf.length - m_rp));
			m_rp = len - (m_buf.length - m_rp);
		} else {
			System.arraycopy(m_buf, m_rp, b, 0, len);
			m_rp += len;
			if(m_rp >= m_buf.length)
				m_rp = 0;
		}
		return b;
	}
	
	public byte[] read_no_pop(int len){
		if(used() < len)
			return null;
		byte[] b = new byte[len];
		// Uses the same two-piece copy as pop, but m_rp is left unchanged so the bytes stay
		// queued.
		if(len > m_buf.length - m_rp) {			
			System.arraycopy(m_buf, m_rp, b, 0, m_buf.length - m_rp);
			System.arraycopy(m_buf, 0, b, m_buf.length - m_rp, 
					b.length - (m_buf.length - m_rp));	
		} else {
			System.arraycopy(m_buf, m_rp, b, 0, len);
		}
		
		return b;
	}
	
}
