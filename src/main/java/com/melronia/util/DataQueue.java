/*
 * Buffers byte blocks in a bounded first-in first-out queue. Each putData wraps or copies bytes
 * into a DataBlock and waits while the queue is full, and takeData returns the blocks in order. A
 * counter, raised after each put and lowered after each take, lets takeData return null at once
 * instead of waiting when it reads zero.
 */
package com.melronia.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class DataQueue {
	private BlockingQueue<DataBlock> dataQueue = null;
	private int maxSize = 0;
	private AtomicInteger count = new AtomicInteger(0);

	
	public DataQueue(int queueSize){
		maxSize = queueSize;
		
		// A queueSize of zero or less makes this constructor throw.
		dataQueue = new LinkedBlockingQueue<DataBlock>(maxSize);
		count.set(0);
	}
	
	
	/**
	 * 
	 * @return
	 */
	public boolean isEmpty() {
		return dataQueue.isEmpty();
	}
	
	public void clear() {
		dataQueue.clear();
		count.set(0);
	}
	
	/**
	 * 
	 * @param buf
	 * @param offset
	 * @param len
	 */
	public void putData(byte []buf, int offset, int len) throws InterruptedException{
		dataQueue.put(new DataBlock(buf, offset, len));
		count.incrementAndGet();
	}
	
	/**
	 * 
	 * @param buf
	 * @param len
	 * @throws InterruptedException
	 */
	public void putData(byte []buf, int len, boolean clone) throws InterruptedException{
		// Without clone the caller's array itself is queued, so it must not be refilled until this
		// block is taken.
		dataQueue.put(new DataBlock(buf, len, clone));
		count.incrementAndGet();
	}
	
	/**
	 * 
	 * @return the next block, or null if nothing was put
	 */
	public DataBlock takeData() throws InterruptedException{
		if(count.get()==0)
			return null;
		DataBlock db = dataQueue.take();
		count.decrementAndGet();
		return db;
	}
}
