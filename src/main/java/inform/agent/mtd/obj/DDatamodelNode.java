/*
 * Represents a node of a data model tree together with Nodes, the array that holds a node's
 * subordinate nodes or the top-level sources. createNode picks the concrete class from the node
 * type. Nodes.loadNode reads a TAG_NODE header of ints, whose first two are the type and the id,
 * and then the content sub-stream after it. Nodes.storeTaggedContent reverses this by writing each
 * node into its own buffer first, then the header, then that buffer. Subclasses extend loadTag and
 * internalStoreTaggedContent; the base writes the name and description, then the children, then
 * the unhandled tags. Each child gets its parent node as master.
 */
package inform.agent.mtd.obj;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Узел модели данных: источник данных с подчиненными (detail) источниками.
 * <p>
 * Узел хранится записью TAG_DATASOURCE_DEFINITION (158) с заголовком из 7 целых (тип узла, id)
 * и следующим за ней вложенным потоком содержимого; подчиненные узлы - такими же записями внутри него.
 */
public abstract class DDatamodelNode extends DObject {

    public static final int TAG_NODE = 158;
    private static final int TAG_NAME = 0x14;
    private static final int TAG_DESCRIPTION = 0x15;

    /**
     * Массив узлов: источники модели данных или подчиненные источники узла.
     */
    public static class Nodes extends DArray {

        public Nodes(DProperty object, String name, DDatamodelNode master, String dslLib) {
            super(object, name, PO_IF | PO_BOTTOM); // после остальных свойств узла
            this.master = master;
            this.dslLib = dslLib;
        }

        @Override
        public DProperty getDefaultArrayItem() {
            // A node added from the DSL is a table node with this array's master and DSL library.
            return createNode(DATAMODEL_NODE_TYPE_TABLE, this, master, dslLib);
        }

        @Override
        public DProperty loadScriptArrayItem(Object obj) {
            // The script object is not inserted as is: a new node of the same type, owned by this
            // array and tied to its master, is made and then assigned from it. Null is returned
            // when checkAssignType reports a mismatch.
            if (checkAssignType(obj, DDatamodelNode.class)) {
                DDatamodelNode source = (DDatamodelNode)obj;
                DDatamodelNode node = createNode(source.nodeType.value, this, master, dslLib);
                node.assign(source);
                return node;
            }
            return null;
        }

        @Override
        protected void doAssign(DItem source) {
            // The copies are added to the existing items; nothing here clears them first.
            if (checkAssignType(source, getClass())) {
                for (DProperty sourceProperty : ((Nodes)source).properties) {
                    if (checkAssignType(sourceProperty, DDatamodelNode.class)) {
                        DDatamodelNode sourceNode = (DDatamodelNode)sourceProperty;
                        DDatamodelNode node = createNode(sourceNode.nodeType.value, this, master, dslLib);
                        node.assign(sourceNode);
                        properties.add(node);
                    }
                }
            }
        }

        /**
         * Прочитать запись узла: текущий тег - заголовок, за ним вложенный поток.
         */
        public void loadNode(TaggedReader in) throws IOException {
            // The raw header bytes are read as little-endian ints; only index 0 (type) and index 1
            // (id) are used. For example, a header starting 3, 17 makes the node createNode gives
            // for type 3, with id 17.
            int[] header = LittleEndian.toIntArray(in.getRaw());
            DDatamodelNode node = createNode(header[0], this, master, dslLib);
            node.id.setValue(header[1]);
            // The content is the nested stream that follows the header, and it is read through
            // loadTaggedContent, which handles the nested child records in turn.
            node.loadTaggedContent(in.getSubStreamReader());
            properties.add(node);
        }

        @Override
        public void storeTaggedContent(TaggedWriter out) throws IOException {
            for (DProperty p : properties) {
                if (!(p instanceof DDatamodelNode))
                    continue;
                DDatamodelNode node = (DDatamodelNode)p;
                // The node, and through its children array every descendant, is serialized into a
                // separate buffer. The flush pushes the written tags into data before data is
                // copied out.
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                TaggedWriter stream = new TaggedWriter(data);
                node.storeTaggedContent(stream);
                stream.flush();
                // Only the type and the id are filled in; the other five ints are written as zero,
                // so any other header values read in are not kept.
                int[] header = new int[7];
                header[0] = node.nodeType.value;
                header[1] = node.id.value;
                out.putRaw(TAG_NODE, LittleEndian.intArrayToBinary(header, header.length));
                // The content buffer follows the header as a raw record under 202, giving the
                // header-then-stream layout that loadNode reads.
                out.putRaw(202, data);
            }
        }

