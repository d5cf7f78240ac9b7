package inform.adt.collections;

/**
 * Cursors of the primitive collections: iteration hands out one cursor object
 * whose value moves from element to element, so no element is boxed.
 */
public class Cursor {

    /**
     * Cursor over double elements: {@code for (Cursor.Double c : set) use(c.value);}
     */
    public static class Double {
        /** the current element */
        public double value;
    }
}
