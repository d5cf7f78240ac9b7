package inform.agent.mtd.obj;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * A control of a form. The header (type, id, bounds, options) and the attributes common to all controls
 * (font, color, hint, align, ...) are read and written by {@link DComponents}; the content stream of
 * the control holds the description (tag 22) and the tags of the control's kind.
 */
public abstract class DFormControl extends DControl
{
    public DFormControl(int type, int id, int left, int top, int right, int bottom, int options)
    {
        this.type.setValue(type);
        this.id.setValue(id);
        this.left.setValue(left);
        this.top.setValue(top);
        this.right.setValue(right);
        this.bottom.setValue(bottom);
        this.options = options;
        margins.setStorableBy(alignWithMargins, true);
        dsl = FORM_LIB + '.' + DPropertyEnum.mapValue(type, FORM_CONTROL_VALUES, FORM_CONTROL_NAMES);
    }

    /**
     * Fills the serialization header of the control: type, id, left, top, right, bottom, options.
     */
    public void getHeader(int[] header)
    {
        header[HEADER_INDEX_typeId] = type.value;
        header[HEADER_INDEX_id] = id.value;
        header[HEADER_INDEX_left] = left.value;
        header[HEADER_INDEX_top] = top.value;
        header[HEADER_INDEX_right] = right.value;
        header[HEADER_INDEX_bottom] = bottom.value;
        header[HEADER_INDEX_options] = options;
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
    {
        getHeader(header);
        description.storeTaggedContentIf(TAG_DESCRIPTION, out);
        super.storeTaggedContent(header, out);
    }

    /*
     * A named control is declared apart and referenced by its name.
     */
    @Override
    public boolean isTextNameStorable()
    {
        return !scriptName.isEmpty();
    }

    @Override
    public StringBuilder storeTextName(StringBuilder out)
    {
        return out.append(scriptName.value);
    }

    public void setHint(String hint)
    {
        this.hint.value = hint;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled.value = enabled;
    }

    public void setVisible(boolean visible)
    {
        this.visible.value = visible;
    }

    public void setPopupMenuID(int id)
    {
        popupMenu.value = id;
    }

    public void setAlign(int align)
    {
        this.align.value = align & 0xFF;
    }

    public void setAnchors(int anchors)
    {
        this.anchors.value = anchors & 0xFF;
    }

    private static final int TAG_DESCRIPTION = 22;

    protected final DPropertyEnum type = new DPropertyEnum(this, "control", 32769, FORM_CONTROL_VALUES, FORM_CONTROL_NAMES);
    protected final DPropertyInt left = new DPropertyInt(this, "left", 32768);
    protected final DPropertyInt top = new DPropertyInt(this, "top", 32768);
    protected final DPropertyInt right = new DPropertyInt(this, "right", 32768);
    protected final DPropertyInt bottom = new DPropertyInt(this, "bottom", 32768);
    protected int options;

    protected final DPropertyBool enabled = new DPropertyBool(this, "enabled", 2, true);
    protected final DPropertyBool visible = new DPropertyBool(this, "visible", 2, true);
    protected final DPropertyString hint = new DPropertyString(this, "hint", 2097154);
    protected final DPropertyEnum align = new DPropertyEnum(this, "align", 32770, FORM_ALIGN_NAMES);
    protected final DPropertyEnumSet anchors = new DPropertyEnumSet(this, "anchors", 2, 3, FORM_ANCHOR_NAMES);
    protected final DPropertyEnum color = new DPropertyEnum(this, "color", 49154, 0x1FFFFFFF, DColors.VALUES, DColors.NAMES);
    protected final DPropertyBool parentColor = new DPropertyBool(this, "parentColor", 4098, false);
    protected final DFont font = new DFont(this, "font");
    protected final DPropertyBool parentFont = new DPropertyBool(this, "parentFont", 4098, false);
    protected final DPropertyInt popupMenu = new DPropertyInt(this, "popupMenu", 32770);
    protected final DPropertyAction action = new DPropertyAction(this, "action");
    protected final Constraints constraints = new Constraints(this);
    protected final DPropertyBool alignWithMargins = new DPropertyBool(this, "alignWithMargins", 4098, false);
    protected final Margins margins = new Margins(this);
    protected final Ranking ranking = new Ranking(this);

    /**
     * Four 32-bit values stored in one tag; not stored when they are default and the object has PO_IF.
     */
    protected abstract static class Quad extends DObject
    {
        protected Quad(DProperty object, String name, int propOptions)
        {
            super(object, name, propOptions);
        }

        protected abstract DPropertyInt[] values();

        @Override
        public void loadTaggedContent(TaggedReader in) throws IOException
        {
            byte[] data = in.getRaw();
            DPropertyInt[] values = values();
            for (int i = 0; i < values.length; ++i)
                values[i].value = LittleEndian.getInt(data, i * 4);
        }

        @Override
        public void storeTaggedContentAs(int tag, TaggedWriter out) throws IOException
        {
            if (!isStorable() || (checkPropOptions(PO_IF) && isDefault()))
                return;
            DPropertyInt[] values = values();
            int[] data = new int[values.length];
            for (int i = 0; i < values.length; ++i)
                data[i] = values[i].value;
            out.putRaw(tag, LittleEndian.intArrayToBinary(data, data.length));
        }
    }

    /**
     * The size limits of the control (tag 10); zero is no limit.
     */
    protected static class Constraints extends Quad
    {
        Constraints(DProperty object)
        {
            super(object, "constraints", 2);
        }

        @Override
        protected DPropertyInt[] values()
        {
            return new DPropertyInt[] { maxHeight, maxWidth, minHeight, minWidth };
        }

        protected final DPropertyInt maxHeight = new DPropertyInt(this, "maxHeight", 32770);
        protected final DPropertyInt maxWidth = new DPropertyInt(this, "maxWidth", 32770);
        protected final DPropertyInt minHeight = new DPropertyInt(this, "minHeight", 32770);
        protected final DPropertyInt minWidth = new DPropertyInt(this, "minWidth", 32770);
    }

    /**
     * The margins of the control (tag 34), stored only when the control is aligned with them.
     */
    protected static class Margins extends Quad
    {
        Margins(DProperty object)
        {
            // always written when storable, default values too
            super(object, "margins", 0);
        }

        @Override
        protected DPropertyInt[] values()
        {
            return new DPropertyInt[] { left, top, right, bottom };
        }

        protected final DPropertyInt left = new DPropertyInt(this, "left", 32770, 3);
        protected final DPropertyInt top = new DPropertyInt(this, "top", 32770, 3);
        protected final DPropertyInt right = new DPropertyInt(this, "right", 32770, 3);
        protected final DPropertyInt bottom = new DPropertyInt(this, "bottom", 32770, 3);
    }

    /**
     * The placement of the control in the layout of its parent (sub-stream after tag 39 = 1).
     * Its tags are not known here: they are kept as read and written back unchanged, not shown in DSL.
     */
    protected static class Ranking extends DObject
    {
        Ranking(DProperty object)
        {
            super(object, "ranking", PO_IF | PO_NON_DSL);
        }

        @Override
        public void loadTaggedContent(TaggedReader in) throws IOException
        {
            while (in.next())
                addUnhandled().loadTaggedContent(in);
        }

        @Override
        public void storeTaggedContent(TaggedWriter out) throws IOException
        {
            for (RawObject item : unhandledItems)
                item.storeTaggedContent(out);
        }
    }
}
