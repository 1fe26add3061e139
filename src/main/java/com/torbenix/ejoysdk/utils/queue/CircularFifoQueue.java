package com.torbenix.ejoysdk.utils.queue;

/**
 * Bounded FIFO that drops the oldest element when full (commons-collections4's queue).
 */
public class CircularFifoQueue<E> extends org.apache.commons.collections4.queue.CircularFifoQueue<E> {

    public CircularFifoQueue(int capacity) {
        super(capacity);
    }
}
