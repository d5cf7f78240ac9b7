/*
 * Checks TaggedReader against streams built with TaggedWriter through TestAgent.tags: every value
 * kind read back, the navigation rules callers depend on (current and next tag, skip, tagback,
 * nested sub-streams), copying tags, and errors on short or cut data. A reader over a byte array
 * knows the data size, while one over an InputStream does not, which changes the call at which an
 * overrun is detected.
 */
package inform.adt.taggedio;

import static inform.agent.TestAgent.tags;
import static org.junit.jupiter.api.Assertions.*;

import inform.adt.DateTime;
import inform.adt.LittleEndian;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import org.junit.jupiter.api.Test;

class TaggedReaderTest {
    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++)
            data[i] = (byte) i;
        return data;
    }

    /**
     * Moves to the next tag, asserts its number and returns the reader so a read can be chained.
     */
    private static TaggedReader at(TaggedReader in, int tag) throws IOException {
        assertEquals(tag, in.getNextTag());
        return in;
    }

    @Test
    void readsBackEveryValueKindTaggedWriterWrites() throws IOException {
        long ms = 1709214330250L;
        byte[] data = tags(out -> {
            out.putSignature();
            // Tag 1 holds the bytes 0, 1, 2.
            out.putRaw(1, bytes(3));
            out.putInt08(2, (byte) -2); out.putInt16(3, (short) -3); out.putInt32(4, -4); out.putInt64(5, -5L << 40);
            out.putDouble(6, 6.5); out.putDate(7, new Date(ms)); out.putBool(8, true);
            out.putString(9, "Привет");     // Cp1251
            out.putString(10, "日本 ☺");     // 07 0B + UTF-8
            out.putUnicode(11, "日本 ☺");
            out.putIntArray(12, new int[] {1, -1}); out.putEmpty(13);
            out.putRaw(14, bytes(300));      // long header
            out.putInt32(15, -1);
        });
        TaggedReader in = new TaggedReader(data);
        assertArrayEquals(new byte[] {'t', 'i', 'o', 0, 1, 0}, at(in, CoreTags.TAG_SIGNATURE).getRaw());
        // The current tag is the signature, not 1, so getRaw(1) moves on to the next tag and
        // checks its number.
        assertArrayEquals(bytes(3), in.getRaw(1));
        assertEquals(-2, at(in, 2).getByte());
        // A 16-bit value is read as raw bytes and decoded little-endian.
        assertEquals(-3, LittleEndian.getShort(in.getRaw(3), 0));
        assertEquals(-4, in.getInt(4));
        assertEquals(-5L << 40, at(in, 5).getLong());
        assertEquals(6.5, in.getDouble(6));
        double date = at(in, 7).getDouble();
        // putDate stores a Date as a day-count double that converts back to the same milliseconds.
        assertEquals(ms, DateTime.toUnixTime(date));
        assertTrue(at(in, 8).getBoolean());
        assertEquals("Привет", at(in, 9).getString());
        // putString writes text outside Cp1251 with the 07 0B mark and UTF-8, and getString reads
        // both forms; putUnicode is a separate form read by getUnicode.
        assertEquals("日本 ☺", at(in, 10).getString());
        assertEquals("日本 ☺", at(in, 11).getUnicode());
        assertArrayEquals(new int[] {1, -1}, LittleEndian.toIntArray(in.getRaw(12)));
        assertEquals(0, at(in, 13).getCurrentTagSize());
        // 300 bytes of data need the long header form, and the size is still reported exactly.
        assertEquals(300, at(in, 14).getCurrentTagSize());
        assertArrayEquals(bytes(300), in.getRaw());
        // getUnsignedInt reads -1 as 2^32 - 1.
        assertEquals(0xFFFFFFFFL, at(in, 15).getUnsignedInt());
        assertFalse(in.next());
        // After the last tag, next returns false and the next tag reads as TAG_EOF.
        assertEquals(CoreTags.TAG_EOF, in.getNextTag());
        // a date written in another zone is moved to server time
        in = new TaggedReader(tags(out -> out.putDouble(1, date)));
        // The supplier gives the writer's zone offset in seconds; a writer one hour ahead of the
        // server moves the date back by 1/24 of a day.
        assertEquals(date - 1 / 24.0, in.getDate(() -> DateTime.serverZoneOffset() + 3600), 1e-9);
    }

    @Test
    void navigationRulesOfTheCallersAndNestedStreams() throws IOException {
        // This stream is written as the raw data of tag 202 in the outer stream and read back with
        // getSubStreamReader.
        byte[] nested = tags(out -> { out.putInt32(1, 11); out.putRaw(2, bytes(500)); });
        byte[] data = tags(out -> {
            out.putDouble(1, 2.5);
            out.putEmpty(40); out.putDouble(151, 7);        // marker + node ref
            out.putInt32(39, 1); out.putRaw(202, nested);   // value, then the nested stream
            out.putInt32(20, 1); out.putInt32(3, 9);
            out.putEmpty(12);
            out.putEmpty(3); out.putRaw(202, nested);       // marker whose stream is skipped
            out.putInt32(13, 5);
        });
        TaggedReader in = new TaggedReader(data);
        // A fresh reader has no current tag, so getDouble moves to the first one.
        assertEquals(2.5, in.getDouble());   // a fresh reader reads the first tag
        // After marker 40, getNodeID returns the 7 written as a double under tag 151.
        assertEquals(7, at(in, 40).getNodeID());
        assertEquals(1, at(in, 39).getInt());
        // The sub-reader reads tag 202's data, and the outer reader then continues with tag 20.
        TaggedReader sub = in.getSubStreamReader();
        assertEquals(11, sub.getInt(1));
        assertArrayEquals(bytes(500), sub.getRaw(2));
        assertFalse(sub.next());
        // The current tag is 20, not 3, so getInt(3) moves on to tag 3.
        assertEquals(9, at(in, 20).getInt(3));   // the current tag differs: the next one is taken
        // skip on the empty tag 12 makes tag 3 current, yet the next getNextTag still returns 3,
        // so it is not lost.
        at(in, 12).skip();                       // the following tag is not lost
        assertEquals(3, in.getCurrentTag());
        // Marker 3 and the nested stream in tag 202 after it are both skipped.
        at(in, 3).skip();
        in.skip();
        // tagback pushes tag 13 back, so the next getNextTag returns it again.
        at(in, 13).tagback();
        assertEquals(5, at(in, 13).getInt(13));
        assertFalse(in.next());
        // getDouble(151) finds the next tag to be 40 and throws a plain TaggedReaderException, not
        // a subclass.
        assertEquals(TaggedReaderException.class, assertThrows(TaggedReaderException.class,
                () -> at(new TaggedReader(data), 1).getDouble(151)).getClass());

        // transferTag rewrites tags (long ones too) unchanged; containsTag looks at the top level only
        TaggedReader copy = new TaggedReader(new ByteArrayInputStream(data));
        // Copying every tag with transferTag reproduces the input byte for byte.
        assertArrayEquals(data, tags(out -> { while (copy.next()) copy.transferTag(out); }));
        // Tag 13 is at the top level, while tag 2 occurs only inside the nested streams.
        assertTrue(TaggedReader.containsTag(13, data));
        assertFalse(TaggedReader.containsTag(2, data));
    }

    @Test
    void endOfDataAndTruncatedStreams() throws IOException {
        byte[] data = tags(out -> { out.putInt08(1, (byte) 1); out.putRaw(2, bytes(300)); out.putInt32(3, 3); });
        // Dropping the last 12 bytes removes tag 3 and the end of tag 2's data.
        byte[] cut = Arrays.copyOf(data, data.length - 12);
        TaggedReader in = new TaggedReader(cut);
        // Tag 1 holds one byte, so reading an int goes beyond its data.
        assertThrows(TaggedReaderException.class, at(in, 1)::getInt);   // beyond the tag's data
        // Knowing the data size, the reader already finds at next that tag 2's size exceeds the
        // bytes left.
        assertThrows(TaggedReaderSizeOverflowException.class, in::next);
        assertFalse(TaggedReader.containsTag(3, cut));

        // Without a known size, tag 2's header is accepted and the overrun shows only when its
        // data is read.
        TaggedReader unsized = new TaggedReader(new ByteArrayInputStream(cut));   // size unknown
        unsized.next();
        assertThrows(TaggedReaderSizeOverflowException.class, at(unsized, 2)::getRaw);
        // A single byte is not a whole tag header.
        assertEquals(TaggedReaderException.class, assertThrows(TaggedReaderException.class,
                new TaggedReader(new byte[] {5})::next).getClass());           // cut header

        // tag 0 ends the data, and the end stays the end
        TaggedReader eof = new TaggedReader(new byte[] {1, 0, 0, 0, 2, 0});
        assertTrue(eof.next());
        assertFalse(eof.next());
        assertFalse(eof.next());
        assertThrows(TaggedReaderException.class, () -> eof.getInt(2));
    }
}
