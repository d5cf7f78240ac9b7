/*
 * Holds one line of formatted text as the whole-line text, a list of parts with their own font
 * settings, and optional paragraph settings. Each level stores and loads itself through its own
 * tagged stream. The line writes each part and the paragraph block as nested records, and load
 * reads them back through getStreamReader, so the small tag numbers of different levels never mix.
 * Every load method skips tags it does not recognize.
 */
package inform.agent.schemes;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;

/** Строка текста надписи: части с собственным шрифтом и параметры абзаца. */
public class RectTextLine {
    private static final int TAG_TEXT = 1;
    private static final int TAG_PART = 2;
    private static final int TAG_PARAGRAPH = 3;

    public String Text = "";
    /**
     * The parts keep stream order, which is also the order in which they are written back.
     */
    public final ArrayList<PartTextLine> Parts = new ArrayList<>();
    public ParagraphLine paragraphLine = null;

    /** Часть строки с одним шрифтом. fontStyle - биты: 1 жирный, 2 курсив, 4 подчеркнутый, 8 зачеркнутый. */
    public static class PartTextLine {
        private static final int TAG_TEXT = 1;
        private static final int TAG_FONT_NAME = 2;
        private static final int TAG_FONT_STYLE = 3;
        private static final int TAG_FONT_HEIGHT = 4;
        private static final int TAG_FONT_COLOR = 5;
        private static final int TAG_FONT_BG_COLOR = 6;
        private static final int TAG_SS_SCRIPT = 7;

        public String text = "";
        public String fontName = null;
        /**
         * The bits combine, so for example 3 means bold and italic.
         */
        public byte fontStyle = 0;
        public double fontHeight = 0;
        public Color fontColor = null;
        public Color fontBgColor = null;
        /** 0 - обычный, 1 - верхний индекс, 2 - нижний индекс. */
        public byte ssScript = 0;

        /**
         * Text is always written, with null stored as an empty string. Font name, style, height
         * and script are written only when set, so load leaves missing ones at their defaults.
         */
        void store(TaggedWriter writer) throws IOException {
            writer.putUnicode(TAG_TEXT, text == null ? "" : text);
            if (fontName != null) {
                writer.putString(TAG_FONT_NAME, fontName);
            }
            if (fontStyle != 0) {
                writer.putInt08(TAG_FONT_STYLE, fontStyle);
            }
            if (fontHeight != 0) {
                writer.putDouble(TAG_FONT_HEIGHT, fontHeight);
            }
            SchemeUtils.writeColor(writer, TAG_FONT_COLOR, fontColor);
            SchemeUtils.writeColor(writer, TAG_FONT_BG_COLOR, fontBgColor);
            if (ssScript != 0) {
                writer.putInt08(TAG_SS_SCRIPT, ssScript);
            }
        }

        void load(TaggedReader reader) throws IOException {
            // Reading continues until the nested stream runs out.
            while (reader.next()) {
                switch (reader.getCurrentTag()) {
                    case TAG_TEXT -> text = reader.getUnicode();
                    case TAG_FONT_NAME -> fontName = reader.getString();
                    case TAG_FONT_STYLE -> fontStyle = reader.getByte();
                    case TAG_FONT_HEIGHT -> fontHeight = reader.getDouble();
                    case TAG_FONT_COLOR -> fontColor = SchemeParser.parseColor(reader.getInt());
                    case TAG_FONT_BG_COLOR -> fontBgColor = SchemeParser.parseColor(reader.getInt());
                    case TAG_SS_SCRIPT -> ssScript = reader.getByte();
                    default -> { }
                }
            }
        }
    }

    /** Параметры абзаца строки; align: 0 влево, 1 вправо, 2 по центру. */
    public static class ParagraphLine {
        public double lineSpacing = 1.2;
        public double spaceBefore = 0;
        public double spaceAfter = 0;
        public double firstIndent = 0;
        public double rightIndent = 0;
        public byte align = 0;

        /**
         * All six values are written every time under tags 1 to 6, which load maps back one to
         * one.
         */
        void store(TaggedWriter writer) throws IOException {
            writer.putDouble(1, lineSpacing);
            writer.putDouble(2, spaceBefore);
            writer.putDouble(3, spaceAfter);
            writer.putDouble(4, firstIndent);
            writer.putDouble(5, rightIndent);
            writer.putInt08(6, align);
        }

        void load(TaggedReader reader) throws IOException {
            while (reader.next()) {
                switch (reader.getCurrentTag()) {
                    case 1 -> lineSpacing = reader.getDouble();
                    case 2 -> spaceBefore = reader.getDouble();
                    case 3 -> spaceAfter = reader.getDouble();
                    case 4 -> firstIndent = reader.getDouble();
                    case 5 -> rightIndent = reader.getDouble();
                    case 6 -> align = reader.getByte();
                    default -> { }
                }
            }
        }
    }

    /**
     * Each part is written as one nested record in list order. The paragraph record follows only
     * when one is set.
     */
    void store(TaggedWriter writer) throws IOException {
        writer.putUnicode(TAG_TEXT, Text == null ? "" : Text);
        for (PartTextLine part : Parts) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            TaggedWriter w = new TaggedWriter(os);
            part.store(w);
            w.flush();
            writer.putRaw(TAG_PART, os);
        }
        if (paragraphLine != null) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            TaggedWriter w = new TaggedWriter(os);
            paragraphLine.store(w);
            w.flush();
            writer.putRaw(TAG_PARAGRAPH, os);
        }
    }

    /**
     * Parts are appended to the existing list, which is never cleared, so load belongs on a fresh
     * line. A repeated paragraph tag replaces the earlier settings.
     */
    void load(TaggedReader reader) throws IOException {
        while (reader.next()) {
            switch (reader.getCurrentTag()) {
                case TAG_TEXT -> Text = reader.getUnicode();
                case TAG_PART -> {
                    PartTextLine part = new PartTextLine();
                    // Each part gets a reader over its own nested record, so the part's tag 1 is
                    // not taken for the line's text tag.
                    part.load(reader.getStreamReader());
                    Parts.add(part);
                }
                case TAG_PARAGRAPH -> {
                    paragraphLine = new ParagraphLine();
                    paragraphLine.load(reader.getStreamReader());
                }
                default -> { }
            }
        }
    }
}
