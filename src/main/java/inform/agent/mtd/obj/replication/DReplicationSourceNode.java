/*
 * One replicated source node. It holds the node id, optional include and exclude data filters, a
 * set of named options and a list of table field ids. DReplication creates it for tag 1 and fills
 * the other members from the tags that follow.
 */
package inform.agent.mtd.obj.replication;

import inform.adt.taggedio.TaggedReader;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyEnumSet;
import inform.agent.mtd.obj.DPropertyNodeRef;
import inform.agent.mtd.obj.DPropertyValues;

import java.io.IOException;

public class DReplicationSourceNode extends DObject {

    public DReplicationSourceNode(DProperty object) {
        super(object, null, 32);
    }

    /**
     * Reads a nested stream to its end, adding the int of each tag 163 to tableFields, duplicates
     * included. Other tags are skipped.
     */
    public void loadFields(TaggedReader in) throws IOException {
        while (in.next()) {
            if (in.getCurrentTag() == 163) { // fieldId
                tableFields.value.add(in.getInt());
            }
        }
    }

    /**
     * The names available to the options set below.
     */
    public final String[] REPLICATION_SOURCE_OPTIONS = {
        "childDependency",
        "contentDependency",
        "includeData",
        "dataDependency",
        "dataOnly",
        "sameDataStruct",
        "replaceChildren",
        "authenticationOnly"
    };

    protected final DPropertyNodeRef nodeId
            = new DPropertyNodeRef(
                    this,
                    "nodeId",
                    2);

    protected final DPropertyNodeRef dataFilterInclude
            = new DPropertyNodeRef(
                    this,
                    "dataFilterInclude",
                    2);

    protected final DPropertyNodeRef dataFilterExclude
            = new DPropertyNodeRef(
                    this,
                    "dataFilterExclude",
                    2);

    protected final DPropertyEnumSet options
            = new DPropertyEnumSet(this,
                    "options",
                    32770,
                    REPLICATION_SOURCE_OPTIONS);

    /**
     * Element type for tableFields, so the field ids are stored as ints.
     */
    protected final DPropertyEnum dataTypeInt
            = new DPropertyEnum(
                    this, "dataTypeInt", 4, 1, DATA_TYPE_VALUES, DATA_TYPE_NAMES
            );

    protected final DPropertyValues tableFields
            = new DPropertyValues(
                    this,
                    "tableFields",
                    dataTypeInt
            );

}
