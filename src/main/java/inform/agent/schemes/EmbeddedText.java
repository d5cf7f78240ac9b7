/*
 * Adds an inscribe flag to a paragraph and reads and writes it alongside the inherited tags.
 */
package inform.agent.schemes;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Встроенный текст фигуры: надпись в координатах фигуры-владельца (ParentGB).
 * Inscribe - текст вписывается в границы фигуры.
 */
public class EmbeddedText extends Paragraph {
    private static final int TAG_INSCRIBE = 60;

    protected boolean Inscribe = false;

    @Override
    public int shapeType() {
        return 226;
    }

    @Override
    protected void parseTag(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException {
        // Tag 60 is checked first and every other tag goes up the chain, so the flag may appear
        // anywhere among the paragraph tags.
        if (reader.getCurrentTag() == TAG_INSCRIBE) {
            Inscribe = reader.getBoolean();
        } else {
            super.parseTag(Parser, reader);
        }
    }

    /**
     * writeTaggedData is not overridden here, so only this method appends the inscribe tag, after
     * the paragraph data and only when it is true.
     */
    public void storeTags(TaggedWriter writer) throws IOException {
        writeTaggedData(writer, false, false);
        if (Inscribe) {
            writer.putBool(TAG_INSCRIBE, true);
        }
    }

    /**
     * parse calls the overridden parseTag for each tag, which is how tag 60 reaches this class;
     * the parser argument is passed on as null.
     */
    public void loadTags(TaggedReader reader) throws IOException {
        parse(null, reader);
    }
}
