/*
 * Lets scripts list, read and extract the entries of a zip archive that is opened once in the
 * constructor. Every per-entry function goes through entry(), which turns an absent name into an
 * InformException. readBinary and readText return a whole entry in memory, while extractTo streams
 * it into a file. A zero-length file leaves zip null and behaves as an archive with no entries.
 * close releases the ZipFile and, for temporary archives, deletes the file.
 */
package inform.agent.scripts.zip;

import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.scripts.BinaryObject;
import inform.common.SmartScriptableObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.mozilla.javascript.NativeArray;

/**
 * Чтение zip-архива: список элементов, содержимое элемента, извлечение в файл.
 * Имена элементов без признака UTF-8 читаются в заданной кодировке (по умолчанию - DOS 866, как пишут архиваторы Windows).
 */
public class ZipReader extends SmartScriptableObject {
    public static final Charset DEFAULT_CHARSET = Charset.forName("Cp866");

    private final ZipFile zip;
    private final File file;
    private final boolean deleteOnClose;

    public ZipReader(String fileName, Charset charset) throws IOException, InformException {
        // The script-side constructor resolves the name through Core.mountFS and never deletes the
        // file on close.
        this(Core.mountFS.resolve(new File(fileName)), charset, false);
    }

    /** @param deleteOnClose файл временный, удаляется при close() */
    public ZipReader(File file, Charset charset, boolean deleteOnClose) throws IOException, InformException {
        this.file = file;
        this.deleteOnClose = deleteOnClose;
        // пустой файл - пустой архив; файла нет - ошибка
        zip = file.isFile() && file.length() == 0 ? null : new ZipFile(file, charset);
    }

    @Override
    public String getClassName() {
        return "ZipReader";
    }

    /** Имена элементов архива. */
    @PropertyTag
    public NativeArray getEntries() {
        // Names come in ZipFile.entries() order. An archive opened from a zero-length file yields
        // an empty array, not null.
        List<String> names = new ArrayList<>();
        if (zip != null) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements())
                names.add(entries.nextElement().getName());
        }
        return new NativeArray(names.toArray());
    }

    private ZipEntry entry(String name) {
        // A null zip and an absent name end the same way, so callers never receive a null entry.
        ZipEntry entry = zip == null ? null : zip.getEntry(name);
        if (entry == null)
            throw new InformException("В архиве нет элемента '" + name + "'");
        return entry;
    }

    @FunctionTag
    public BinaryObject readBinary(String name) throws IOException {
        // readAllBytes loads the whole uncompressed entry into memory. try-with-resources closes
        // the entry stream even when reading fails.
        try (InputStream in = zip.getInputStream(entry(name))) {
            return new BinaryObject(in.readAllBytes());
        }
    }

    /** Текст элемента в кодировке codepage (по умолчанию UTF-8). */
    @FunctionTag
    public String readText(String name, Object codepage) throws IOException {
        // Any non-string codepage, such as undefined or null from a script, falls back to UTF-8.
        // An unknown charset name makes Charset.forName throw.
        Charset charset = codepage instanceof String ? Charset.forName((String) codepage) : Charset.forName("UTF-8");
        try (InputStream in = zip.getInputStream(entry(name))) {
            return new String(in.readAllBytes(), charset);
        }
    }

    /** Извлечь элемент name в файл fileName. */
    @FunctionTag
    public void extractTo(String name, String fileName) throws IOException {
        // The entry is looked up before the output file is opened, so an absent name neither
        // creates nor truncates the target file.
        ZipEntry entry = entry(name);
        try (InputStream in = zip.getInputStream(entry);
             OutputStream out = new FileOutputStream(Core.mountFS.resolve(new File(fileName)))) {
            in.transferTo(out);
        }
    }

    @FunctionTag
    public void close() throws IOException {
        // Needed for archives opened from a zero-length file, which have no ZipFile to close.
        if (zip != null)
            zip.close();
        // The result of delete is ignored. Only readers built with deleteOnClose true remove their
        // file.
        if (deleteOnClose)
            file.delete();
    }
}
