/*
 * Writes numbers to the wrapped stream in little-endian byte order. Each typed method encodes its
 * value with LittleEndian into one reused 8-byte buffer, then passes the first 2, 4 or 8 bytes to
 * the wrapped stream in a single write. writeDouble goes through writeLong.
 */
package inform.adt.taggedio;

import inform.adt.LittleEndian;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Запись чисел в поток в порядке little-endian.
 */
public class LittleEndianDataOutputStream extends FilterOutputStream {

    public LittleEndianDataOutputStream(OutputStream out) {
        super(out);
    }

    /**
     * Forwards the whole range in one call; FilterOutputStream's inherited version would write it
     * one byte at a time.
     */
    @Override
    public void write(byte[] data, int offset, int size) throws IOException {
        out.write(data, offset, size);
    }

    public void writeByte(int value) throws IOException {
        // OutputStream.write(int) keeps only the low 8 bits of value.
        out.write(value);
    }

    public void writeShort(short value) throws IOException {
        LittleEndian.setShort(value, buffer, 0);
        out.write(buffer, 0, 2);
    }

    public void writeInt(int value) throws IOException {
        LittleEndian.setInteger(value, buffer, 0);
        out.write(buffer, 0, 4);
    }

    public void writeLong(long value) throws IOException {
        LittleEndian.setLong(value, buffer, 0);
        out.write(buffer, 0, 8);
    }

    public void writeDouble(double value) throws IOException {
        // A double is written as its IEEE 754 bit pattern, 8 bytes like a long.
        writeLong(Double.doubleToLongBits(value));
    }

    /**
     * Holds an encoding only until out.write returns; the next typed write overwrites it.
     */
    private final byte[] buffer = new byte[8];
}
