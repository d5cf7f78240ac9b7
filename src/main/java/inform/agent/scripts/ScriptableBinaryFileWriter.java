/*
 * Buffers a byte stream and lets a script write whole BinaryObjects to it. Bytes reach the
 * underlying stream when the buffer fills or on close().
 */
package inform.agent.scripts;

import inform.common.SmartScriptableObject;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Двоичный файл для записи из скрипта.
 */
public class ScriptableBinaryFileWriter extends SmartScriptableObject {
    private final OutputStream out;

    public ScriptableBinaryFileWriter(OutputStream out) {
        this.out = new BufferedOutputStream(out);
    }

    @Override
    public String getClassName() {
        return "BinaryFileWriter";
    }

    /** Содержимое BinaryObject целиком. */
    @FunctionTag
    public void write(BinaryObject data) throws IOException {
        // Null writes nothing; otherwise getSize() limits how much of the internal buffer is
        // written.
        if (data != null)
            out.write(data.getInternalBuffer(), 0, data.getSize());
    }

    @FunctionTag
    public void close() throws IOException {
        out.close();
    }
}
