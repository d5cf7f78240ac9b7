/*
 * Stores a list of DParameterBind items and converts it to and from a flat tagged stream that has
 * no per-item wrapper. Tag 0x01 carries mapKind and starts a new item, and every later tag up to
 * the next 0x01 fills fields of that item. Which binding fields are written depends on mapKind: 0
 * writes the updated-value map, 1 the owned parameter id, 2 the datasource and field, and 3 the
 * control. The DSL library name given at construction is passed to every item created.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;

import java.io.IOException;

/**
 * Array of parameter binding items.
 *
 */
public class DParametersMap extends DArray {

  // DSL library name used for parameter items
  protected final String parametersDsl;


  /**
   * Constructor.
   *
   * @param object the parent object property which contains this property
   * @param dslLib DSL library name
   */
  public DParametersMap(DProperty object, String dslLib) {
    super(object, "parameters", 2);
    // Every DParameterBind this array creates gets this name, and DParameterBind sets its dsl only
    // when the name is non-null.
    this.parametersDsl = dslLib;
  }


  /**
   * Constructor without DSL library.
   *
   * @param object the parent object property which contains this property
   */
  public DParametersMap(DProperty object) {
    super(object, "parameters", 2);
    this.parametersDsl = null;
  }


  @Override
  public DProperty getDefaultArrayItem() {
    return new DParameterBind(this, parametersDsl);
  }

  @Override
  public DProperty loadScriptArrayItem(Object obj) {
    DParameterBind item = new DParameterBind(this, parametersDsl);
    item.loadScriptValue(obj);
    return item;
  }

  @Override
  protected void doAssign(DItem source) {
    if (checkAssignType(source, getClass())) {
      for (DProperty sourceProperty : ((DParametersMap)source).properties) {
        if (checkAssignType(sourceProperty, DParameterBind.class)) {
          DParameterBind sourceBind = (DParameterBind)sourceProperty;
          DParameterBind bind = new DParameterBind(this, parametersDsl);
          bind.assign(sourceBind);
          properties.add(bind);
        }
      }
    }
  }


  @Override
  public void loadTaggedContent(TaggedReader in) throws IOException {
    // This is the most recently started item. Known field tags that arrive before any 0x01 find it
    // null and are dropped.
    DParameterBind item = null;

    while (in.next()) {
      switch (in.getCurrentTag()) {
        case 0x01:
          item = new DParameterBind(this, parametersDsl);
          properties.add(item);
          // load beginning values
          item.mapKind.loadTaggedContent(in);
          break;
        case 0x02:
          if (item != null) item.paramId.loadTaggedContent(in);
          break;
        case 0x03:
          if (item != null) item.dataType.loadTaggedContent(in);
          break;
        case 0x04:
        // Both 0x04 and 0x19 load the hidden flag, but storeTaggedContent writes it only as 0x04.
        case 0x19:
          if (item != null) {
            item.hidden.loadTaggedContent(in);
          }
          break;
        case 0x05:
          if (item != null) {
            item.notNull.loadTaggedContent(in);
          }
          break;
        case 0x06:
          if (item != null) {
            item.singleValue.loadTaggedContent(in);
          }
          break;
        // Tags 0x0a to 0x0e each append one value (int, double, string, date in the server time
        // zone, or null) to the updated-value list. Several such tags in a row build a multi-value
        // list.
        case 0x0a:
          if (item != null) {
            item.mapUpdatedValue.values.value.add(in.getInt());
          }
          break;
        case 0x0b:
          if (item != null) {
            item.mapUpdatedValue.values.value.add(in.getDouble());
          }
          break;
        case 0x0c:
          if (item != null) {
            item.mapUpdatedValue.values.value.add(in.getString());
          }
          break;
        case 0x0d:
          if (item != null) {
            item.mapUpdatedValue.values.value.add(in.getDate(Core.serverTimeZoneHost));
          }
          break;
        case 0x0e:
          if (item != null) {
            item.mapUpdatedValue.values.value.add(null);
          }
          break;
        // Tag 0x0f clears the list, and the count stored with it is not used. For example, 0x0f
        // with 3 followed by three value tags yields a list of exactly three values.
        case 0x0f:
          if (item != null) {
            item.mapUpdatedValue.values.value.clear();
          }
          break;
        case 0x15:
          if (item != null) {
            item.mapField.uid.loadTaggedContent(in);
          }
          break;
        case 0x16:
          if (item != null) {
            item.mapField.field.loadTaggedContent(in);
          }
          break;
        case 0x17:
          if (item != null) {
            item.mapOwnedParameters.paramId.loadTaggedContent(in);
          }
          break;
        case 0x18:
          if (item != null) {
            item.mapUpdatedValue.dateFunction.loadTaggedContent(in);
          }
          break;
        case 0x1a:
          if (item != null) {
            item.mapUpdatedValue.ignored.loadTaggedContent(in);
          }
          break;
        case 0x1b:
          if (item != null) {
            item.mapControl.control.loadTaggedContent(in);
          }
          break;
        case 0x1c:
          if (item != null) {
            item.mapUpdatedValue.constant.loadTaggedContent(in);
          }
          break;
        // Tag 0x26 has no effect on any item.
        case 0x26: // ignored
          break;
        default:
          // Any other tag, including one seen before the first 0x01, is kept as an unhandled
          // property with its content loaded.
          DProperty newItem = addUnhandled();
          newItem.loadTaggedContent(in);
          break;
      }
    }
  }

