/*
 * Keeps one replication setup as a tree of typed properties. loadTaggedContent walks a tagged
 * binary stream and hands each tag to the property it fills, and storeTextContent prints the same
 * properties as a script-style constant block. Tags 5, 6, 7 and 18 belong to a source node, so
 * they act on the node most recently created by tag 1 and are ignored until one exists.
 * storeTaggedContent writes nothing, so tagged data can be read but not written back.
 */
package inform.agent.mtd.obj.replication;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyNodeRef;
import inform.agent.mtd.obj.DPropertyString;
import inform.agent.mtd.obj.DPropertyValues;

import java.io.IOException;

public class DReplication extends DObject {

    public DReplication() {
        // Root object: no parent and no name.
        super(null, null);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        // Tracks the last source node created in this pass. A repeated id in tag 1 creates nothing
        // and leaves this pointing at the earlier node, so the filter, option and field tags that
        // follow land on that node.
        DReplicationSourceNode sourceNode = null;

        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 1:   // REPL_SOURCE
                    // The node id comes in a following tag 151. With any other tag the id is
                    // skipped and no node is added.
                    if (in.getNextTag() == 151) {
                        double nodeId = in.getDouble();
                        // containsNode compares ids exactly, so one id given twice yields only one
                        // source node.
                        if (!sourceNodes.containsNode(nodeId)) {
                            sourceNode = new DReplicationSourceNode(sourceNodes);
                            sourceNode.nodeId.setValue(nodeId);
                            sourceNodes.add(sourceNode);
                        }
                    }
                    break;

                case 3:   // REPL_NODE_TYPES
                    // The raw bytes are read as little-endian 32-bit ints, so an 8-byte payload
                    // adds two node types. Types are added without checking for duplicates.
                    int[] types = LittleEndian.toIntArray(in.getRaw());
                    for (int type : types) {
                        nodeTypes.value.add(type);
                    }
                    break;

                case 4:   // REPL_EXCLUDE_NODES
                    // The exclude list reads its own tags until it meets tag 0xf, then control
                    // comes back to this loop.
                    excludeNodes.loadTaggedContent(in);
                    break;

                case 5:   // REPL_DATA_FILTER_INCLUDE
                    if (sourceNode != null) {
                        sourceNode.dataFilterInclude.loadTaggedContent(in);
                    }
                    break;

                case 6:   // REPL_DATA_FILTER_EXCLUDE
                    if (sourceNode != null) {
                        sourceNode.dataFilterExclude.loadTaggedContent(in);
                    }
                    break;

                case 7:   // REPL_OPTIONS
                    if (sourceNode != null) {
                        sourceNode.options.loadTaggedContent(in);
                    }
                    break;

                case 8:   // REPL_INCLUDE_NODES
                    // A single included node, added without a duplicate check, unlike the run read
                    // by tag 22.
                    if (in.getNextTag() != 151) {
                        break;
                    }
                    includeNodes.value.add(in.getDouble());
                    break;

                case 9:   // REPL_TRANSFER_TYPE
                    transferType.loadTaggedContent(in);
                    break;

                case 10:  // REPL_SERVER_URL
                    remoteServer.serverUrl.loadTaggedContent(in);
                    break;

                case 11:  // REPL_SERVER_DBNAME
                    remoteServer.DbName.loadTaggedContent(in);
                    break;

                case 12:  // REPL_SERVER_LOGIN
                    remoteServer.login.loadTaggedContent(in);
                    break;

                case 13:  // REPL_SERVER_PASSWORD
                    remoteServer.password.loadTaggedContent(in);
                    break;

                case 14:  // REPL_NODEIDENT
                    nodeIdentifier.loadTaggedContent(in);
                    break;

                case 16: // REPL_FILENAME
                    filePath.loadTaggedContent(in);
                    break;

                case 17:  // REPL_FILE_TEMPLATE
                    fileTemplate.loadTaggedContent(in);
                    break;

                case 18:  // REPL_OPTION_SUBTREE
                    if (sourceNode != null) {
                        // The field list comes as a nested stream, read by
                        // DReplicationSourceNode.loadFields.
                        sourceNode.loadFields(in.getSubStreamReader());
                    }
                    break;

                case 19:  // REPL_IMPORT_NODE
                    importNode.loadTaggedContent(in);
                    break;

                case 20:  // REPL_LOAD_ONLY
                    loadOnly.loadTaggedContent(in);
                    break;

                case 22: // REPL_INCLUDE_ALL_CHILDREN
                    // Reads a run of 151 tags, adding each id not yet listed. The loop stops at
                    // tag 0 or at any other tag.
                    while (in.getNextTag() != 0 && in.getCurrentTag() == 151) {
                        double n = in.getDouble();
                        if (!includeNodes.value.contains(n)) {
                            includeNodes.value.add(n);
                        }
                    }
                    // Steps the reader back over the tag that ended the run, so the outer
                    // in.next() sees it and does not skip it.
                    in.tagback();
                    break;

                case 27:  // REPL_NODE_VERSION
                    nodeVersion.loadTaggedContent(in);
                    break;

                case 32:  // REPL_XNODE_TRANSFER_TYPE
                    recordTransferType.loadTaggedContent(in);
                    break;

                case 33:  // REPL_CHECK_CONSTRAINTS
                    checkConstraints.loadTaggedContent(in);
                    break;

                case 34:  // REPL_DATA_ONLY
                    dataOnly.loadTaggedContent(in);
                    break;

                default:
                    // Tags with no case here are kept through addUnhandled instead of being
                    // dropped.
                    addUnhandled().loadTaggedContent(in);
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
    }

