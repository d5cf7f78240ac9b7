/*
 * Lets a script write text and CR LF lines to a Writer supplied by the caller, and flush or close
 * it. No buffer is added here. pathName is only reported back to the script.
 */
package inform.agent.scripts;

import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.io.Writer;

import org.mozilla.javascript.Scriptable;

/**
 * Текстовый файл для записи из скрипта.
 */
public class ScriptableTextFileWriter extends SmartScriptableObject {
    private final Writer writer;
    private final String pathName;

    public ScriptableTextFileWriter(Scriptable scope, Writer writer, String pathName) {
        setParentScope(scope);
        this.writer = writer;
        this.pathName = pathName;
    }

    @Override
    public String getClassName() {
        return "TextFileWriter";
    }

    /** Имя файла, как его задал скрипт. */
    @PropertyTag
    public String getPathName() {
        return pathName;
    }

    @FunctionTag
    public void write(String text) throws IOException {
        // Null text writes nothing, so writeLine(null) writes only the line break.
        if (text != null)
            writer.write(text);
    }

    /** Строка и перевод строки CR LF. */
    @FunctionTag
    public void writeLine(String text) throws IOException {
        write(text);
        // The line break is always CR LF, whatever the platform.
        writer.write("\r\n");
    }

    @FunctionTag
    public void flush() throws IOException {
        writer.flush();
    }

    @FunctionTag
    public void close() throws IOException {
        writer.close();
    }
}
