/*
 * Form button control, created with control type 3. loadTag maps tag 41 to the glyph layout, 46 to
 * the caption and 73 to onClick, and passes other tags to the inherited loadTag.
 * storeTaggedContent writes the inherited part first, then caption, glyph layout and onClick.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Кнопка формы; выполняемое действие - общее свойство action контрола.
 */
public class DFormButton extends DFormControl
{
    public DFormButton(int id, int left, int top, int right, int bottom, int options)
    {
        super(3, id, left, top, right, bottom, options);
    }

    @Override
    protected void loadTag(TaggedReader in) throws IOException
    {
        switch (in.getCurrentTag())
        {
            case 41: glyphLayout.loadTaggedContent(in); break;
            case 46: caption.loadTaggedContent(in); break;
            case 73: onClick.loadTaggedContent(in); break;
            default: super.loadTag(in);
        }
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
    {
        super.storeTaggedContent(header, out);
        // Caption (46) goes before glyph layout (41); reading does not depend on this order
        // because loadTag dispatches each tag by its number.
        caption.storeTaggedContentAs(46, out);
        glyphLayout.storeTaggedContentAs(41, out);
        onClick.storeTaggedContentAs(73, out);
    }

    protected final DPropertyString caption = new DPropertyString(this, "caption", 2097154);
    /** Положение картинки относительно текста. */
    protected final DPropertyEnum glyphLayout = new DPropertyEnum(this, "glyphLayout", 32770, 0, null,
            FORM_BUTTON_GLYPH_LAYOUT_NAMES, FORM_BUTTON_GLYPH_LAYOUT_TITLES);
    protected final DPropertyString onClick = new DPropertyString(this, "onClick", 2097154);
}