    @Override
    public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma) {
        // #region
        addNewLineIfNeed(textOptions, out).append("//#region ").append(TEXT_TITLE).append("\n");
        
        // With the constants below, this prints "const replication = MtdReplication.replication"
        // and then "({" on a new line, which the "});" below closes.
        out.append("const ").append(TEXT_OBJECT_NAME).append(" = ").append(AOBJECTNAME).append(".").append(TEXT_OBJECT_PATH).append("\n({");
        
        // PROPERTIES
        storeTextContentProperties(textOptions, out, level + 1);
        
        // #end object 
        addNewLineIfNeed(textOptions, out).append("});\n");
       
        // #endregion 
        addNewLineIfNeed(textOptions, out).append("//#endregion ").append(TEXT_TITLE).append("\n");
        // Always reports completion; needComma plays no part in the result.
        return ACOMPLETED;
    }

    private static final String TEXT_TITLE = "REPLICATION PROPS";
    private static final String TEXT_OBJECT_PATH = "replication";
    private static final String TEXT_OBJECT_NAME = "replication";
    private static final String AOBJECTNAME = "MtdReplication";
    private static final int ACOMPLETED = 100;
    
    /**
     * These names are the choices of transferType, in this order.
     */
    public final String[] TRANSFER_KINDS
            = {"none", "networkExport", "file", "filePex", "networkImport"};
    public final String[] RECORD_TRANSFER_TYPES
            = {"default", "allFields", "changedFields"};
    public final String[] NODE_VERSIONS = {
        "4xx",
        "5xx"};

    
    protected final DPropertyEnum transferType
            = new DPropertyEnum(
                    this,
                    "transferType",
                    32770,
                    TRANSFER_KINDS
            );

    protected final DPropertyEnum recordTransferType
            = new DPropertyEnum(
                    this,
                    "recordTransferType",
                    32770,
                    RECORD_TRANSFER_TYPES
            );

    protected final DPropertyEnum nodeVersion
            = new DPropertyEnum(
                    this,
                    "nodeVersion",
                    32770,
                    NODE_VERSIONS
            );

    protected final DPropertyNodeRef importNode
            = new DPropertyNodeRef(
                    this,
                    "importNode",
                    2
            );

    protected final DPropertyString nodeIdentifier
            = new DPropertyString(
                    this,
                    "nodeIdentifier",
                    524290
            );

    protected final DPropertyString filePath
            = new DPropertyString(
                    this,
                    "filePath",
                    524290
            );

    protected final DPropertyString fileTemplate
            = new DPropertyString(
                    this,
                    "fileTemplate",
                    524290
            );

    protected final DPropertyBool dataOnly
            = new DPropertyBool(
                    this,
                    "dataOnly",
                    4098
            );

    protected final DPropertyBool loadOnly
            = new DPropertyBool(
                    this,
                    "loadOnly",
                    4098
            );

    protected final DPropertyBool checkConstraints
            = new DPropertyBool(
                    this,
                    "checkConstraints",
                    4098
            );

    /**
     * Element types for the value lists below: nodeTypes holds ints from tag 3, and includeNodes
     * holds doubles from tags 8 and 22.
     */
    protected final DPropertyEnum dataTypeInt
            = new DPropertyEnum(
                    this, "dataTypeInt", 4, 1, DATA_TYPE_VALUES, DATA_TYPE_NAMES
            );

    protected final DPropertyEnum dataTypeDouble
            = new DPropertyEnum(
                    this, "dataTypeDouble", 4, 2, DATA_TYPE_VALUES, DATA_TYPE_NAMES
            );

    protected final DPropertyValues nodeTypes
            = new DPropertyValues(
                    this,
                    "nodeTypes",
                    dataTypeInt
            );

    protected final DPropertyValues includeNodes
            = new DPropertyValues(
                    this,
                    "includeNodes",
                    dataTypeDouble
            );

    /**
     * Filled by tag 1. Each element is a DReplicationSourceNode with its own filters and options.
     */
    protected final DReplicationSourceNodes sourceNodes
            = new DReplicationSourceNodes(
                    this,
                    "sourceNodes"
            );

    protected final DReplicationExcludeNodes excludeNodes
            = new DReplicationExcludeNodes(
                    this,
                    "excludeNodes"
            );

    /**
     * Its four strings are filled by tags 10 to 13.
     */
    protected final DReplicationRemoteServer remoteServer
            = new DReplicationRemoteServer(
                    this,
                    "remoteServer",
                    2
            );
}
