/*
 * Represents a data model source and adds the table and search metadata references, search
 * parameters, relation, sorting and field list to the base node. loadTag handles these tags and
 * passes the rest to DDatamodelNode.loadTag. The extended stream under TAG_EXTENDED is read tag by
 * tag through loadExtraTag; the base version keeps every tag raw in extraUnhandled. On storing,
 * storeExtra writes to a buffer, and a TAG_EXTENDED record is written only when that buffer is not
 * empty. Subclasses can override loadExtraTag and storeExtra to handle extended tags of their own.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Источник данных модели данных: таблица или поиск, поля, сортировка, параметры поиска, связь с владельцем.
 * <p>
 * Теги свойств те же, что у DServerSideDatasource. Дополнительные свойства хранятся в расширенном
 * потоке TAG_EXTENDED_TAGS (166).
 */
public class DDatasource extends DDatamodelNode {

    private static final int TAG_EXTENDED = 166;

    /**
     * Поля источника данных.
     */
    public static class Fields extends DArray {

        public Fields(DProperty object, String name, String dslLib) {
            super(object, name, 2);
            this.dslLib = dslLib;
        }

        @Override
        public DProperty getDefaultArrayItem() {
            // A field added from the DSL is an empty DDatasourceField of this array's library.
            return new DDatasourceField(this, dslLib);
        }

        /**
         * Прочитать поле: текущий тег - метка, за ним вложенный поток.
         */
        public void loadField(TaggedReader in) throws IOException {
            // The field's content is the nested stream that follows the TAG_FIELD tag.
            DDatasourceField item = new DDatasourceField(this, dslLib);
            item.loadTaggedContent(in.getSubStreamReader());
            properties.add(item);
        }

        @Override
        public void storeTaggedContent(TaggedWriter out) throws IOException {
            // Each field is written as its own nested stream under TAG_FIELD, the same tag that
            // loadTag passes to loadField; entries of other kinds are skipped.
            for (DProperty p : properties)
                if (p instanceof DDatasourceField)
                    p.storeTaggedContentAsStream(TAG_FIELD, out);
        }

        private final String dslLib;
    }

    public DDatasource(DProperty owner, int nodeType, DDatamodelNode node, String dslLib) {
        super(owner, nodeType, node, dslLib);
        this.dsl = dslLib + '.' + JS_DATASOURCE;
        parameters = new DParametersMap(this, dslLib);
        fields = new Fields(this, "fields", dslLib);
    }

    @Override
    protected void loadTag(TaggedReader in) throws IOException {
        switch (in.getCurrentTag()) {
            case 0x28:
                // The table reference is read with getNodeID; internalStoreTaggedContent writes it
                // back as an empty 0x28 tag followed by a double under 0x97.
                tableNode.setValue(in.getNodeID());
                break;
            case 0x29:
                searchNode.setValue(in.getNodeID());
                break;
            case 0x2A:
                parameters.loadTaggedContent(in.getSubStreamReader());
                break;
            case 0x32:
                relation.loadTaggedContent(in.getSubStreamReader());
                break;
            case 0x34:
                sorting.loadTaggedContent(in.getSubStreamReader());
                break;
            case TAG_FIELD:
                fields.loadField(in);
                break;
            // Every tag of the extended sub-stream goes to loadExtraTag, so a subclass can claim
            // some of them before the rest are kept raw.
            case TAG_EXTENDED: {
                TaggedReader extended = in.getSubStreamReader();
                while (extended.next())
                    loadExtraTag(extended);
                break;
            }
            default:
                // Name, description, nested nodes and unknown tags are left to the base node.
                super.loadTag(in);
                break;
        }
    }

    /**
     * Прочитать тег расширенного потока; неизвестные теги сохраняются в нем же.
     */
    protected void loadExtraTag(TaggedReader in) throws IOException {
        // The base keeps each extended tag raw, and storeExtra writes it back into the extended
        // stream.
        RawObject item = new RawObject();
        item.loadTaggedContent(in);
        extraUnhandled.add(item);
    }

    @Override
    protected void internalStoreTaggedContent(TaggedWriter out) throws IOException {
        super.internalStoreTaggedContent(out);
        // A zero reference means no table is set, and then no table tags are written.
        if (tableNode.getValue() != 0) {
            out.putEmpty(0x28);
            out.putDouble(0x97, tableNode.getValue());
        }
        // параметры поиска хранятся только вместе с поиском
        if (searchNode.getValue() != 0) {
            out.putEmpty(0x29);
            out.putDouble(0x97, searchNode.getValue());
            parameters.storeTaggedContentAsNonEmptyStream(0x2A, out);
        }
        // Relation and sorting are written as nested streams; the call name implies that empty
        // ones are left out.
        relation.storeTaggedContentAsNonEmptyStream(0x32, out);
        sorting.storeTaggedContentAsNonEmptyStream(0x34, out);
        fields.storeTaggedContent(out);

        // The extended content is built in a separate buffer first, because whether the record is
        // written depends on its size.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter stream = new TaggedWriter(data);
        storeExtra(stream);
        stream.flush();
        // For example, with no kept extended tags and no subclass additions the buffer stays at
        // size 0, and no TAG_EXTENDED record is written.
        if (data.size() != 0) {
            out.putEmpty(TAG_EXTENDED);
            out.putRaw(202, data);
        }
    }

    /**
     * Записать расширенный поток.
     */
    protected void storeExtra(TaggedWriter out) throws IOException {
        for (RawObject item : extraUnhandled)
            item.storeTaggedContent(out);
    }

    private static final int TAG_FIELD = 0x9F; // TAG_DATASOURCE_FIELD_REF

    protected final DPropertyMetadataNode tableNode = new DPropertyMetadataNode(this, "tableNode", 0);
    protected final DPropertyNodeRef searchNode = new DPropertyNodeRef(this, "searchNode", 2);
    protected final DParametersMap parameters;
    protected final DDatasourceSorting sorting = new DDatasourceSorting(this, "sorting");
    protected final DRelationMap relation = new DRelationMap(this, "relation", 2);
    protected final Fields fields;

    private final ArrayList<RawObject> extraUnhandled = new ArrayList<>();
}
