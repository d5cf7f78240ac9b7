/*
 * A message-exchange component that registers type code 602 with its non-visual base. It loads
 * tags 41–45 into its own properties and passes every other tag to the base loader. Storing writes
 * the base content first, then the inherited description under tag 22, then its own properties.
 * The two string properties are skipped when empty.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DMessageExchange extends NonVisualComponent {
    public DMessageExchange(int id, int options, String dslLib) {
        super(602, id, options, dslLib);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        int tag;
        // Reads until a zero tag; the default branch hands the current tag to the base so
        // inherited properties are still loaded.
        for (; (tag = in.getNextTag()) != 0; ) {
            switch (tag) {
                case 41:
                    channel.loadTaggedContent(in);
                    break;
                case 42:
                    scope.loadTaggedContent(in);
                    break;
                case 43:
                    meDescription.loadTaggedContent(in);
                    break;
                case 44:
                    onReceive.loadTaggedContent(in);
                    break;
                case 45:
                    applyingKind.loadTaggedContent(in);
                    break;
                default:
                    super.loadTag(in);
            }
        }
    }

    @Override
    public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
        super.storeTaggedContent(header, out);
        // description is not declared here, so it comes from the base class; it is written under
        // tag 22 right after the base content.
        description.storeTaggedContentAs(22, out);

        channel.storeTaggedContentAs(41, out);
        scope.storeTaggedContentAs(42, out);
        applyingKind.storeTaggedContentAs(45, out);
        // meDescription and onReceive are written only when non-empty, so an empty value leaves no
        // tag in the stream.
        if (!meDescription.isEmpty())
            meDescription.storeTaggedContentAs(43, out);
        if (!onReceive.isEmpty())
            onReceive.storeTaggedContentAs(44, out);

    }

    protected final DPropertyMetadataNode channel = new DPropertyMetadataNode(this, "channel", 2, 0.0);
    protected final DPropertyEnum scope = new DPropertyEnum(this, "scope", 32768, 0, null, MESSAGE_EXCHANGE_SCOPE_NAMES, MESSAGE_EXCHANGE_SCOPE_TITLES);
    protected final DPropertyEnum applyingKind = new DPropertyEnum(this, "applyingKind", 32768, 0, null, MESSAGE_EXCHANGE_APPLYING_KIND_NAMES, MESSAGE_EXCHANGE_APPLYING_KIND_TITLES);
    protected final DPropertyString meDescription = new DPropertyString(this, "meDescription", 524290, "");
    protected final DPropertyString onReceive = new DPropertyString(this, "onReceive", 524288);
}