        /**
         * Вывести именованные узлы константами: сначала подчиненные, затем сам узел.
         */
        public StringBuilder storeNamedNodes(StringBuilder out) {
            for (DProperty p : properties) {
                if (p instanceof DDatamodelNode) {
                    DDatamodelNode node = (DDatamodelNode)p;
                    // Children are written before their parent, recursively, so a node's
                    // subordinate sources are output as named constants ahead of it.
                    node.children.storeNamedNodes(out);
                    if (node.isTextNameStorable())
                        node.storeTextContent(TO_STORE_NAMED_OBJECT, out, 0, false);
                }
            }
            return out;
        }

        private final DDatamodelNode master;
        private final String dslLib;
    }

    /**
     * Создать узел по типу.
     */
    public static DDatamodelNode createNode(int nodeType, DProperty owner, DDatamodelNode master, String dslLib) {
        // Every type other than directory and external becomes a plain DDatasource that keeps the
        // given type value.
        switch (nodeType) {
            case DATAMODEL_NODE_TYPE_DIRECTORY:
                return new DDirectoryDatasource(owner, master, dslLib);
            case DATAMODEL_NODE_TYPE_EXTERNAL:
                return new DBuildupDatasource(owner, master, dslLib);
            default:
                return new DDatasource(owner, nodeType, master, dslLib);
        }
    }

    protected DDatamodelNode(DProperty owner, int nodeType, DDatamodelNode master, String dslLib) {
        super(owner, null, PO_ITEM);
        this.nodeType.setValue(nodeType);
        this.master = master;
        // This node is passed as master to its children array, so each node loaded or created
        // under it records this node as its master.
        this.children = new Nodes(this, "children", this, dslLib);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        while (in.next())
            loadTag(in);
    }

    /**
     * Subclasses override this for their own tags and pass the ones they don't know here.
     */
    protected void loadTag(TaggedReader in) throws IOException {
        switch (in.getCurrentTag()) {
            case TAG_NAME:
                scriptName.loadTaggedContent(in);
                break;
            case TAG_DESCRIPTION:
                description.loadTaggedContent(in);
                break;
            // A nested TAG_NODE record is a subordinate source and is read into the children,
            // recursing through loadNode.
            case TAG_NODE:
                children.loadNode(in);
                break;
            default:
                addUnhandled().loadTaggedContent(in);
                break;
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // Write order is own properties, then child node records, then the raw unhandled tags.
        internalStoreTaggedContent(out);
        children.storeTaggedContent(out);
        for (RawObject item : unhandledItems)
            item.storeTaggedContent(out);
    }

    protected void internalStoreTaggedContent(TaggedWriter out) throws IOException {
        scriptName.storeTaggedContentAs(TAG_NAME, out);
        description.storeTaggedContentAs(TAG_DESCRIPTION, out);
    }

    @Override
    public boolean isTextNameStorable() {
        // Only a node with a non-empty script name is output as a named constant.
        return !scriptName.isEmpty();
    }

    @Override
    public StringBuilder storeTextName(StringBuilder out) {
        // Without a script name the node falls back to the inherited text name.
        if (scriptName.isEmpty())
            return super.storeTextName(out);
        return out.append(scriptName.value);
    }

    // узел-владелец (master) подчиненного источника, null у источников верхнего уровня
    protected final DDatamodelNode master;

    /**
     * The id comes from the record header in loadNode and is written back there, not inside the
     * content stream.
     */
    protected final DPropertyInt id = new DPropertyInt(this, "id", PO_INT32);
    protected final DPropertyEnum nodeType = new DPropertyEnum(this, "nodeType", 0, DATAMODEL_NODE_TYPE_NAMES);
    protected final DPropertyString scriptName = new DPropertyString(this, "name", 2097154);
    protected final DPropertyString description = new DPropertyString(this, "description", 2097154);
    protected final Nodes children;
}
