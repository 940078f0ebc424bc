/*
 * Checks that adding five values to a capacity-3 queue keeps 3, 4 and 5, with get1st counting back
 * from the newest and returning null past the oldest.
 */
package jp.minolio.ics.soft.jig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SizedConcurrentLinkedQueueTest {

	@Test
	public void keepsTheNewestUpToCapacityCountedFromTheNewest() {
		SizedConcurrentLinkedQueue<Integer> queue = new SizedConcurrentLinkedQueue<Integer>(3);
		for (int i = 1; i <= 5; i++) {
			queue.add(i);
		}
		assertEquals(3, queue.size());
		assertEquals(Integer.valueOf(5), queue.get1st(0));
		assertEquals(Integer.valueOf(3), queue.get1st(2));
		assertNull(queue.get1st(3));
	}
}
