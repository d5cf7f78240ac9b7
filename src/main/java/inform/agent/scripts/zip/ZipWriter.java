/*
 * Builds a zip archive for scripts, either into an in-memory buffer or into a ZipOutputStream
 * supplied by the caller. Each add function opens one entry, writes its bytes and closes that
 * entry before returning, so entries never interleave. close must precede toBinary: the central
 * directory is written only on close, so bytes taken earlier are not a complete archive.
 */
package inform.agent.scripts.zip;

import inform.agent.Core;
import inform.agent.scripts.BinaryObject;
import inform.common.SmartScriptableObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Создание zip-архива в файле или в памяти (тогда после close() он доступен как toBinary()).
 */
public class ZipWriter extends SmartScriptableObject {
    private final ZipOutputStream zip;
    private final ByteArrayOutputStream memory;

    /** Архив в памяти. */
    public ZipWriter() {
        // memory also marks in-memory mode, which toBinary checks.
        memory = new ByteArrayOutputStream();
        zip = new ZipOutputStream(memory);
    }

    /**
     * With this constructor toBinary returns null. close still closes the caller's stream through
     * the ZipOutputStream.
     */
    public ZipWriter(ZipOutputStream zip) {
        memory = null;
        this.zip = zip;
    }

    @Override
    public String getClassName() {
        return "ZipWriter";
    }

    /** Файл fileName под именем entryName. */
    @FunctionTag
    public void addFile(String entryName, String fileName) throws IOException {
        // The source file is opened before the entry is started, so a missing file fails without
        // leaving an empty entry behind.
        try (InputStream in = new FileInputStream(Core.mountFS.resolve(new File(fileName)))) {
            // ZipOutputStream rejects a repeated entryName with a ZipException.
            zip.putNextEntry(new ZipEntry(entryName));
            in.transferTo(zip);
            zip.closeEntry();
        }
    }

    @FunctionTag
    public void addBinary(String entryName, BinaryObject data) throws IOException {
        zip.putNextEntry(new ZipEntry(entryName));
        // A null data adds an empty entry. Otherwise only the first getSize bytes of the internal
        // buffer are written.
        if (data != null)
            zip.write(data.getInternalBuffer(), 0, data.getSize());
        zip.closeEntry();
    }

    /** Текст в кодировке codepage (по умолчанию UTF-8). */
    @FunctionTag
    public void addText(String entryName, String text, Object codepage) throws IOException {
        // A non-string codepage falls back to UTF-8, as in ZipReader.readText, so the same default
        // reads the text back.
        Charset charset = codepage instanceof String ? Charset.forName((String) codepage) : Charset.forName("UTF-8");
        zip.putNextEntry(new ZipEntry(entryName));
        if (text != null)
            zip.write(text.getBytes(charset));
        zip.closeEntry();
    }

    @FunctionTag
    public void close() throws IOException {
        zip.close();
    }

    /** Архив в памяти (после close()); null для архива в файле. */
    @FunctionTag
    public BinaryObject toBinary() {
        // toByteArray copies the buffer, so each call returns a separate BinaryObject.
        return memory == null ? null : new BinaryObject(memory.toByteArray());
    }
}
