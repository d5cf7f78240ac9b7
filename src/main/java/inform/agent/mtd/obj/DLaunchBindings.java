/*
 * Reads and writes a flat tagged list of parameter bindings. On load, tag 1 opens a new
 * DParameterBind and sets its mapping kind. The tags after it fill that binding until the next tag
 * 1. On store, each binding is written as tag 1, then its common tags, then only the tags of its
 * mapping kind. Unrecognised tags are kept as raw items and written after all bindings.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;

import java.io.IOException;

/*
 * Values given to the parameters of a launched node (form, report, script, server task, job):
 * an array of parameter bindings kept in the tags of the parameter map (DParametersMap),
 * under the name its owner chooses.
 */
public class DLaunchBindings extends DArray {

    public DLaunchBindings(DProperty object, String name) {
        super(object, name, PO_IF);
    }

    @Override
    public DProperty getDefaultArrayItem() {
        return new DParameterBind(this, null);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        // item stays null until the first tag 1, so any tag that comes before it is kept as an
        // unhandled raw item.
        DParameterBind item = null;
        while (in.next()) {
            int tag = in.getCurrentTag();
            if (tag == 0x01) {
                item = new DParameterBind(this, null);
                properties.add(item);
                item.mapKind.loadTaggedContent(in);
                continue;
            }
            if (item == null) {
                addUnhandled().loadTaggedContent(in);
                continue;
            }
            switch (tag) {
                case 0x02: item.paramId.loadTaggedContent(in); break;
                case 0x03: item.dataType.loadTaggedContent(in); break;
                case 0x04:
                // Both 0x04 and 0x19 set hidden, but store writes it back only as 0x04.
                case 0x19: item.hidden.loadTaggedContent(in); break;
                case 0x05: item.notNull.loadTaggedContent(in); break;
                case 0x06: item.singleValue.loadTaggedContent(in); break;
                // Tags 0x0a to 0x0e each append one value to the binding's list. The value is an
                // int, a double, a string, a date read with Core.serverTimeZoneHost, or null.
                case 0x0a: item.mapUpdatedValue.values.value.add(in.getInt()); break;
                case 0x0b: item.mapUpdatedValue.values.value.add(in.getDouble()); break;
                case 0x0c: item.mapUpdatedValue.values.value.add(in.getString()); break;
                case 0x0d: item.mapUpdatedValue.values.value.add(in.getDate(Core.serverTimeZoneHost)); break;
                case 0x0e: item.mapUpdatedValue.values.value.add(null); break;
                // 0x0f empties the list, so the value tags after it make up the whole list. For
                // example, 0x0f, 0x0a=1, 0x0a=2 leaves [1, 2].
                case 0x0f: item.mapUpdatedValue.values.value.clear(); break;
                case 0x15: item.mapField.uid.loadTaggedContent(in); break;
                case 0x16: item.mapField.field.loadTaggedContent(in); break;
                case 0x17: item.mapOwnedParameters.paramId.loadTaggedContent(in); break;
                case 0x18: item.mapUpdatedValue.dateFunction.loadTaggedContent(in); break;
                case 0x1a: item.mapUpdatedValue.ignored.loadTaggedContent(in); break;
                case 0x1b: item.mapControl.control.loadTaggedContent(in); break;
                case 0x1c: item.mapUpdatedValue.constant.loadTaggedContent(in); break;
                default: addUnhandled().loadTaggedContent(in); break;
            }
        }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        for (DProperty p : properties) {
            if (!(p instanceof DParameterBind))
                continue;
            DParameterBind item = (DParameterBind)p;
            item.mapKind.storeTaggedContentAs(0x01, out);
            item.paramId.storeTaggedContentAs(0x02, out);
            item.dataType.storeTaggedContentAs(0x03, out);
            item.hidden.storeTaggedContentAs(0x04, out);
            item.singleValue.storeTaggedContentAs(0x06, out);
            item.notNull.storeTaggedContentAs(0x05, out);
            // The mapping kind decides which tags follow. Kind 0 writes a value (constant, date
            // function, ignored flag and values), 1 an owned parameter id, 2 a field uid and
            // field, and 3 a control. Any other kind writes none of these.
            switch (item.mapKind.value) {
                case 0:
                    item.mapUpdatedValue.constant.storeTaggedContentAs(0x1c, out);
                    item.mapUpdatedValue.dateFunction.storeTaggedContentAs(0x18, out);
                    item.mapUpdatedValue.ignored.storeTaggedContentAs(0x1a, out);
                    int count = item.mapUpdatedValue.values.value.size();
                    // With two or more values, tag 0x0f and the count come first, so a reload
                    // clears the list before appending. For example, [1, 2] gives 0x0f=2 and then
                    // two value tags, while a single value is written alone at index 0.
                    if (count > 1) {
                        out.putInt32(0x0f, count);
                        for (int index = 0; index < count; ++index)
                            DParameter.storeTaggedValue(out, item.mapUpdatedValue.values.value, index, item.dataType.value);
                    } else
                        DParameter.storeTaggedValue(out, item.mapUpdatedValue.values.value, 0, item.dataType.value);
                    break;
                case 1:
                    item.mapOwnedParameters.paramId.storeTaggedContentAs(0x17, out);
                    break;
                case 2:
                    item.mapField.uid.storeTaggedContentAs(0x15, out);
                    item.mapField.field.storeTaggedContentAs(0x16, out);
                    break;
                case 3:
                    item.mapControl.control.storeTaggedContentAs(0x1b, out);
                    break;
            }
        }
        // Raw items kept from loading are written after every binding, whatever position they had
        // in the input.
        for (RawObject item : unhandledItems)
            item.storeTaggedContent(out);
    }
}
