package inform.adt.collections;

/**
 * Open-addressing hash set of objects. Subclasses may redefine what "equal" means
 * (e.g. identity) by overriding {@link #hash(Object)} and {@link #equals(Object, Object)}.
 */
public class ObjectSet {

    /**
     * Adds the object (not null).
     * @return false if the set already holds an equal object
     */
    public boolean add(Object o) {
        int mask = table.length - 1;
        int i = spread(hash(o)) & mask;
        for (Object e; (e = table[i]) != null; i = (i + 1) & mask)
            if (equals(e, o))
                return false;
        table[i] = o;
        if (++size > table.length * 3 / 4)
            grow();
        return true;
    }

    protected int hash(Object o) {
        return o.hashCode();
    }

    protected boolean equals(Object a, Object b) {
        return a.equals(b);
    }

    private void grow() {
        Object[] old = table;
        table = new Object[old.length * 2];
        int mask = table.length - 1;
        for (Object e : old)
            if (e != null) {
                int i = spread(hash(e)) & mask;
                while (table[i] != null)
                    i = (i + 1) & mask;
                table[i] = e;
            }
    }

    private static int spread(int h) {
        h *= 0x9E3779B9;
        return h ^ (h >>> 16);
    }

    private Object[] table = new Object[16];
    private int size;
}
