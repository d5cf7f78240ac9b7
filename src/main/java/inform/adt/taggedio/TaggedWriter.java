package inform.adt.taggedio;

import inform.adt.DateTime;
import inform.adt.Strings;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Date;

public class TaggedWriter {
    /**
     * Data of up to 240 bytes gets a 2-byte header (tag, size). Larger data gets a 6-byte header
     * (0xFF, tag, 4-byte size). Example: 241 data bytes take 6 + 241 = 247 bytes.
     */
    public static final int MAX_SHORT_TAG_SIZE = 240;
    public static final int MIN_TAG_SIZE = 2;
    public static final int MIN_LONG_TAG_SIZE = MAX_SHORT_TAG_SIZE + 6;
    public static final int SHORT_HEADER_SIZE = 2;
    public static final int LONG_HEADER_SIZE  = 6;

    protected static final byte MAJOR_VERSION = 1;
    protected static final byte MINOR_VERSION = 0;
    public static final Charset ANSI = Charset.forName("Cp1251");
    public static final Charset UTF8 = Charset.forName("UTF8");

    public static final Charset UTF16LE = Charset.forName("UTF-16LE"); //always little endian

    public TaggedWriter(OutputStream dataStream) {
        stream = new LittleEndianDataOutputStream(dataStream);
    }

    protected void writeTagHeader(int tag, int dataSize) throws IOException{
        if (dataSize <= MAX_SHORT_TAG_SIZE) { //Короткая квалификация
            stream.writeByte(tag);
            // The size is at most 240 here, so it fits in one unsigned byte.
            stream.writeByte((byte)dataSize);
        } else {
            //Длинная квалификация
            stream.writeByte(CoreTags.TAG_LONG);
            stream.writeByte(tag);
            stream.writeInt(dataSize);
        }
    }

    public void putRaw(int tag, byte[] data, int offset, int size) throws IOException{
        writeTagHeader(tag, size);

        // Zero size writes only the header, with no payload bytes.
        if (data != null && size != 0)
            stream.write(data, offset, size);
    }

    public void putRaw(int tag, byte[] data, int size) throws IOException{
        writeTagHeader(tag, size);

        if (data != null && size != 0)
            stream.write(data, 0, size);
    }

    public void putRaw(int tag, byte[] data) throws IOException{
        if (null == data)
            putEmpty(tag);
        else
            putRaw(tag, data, data.length);
    }

    public void putRaw(int tag, ByteArrayOutputStream data) throws IOException{
        // Only the first size() bytes of the buffer are written.
        putRaw(tag, data.internalBuffer(), data.size());
    }

    /**
     *
     * @param tag numeric tag
     * @param data int[] data array
     * @throws IOException
     */
    public void putIntArray(int tag, int[] data) throws IOException{
        // Each int counts as 4 bytes. Example: 61 ints are 244 bytes, which needs the long header.
        writeTagHeader(tag, data.length * 4);

        for (int i = 0; i < data.length; i++)
            stream.writeInt(data[i]);
    }


    /**
     * Put empty tag.
     * @param tag numeric tag
     * @throws IOException
     */
    public void putEmpty(int tag) throws IOException{
        writeTagHeader(tag, 0);
    }

    public void putInt08(int tag, byte val) throws IOException{
        writeTagHeader(tag, 1);
        stream.writeByte(val);
    }

    public void putInt16(int tag, short val) throws IOException{
        writeTagHeader(tag, 2);
        stream.writeShort(val);
    }

    public void putInt32(int tag, int val) throws IOException{
        writeTagHeader(tag, 4);
        stream.writeInt(val);
    }

    public void putInt64(int tag, long val) throws IOException{
        writeTagHeader(tag, 8);
        stream.writeLong(val);
    }

    /**
     * Writes exactly what putInt64 writes.
     */
    public void putLong(int tag, long val) throws IOException{
        writeTagHeader(tag, 8);
        stream.writeLong(val);
    }

    public void putDouble(int tag, double val) throws IOException{
        writeTagHeader(tag, 8);
        stream.writeDouble(val);
    }

    public void putDate(int tag, Date v) throws IOException{
        putDouble(tag, DateTime.fromUnixTime(v.getTime()));
    }

