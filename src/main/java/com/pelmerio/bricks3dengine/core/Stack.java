/*
 * Keeps items in an ArrayList and pushes and pops at its end; popping an empty stack throws from
 * ArrayList.remove.
 */
package com.pelmerio.bricks3dengine.core;

import java.util.ArrayList;

/**
 * Last in, first out, unsynchronized.
 */
public class Stack<T> {

    private final ArrayList<T> items = new ArrayList<>();

    public void push(T item) {
        items.add(item);
    }

    public T pop() {
        return items.remove(items.size() - 1);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

}
