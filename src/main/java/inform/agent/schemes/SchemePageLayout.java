/*
 * Holds the sheet settings of a scheme page, set through setters and written as tagged values by
 * store. An inactive sheet writes nothing. An active sheet writes the active flag, the
 * orientation, the format and the four margins. Width and height are added only for format 0, the
 * custom size. Nothing here reads the values back; the class only produces them.
 */
package inform.agent.schemes;

import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Параметры листа страницы схемы: формат (0 - произвольный размер в мм, 1..8 - A0..A7), ориентация и поля.
 */
public class SchemePageLayout {
    private static final int TAG_ACTIVE = 1;
    private static final int TAG_PORTRAIT = 2;
    private static final int TAG_FORMAT = 3;
    private static final int TAG_WIDTH = 4;
    private static final int TAG_HEIGHT = 5;
    private static final int TAG_LEFT_FIELD = 6;
    private static final int TAG_RIGHT_FIELD = 7;
    private static final int TAG_TOP_FIELD = 8;
    private static final int TAG_BOTTOM_FIELD = 9;

    private boolean active;
    /**
     * A new layout is portrait by default, so once it is activated it writes portrait as true
     * unless setPortrait changed it.
     */
    private boolean portrait = true;
    private int format;
    private int width;
    private int height;
    private int leftField;
    private int rightField;
    private int topField;
    private int bottomField;

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setPortrait(boolean portrait) {
        this.portrait = portrait;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setLeftField(int value) {
        leftField = value;
    }

    public void setRightField(int value) {
        rightField = value;
    }

    public void setTopField(int value) {
        topField = value;
    }

    public void setBottomField(int value) {
        bottomField = value;
    }

    /** Пишет только параметры включенного листа. */
    public void store(TaggedWriter writer) throws IOException {
        // An inactive sheet leaves the writer untouched, so TAG_ACTIVE is only ever written with
        // the value true. In the stream, an inactive sheet shows up only as the absence of these
        // tags.
        if (!active) {
            return;
        }
        writer.putBool(TAG_ACTIVE, true);
        writer.putBool(TAG_PORTRAIT, portrait);
        writer.putInt32(TAG_FORMAT, format);
        // Width and height are written only for the custom format 0. For a standard format such as
        // 4 they are left out even if setWidth or setHeight were called.
        if (format == 0) {
            writer.putInt32(TAG_WIDTH, width);
            writer.putInt32(TAG_HEIGHT, height);
        }
        writer.putInt32(TAG_LEFT_FIELD, leftField);
        writer.putInt32(TAG_RIGHT_FIELD, rightField);
        writer.putInt32(TAG_TOP_FIELD, topField);
        writer.putInt32(TAG_BOTTOM_FIELD, bottomField);
    }
}