    /**
     * Put string in ANSI or UTF-8 format with mark.
     * @param tag Numeric tag
     * @param val string value.
     * @throws IOException
     */
    public void putString(int tag, String val) throws IOException{
        // If Cp1251 round-trips the string unchanged, the plain bytes are written. Otherwise the
        // data is UTF-8 after the two marker bytes 0x07 0x0B. An empty string gives an empty tag;
        // null throws NullPointerException.
        final byte[] data = val.getBytes(ANSI);
        String revertVal = new String(data, ANSI);
        if (revertVal.equals(val))
            putRaw(tag, data);
        else{
            byte[] utf8val = val.getBytes(UTF8);

            // The 2 extra bytes are the marker written just before the UTF-8 bytes.
            int dataSize = utf8val.length + 2;

            writeTagHeader(tag, dataSize);
            stream.writeByte(0x07); //UTF-8 mark
            stream.writeByte(0x0B);

            stream.write(utf8val);
        }
    }

    /**
     * Put *NOT EMPTY* string in ANSI or UTF-8 format with mark.
     * Write string only if string not empty and not Null.
     * @param tag Numeric Tag
     * @param val String value.
     * @throws IOException
     */
    public void putStringIf(int tag, String val) throws IOException{
        if (Strings.isVoid(val))
           return;

        putString(tag, val);
    }

    public void putBool(int tag, boolean val) throws IOException{
        putInt08(tag, (byte)(val ? 1 : 0));
    }

    /***
     * Простановка обычного значения строки в ANSI формате.
     * При null кодируем пустым тегом.
     * @param tag
     * @param val
     * @throws IOException
     */
    public void putAnsiNull(int tag, String val) throws IOException{
        if (val == null)
            putEmpty(tag);
        else
            putAnsi(tag, val);
    }

    /***
     * Простановка строки в ANSI формате в виде простого tag <-> данные.
     * @param tag
     * @param val
     * @throws IOException
     */
    public void putAnsi(int tag, String val) throws IOException{
        // Characters Cp1251 cannot map are replaced by the charset's replacement byte, so the text
        // may not round-trip.
        final byte[] data = val.getBytes(ANSI);
        putRaw(tag, data);
    }

    /***
     * Простановка НЕПУСТОГО значения строки в ANSI формате.
     * При null или пустой строке не записываем ничего.
     * @param tag
     * @param val
     * @throws IOException
     */
    public void putAnsiIf(int tag, String val) throws IOException{

        if ((val == null) || (val.isEmpty()))
            return;

        putAnsi(tag, val);
    }

    /***
     * Простановка строки в UTF16LE формате.
     * @param tag
     * @param val
     * @throws IOException
     */
    public void putUnicode(int tag, String val) throws IOException{

        // The UTF-16LE charset writes no byte order mark, and each UTF-16 code unit takes 2 bytes.
        final byte[] data = val.getBytes(UTF16LE);
        putRaw(tag, data);
    }



    public void putSignature() throws IOException{
        // The declared size 6 must match the bytes below: 3 for "tio", then the zero byte, major
        // and minor.
        writeTagHeader(CoreTags.TAG_SIGNATURE, CoreTags.SIGNATURE_SIZE);
        String tio = "tio";
        final byte[] data = tio.getBytes(ANSI);

        stream.write(data);
        stream.writeByte(0);
        stream.writeByte(MAJOR_VERSION);
        stream.writeByte(MINOR_VERSION);
    }

    /**
     * Flush lower data stream.
     * @throws IOException
     */
    public void flush() throws IOException{
        stream.flush ();
    }

    /**
     * Перейти на новый поток. Текущий поток предварительно сбрасывается.
     *
     * @param dataStream
     * @throws IOException
     */
    public void reset(OutputStream dataStream) throws IOException{

        // Buffered bytes reach the old stream before it is replaced. The old stream is not closed.
        flush ();

        stream = new LittleEndianDataOutputStream(dataStream);
    }

    /**
     * Скинуть оповещение о готовности стрима.
     *
     * @throws Exception
     */
    public void notifyReady() throws Exception{

    }


    protected LittleEndianDataOutputStream stream;
}
