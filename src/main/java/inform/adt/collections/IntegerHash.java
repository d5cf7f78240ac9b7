package inform.adt.collections;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Hash table of entries that carry their own int key.
 * Entries are iterated in the order of adding; removing an entry moves the last one into its place.
 */
public class IntegerHash<V extends IntegerHash.Entry> implements Iterable<V> {

    /** An element of the table: knows its key. */
    public interface Entry {
        int key();
    }

    public IntegerHash() {
        Arrays.fill(buckets, -1);
    }

    /** Returns the entry with the key, or null. */
    @SuppressWarnings("unchecked")
    public V get(int key) {
        for (int i = buckets[IntegerSet.hash(key) & (buckets.length - 1)]; i >= 0; i = next[i])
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
        int key = entry.key();
        int b = IntegerSet.hash(key) & (buckets.length - 1);
        for (int i = buckets[b]; i >= 0; i = next[i])
            if (keys[i] == key) {
                V old = (V) items[i];
                items[i] = entry;
                return old;
            }
        if (size == items.length) {
            grow();
            b = IntegerSet.hash(key) & (buckets.length - 1);
        }
        keys[size] = key;
        items[size] = entry;
        next[size] = buckets[b];
        buckets[b] = size++;
        return null;
    }

    /**
     * Removes the entry with the key.
     * @return the removed entry, or null
     */
    @SuppressWarnings("unchecked")
    public V remove(int key) {
        int b = IntegerSet.hash(key) & (buckets.length - 1);
        for (int i = buckets[b], prev = -1; i >= 0; prev = i, i = next[i])
            if (keys[i] == key) {
                if (prev < 0)
                    buckets[b] = next[i];
                else
                    next[prev] = next[i];
                V old = (V) items[i];
                int last = --size;
                if (i != last) {
                    // relink the last entry to slot i
                    int lb = IntegerSet.hash(keys[last]) & (buckets.length - 1);
                    if (buckets[lb] == last)
                        buckets[lb] = i;
                    else {
                        int j = buckets[lb];
                        while (next[j] != last)
                            j = next[j];
                        next[j] = i;
                    }
                    keys[i] = keys[last];
                    items[i] = items[last];
                    next[i] = next[last];
                }
                items[last] = null;
                return old;
            }
        return null;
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
            int b = IntegerSet.hash(keys[i]) & (capacity - 1);
            next[i] = buckets[b];
            buckets[b] = i;
        }
    }

    private int[] keys = new int[8];
    private Object[] items = new Object[8];
    // next[i]: index of the next entry in the same bucket, -1 ends the chain
    private int[] next = new int[8];
    // first entry index of each bucket, -1 if empty
    private int[] buckets = new int[8];
    private int size;
}
