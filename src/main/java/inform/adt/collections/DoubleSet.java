package inform.adt.collections;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Hash set of doubles (node ids). Elements are kept in the order of adding:
 * iteration and {@link #toArray()} follow it.
 */
public class DoubleSet implements Iterable<Cursor.Double> {

    public DoubleSet() {
        Arrays.fill(buckets, -1);
    }

    /**
     * Adds the value.
     * @return false if the set already holds it
     */
    public boolean add(double value) {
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

    public boolean contains(double value) {
        for (int i = buckets[hash(value) & (buckets.length - 1)]; i >= 0; i = next[i])
            if (keys[i] == value)
                return true;
        return false;
    }

    public int size() {
        return size;
    }

    public void clear() {
        Arrays.fill(buckets, -1);
        size = 0;
    }

    /** Copy of the elements in the order of adding. */
    public double[] toArray() {
        return Arrays.copyOf(keys, size);
    }

    @Override
    public Iterator<Cursor.Double> iterator() {
        return new Iter();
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

    /** Hash of a double key; whole numbers differ in the high bits only, so all bits get mixed. */
    static int hash(double key) {
        long h = Double.doubleToLongBits(key + 0.0); // +0.0 makes -0.0 equal to 0.0
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        return (int) (h ^ (h >>> 33));
    }

    private class Iter extends Cursor.Double implements Iterator<Cursor.Double> {
        private int index;

        @Override
        public boolean hasNext() {
            return index < size;
        }

        @Override
        public Cursor.Double next() {
            value = keys[index++];
            return this;
        }
    }

    private double[] keys = new double[8];
    // next[i]: index of the next element in the same bucket, -1 ends the chain
    private int[] next = new int[8];
    // first element index of each bucket, -1 if empty
    private int[] buckets = new int[8];
    private int size;
}
