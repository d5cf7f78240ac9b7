/*
 * Holds the parameter list of a data model, read from one tag stream in which each 0x02 tag opens
 * a new DParameter. The list is printed as its own const declaration and not among the model's
 * properties. The kind and the DSL function name given to the constructor are passed on to every
 * parameter it creates.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Параметры модели данных. В DSL выводятся отдельной секцией, поэтому в свойствах модели не пишутся.
 */
public class DParameters extends DArray {

    /**
     * Чьи параметры: клиентского модуля (формы, отчета) или расчетного модуля на сервере.
     */
    public enum Kind {
        Client,
        Server
    }

    public DParameters(DProperty object, String dslLib, Kind kind) {
        super(object, JS_PARAMETERS, PO_IF | PO_NON_DSL);
        // For each item, the function is named as the library followed by a dot and JS_PARAMETER.
        this.parameterDsl = dslLib + '.' + JS_PARAMETER;
        this.kind = kind;
    }

    @Override
    public DProperty getDefaultArrayItem() {
        return new DParameter(this, kind, parameterDsl);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        // Tags that arrive before the first 0x02 belong to no parameter. They are kept on the
        // array itself.
        DParameter item = null;
        while (in.next()) {
            if (in.getCurrentTag() == 0x02) {
                item = new DParameter(this, kind, parameterDsl);
                properties.add(item);
                item.id.loadTaggedContent(in);
            } else if (item != null)
                item.loadTag(in);
            else
                addUnhandled().loadTaggedContent(in);
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        // Unhandled tags go first because, on load, they could only have come before the first
        // parameter.
        for (RawObject item : unhandledItems)
            item.storeTaggedContent(out);
        for (DProperty p : properties)
            if (p instanceof DParameter)
                p.storeTaggedContent(out);
    }

    /**
     * Параметры выводятся именованным массивом: const parameters = [...];
     */
    @Override
    public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma) {
        // The text options and needComma are ignored, so the declaration is always printed on
        // several lines.
        addNewLineIfNeed(0, out).append("const ").append(name).append(" = \n[");
        int count = storeTextContentProperties(0, out, level + 1);
        addNewLineIfNeed(0, out).append("];\n");
        return count;
    }

    protected final String parameterDsl;
    protected final Kind kind;
}
