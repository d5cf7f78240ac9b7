/*
 * Wraps a byte stream in a buffer and offers it to scripts. read(count) and readAll() return
 * BinaryObject chunks, eof peeks one byte ahead, and the int-returning read serves Java callers
 * through FileSystemLibrary.BinaryReader. All of these methods use one buffered stream, so reads
 * from scripts and from Java move the same position forward.
 */
package inform.agent.scripts;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.common.SmartScriptableObject;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.mozilla.javascript.Scriptable;

/**
 * Двоичный файл (или поток) для чтения из скрипта; прочитанное возвращается как BinaryObject.
 */
public class ScriptableBinaryFileReader extends SmartScriptableObject implements FileSystemLibrary.BinaryReader {
    private final InputStream in;

    public ScriptableBinaryFileReader(Scriptable scope, InputStream in) {
        setParentScope(scope);
        // The buffer gives the mark/reset support that getEof needs; a plain input stream may not
        // have it.
        this.in = new BufferedInputStream(in);
    }

    @Override
    public String getClassName() {
        return "BinaryFileReader";
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return in.read(buffer, offset, length);
    }

    /** До count байтов; null в конце файла. */
    @FunctionTag
    public BinaryObject read(int count) throws IOException {
        byte[] data = in.readNBytes(count);
        // readNBytes waits until count bytes are read or the stream ends. An empty array with
        // count > 0 means end of file and gives null. A count of 0 gives an empty BinaryObject,
        // not null.
        return data.length == 0 && count > 0 ? null : new BinaryObject(data);
    }

    /** Остаток файла. */
    @FunctionTag
    public BinaryObject readAll() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return new BinaryObject(out.toByteArray());
    }

    @PropertyTag
    public boolean getEof() throws IOException {
        // Reads one byte after marking and resets only if a byte was there, so checking eof
        // consumes nothing.
        in.mark(1);
        if (in.read() < 0)
            return true;
        in.reset();
        return false;
    }

    @FunctionTag
    public void close() throws IOException {
        in.close();
    }
}
