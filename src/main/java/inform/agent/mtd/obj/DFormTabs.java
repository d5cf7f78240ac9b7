/*
 * Reads and writes a tabs control. Its own properties are the tab style (tag 41) and the tab
 * position (tag 44). Other tags go to the base control and are written before these two.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Вкладки; вид и положение ярлычков задаются как у набора вкладок {@link DFormPageControl}.
 */
public class DFormTabs extends DFormControl
{
    public DFormTabs(int id, int left, int top, int right, int bottom, int options)
    {
        super(26, id, left, top, right, bottom, options);
    }

    @Override
    protected void loadTag(TaggedReader in) throws IOException
    {
        switch (in.getCurrentTag())
        {
            case 41: tabStyle.loadTaggedContent(in); break;
            case 44: tabPosition.loadTaggedContent(in); break;
            default: super.loadTag(in);
        }
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
    {
        super.storeTaggedContent(header, out);
        tabStyle.storeTaggedContentAs(41, out);
        tabPosition.storeTaggedContentAs(44, out);
    }

    /**
     * Both enums default to 0, and each passes a list of names and a list of titles for its
     * values.
     */
    protected final DPropertyEnum tabStyle = new DPropertyEnum(this, "tabStyle", 32770, 0, null,
            FORM_PAGE_CONTROL_TAB_STYLES_NAMES, FORM_PAGE_CONTROL_TAB_STYLES_TITLES);
    protected final DPropertyEnum tabPosition = new DPropertyEnum(this, "tabPosition", 32770, 0, null,
            FORM_PAGE_CONTROL_TAB_POSITIONS_NAMES, FORM_PAGE_CONTROL_TAB_POSITIONS_TITLES);
}
