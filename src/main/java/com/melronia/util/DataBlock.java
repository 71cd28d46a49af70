package com.melronia.util;

public class DataBlock {
	public int size = 0;
	public byte [] buffer = null;
	public Object TAG = null;
	
	/**
	 * 
	 * @param buf
	 * @param offset
	 * @param len
	 */
	public DataBlock(byte []buf, int offset, int len){
		// Copying keeps the block independent of later changes to buf. offset + len beyond buf
		// throws.
		size = len;
		buffer = new byte[size];
		
		System.arraycopy(buf, offset, buffer, 0, len);
	}
	
	/**
	 * Wraps the buffer, or a copy of it when clone is set
	 */
	public DataBlock(byte []buf, int len, boolean clone){
		if (clone) {
			size = len;
			buffer = new byte[size];			
			System.arraycopy(buf, 0, buffer, 0, len);
		} else {
			// Without clone the caller's array is shared, so reusing buf alters the queued data.
			buffer = buf;
			size = len;
		}
	}
}
