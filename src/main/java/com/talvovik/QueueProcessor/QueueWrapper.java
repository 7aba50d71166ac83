/*
 * Bounded FIFO hand-off between producer and consumer threads: every method locks the wrapper's
 * own monitor, and each change calls notifyAll so threads parked in enqueue or dequeue recheck
 * their loop conditions.
 */
package com.talvovik.QueueProcessor;

import java.util.Deque;

/**
 * Bounded queue shared by producer and consumer threads. enqueue waits while maxSize items are
 * held; dequeue waits for an item and returns null once stopProcessing was called and nothing is
 * left.
 */
public class QueueWrapper<T> {
	private final Deque<T> queue;
	private final int maxSize;
	private final int waitTimeMs;
	private boolean stopped = false;

	public QueueWrapper(Deque<T> queue, int maxSize, int waitTimeMs) {
		this.queue = queue;
		this.maxSize = maxSize;
		this.waitTimeMs = waitTimeMs;
	}

	public synchronized void enqueue(T item) throws InterruptedException {
		while (queue.size() >= maxSize) {
			// Timed wait: the size is rechecked at least every waitTimeMs even when no notify
			// arrives.
			wait(waitTimeMs);
		}
		queue.addLast(item);
		notifyAll();
	}

	public synchronized T dequeue() throws InterruptedException {
		while (queue.isEmpty() && !stopped) {
			wait(waitTimeMs);
		}
		// The queue is empty here only after stopProcessing, so pollFirst hands back null as the
		// end signal.
		T item = queue.pollFirst();
		notifyAll();
		return item;
	}

	public synchronized boolean isEmpty() {
		return queue.isEmpty();
	}

	public synchronized void stopProcessing() {
		stopped = true;
		notifyAll();
	}
}
