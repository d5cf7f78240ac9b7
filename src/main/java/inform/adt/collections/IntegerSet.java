package inform.adt.collections;

import java.util.Arrays;

/**
 * Hash set of ints. Elements are kept in the order of adding: {@link #toArray()} follows it.
 */
public class IntegerSet {

    public IntegerSet() {
        Arrays.fill(buckets, -1);
    }

    /**
     * Adds the value.
     * @return false if the set already holds it
     */
    public boolean add(int value) {
        int b = hash(value) & (buckets.length - 1);
        for (int i = buckets[b]; i >= 0; i = next[i])
            if (keys[i] == value)
                return false;
        if (size == keys.length) {
            grow();
            b = hash(value) & (buckets.length - 1);
        }
        keys[size] = value;
        next[size] = buckets[b];
        buckets[b] = size++;
        return true;
    }

    /** Copy of the elements in the order of adding. */
    public int[] toArray() {
        return Arrays.copyOf(keys, size);
    }

    private void grow() {
        int capacity = keys.length * 2;
        keys = Arrays.copyOf(keys, capacity);
        next = new int[capacity];
        buckets = new int[capacity];
        Arrays.fill(buckets, -1);
        for (int i = 0; i < size; i++) {
            int b = hash(keys[i]) & (capacity - 1);
            next[i] = buckets[b];
            buckets[b] = i;
        }
    }

    static int hash(int key) {
        int h = key * 0x9E3779B9;
        return h ^ (h >>> 16);
    }

    private int[] keys = new int[8];
    // next[i]: index of the next element in the same bucket, -1 ends the chain
    private int[] next = new int[8];
    // first element index of each bucket, -1 if empty
    private int[] buckets = new int[8];
    private int size;
}
