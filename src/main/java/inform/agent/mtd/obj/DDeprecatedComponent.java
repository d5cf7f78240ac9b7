package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;

import java.io.IOException;

/**
 * A component of a kind no longer supported (row linker, buildup, replica launcher v4, repair, hydro calc):
 * its whole content is kept raw and written back as it was read.
 */
public class DDeprecatedComponent extends UnimplementedComponent {
    public DDeprecatedComponent(int type, int id, int options, String dslLib) {
        super(type, id, options, dslLib);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        while (in.next()) {
            addUnhandled().loadTaggedContent(in);
        }
    }
}
