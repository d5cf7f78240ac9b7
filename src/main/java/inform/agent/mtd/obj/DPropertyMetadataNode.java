package inform.agent.mtd.obj;

/*
 * Metadata node id (attributes of a node, launched scripts, channels...), stored and printed as DPropertyNodeRef.
 */
public class DPropertyMetadataNode extends DPropertyNodeRef {

    public DPropertyMetadataNode(DProperty object, String name, int propOptions) {
        super(object, name, propOptions);
    }

    public DPropertyMetadataNode(DProperty object, String name, int propOptions, double defaultValue) {
        super(object, name, propOptions, defaultValue);
    }
}
