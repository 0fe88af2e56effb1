/*
 * Stand-in for the maker's library, which cannot be had: written from the calls in com.valtano.base,
 * called members only.
 */
package com.valtano.util;

import java.util.LinkedList;

/**
 * A first-in, first-out queue.
 */
public class Queue {

    private final LinkedList _items = new LinkedList();

    public void enqueue(Object item) {
        _items.addLast(item);
    }

    public Object dequeue() {
        return _items.removeFirst();
    }

    public boolean isEmpty() {
        return _items.isEmpty();
    }
}
