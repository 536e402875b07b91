/*
 * This project's replacement of the edu.nornedor.gdiac library, which no registry serves. Written
 * from the game's own calls, on top of libGDX.
 */
package edu.nornedor.gdiac.util;

import java.util.ArrayList;
import java.util.Iterator;

/** A list that iterates in insertion order. */
public class PooledList<T> implements Iterable<T> {
    private final ArrayList<T> items = new ArrayList<>();

    public boolean add(T item) {
        return items.add(item);
    }

    public boolean remove(T item) {
        return items.remove(item);
    }

    public void clear() {
        items.clear();
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }
}
