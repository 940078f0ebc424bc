/*
 * Bounded first-in first-out queue built on ConcurrentLinkedQueue: add trims from the head after
 * each insertion, and get1st walks from the oldest element to reach a position counted from the
 * newest.
 */
package jp.minolio.ics.soft.jig;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * First-in first-out queue that holds at most the capacity it was built with. Adding past it
 * drops the oldest elements.
 */
public class SizedConcurrentLinkedQueue<E> extends ConcurrentLinkedQueue<E> {
	private static final long serialVersionUID = 1L;
	private final int capacity;

	public SizedConcurrentLinkedQueue(int capacity) {
		this.capacity = capacity;
	}

	@Override
	public boolean add(E e) {
		boolean res = super.add(e);
		// Loops rather than polling once, so a capacity of zero or less leaves the queue empty
		// after every add.
		while (capacity < size()) {
			poll();
		}
		return res;
	}

	/**
	 * The element added n places before the newest: get1st(0) is the newest and
	 * get1st(size() - 1) the oldest. null when fewer than n + 1 are held.
	 */
	public E get1st(int n) {
		E res = null;
		// 古い方から数えた位置
		int index = size() - 1 - n;
		for (E e : this) {
			// With 3 held and n = 2, index starts at 0, so the oldest matches; with n = 3 it
			// starts at -1, nothing matches and null is returned.
			if (0 == index--) {
				res = e;
				break;
			}
		}
		return res;
	}
}
