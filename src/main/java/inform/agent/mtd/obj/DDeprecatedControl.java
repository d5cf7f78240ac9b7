package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;

import java.io.IOException;

/**
 * A form control of a kind no longer supported (combo box, OLE object, repair chart, HTML, flash):
 * its whole content is kept raw and written back as it was read.
 */
public class DDeprecatedControl extends UninplementedControl
{
    public DDeprecatedControl(int type, int id, int left, int top, int right, int bottom, int options)
    {
        super(type, id, left, top, right, bottom, options);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException
    {
        while (in.next())
            addUnhandled().loadTaggedContent(in);
    }
}
