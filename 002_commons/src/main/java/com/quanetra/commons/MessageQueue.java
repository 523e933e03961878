package com.quanetra.commons;

import java.util.LinkedList;

/**
 * This class handles queueing messages and de-queueing (retrieving) messages
 * <p>
 * If the queue if flagged as running and empty, the waiting retrieving call
 * will block until either a message is queued, the queue is stopped or the
 * timeout passes. This will consume no CPU.
 * <p>
 * If the queue is flagged not running, then the retrieving call will return
 * immediately with a null value.
 * <p>
 * To stop the queue, call stop. This will unblock any blocked
 * dequeueMessageWait call will a null return.
 * <p>
 * Messages are de-queued in order posted into the queue.
 *
 */
public class MessageQueue {
    // The default wait period
    public static final long WAIT_TIMEOUT = 6000000;

    // Our message queue
    private final LinkedList messageQueue = new LinkedList();

    // Dequeued messages
    private long dequeued = 0;

    // The max size of the messages queue
    private int maxSize = 0;

    // True if the fcml queue is running
    private boolean running = true;

    /**
     * Milliseconds, as passed to Object.wait: 6000000 ms is 100 minutes.
     */
    private long waitTime = WAIT_TIMEOUT;

    /**
     * Takes effect at the next wait; zero makes the wait last until notified.
     */
    public void setTimeout(long wait) {
        waitTime = wait;
    }

    public long getTimeout() {
        return waitTime;
    }

    /**
     * stop the message queue. will cause any blocked threads awaiting for the
     * next message to terminate.
     */
    public void stop() {
        synchronized (messageQueue) {
            // Queued messages are dropped and every waiting dequeuer wakes and returns null.
            // Nothing in this class sets running back to true.
            if (running) {
                running = false;
                messageQueue.clear();
                messageQueue.notifyAll();
            }
        }
    }

    /**
     * get notification if the queue is running. If the queue is not running,
     * then terminate any threads.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * get the next message in the queue. the thread is blocked.
     */
    public Object dequeueMessageWait() {
        // Waits at most once. Returns null when the timeout passes, after stop, or when another
        // thread took the message first.
        synchronized (messageQueue) {
            // Wait for a queue message in case the queue is empty
            if (running && messageQueue.isEmpty())
                try {
                    messageQueue.wait(waitTime);
                } catch (InterruptedException e) {
                }
        }

        return getMessage();
    }

    /**
     * get the next message in the queue. If there are no messages waiting,
     * return immediately.
     */
    public Object dequeueMessageInstant() {
        return getMessage();
    }

    /**
     * retrieve the next message
     */
    private Object getMessage() {
        Object message = null;
        synchronized (messageQueue) {
            // Return the first message in the queue
            if (!messageQueue.isEmpty()) {
                message = messageQueue.removeFirst();
                // Counts only removed messages; clear and stop do not add to it.
                dequeued++;
            }
        }

        // Return the message found
        return message;
    }

    /**
     * enqueue a message into this message queue
     */
    public void queueMessage(Object message) {
        // maxSize is a high-water mark; clear does not reset it.
        synchronized (messageQueue) {
            // Queue the message
            messageQueue.addLast(message);

            // Track the largest queue size
            maxSize = Math.max(messageQueue.size(), maxSize);

            // Wake up the de-queue thread
            messageQueue.notifyAll();
        }
    }

    /**
     * clear message queue
     */
    public void clear() {
        synchronized (messageQueue) {
            messageQueue.clear();
        }
    }

    /**
     * get number of messages dequeued
     */
    public long getMessages() {
        long count;
        synchronized (messageQueue) {
            count = dequeued;
        }
        return count;
    }

    /**
     * get number of messages queued
     */
    public int getMessagesQueued() {
        int count;
        synchronized (messageQueue) {
            count = messageQueue.size();
        }
        return count;
    }

    /**
     * get maximum number of messages queued
     */
    public int getMaxMessagesQueued() {
        int count;
        synchronized (messageQueue) {
            count = maxSize;
        }
        return count;
    }
}
