package inform.adt.collections;

import java.util.Arrays;

/**
 * Hash map from int keys to objects.
 */
public class IntHashMap<V> {

    public IntHashMap() {
        Arrays.fill(buckets, -1);
    }

    public boolean contains(int key) {
        return indexOf(key) >= 0;
    }

    /** The value under the key, null when there is none. */
    @SuppressWarnings("unchecked")
    public V get(int key) {
        int i = indexOf(key);
        return i >= 0 ? (V) values[i] : null;
    }

    private int indexOf(int key) {
        for (int i = buckets[IntegerSet.hash(key) & (buckets.length - 1)]; i >= 0; i = next[i])
            if (keys[i] == key)
                return i;
        return -1;
    }

    /** Puts the value under the key, replacing the value the key had. */
    public void put(int key, V value) {
        int b = IntegerSet.hash(key) & (buckets.length - 1);
        for (int i = buckets[b]; i >= 0; i = next[i])
            if (keys[i] == key) {
                values[i] = value;
                return;
            }
        if (size == keys.length) {
            grow();
            b = IntegerSet.hash(key) & (buckets.length - 1);
        }
        keys[size] = key;
        values[size] = value;
        next[size] = buckets[b];
        buckets[b] = size++;
    }

    private void grow() {
        int capacity = keys.length * 2;
        keys = Arrays.copyOf(keys, capacity);
        values = Arrays.copyOf(values, capacity);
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
    private Object[] values = new Object[8];
    // next[i]: index of the next entry in the same bucket, -1 ends the chain
    private int[] next = new int[8];
    // first entry index of each bucket, -1 if empty
    private int[] buckets = new int[8];
    private int size;
}
