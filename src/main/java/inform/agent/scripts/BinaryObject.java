/*
 * A growable, script-visible byte buffer with one cursor that every read and write moves forward.
 * `size` is the logical length; the backing array is often larger, because `ensureCapacity` grows
 * it ahead of writes. Multi-byte values use the `isBigEndian` flag, which is little-endian unless
 * changed. `loadFromStream`/`loadFromFile` replace the content and rewind the cursor. Saving,
 * Base64 encoding, comparison and `inflate` all use only the first `size` bytes.
 */
package inform.agent.scripts;

import inform.adt.BigEndian;
import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.agent.Core;
import inform.common.Base64BinString;
import inform.common.Empty;
import inform.common.SmartScriptableObject;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.InflaterInputStream;

import org.mozilla.javascript.Context;

public class BinaryObject extends SmartScriptableObject implements FileSystemLibrary.BinaryReader {

	/**
	 * Backing array whose length is the capacity; only indices below `size` hold content.
	 */
	private byte[] buff;
	/**
	 * Logical length; it grows only when a write ends past it.
	 */
	private int size;
	/**
	 * Cursor shared by the typed reads, the writes and `read(byte[],int,int)`.
	 */
	private int position;
	private boolean isBigEndian;

	/**
	 * The whole array counts as content, and the cursor starts at 0, so reads begin at its first
	 * byte.
	 */
	private BinaryObject(byte[] buff, boolean isBigEndian) {
		assert buff != null;
		this.buff = buff;
		this.isBigEndian = isBigEndian;
		size = buff.length;
	}

	public BinaryObject(byte[] buff) {
		// A null array is treated as empty.
		this(buff == null ? Empty.byteArray : buff, false);
	}

	public BinaryObject() {
		this(Empty.byteArray, false);
	}

	/**
	 * Returns the live array, which may be longer than `getSize()`; callers must use only its
	 * first `getSize()` bytes.
	 */
	public byte[] getInternalBuffer() {
		return buff;
	}

	@PropertyTag
	public boolean getEof() {
		return getPos() >= getSize();
	}

	@PropertyTag
	public int getSize() {
		return size;
	}

	@PropertyTag
	public int getPos() {
		return position;
	}

	@FunctionTag
	public void seek(int position) {
		this.position = position;
	}

	@PropertyTag
	public boolean getIsBigEndian() {
		return isBigEndian;
	}

	public void setIsBigEndian(boolean isBigEndian) {
		this.isBigEndian = isBigEndian;
	}

	@FunctionTag
	public void clear() {
		buff = Empty.byteArray;
		size = position = 0;
	}

	@FunctionTag
	public int readByte() throws IOException {
		if (getSize() - getPos() < 1) {
			throw new EOFException();
		}
		// Masking yields 0..255, so a stored byte of -1 reads as 255.
		return buff[position++] & 0xff;
	}

	@FunctionTag
	public void writeByte(int value) {
		ensureCapacity(position + 1);
		buff[position] = (byte) value;
		// Overwriting inside the content leaves `size` alone: with size 10 and position 3,
		// position becomes 4 and size stays 10.
		size = Math.max(size, ++position);
	}

	@FunctionTag
	public short readInt16() throws IOException {
		if (getSize() - getPos() < 2) {
			throw new EOFException();
		}
		short r = isBigEndian ? BigEndian.getShort(buff, position) : LittleEndian.getShort(buff, position);
		position += 2;
		return r;
	}

	@FunctionTag
	public void writeInt16(int value) {
		ensureCapacity(position + 2);
		if (isBigEndian) {
			BigEndian.setShort((short) value, buff, position);
		} else {
			LittleEndian.setShort((short) value, buff, position);
		}
		// The cursor is advanced first, so the new end is compared against `size`.
		size = Math.max(size, position += 2);
	}

	@FunctionTag
	public int readInt32() throws IOException {
		if (getSize() - getPos() < 4) {
			throw new EOFException();
		}
		int r = isBigEndian ? BigEndian.getInt(buff, position) : LittleEndian.getInt(buff, position);
		position += 4;
		return r;
	}

	@FunctionTag
	public void writeInt32(int value) {
		ensureCapacity(position + 4);
		if (isBigEndian) {
			BigEndian.setInteger(value, buff, position);
		} else {
			LittleEndian.setInteger(value, buff, position);
		}
		size = Math.max(size, position += 4);
	}

	@FunctionTag
	public long readInt64() throws IOException {
		if (getSize() - getPos() < 8) {
			throw new EOFException();
		}
		long r = isBigEndian ? BigEndian.getLong(buff, position) : LittleEndian.getLong(buff, position);
		position += 8;
		return r;
	}

	/**
	 * Takes a double because script numbers arrive as doubles; the cast truncates toward zero.
	 */
	@FunctionTag
	public void writeInt64(double value) {
		writeLong((long) value);
	}

	private void writeLong(long value) {
		ensureCapacity(position + 8);
		if (isBigEndian) {
			BigEndian.setLong(value, buff, position);
		} else {
			LittleEndian.setLong(value, buff, position);
		}
		size = Math.max(size, position += 8);
	}

