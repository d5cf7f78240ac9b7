/*
 * Converts an uploaded file with an external converter and streams the result back. Tagged input,
 * possibly split over several chunks, sets the operation, appends source bytes to a temp file and
 * triggers the run. The fields operation, fileIn, fileOut and sourceFileStream carry state between
 * chunks. The operation tag must come before the first input tag, since writeFile picks the file
 * extensions from it.
 */
package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.srv.ExternalConverter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressWarnings("FieldCanBeLocal")
public class ConversionService extends Request {
    /**
     * Caps the read buffer used to send the result: 4*1024*1024 = 4,194,304 bytes.
     */
    public static int CHUNK_SIZE =  4*1024*1024;

    public static final int MICRO_SERVICE_CONVERT_VSD_2_VSDX = 1;
    public static final int MICRO_SERVICE_CONVERT_VSDX_2_VSD = 2;

    /**
     * Tags read by processInputChunk in stream order; any other tag is skipped.
     */
    public static final int TAG_MICRO_SERVICE_OPERATION = 1;
    public static final int TAG_MICRO_SERVICE_IN = 2;
    public static final int TAG_MICRO_SERVICE_EXECUTE = 3;
    public static final int TAG_MICRO_SERVICE_OUT = 4;

    public ConversionService(RequestHeader rq) {
        super(rq, RequestDuration.COMPLEX);
        setChunkedInput();
    }

    @Override
    public void execute() throws Throwable {
        try {
            processInputChunk(getRequestContent());
            processChunkedInput();
            sendResult();
        } finally {
            // Cleanup is attempted even when conversion or sending throws.
            deleteTempFiles();
        }
    }

    @Override
    protected void processInputChunk(byte[] chunk) throws Throwable {
        if (chunk == null || chunk.length == 0)
            return;

        TaggedReader in = new TaggedReader(new ByteArrayInputStream(chunk), chunk.length);

        while (in.next()) {
            switch (in.getCurrentTag()) {
                case TAG_MICRO_SERVICE_OPERATION:
                    operation = in.getInt();
                break;

                case TAG_MICRO_SERVICE_IN:
                    writeFile(in.getRaw());
                break;

                case TAG_MICRO_SERVICE_EXECUTE:
                    executeService();
                break;
            }
        }
    }

    /**
     * Logs instead of throwing, so cleanup of the other file still runs.
     */
    private static void deleteFile(File file) {
        if (file.exists()) {
            if (!file.delete())
                Core.logger.error("Невозможно удалить файл {}", file);
        }
    }

    private void deleteTempFiles() {
        try {
            if (fileIn != null) {
                deleteFile(fileIn);
                fileIn = null;
            }
        }catch(Throwable e) {
            Core.logger.error(null, e);
        }

        try {
            if (fileOut != null) {
                deleteFile(fileOut);
                fileOut = null;
            }
        } catch(Throwable e) {
            Core.logger.error(null, e);
        }
    }

    /**
     * The first call after cleanup creates both temp files; for example, operation 1 gives names
     * ending in .vsd and .vsdx. Later calls append to the same open stream.
     */
    private void writeFile(byte[] data) throws IOException {
        if (fileIn == null) {
            deleteTempFiles();

            String inExt;
            String outExt;

            switch (operation) {
                case MICRO_SERVICE_CONVERT_VSD_2_VSDX:
                    inExt = ".vsd";
                    outExt = ".vsdx";
                break;
                case MICRO_SERVICE_CONVERT_VSDX_2_VSD:
                    inExt = ".vsdx";
                    outExt = ".vsd";
                break;
                default:
                    // Reached when no operation tag came before the data, or after a run has reset
                    // operation to 0.
                    throw new IllegalStateException("Unknown microservice operation");
            }

            File tempFolder = null;

            if (Core.mountFS.hasMountPoint("temp")) {
                tempFolder = new File(Core.mountFS.resolvePath("temp:/"));
            }

            String prefix = Strings.isVoid(Ini.AgentID) ? "srv-" : (Ini.AgentID + "-");

            fileIn = File.createTempFile(prefix, inExt, tempFolder);
            // Created empty here; executeService treats an output that is still empty after
            // conversion as a failure.
            fileOut = File.createTempFile(prefix, outExt, tempFolder);
        }

        // Kept open across tags and chunks, so the pieces are concatenated in order.
        if (sourceFileStream == null) {
            sourceFileStream = new FileOutputStream(fileIn);
        }

        sourceFileStream.write(data);
    }

    private void executeService() throws Exception {
        try {
            // Closing flushes every written byte before the converter reads the file.
            sourceFileStream.close();
            sourceFileStream = null;

            if (!ExternalConverter.convertVsdToVsdx(fileIn, fileOut, this))
                throw new InformException("Невозможно выполнить преобразование vsd-vsdx");

            if (!fileOut.exists() || (fileOut.length() == 0))
                throw new InformException("Невозможно выполнить преобразование vsd-vsdx");

            long fileSize = fileOut.length();

            if (fileSize != 0) {
                int n;
                int bufferSize;

                // The buffer is min(size, CHUNK_SIZE): a 10,485,760-byte result gets a
                // 4,194,304-byte buffer and typically goes out as 4, 4 and 2 MiB chunks.
                if (fileSize > CHUNK_SIZE)
                    bufferSize = CHUNK_SIZE;
                else
                    bufferSize = (int) fileSize;

                byte[] buffer = new byte[bufferSize];

                try (FileInputStream fileInputStream = new FileInputStream(fileOut)) {
                    do {
                        n = fileInputStream.read(buffer);

                        // Only n bytes are sent, since a read can fill the buffer partly.
                        if (n > 0)
                            sendChunk(buffer, n);

                        idle();
                    } while (n > -1);
                }
            }

            // Further input without a new operation tag is then rejected by writeFile.
            operation = 0;
        } finally {
            deleteTempFiles();
        }
    }

    private int operation = 0;
    private File fileIn = null;
    private FileOutputStream sourceFileStream = null;
    private File fileOut = null;
}
