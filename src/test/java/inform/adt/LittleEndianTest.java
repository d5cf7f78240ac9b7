/*
 * Checks the byte-order helpers of LittleEndian and BigEndian and the packing of a set of ints
 * into a bit array.
 */
package inform.adt;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LittleEndianTest {
    @Test
    void packedBitsKeepTheSetOfNodeTypes() {
        // DNodeTypeFilter stores node types as bits, DBasicAttributes reads them back
        byte[] bits = LittleEndian.intArrayToPackedBits(new int[] {9, 0, 9, 99}, 3);
        // Values 0 and 9 set bit 0 of the first byte and bit 1 of the second (9 = 8 + 1); the
        // duplicate 9 adds nothing, and reading back gives the distinct values in ascending order.
        assertArrayEquals(new byte[] {0x01, 0x02}, bits);
        assertArrayEquals(new int[] {0, 9}, LittleEndian.packedBitsToIntArray(bits));
        assertEquals(0, LittleEndian.intArrayToPackedBits(new int[0], 0).length);
    }

    @Test
    void byteOrderAndUnsignedRead() {
        byte[] data = new byte[8];
        LittleEndian.setInteger(0xF1020304, data, 0);
        // Little-endian order puts the low byte first.
        assertArrayEquals(new byte[] {4, 3, 2, (byte) 0xF1}, java.util.Arrays.copyOf(data, 4));
        // License compares the HWID checksum with Adler32's unsigned value
        assertEquals(0xF1020304L, LittleEndian.getUInt(data, 0));
        BigEndian.setLong(-2L, data, 0);
        assertEquals(-2L, BigEndian.getLong(data, 0));
        // Big-endian order puts the low byte last, so -2 ends with 0xFE.
        assertEquals((byte) 0xFE, data[7]);
    }
}
