/*
 * Provides a bounded, synchronized message queue for a worker whose loop subclasses supply in
 * run(), and keeps traffic statistics for it. Producers call enqueue, which refuses messages once
 * the queue is near full and counts them as lost. The consumer blocks in dequeue until notifyAll
 * signals a message, and each dequeue updates latency figures measured from when the message was
 * queued. In info mode an overflow injects a CantEnqueue event, and the first accepted message
 * after the queue falls below a fifth of capacity injects CanEnqueue.
 */
package se.valtatix.topclient;

import java.util.LinkedList;

/**
 * Processes that use a queue.
 */
public abstract class Process implements Runnable {
	private int maxSize;
	private String name;
	private LinkedList<QueueObject> queue;

	private int counter = 0;
	private int dequeued = 0;
	private int lostcounter = 0;

	private QueueObject lastDequeue = null;

	private long counterstarted;

	private int largestSize = 0;

	private long minLatency = -1;
	private long maxLatency = 0;
	private double averageLatency = 0;
	private long waitTime = 0;

	private boolean warned = false;

	/**
	 * Only picks standard error over standard output for the overflow warning; the message is
	 * refused either way.
	 */
	private boolean cantenqueueisfatal = true;

	private boolean info = false;

	/**
	 * Time in ms when overflow was first seen in info mode, or 0 while the queue is not choked.
	 */
	private long choked = 0;

	private static final double SAFE_PERCENTAGE = 0.2;

	private boolean debug = false;

	public Process(String strname, int ssize, boolean nfo) {
		info = nfo;
		maxSize = ssize;
		queue = new LinkedList<QueueObject>();
		name = strname;
		lastDequeue = new QueueObject(null);
		counterstarted = System.currentTimeMillis();
	}

	public final void setDebug(boolean d) {
		debug = d;
	}

	public final synchronized boolean enqueue(Message msg) {
		int queue_size = queue.size();
		// With maxSize 10, a queue holding 8 accepts the message and reaches 9, but at 9 it
		// refuses, so at most maxSize - 1 regular messages wait.
		if (queue_size < (maxSize - 1)) {
			QueueObject obj = new QueueObject(msg);
			queue.add(obj);
			counter++;
			if (debug) {
				System.out.println("Enqueueing message in " + name + ":\r\n\"" + msg.toString() + "\"\r\n");
			}

			// Recovery needs the size before this add to be under a fifth of capacity, e.g. below
			// 20 when maxSize is 100. Choked is cleared before the nested enqueue, so that call
			// cannot enter this branch again.
			if (info && choked > 0 && queue_size < (maxSize * SAFE_PERCENTAGE)) {
				System.out.println("It took " + (System.currentTimeMillis() - choked) + "ms to fix the choking");
				choked = 0;

				Message hp_msg = new Message();
				hp_msg.addHeader("Event", "CanEnqueue");
				this.enqueue(hp_msg);
			}

			// The peak is taken from the size seen before this add.
			if (queue_size > largestSize) {
				largestSize = queue_size;
			}
			// Clearing warned lets the next overflow print a fresh warning.
			warned = false;
			notifyAll();
			return true;
		} else if (! warned) {
			// XXX: Must we always warn?
			if (info && choked < 1) {
				// The CantEnqueue marker goes straight into the queue, past the size limit, so the
				// consumer receives it even when the queue is full.
				choked = System.currentTimeMillis();

				Message hp_msg = new Message();
				hp_msg.addHeader("Event", "CantEnqueue");
				QueueObject obj = new QueueObject(hp_msg);
				queue.add(obj);

				notifyAll();
			}
			if (cantenqueueisfatal) {
				System.err.println("Can't enqueue more messages in " + name + " size is " + queue_size);
			} else {
				System.out.println("Can't enqueue more messages in " + name + " size is " + queue_size);
			}
			warned = true;
		}
		// Every refused message counts as lost, including those refused after the single warning.
		lostcounter++;
		return false;
	}

