package inform.adt.collections;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Hash table of entries that carry their own double key (node ids).
 * Entries are kept in the order of adding: iteration and {@link #toArray} follow it.
 */
public class DoubleHash<V extends DoubleHash.Entry> implements Iterable<V> {

    /** An element of the table: knows its key. */
    public interface Entry {
        double key();
    }

    public DoubleHash() {
        Arrays.fill(buckets, -1);
    }

    /** Returns the entry with the key, or null. */
    @SuppressWarnings("unchecked")
    public V get(double key) {
        for (int i = buckets[DoubleSet.hash(key) & (buckets.length - 1)]; i >= 0; i = next[i])
            if (keys[i] == key)
                return (V) items[i];
        return null;
    }

    /**
     * Puts the entry under its key, replacing the entry with the same key in place.
     * @return the replaced entry, or null
     */
    @SuppressWarnings("unchecked")
    public V add(V entry) {
        double key = entry.key();
        int b = DoubleSet.hash(key) & (buckets.length - 1);
        for (int i = buckets[b]; i >= 0; i = next[i])
            if (keys[i] == key) {
                V old = (V) items[i];
                items[i] = entry;
                return old;
            }
        if (size == items.length) {
            grow();
            b = DoubleSet.hash(key) & (buckets.length - 1);
        }
        keys[size] = key;
        items[size] = entry;
        next[size] = buckets[b];
        buckets[b] = size++;
        return null;
    }

    public int size() {
        return size;
    }

    public boolean empty() {
        return size == 0;
    }

    public void clear() {
        Arrays.fill(items, 0, size, null);
        Arrays.fill(buckets, -1);
        size = 0;
    }

    /** Fills the array (a new one if it is too short) with the entries in the order of adding. */
    public <T> T[] toArray(T[] array) {
        if (array.length < size)
            array = Arrays.copyOf(array, size);
        System.arraycopy(items, 0, array, 0, size);
        return array;
    }

    @Override
    public Iterator<V> iterator() {
        return new Iterator<V>() {
            private int index;

            @Override
            public boolean hasNext() {
                return index < size;
            }

            @Override
            @SuppressWarnings("unchecked")
            public V next() {
                return (V) items[index++];
            }
        };
    }

    private void grow() {
        int capacity = items.length * 2;
        keys = Arrays.copyOf(keys, capacity);
        items = Arrays.copyOf(items, capacity);
        next = new int[capacity];
        buckets = new int[capacity];
        Arrays.fill(buckets, -1);
        for (int i = 0; i < size; i++) {
            int b = DoubleSet.hash(keys[i]) & (capacity - 1);
            next[i] = buckets[b];
            buckets[b] = i;
        }
    }

    private double[] keys = new double[8];
    private Object[] items = new Object[8];
    // next[i]: index of the next entry in the same bucket, -1 ends the chain
    private int[] next = new int[8];
    // first entry index of each bucket, -1 if empty
    private int[] buckets = new int[8];
    private int size;
}
