package inform.adt.collections;

import java.util.Arrays;

/**
 * Growable array of ints, kept in the order of adding.
 */
public class IntegerList {

    public IntegerList(int capacity) {
        items = new int[capacity];
    }

    public void add(int value) {
        if (size == items.length)
            items = Arrays.copyOf(items, Math.max(8, size * 2));
        items[size++] = value;
    }

    public boolean empty() {
        return size == 0;
    }

    /** Copy of the elements. */
    public int[] toArray() {
        return Arrays.copyOf(items, size);
    }

    private int[] items;
    private int size;
}
