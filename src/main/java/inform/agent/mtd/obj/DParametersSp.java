/*
 * Parameters of a stored procedure, read from the content of the owner's 0x01 stream. Each 0x02
 * tag in that stream is a sub-stream holding one DParameterSp. On writing, the whole list is built
 * in a memory buffer. It is emitted only when that buffer holds any bytes, first as an empty 0x01
 * tag and then as the buffered bytes.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Параметры хранимой процедуры компонента sqlOperator: имя, направление, тип и поле источника данных
 * со значением. Каждый параметр - вложенный поток тега 0x02.
 * <p>
 * Владелец читает сам список параметров, а записывает его вложенным потоком тега 0x01
 * (см. DSpExecComponent.loadParameters).
 */
public class DParametersSp extends DArray {

    private static final int TAG_LIST = 0x01;
    private static final int TAG_PARAMETER = 0x02;

    public DParametersSp(DProperty object) {
        super(object, "spParameters", 2);
    }

    /**
     * Each parameter reads its own sub-stream, where tags 0x01 to 0x05 have a meaning of their
     * own. These do not clash with the list's tags.
     */
    static public class DParameterSp extends DObject {

        public DParameterSp(DProperty object) {
            super(object, null, PO_ITEM);
        }

        @Override
        public void loadTaggedContent(TaggedReader in) throws IOException {
            // The loop ends at the end of this parameter's sub-stream. Unknown tags are kept and
            // written back after the known ones.
            while (in.next()) {
                switch (in.getCurrentTag()) {
                    case 0x01:
                        paramName.loadTaggedContent(in);
                        break;
                    case 0x02:
                        paramType.loadTaggedContent(in);
                        break;
                    case 0x03:
                        dataType.loadTaggedContent(in);
                        break;
                    case 0x04:
                        datasource.loadTaggedContent(in);
                        break;
                    case 0x05:
                        field.loadTaggedContent(in);
                        break;
                    default:
                        addUnhandled().loadTaggedContent(in);
                        break;
                }
            }
        }

        @Override
        public void storeTaggedContent(TaggedWriter out) throws IOException {
            paramName.storeTaggedContentAs(0x01, out);
            paramType.storeTaggedContentAs(0x02, out);
            dataType.storeTaggedContentAs(0x03, out);
            datasource.storeTaggedContentAs(0x04, out);
            field.storeTaggedContentAs(0x05, out);
            for (RawObject item : unhandledItems)
                item.storeTaggedContent(out);
        }

        protected final DPropertyString paramName = new DPropertyString(this, "name", 2097152);
        protected final DPropertyEnum paramType = new DPropertyEnum(this, "paramType", PO_INT32 | PO_IF, DSpExecComponent.paramTypes);
        protected final DPropertyEnum dataType = new DPropertyEnum(this, "dataType", PO_INT32, 0, DATA_TYPE_VALUES, DATA_TYPE_NAMES);
        protected final DPropertyDatasource datasource = new DPropertyDatasource(this, "datasource");
        /**
         * The field gets the datasource property above, so its DSL comment can name that
         * datasource.
         */
        protected final DPropertyField field = new DPropertyField(this, "field", 0, datasource);
    }

    @Override
    public DProperty getDefaultArrayItem() {
        return new DParameterSp(this);
    }

    /**
     * Прочитать список параметров (содержимое потока тега 0x01).
     */
    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        // Here, in is already the content of the 0x01 stream, because the owner reads the list tag
        // itself.
        while (in.next()) {
            if (in.getCurrentTag() == TAG_PARAMETER) {
                DParameterSp item = new DParameterSp(this);
                item.loadTaggedContent(in.getSubStreamReader());
                properties.add(item);
            } else
                addUnhandled().loadTaggedContent(in);
        }
    }

    /**
     * Записать список параметров вложенным потоком тега 0x01; пустой список не пишется.
     */
    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // Writing to a buffer first shows whether the list is empty before anything reaches out.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter stream = new TaggedWriter(data);
        for (RawObject item : unhandledItems)
            item.storeTaggedContent(stream);
        for (DProperty p : properties)
            if (p instanceof DParameterSp)
                p.storeTaggedContentAsStream(TAG_PARAMETER, stream);
        // The flush is needed so that data.size() counts every byte written through stream.
        stream.flush();
        if (data.size() != 0) {
            out.putEmpty(TAG_LIST);
            out.putRaw(202, data);
        }
    }
}
