/*
 * Creates a gzip file for scripts as a binary writer. The path is resolved through Core.mountFS,
 * and the FileOutputStream is wrapped in GZIPOutputStream before it is passed to the inherited
 * writer.
 */
package inform.agent.scripts.zip;

import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.scripts.ScriptableBinaryFileWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Запись gzip-файла (функции двоичного файла для записи); архив дописывается при close().
 */
public class GZipWriter extends ScriptableBinaryFileWriter {

    public GZipWriter(String fileName) throws IOException, InformException {
        // FileOutputStream creates or truncates the target immediately, so an existing file's
        // content is lost even if nothing is written afterwards.
        super(new GZIPOutputStream(new FileOutputStream(Core.mountFS.resolve(new File(fileName)))));
    }

    @Override
    public String getClassName() {
        return "GZipWriter";
    }
}
