package inform.adt.collections;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Growable array of doubles, kept in the order of adding.
 */
public class DoubleList implements Iterable<Cursor.Double> {

    public DoubleList(int capacity) {
        items = new double[capacity];
    }

    public void add(double value) {
        if (size == items.length)
            items = Arrays.copyOf(items, Math.max(8, size * 2));
        items[size++] = value;
    }

    /** Copy of the elements. */
    public double[] toArray() {
        return Arrays.copyOf(items, size);
    }

    /** Trims the internal array to the elements, so that {@link #internalArray()} holds exactly them. */
    public void shrink() {
        if (items.length != size)
            items = Arrays.copyOf(items, size);
    }

    /** The internal array itself (its tail past the size is unused unless {@link #shrink()} was called). */
    public double[] internalArray() {
        return items;
    }

    @Override
    public Iterator<Cursor.Double> iterator() {
        return new Iter();
    }

    private class Iter extends Cursor.Double implements Iterator<Cursor.Double> {
        private int index;

        @Override
        public boolean hasNext() {
            return index < size;
        }

        @Override
        public Cursor.Double next() {
            value = items[index++];
            return this;
        }
    }

    private double[] items;
    private int size;
}
