/*
 * Exercises the double-keyed collections DoubleHash, DoubleSet, DoubleDoubleMap and DoubleList:
 * growth from small or zero capacity, duplicate and replaced keys, removal, clearing, and
 * iteration that follows the order of adding.
 */
package inform.adt.collections;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DoubleCollectionsTest {

    record Node(double key) implements DoubleHash.Entry {}

    @Test
    void doubleHashGrowsReplacesAndKeepsAddingOrder() {
        DoubleHash<Node> hash = new DoubleHash<>();
        for (int i = 0; i < 100; i++) {
            // Keys run 1000, 993, ... down to 307; 100 entries make the table grow while every
            // entry stays reachable.
            Node n = new Node(1000.0 - i * 7);
            assertNull(hash.add(n));
            assertSame(n, hash.get(n.key()));
        }
        Node old = hash.get(1000.0 - 42 * 7);
        Node fresh = new Node(old.key());
        // Adding an entry whose key exists replaces it and returns the old one, and the count
        // stays 100.
        assertSame(old, hash.add(fresh));
        assertSame(fresh, hash.get(old.key()));
        assertNull(hash.get(1.0));
        assertEquals(100, hash.size());

        Node[] all = hash.toArray(new Node[0]);
        int i = 0;
        // Iteration and toArray both follow adding order, and the replacement sits at index 42
        // where the old entry was, not at the end.
        for (Node n : hash) {
            assertEquals(1000.0 - i * 7, n.key());
            assertSame(n, hash.get(n.key()));
            assertSame(all[i++], n);
        }
        assertEquals(100, i);

        hash.clear();
        assertTrue(hash.empty());
        assertNull(hash.get(1000.0));
        hash.add(new Node(5.0));
        // After clear the hash accepts entries again and iterates from the new first one.
        assertEquals(5.0, hash.iterator().next().key());
    }

    @Test
    void doubleSetKeepsOneOfEachInAddingOrder() {
        DoubleSet set = new DoubleSet();
        // Zero must be storable as an ordinary value, since a root's parent id is 0.
        assertTrue(set.add(0.0)); // a root's parent id
        for (int i = 1; i <= 50; i++) {
            assertTrue(set.add(i * 1e12));
            assertTrue(set.contains(i * 1e12));
        }
        assertFalse(set.add(7e12));
        assertFalse(set.contains(51e12));
        assertEquals(51, set.size());

        double[] values = set.toArray();
        int i = 0;
        for (Cursor.Double c : set)
            assertEquals(values[i++], c.value);
        // The last of the 51 values in adding order is 50e12.
        assertEquals(50e12, values[50]);

        set.clear();
        assertEquals(0, set.toArray().length);
        assertFalse(set.contains(0.0));
        assertTrue(set.add(0.0));
    }

    @Test
    void doubleDoubleMapRemovesWithoutLosingOtherKeys() {
        DoubleDoubleMap map = new DoubleDoubleMap();
        for (int i = 0; i < 200; i++) {
            map.put(i, i + 0.5);
            assertEquals(i + 0.5, map.get(i, -1.0));
        }
        map.put(3, 30.0);
        // Removes every third key, 0, 3, ... 198, including the overwritten 3; removing the absent
        // 999 changes nothing, and every remaining key must still be found with its value.
        for (int i = 0; i < 200; i += 3)
            map.remove(i);
        map.remove(999);
        for (int i = 0; i < 200; i++)
            assertEquals(i % 3 == 0 ? -1.0 : i + 0.5, map.get(i, -1.0), "key " + i);
        // A removed key can be put again.
        map.put(3, 3.5);
        assertEquals(3.5, map.get(3, 0.0));
    }

    @Test
    void doubleListGrowsFromZeroAndShrinksToItsElements() {
        // An initial capacity of 0 must still grow on add.
        DoubleList list = new DoubleList(0);
        for (int i = 0; i < 20; i++)
            list.add(i / 2.0);
        assertEquals(9.5, list.toArray()[19]);
        list.shrink();
        // After shrink the internal array holds exactly the 20 elements.
        assertArrayEquals(list.toArray(), list.internalArray());
        int i = 0;
        for (Cursor.Double c : list)
            assertEquals(i++ / 2.0, c.value);
        assertEquals(20, i);
    }
}