	final protected synchronized Message dequeue() {
		try {
			// Looping re-checks the queue after each wake-up. An interrupt ends the wait, and the
			// caller gets null.
			while (queue.size() == 0) {
				wait();
			}
		} catch (InterruptedException ie) {
			return null;
		}

		QueueObject obj = queue.removeFirst();
		// Latency runs from the QueueObject's creation in enqueue until now.
		long latency = System.currentTimeMillis() - obj.timestamp;
		if (debug) {
			System.out.println("Dequeueing message in " + name + ":\r\n\"" + obj.msg.toString() + "\"\r\n");
		}
		lastDequeue.msg = obj.msg;
		lastDequeue.timestamp = System.currentTimeMillis();
		waitTime += latency;
		dequeued++;
		if (latency > maxLatency) {
			maxLatency = latency;
		}
		// A minLatency of -1 means nothing has been dequeued yet, so the first latency always
		// replaces it.
		if (latency < minLatency || minLatency == -1) {
			minLatency = latency;
		}
		// Running mean, e.g. latencies of 10 and 30 ms give 40 / 2 = 20.0.
		averageLatency = (double) waitTime / dequeued;
		return obj.msg;
	}

	final public synchronized int getQueueSize() {
		return queue.size();
	}

	final public void setMaxSize(int max) {
		maxSize = max;
	}

	final public String getQueueName() {
		return name;
	}

	final public synchronized String toString() {
		return Utils.pad(name, 17, " ", true) + ": size: " +
			Utils.pad(Integer.toString(queue.size()), 4) +
			" allowed: " + Utils.pad(Integer.toString(maxSize), 4) +
			" max: " + Utils.pad(Integer.toString(largestSize), 4) +
			" throughput: " + Utils.pad(Integer.toString(counter), 8) +
			" lost: " + Utils.pad(Integer.toString(lostcounter), 5) +
			" latency min: " + Utils.pad(Long.toString(minLatency), 4) +
			" average: " + Utils.pad(Double.toString(averageLatency), 6) +
			" max: " + Utils.pad(Long.toString(maxLatency), 4) +
			" msg/s: " + Utils.pad(Double.toString((double) counter /
						((System.currentTimeMillis() - counterstarted) / 1000.0)), 5);
	}

	final public long getMinLatency() {
		return minLatency;
	}

	final public double getAverageLatency() {
		return averageLatency;
	}

	final public long getMaxLatency() {
		return maxLatency;
	}

	final public int getLostCounter() {
		return lostcounter;
	}

	final public int getCounter() {
		return counter;
	}

	final public int getLargestSize() {
		return largestSize;
	}

	final public int getMaxSize() {
		return maxSize;
	}

	final public double getThroughput() {
		long age = System.currentTimeMillis() - counterstarted;
		// Bumping a zero age to 1 ms keeps the divisor above zero.
		if (age == 0) {
			age = age + 1;
		}
		return (double) counter / (age / 1000.0);
	}

	final public Message getLastDequeuedMessage() {
		if (lastDequeue != null && lastDequeue.msg != null) {
			// Rebuilds the message from its text form, giving the caller a separate Message
			// instead of the stored one.
			return new Message(lastDequeue.msg.toString());
		} else {
			return null;
		}
	}

	final public String getName() {
		return name;
	}

	/**
	 * Cleared messages are not added to the lost count.
	 */
	final public synchronized void emptyQueue() {
		queue.clear();
	}

	/**
	 * Only counters and timings change; queued messages and the choked and warned flags stay as
	 * they are.
	 */
	final public synchronized void resetStats() {
		counter = 0;
		dequeued = 0;
		lostcounter = 0;
		counterstarted = System.currentTimeMillis();
		largestSize = 0;
		minLatency = -1;
		maxLatency = 0;
		averageLatency = 0;
		waitTime = 0;
	}

	abstract public void run();

	static class QueueObject {
		private Message msg;
		private long timestamp;

		public QueueObject(Message m) {
			timestamp = System.currentTimeMillis();
			msg = m;
		}

		public Message getMessage() {
			return msg;
		}
	}

	final public void setCantEnqueueIsFatal(boolean b) {
		cantenqueueisfatal = b;
	}

	final public boolean getCantEnqueueIsFatal() {
		return cantenqueueisfatal;
	}

}
