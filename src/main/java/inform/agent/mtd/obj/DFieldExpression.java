/*
 * Reads and writes the terms of a grid column expression. loadTaggedContent opens a DTerm at each
 * 0x2F header and sends the tags after it into the term opened last. Tags before the first header,
 * and unknown tags, go to the array's unhandled list. Each term writes its header, its operation
 * argument and then only the payload that matches its kind, so a payload of another kind that was
 * read in is not written back. The array writes all terms and then the unhandled tags.
 */
package inform.agent.mtd.obj;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/*
 * Expression that gives the value of a grid column: an array of terms, in the tags of
 * the report expression (report.DReportExpression). A term begins with its header (tag 0x2F:
 * brace count int, kind byte, operator byte, two bytes 0xFF) and its operation argument (0x65);
 * then a constant (0x31), a datasource and field pair (0x30) or an external value id (0x39)
 * according to its kind.
 */
public class DFieldExpression extends DArray {

    public DFieldExpression(DProperty object, String name) {
        super(object, name, PO_IF);
    }

    static public class DTerm extends DObject {

        public DTerm(DProperty object) {
            super(object, null, PO_ITEM);
        }

        @Override
        public boolean isDefault() {
            for (DProperty p : properties)
                if (!p.isDefault() && p.isStorable())
                    return false;
            return true;
        }

        void loadHeader(TaggedReader in) throws IOException {
            // Bytes 0 to 3 are the little-endian brace count, byte 4 the kind and byte 5 the
            // operator. Masking with 0xFF gives 0 to 255, so a byte 0xFE gives 254 rather than -2.
            byte[] header = in.getRaw();
            braceCount.setValue(LittleEndian.getInt(header, 0));
            kind.setValue(header[4] & 0xFF);
            operator.setValue(header[5] & 0xFF);
        }

        @Override
        public void storeTaggedContent(TaggedWriter out) throws IOException {
            // The header is rebuilt from the properties; bytes 6 and 7 are always 0xFF, whatever
            // was read.
            byte[] header = new byte[8];
            LittleEndian.setInteger(braceCount.getValue(), header, 0);
            header[4] = (byte)kind.getValue();
            header[5] = (byte)operator.getValue();
            header[6] = (byte)0xFF;
            header[7] = (byte)0xFF;
            out.putRaw(0x2F, header);
            operationArg.storeTaggedContentAs(0x65, out);
            // An operator term (TK_OPERATOR) has no payload, so nothing follows its header and
            // argument.
            switch (kind.getValue()) {
                case TK_CONST:
                    constValue.storeTaggedContentAs(0x31, out);
                    break;
                case TK_FIELD:
                    // The field pair is left out while datasourceID still holds its default.
                    if (!datasourceID.isDefault()) {
                        // Both ids are packed little-endian into 8 bytes; datasource 5 and field 3
                        // give 05 00 00 00 03 00 00 00.
                        byte[] data = new byte[8];
                        LittleEndian.setInteger(datasourceID.getValue(), data, 0);
                        LittleEndian.setInteger(fieldID.getValue(), data, 4);
                        out.putRaw(0x30, data);
                    }
                    break;
                case TK_EXTERNAL_VALUE:
                    externalValueID.storeTaggedContentAs(0x39, out);
                    break;
            }
        }

        protected final DPropertyInt braceCount = new DPropertyInt(this, "braceCount", 32770);
        protected final DPropertyEnum kind = new DPropertyEnum(this, "kind", 131072, FIELD_EXPRESSION_TERM_KIND);
        protected final DPropertyEnum operator = new DPropertyEnum(this, "operator", 131072, FIELD_EXPRESSION_TERM_OPERATOR);
        protected final DPropertyDouble operationArg = new DPropertyDouble(this, "operationArg", 512);
        protected final DPropertyString constValue = new DPropertyString(this, "constValue", 2097152);
        protected final DPropertyInt datasourceID = new DPropertyInt(this, "datasourceID", 32770, -1);
        protected final DPropertyInt fieldID = new DPropertyInt(this, "fieldID", 32770);
        protected final DPropertyInt externalValueID = new DPropertyInt(this, "externalValueID", 32770);

        protected static final int TK_OPERATOR = 0;
        protected static final int TK_CONST = 1;
        protected static final int TK_FIELD = 2;
        protected static final int TK_EXTERNAL_VALUE = 3;
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        DTerm term = null;
        while (in.next()) {
            int tag = in.getCurrentTag();
            // A header always starts a new term, and continue keeps that tag out of the per-term
            // switch below.
            if (tag == 0x2F) {
                term = new DTerm(this);
                term.loadHeader(in);
                properties.add(term);
                continue;
            }
            if (term == null) {
                addUnhandled().loadTaggedContent(in);
                continue;
            }
            switch (tag) {
                case 0x65: term.operationArg.loadTaggedContent(in); break;
                case 0x31:
                // A constant read under 0x88 goes into the same property and is written back under
                // 0x31.
                case 0x88: term.constValue.loadTaggedContent(in); break;
                case 0x30:
                    byte[] data = in.getRaw();
                    // A 0x30 payload that is not exactly 8 bytes is ignored, so both ids keep
                    // their previous values.
                    if (data.length == 8) {
                        term.datasourceID.setValue(LittleEndian.getInt(data, 0));
                        term.fieldID.setValue(LittleEndian.getInt(data, 4));
                    }
                    break;
                case 0x39: term.externalValueID.loadTaggedContent(in); break;
                // Unknown tags inside a term are stored on the array, not the term, so they are
                // written back after all terms.
                default: addUnhandled().loadTaggedContent(in); break;
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // Each term writes its own header and payload, so this order of properties is the order of
        // the terms.
        for (DProperty p : properties)
            p.storeTaggedContent(out);
        for (RawObject item : unhandledItems)
            item.storeTaggedContent(out);
    }

    @Override
    public DProperty getDefaultArrayItem() {
        // A term added from the DSL starts empty and owned by this array.
        return new DTerm(this);
    }
}
