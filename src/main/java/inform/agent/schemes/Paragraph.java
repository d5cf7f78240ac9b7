/*
 * Stores a text block as a rectangle plus its lines, default font name, margins, alignment and
 * spacing. parseTag reads this class's own tags and hands anything else to the rectangle.
 * writeTaggedData puts these tags right after the rectangle data at the same level rather than
 * nesting them, so both sets arrive in one stream.
 */
package inform.agent.schemes;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Надпись: прямоугольник со строками текста, полями и выравниванием
 * (Align: 0 влево, 1 вправо, 2 по центру; VertAlign: 0 вверх, 1 вниз, 2 по центру).
 */
public class Paragraph extends Rectangle {
    private static final int TAG_LINE = 40;
    private static final int TAG_FONT_NAME = 41;
    private static final int TAG_AUTO_SIZE = 42;
    private static final int TAG_SHOW_BACKGROUND = 43;
    private static final int TAG_MARGINS = 44;
    private static final int TAG_ALIGN = 45;
    private static final int TAG_VERT_ALIGN = 46;
    private static final int TAG_FONT_HEIGHT = 47;
    private static final int TAG_FONT_BG_COLOR = 48;
    private static final int TAG_LINE_SPACING = 49;

    /** Строки надписи и шрифт по умолчанию. */
    public static class Lines extends ArrayList<RectTextLine> {
        public String FontName = null;
    }

    /**
     * This stays null until a line tag or a font-name tag is read, and writing then skips both.
     */
    protected Lines Lines = null;
    protected boolean AutoSize = true;
    protected boolean ShowBackground = false;
    protected double TopMargin = 0;
    protected double BottomMargin = 0;
    protected double LeftMargin = 0;
    protected double RightMargin = 0;
    protected byte Align = 0;
    protected byte VertAlign = 0;
    protected double lfHeight = 0;
    protected Color fontBgColor = null;
    /**
     * This value is kept when no spacing tag is read.
     */
    protected double LineSpacing = 1.2;

    @Override
    public int shapeType() {
        return 223;
    }

    @Override
    protected void parseTag(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException {
        switch (reader.getCurrentTag()) {
            // Lines are appended in stream order. Either tag creates the list, so the font name
            // may come before or after the lines.
            case TAG_LINE -> {
                if (Lines == null) {
                    Lines = new Lines();
                }
                RectTextLine line = new RectTextLine();
                // Each line is read from its own nested stream, so its inner tags 1 to 3 do not
                // clash with the paragraph tags.
                line.load(reader.getStreamReader());
                Lines.add(line);
            }
            case TAG_FONT_NAME -> {
                if (Lines == null) {
                    Lines = new Lines();
                }
                Lines.FontName = reader.getString();
            }
            case TAG_AUTO_SIZE -> AutoSize = reader.getBoolean();
            case TAG_SHOW_BACKGROUND -> ShowBackground = reader.getBoolean();
            case TAG_MARGINS -> {
                // The margins record holds four doubles at offsets 0, 8, 16 and 24 in left, top,
                // right, bottom order, matching what writeTaggedData stores.
                byte[] data = reader.getRaw();
                LeftMargin = LittleEndian.getDouble(data, 0);
                TopMargin = LittleEndian.getDouble(data, 8);
                RightMargin = LittleEndian.getDouble(data, 16);
                BottomMargin = LittleEndian.getDouble(data, 24);
            }
            case TAG_ALIGN -> Align = reader.getByte();
            case TAG_VERT_ALIGN -> VertAlign = reader.getByte();
            case TAG_FONT_HEIGHT -> lfHeight = reader.getDouble();
            case TAG_FONT_BG_COLOR -> fontBgColor = SchemeParser.parseColor(reader.getInt());
            case TAG_LINE_SPACING -> LineSpacing = reader.getDouble();
            default -> super.parseTag(Parser, reader);
        }
    }

    @Override
    public synchronized void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
        if (writer == null) {
            return;
        }
        // The rectangle writes its nested record and sides first. The paragraph tags follow at the
        // same level, which is where parseTag looks for them.
        super.writeTaggedData(writer, clipboard, simult);
        if (Lines != null) {
            // The font name is written before the lines, though the reader accepts either order.
            if (Lines.FontName != null) {
                writer.putString(TAG_FONT_NAME, Lines.FontName);
            }
            for (RectTextLine line : Lines) {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                TaggedWriter w = new TaggedWriter(os);
                line.store(w);
                w.flush();
                writer.putRaw(TAG_LINE, os);
            }
        }
        // The flags, margins, alignments and spacing are written every time. Font height is
        // written only when nonzero, so a 0 reads back as unset.
        writer.putBool(TAG_AUTO_SIZE, AutoSize);
        writer.putBool(TAG_SHOW_BACKGROUND, ShowBackground);
        SchemeUtils.writeDoubles(writer, TAG_MARGINS, LeftMargin, TopMargin, RightMargin, BottomMargin);
        writer.putInt08(TAG_ALIGN, Align);
        writer.putInt08(TAG_VERT_ALIGN, VertAlign);
        if (lfHeight != 0) {
            writer.putDouble(TAG_FONT_HEIGHT, lfHeight);
        }
        SchemeUtils.writeColor(writer, TAG_FONT_BG_COLOR, fontBgColor);
        writer.putDouble(TAG_LINE_SPACING, LineSpacing);
    }
}
