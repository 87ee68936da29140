// Stands in for com.xsl.unqlite.UnqliteArray, an on-disk list store (UnQLite) that can't be had.
// This one keeps its items in memory; every method is synchronized, so one thread may add while
// another reads.
package com.xsl.unqlite;

import java.util.ArrayList;
import java.util.List;

public class UnqliteArray {

    private final List<Object> items = new ArrayList<>();

    /**
     * The name names the on-disk list; kept in memory here, so it is not used.
     */
    public UnqliteArray(String name) {
    }

    public synchronized void add(Object item) {
        items.add(item);
    }

    public synchronized Object get(int index) {
        return items.get(index);
    }

    public synchronized int size() {
        return items.size();
    }

    /**
     * Frees the store; it is empty afterwards.
     */
    public synchronized void destroy() {
        items.clear();
    }
}
