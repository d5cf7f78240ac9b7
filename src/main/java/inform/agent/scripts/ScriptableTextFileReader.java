/*
 * Buffers a character stream and lets a script read it by lines, by a count of characters or all
 * at once, with eof peeking one character ahead. The int-returning read serves Java callers
 * through FileSystemLibrary.TextReader. All methods share one BufferedReader, so every kind of
 * read moves the same position forward.
 */
package inform.agent.scripts;

import inform.common.SmartScriptableObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import org.mozilla.javascript.Scriptable;

/**
 * Текстовый файл (или поток) для чтения из скрипта: по строкам, по символам или целиком.
 */
public class ScriptableTextFileReader extends SmartScriptableObject implements FileSystemLibrary.TextReader {
    private final BufferedReader reader;

    public ScriptableTextFileReader(Scriptable scope, Reader reader) {
        setParentScope(scope);
        // BufferedReader supplies the mark/reset that getEof relies on.
        this.reader = new BufferedReader(reader);
    }

    @Override
    public String getClassName() {
        return "TextFileReader";
    }

    @Override
    public int read(char[] buffer, int offset, int length) throws IOException {
        return reader.read(buffer, offset, length);
    }

    /** Очередная строка без перевода строки; null в конце файла. */
    @FunctionTag
    public String readLine() throws IOException {
        return reader.readLine();
    }

    /** До count символов; null в конце файла. */
    @FunctionTag
    public String read(int count) throws IOException {
        char[] buffer = new char[count];
        int total = 0;
        // One read may return fewer characters than asked, so the loop repeats until count is
        // reached or the stream ends. For example, count 10 with 4 characters left gives a
        // 4-character string.
        while (total < count) {
            int n = reader.read(buffer, total, count - total);
            if (n < 0)
                break;
            total += n;
        }
        // Null comes only when nothing was read for a positive count; count 0 gives an empty
        // string.
        return total == 0 && count > 0 ? null : new String(buffer, 0, total);
    }

    /** Остаток файла. */
    @FunctionTag
    public String readAll() throws IOException {
        StringBuilder result = new StringBuilder();
        char[] buffer = new char[8192];
        int n;
        // Reads blocks of 8192 characters until read returns -1; at end of file the result is an
        // empty string.
        while ((n = reader.read(buffer, 0, buffer.length)) >= 0)
            result.append(buffer, 0, n);
        return result.toString();
    }

    @PropertyTag
    public boolean getEof() throws IOException {
        // Marks one character ahead and resets only when a character was read, so the check
        // consumes nothing.
        reader.mark(1);
        int c = reader.read();
        if (c < 0)
            return true;
        reader.reset();
        return false;
    }

    @FunctionTag
    public void close() throws IOException {
        reader.close();
    }
}
