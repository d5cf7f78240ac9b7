package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * User editor component of a form or report.
 * Its own tags are not known here: the description (tag 22) is read by {@link DComponent#loadTag},
 * every other tag is kept as an unhandled item and written back as it was read.
 */
public class DEditUserComponent extends NonVisualComponent {
    public DEditUserComponent(int id, int options, String dslLib) {
        super(COMPONENT_EDIT_USER, id, options, dslLib);
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
        description.storeTaggedContentIf(TAG_DESCRIPTION, out);
        super.storeTaggedContent(header, out);
    }

    private static final int TAG_DESCRIPTION = 22;
}
