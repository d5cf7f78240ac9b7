package inform.adt.collections;

import java.util.Arrays;

/**
 * Hash map from double keys (node ids) to double values.
 */
public class DoubleDoubleMap {

    public DoubleDoubleMap() {
        Arrays.fill(buckets, -1);
    }

    /** Returns the value of the key, or the given default if the key is absent. */
    public double get(double key, double defaultValue) {
        for (int i = buckets[DoubleSet.hash(key) & (buckets.length - 1)]; i >= 0; i = next[i])
            if (keys[i] == key)
                return values[i];
        return defaultValue;
    }

    public void put(double key, double value) {
        int b = DoubleSet.hash(key) & (buckets.length - 1);
        for (int i = buckets[b]; i >= 0; i = next[i])
            if (keys[i] == key) {
                values[i] = value;
                return;
            }
        if (size == keys.length) {
            grow();
            b = DoubleSet.hash(key) & (buckets.length - 1);
        }
        keys[size] = key;
        values[size] = value;
        next[size] = buckets[b];
        buckets[b] = size++;
    }

    /** Removes the key; the last entry moves into its place so that the arrays stay dense. */
    public void remove(double key) {
        int b = DoubleSet.hash(key) & (buckets.length - 1);
        for (int i = buckets[b], prev = -1; i >= 0; prev = i, i = next[i])
            if (keys[i] == key) {
                if (prev < 0)
                    buckets[b] = next[i];
                else
                    next[prev] = next[i];
                int last = --size;
                if (i != last) {
                    // relink the last entry to slot i
                    int lb = DoubleSet.hash(keys[last]) & (buckets.length - 1);
                    if (buckets[lb] == last)
                        buckets[lb] = i;
                    else {
                        int j = buckets[lb];
                        while (next[j] != last)
                            j = next[j];
                        next[j] = i;
                    }
                    keys[i] = keys[last];
                    values[i] = values[last];
                    next[i] = next[last];
                }
                return;
            }
    }

    private void grow() {
        int capacity = keys.length * 2;
        keys = Arrays.copyOf(keys, capacity);
        values = Arrays.copyOf(values, capacity);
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
    private double[] values = new double[8];
    // next[i]: index of the next entry in the same bucket, -1 ends the chain
    private int[] next = new int[8];
    // first entry index of each bucket, -1 if empty
    private int[] buckets = new int[8];
    private int size;
}