  @Override
  public void storeTaggedContent(TaggedWriter out) throws IOException {
    for (DProperty p : properties) {
      // Only DParameterBind entries are written, and any other entry in properties is skipped.
      if (!(p instanceof DParameterBind)) {
        continue;
      }
      DParameterBind item = (DParameterBind) p;

      // mapKind must stay the first write for each item, because the loader starts a new item on
      // tag 0x01. If it were written later, the fields before it would attach to the previous
      // item.
      item.mapKind.storeTaggedContentAs(0x01, out);
      item.paramId.storeTaggedContentAs(0x02, out);
      item.dataType.storeTaggedContentAs(0x03, out);
      item.hidden.storeTaggedContentAs(0x04, out);
      item.singleValue.storeTaggedContentAs(0x06, out);
      item.notNull.storeTaggedContentAs(0x05, out);

      switch (item.mapKind.value) {
        case 0:
          item.mapUpdatedValue.constant.storeTaggedContentAs(0x1c, out);
          item.mapUpdatedValue.dateFunction.storeTaggedContentAs(0x18, out);
          item.mapUpdatedValue.ignored.storeTaggedContentAs(0x1a, out);
          // More than one value is written as 0x0f with the count, followed by each value, and the
          // loader clears at 0x0f and appends the rest. With zero or one value, only index 0 is
          // passed to storeTaggedValue along with dataType.
          if (item.mapUpdatedValue.values.value.size() > 1) {
            out.putInt32(0x0f, item.mapUpdatedValue.values.value.size());  // array of values
            int count = item.mapUpdatedValue.values.value.size();
            for (int index = 0; index < count; ++index) {
              DParameter.storeTaggedValue(out, item.mapUpdatedValue.values.value, index, item.dataType.value);
            }
          } else {
            DParameter.storeTaggedValue(out, item.mapUpdatedValue.values.value, 0, item.dataType.value);
          }
          break;
        case 3:
          item.mapControl.control.storeTaggedContentAs(0x1b, out);
          break;
        case 1:
          item.mapOwnedParameters.paramId.storeTaggedContentAs(0x17, out);
          break;
        case 2:
          item.mapField.uid.storeTaggedContentAs(0x15, out);
          item.mapField.field.storeTaggedContentAs(0x16, out);
          break;
      }

    }
  }

}
