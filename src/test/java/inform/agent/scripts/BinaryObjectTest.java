/*
 * Runs short server scripts through TestAgent.runScript to check the BinaryObject buffer. It
 * covers number writes and reads in both byte orders, overwriting after seek, failure when reading
 * past the end, and loading, saving and inflating files. Each script starts with EMPTY, which
 * takes the module's own node content and clears it to an empty buffer.
 */
package inform.agent.scripts;

import static org.junit.jupiter.api.Assertions.*;

import inform.agent.TestAgent;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.Deflater;

import org.junit.jupiter.api.Test;

/** Binary buffers of server scripts (BinaryObject) */
class BinaryObjectTest {
    // an empty buffer: the raw content of the module itself (it has only DSL)
    static final String EMPTY = "var b = Metadata.getNodeContent(moduleID); b.clear();";

    @Test
    void writesAndReadsNumbersInBothByteOrders() throws Throwable {
        // The sizes add up to 1+2+4+4+8+4+8 = 31 bytes, and after the writes the position is at
        // the end, so eof is true. Int32 1 written little-endian and then big-endian gives
        // 1,0,0,0,0,0,0,1, and those eight bytes in base64 are AQAAAAAAAAE=.
        assertEquals("31 true|255,-2,-3,4000000000,5,1.5,2.25|false|1,0,0,0,0,0,0,1|AQAAAAAAAAE=", String.valueOf(TestAgent.runScript(EMPTY
                + "b.writeByte(255); b.writeInt16(-2); b.writeInt32(-3); b.writeUInt32(4000000000); b.writeInt64(5); b.writeSingle(1.5); b.writeDouble(2.25);"
                + "var r = [b.size + ' ' + b.eof]; b.seek(0);"
                + "r.push([b.readByte(), b.readInt16(), b.readInt32(), b.readUInt32(), b.readInt64(), b.readSingle(), b.readDouble()].join());"
                + "r.push(b.isEqual(Metadata.getNodeContent(moduleID)));"
                + "b.clear(); b.writeInt32(1); b.isBigEndian = true; b.writeInt32(1); b.seek(0); var bytes = [];"
                + "while (!b.eof) bytes.push(b.readByte()); r.push(bytes.join()); r.push(b.toBase64()); return r.join('|');")));
        // 0.1 reads back as 0.1, so writeDouble keeps the full double value.
        assertEquals("0.1", String.valueOf(TestAgent.runScript(EMPTY + "b.writeDouble(0.1); b.seek(0); return b.readDouble();")));
    }

    @Test
    void writeAfterSeekKeepsTheBytesAfterIt() throws Throwable {
        // Writing at position 4 replaces the second int in place, so the size stays 12 and the
        // third value 3 is kept.
        assertEquals("12 9 3", String.valueOf(TestAgent.runScript(EMPTY + "b.writeInt32(1); b.writeInt32(2); b.writeInt32(3);"
                + "b.seek(4); b.writeInt32(9); var s = b.size; b.seek(4); return [s, b.readInt32(), b.readInt32()].join(' ');")));
    }

    @Test
    void readingPastTheEndFails() {
        // Only two bytes are present, so a four-byte read from position 0 must fail.
        assertThrows(Throwable.class, () -> TestAgent.runScript(EMPTY + "b.writeInt16(1); b.seek(0); b.readInt32();"));
    }

    @Test
    void loadsSavesAndInflates() throws Throwable {
        TestAgent.start();
        byte[] text = "inflated text inflated text".getBytes("UTF-8");
        // The 27-byte text, deflated with zlib framing, fits in the 100-byte array; n is the
        // packed length.
        Deflater d = new Deflater();
        d.setInput(text);
        d.finish();
        byte[] packed = new byte[100];
        int n = d.deflate(packed);
        String name = "packed" + System.nanoTime();
        Files.write(new File(TestAgent.home, name).toPath(), java.util.Arrays.copyOf(packed, n));
        // The script loads the packed file, inflates it, saves the result, reloads it into a
        // second buffer and compares. A size equal to n shows that the whole packed file was
        // loaded.
        assertEquals("true|inflated text inflated text|true", String.valueOf(TestAgent.runScript(EMPTY
                + "b.loadFromFile('work:/" + name + "'); var i = b.inflate(); i.saveToFile('work:/" + name + ".txt');"
                + "var c = Metadata.getNodeContent(moduleID); c.loadFromFile('work:/" + name + ".txt');"
                + "return [b.size == " + n + ", FileSystem.openTextFile(c, 'utf-8').readAll(), c.equals(i)].join('|');")));
    }
}
