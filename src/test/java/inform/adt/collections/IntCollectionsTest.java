/*
 * Exercises the int-keyed collections IntegerHash, IntegerSet, IntHashMap and IntegerList, and
 * ObjectSet whose hashing and equality subclasses can override.
 */
package inform.adt.collections;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class IntCollectionsTest {

    record Item(int key, String name) implements IntegerHash.Entry {}

    @Test
    void integerHashIteratesInAddingOrderAndRemovesWithoutLosingOthers() {
        IntegerHash<Item> hash = new IntegerHash<>();
        List<Integer> added = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            // All keys are multiples of 16, so they share their low bits; each of the 200 must
            // still be found and kept in adding order.
            hash.add(new Item(i * 16, "v" + i));
            assertEquals("v" + i, hash.get(i * 16).name());
            added.add(i * 16);
        }
        List<Integer> keys = new ArrayList<>();
        hash.forEach(item -> keys.add(item.key()));
        assertEquals(added, keys);

        // Removes every third item, 67 of the 200, and each removal returns the item; removing key
        // 0 a second time returns null.
        for (int i = 0; i < 200; i += 3)
            assertEquals("v" + i, hash.remove(i * 16).name());
        assertNull(hash.remove(0));
        for (int i = 0; i < 200; i++) {
            Item item = hash.get(i * 16);
            assertEquals(i % 3 == 0 ? null : "v" + i, item == null ? null : item.name());
        }
        int count = 0;
        for (Item item : hash) {
            assertSame(item, hash.get(item.key()));
            count++;
        }
        // 200 - 67 = 133 items remain, each found again by its own key.
        assertEquals(133, count);
        // A removed key can be added again.
        hash.add(new Item(0, "again"));
        assertEquals("again", hash.get(0).name());
    }

    @Test
    void intSetMapAndListKeepTheirElements() {
        IntegerSet set = new IntegerSet();
        IntHashMap<String> map = new IntHashMap<>();
        // Negative values 0 to -299 are stored; the second pass of adds reports each one as
        // already present.
        for (int i = 0; i < 300; i++)
            assertTrue(set.add(-i));
        for (int i = 0; i < 300; i++)
            map.put(i * 3, "v" + i);
        for (int i = 0; i < 300; i++)
            assertFalse(set.add(-i));
        assertEquals(300, set.toArray().length);
        // toArray keeps adding order, so the last element is -299.
        assertEquals(-299, set.toArray()[299]);
        // Only multiples of 3 up to 897 are keys, so every other int in 0..899 must give null.
        for (int i = 0; i < 900; i++)
            assertEquals(i % 3 == 0 ? "v" + i / 3 : null, map.get(i));
        assertTrue(map.contains(897) && !map.contains(898));

        // Starts with capacity 2 and must grow to hold the five squares.
        IntegerList ints = new IntegerList(2);
        assertTrue(ints.empty());
        for (int k = 0; k < 5; k++)
            ints.add(k * k);
        assertArrayEquals(new int[] {0, 1, 4, 9, 16}, ints.toArray());
    }

    @Test
    void objectSetUsesOverriddenEquality() {
        ObjectSet byValue = new ObjectSet();
        // Overriding hash and equals makes this set compare by reference: 100 separate "x" strings
        // are all added, while the same reference twice is rejected.
        ObjectSet byIdentity = new ObjectSet() {
            @Override
            protected int hash(Object o) {
                return System.identityHashCode(o);
            }

            @Override
            protected boolean equals(Object a, Object b) {
                return a == b;
            }
        };
        for (int i = 0; i < 100; i++) {
            assertTrue(byValue.add(String.valueOf(i)));
            assertTrue(byIdentity.add(new String("x")));
        }
        for (int i = 0; i < 100; i++)
            assertFalse(byValue.add(new String(String.valueOf(i))));
        String s = "y";
        assertTrue(byIdentity.add(s));
        assertFalse(byIdentity.add(s));
    }
}