	@FunctionTag
	public long readUInt32() throws IOException {
		// The mask widens without sign extension: raw -1 becomes 4294967295.
		return readInt32() & 0xFFFFFFFFL;
	}

	@FunctionTag
	public void writeUInt32(int value) {
		writeInt32(value);
	}

	@FunctionTag
	public float readSingle() throws IOException {
		return Float.intBitsToFloat(readInt32());
	}

	@FunctionTag
	public void writeSingle(double value) {
		// The value is narrowed to float before its bits are stored, so precision beyond float is
		// lost.
		writeInt32(Float.floatToRawIntBits((float) value));
	}

	@FunctionTag
	public double readDouble() throws IOException {
		return Double.longBitsToDouble(readInt64());
	}

	@FunctionTag
	public void writeDouble(double value) {
		writeLong(Double.doubleToRawLongBits(value));
	}

	// grows the buffer by doubling until it holds at least the requested capacity
	private void ensureCapacity(int capacity) {
		if (buff.length >= capacity) {
			return;
		}
		int nc = buff.length;
		do {
			// The +1 makes growth work from an empty array: reaching capacity 4 from length 0 goes
			// 1, 3, 7 and allocates 7.
			nc = nc * 2 + 1;
		} while (nc < capacity);
		buff = Arrays.copyOf(buff, nc);
	}

	@FunctionTag
	public void loadFromStream(Object arg) throws IOException {
		InputStream in = (InputStream) Context.jsToJava(arg, InputStream.class);
		// Old content is overwritten from index 0, and `size` is set only when the stream ends.
		position = 0;
		int p = 0;
		while (true) {
			// Keeps at least 4096 free bytes past `p`, so each `read` call has room and returns
			// either bytes or -1 at end of stream.
			ensureCapacity(p + 4096);
			int r = in.read(buff, p, buff.length - p);
			if (r < 0) {
				size = p;
				return;
			}
			p += r;
		}
	}

	@FunctionTag
	public void saveToStream(Object arg) throws IOException {
		OutputStream out = (OutputStream) Context.jsToJava(arg, OutputStream.class);
		// Only the logical content is written, not the spare capacity.
		out.write(buff, 0, size);
	}

	@FunctionTag
	public void loadFromFile(String pathname) throws IOException, InformException {
		// The script path is mapped through `Core.mountFS` before opening.
		FileInputStream fin = new FileInputStream(Core.mountFS.resolve(new File(pathname)));
		try {
			loadFromStream(fin);
		} finally {
			fin.close();
		}
	}

	@FunctionTag
	public void saveToFile(String pathname) throws IOException {
		try (FileOutputStream fout = new FileOutputStream(Core.mountFS.resolve(new File(pathname)))) {
			saveToStream(fout);
		}
	}

	@FunctionTag
	public String toBase64(Object arg) {
		// Encodes the first `size` bytes.
		return Base64BinString.Encode(buff, size);
	}

	public byte[] toByteArray() {
		// When the array is exactly full it is returned without copying, so the caller shares it
		// with this object.
		if (size == buff.length) {
			return buff;
		}
		return Arrays.copyOf(buff, size);
	}

	@Override
	public String getClassName() {
		return "BinaryObject";
	}

	@Override
	@FunctionTag
	public boolean equals(Object obj) {
		// Compares only the first `size` bytes; cursor, byte order and capacity do not take part.
		if (obj instanceof BinaryObject) {
			BinaryObject bin = (BinaryObject) obj;
			if (this.size != bin.size) {
				return false;
			}
			int length = this.size;
			byte[] thisBuff = this.buff;
			byte[] otherBuff = bin.buff;
			for (int i = 0; i < length; i++) {
				if (thisBuff[i] != otherBuff[i]) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		int hash = 7;
		hash = 79 * hash + Arrays.hashCode(this.buff);
		hash = 79 * hash + this.size;
		hash = 79 * hash + this.position;
		hash = 79 * hash + (isBigEndian ? 1 : 0);
		return hash;
	}

	@FunctionTag
	public boolean isEqual(Object obj) {
		return equals(obj);
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		// Copies at most the bytes left after the cursor and returns -1 once the cursor has
		// reached `size`.
		int r = Math.min(size - position, length);
		if (r == 0) {
			return -1;
		}
		System.arraycopy(buff, position, buffer, offset, r);
		position += r;
		return r;
	}

	@FunctionTag
	public Object inflate() throws IOException {
		// The stream reads over the first `size` bytes, so this object's cursor is not moved.
		InputStream input = toInputStream(this);
		ByteArrayOutputStream inflated = new ByteArrayOutputStream();
		try (InflaterInputStream compression = new InflaterInputStream(input)) {
			byte[] buffer = new byte[4096];
			int length = 0;
			// Reads until the stream returns -1; a count of 0 writes nothing and the loop
			// continues.
			do {
				length = compression.read(buffer, 0, buffer.length);
				if (length > 0) {
					inflated.write(buffer, 0, length);
				}
			} while (length >= 0);
		}
		inflated.flush();
		// The result is a new little-endian object positioned at 0.
		return new BinaryObject(inflated.toByteArray());
	}

	public static InputStream toInputStream(BinaryObject obj) {
		return new ByteArrayInputStream(obj.buff, 0, obj.size);
	}
}
