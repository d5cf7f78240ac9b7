/*
 * Opens a gzip file for scripts as a binary reader. The path is resolved through Core.mountFS,
 * wrapped in GZIPInputStream and handed to the inherited reader with a null first argument.
 */
package inform.agent.scripts.zip;

import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.scripts.ScriptableBinaryFileReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Чтение распакованного содержимого gzip-файла (функции двоичного файла для чтения).
 */
public class GZipReader extends ScriptableBinaryFileReader {

    public GZipReader(String fileName) throws IOException, InformException {
        // GZIPInputStream reads the gzip header here, so a missing file or non-gzip content fails
        // in the constructor with an IOException.
        super(null, new GZIPInputStream(new FileInputStream(Core.mountFS.resolve(new File(fileName)))));
    }

    @Override
    public String getClassName() {
        return "GZipReader";
    }
}
