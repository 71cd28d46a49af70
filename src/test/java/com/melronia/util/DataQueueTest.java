/*
 * Tests DataQueue, a bounded queue of DataBlock objects. They check block order, copying versus
 * sharing of the caller's buffer, and clearing. They also pass a million blocks between a producer
 * thread and a consumer thread through a capacity of 16.
 */
package com.melronia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DataQueueTest {

	@Test
	public void blocksComeOutInOrderCopiedOrShared() throws Exception {
		DataQueue queue = new DataQueue(4);
		// takeData returns null on an empty queue instead of blocking.
		assertNull(queue.takeData());

		byte[] buf = { 1, 2, 3, 4 };
		// The offset form copies that slice. The boolean form copies the buffer when true and
		// keeps a reference when false, as the later write of 9 shows.
		queue.putData(buf, 1, 2);
		queue.putData(buf, 4, true);
		queue.putData(buf, 4, false);
		buf[0] = 9;

		assertArrayEquals(new byte[] { 2, 3 }, queue.takeData().buffer);
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, queue.takeData().buffer);
		DataBlock shared = queue.takeData();
		assertEquals(4, shared.size);
		assertEquals(9, shared.buffer[0]);
		assertNull(queue.takeData());
	}

	@Test(timeout = 5000)
	public void clearedQueueGivesNull() throws Exception {
		DataQueue queue = new DataQueue(4);
		queue.putData(new byte[] { 1 }, 1, true);
		queue.clear();
		assertTrue(queue.isEmpty());
		assertNull(queue.takeData());
	}

	@Test(timeout = 10000)
	public void producerAndConsumerThreadsMeetEveryBlock() throws Exception {
		final DataQueue queue = new DataQueue(16);
		final int blocks = 1000000;
		Thread producer = new Thread() {
			@Override
			public void run() {
				try {
					for (int i = 0; i < blocks; i++) {
						queue.putData(new byte[] { (byte) i }, 1, false);
					}
				} catch (InterruptedException e) {
				}
			}
		};
		producer.start();
		// takeData may return null while the producer lags, so the consumer keeps looping until it
		// has counted every block; the values wrap as bytes.
		for (int taken = 0; taken < blocks;) {
			DataBlock block = queue.takeData();
			if (block != null) {
				assertEquals((byte) taken++, block.buffer[0]);
			}
		}
		producer.join();
		assertNull(queue.takeData());
	}
}
