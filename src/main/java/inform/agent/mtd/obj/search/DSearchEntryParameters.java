/*
 * Holds an array of per-entry parameter values and reads and writes it as a tagged stream. Tag 1
 * starts a new parameter whose 8 raw bytes hold its id and data type. The tags that follow fill in
 * that parameter's options or append to its value list until the next tag 1. update overwrites
 * each item's data type from a ParametersList looked up by id.
 */
package inform.agent.mtd.obj.search;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;
import inform.agent.scripts.Parameter;
import inform.agent.scripts.ParametersList;

import java.io.IOException;

public class DSearchEntryParameters extends DArray {
  public DSearchEntryParameters(DProperty object) {
    super(object, "parameters", 2);
  }

  @Override
  public void loadTaggedContent(TaggedReader in) throws IOException {
    DSearchEntryParameter param = null;
    while (in.next()) {
      switch (in.getCurrentTag()) {
      case 1:
        // Tag 1 must carry 8 bytes: two little-endian ints, the id at offset 0 and the data type
        // at 4.
        in.checkCurrentTag(1, 8);
        byte[] raw = in.getRaw();
        int offset = 0;
        param = new DSearchEntryParameter(this);
        properties.add(param);
        param.id.setValue(LittleEndian.getInt(raw, offset));
        offset += 4;
        param.dataType.setValue(LittleEndian.getInt(raw, offset));
        break;

      case 7:
        // Tags that arrive before any tag 1 are skipped, except tag 12, which throws
        // IllegalStateException.
        if (param != null)
          param.ignored.loadTaggedContent(in);
        break;

      case 9:
        if (param != null)
          param.dateFunction.loadTaggedContent(in);
        break;

      case 10:
        // Value tags append in stream order, typed by tag: 10 int, 11 double, 12 string, 13 date
        // in the server time zone, 14 null, 38 raw bytes. Tag 15 clears what was gathered so far,
        // and unknown tags are ignored.
        if (param != null)
          param.values.value.add(in.getInt());
        break;

      case 11:
        if (param != null)
          param.values.value.add(in.getDouble());
        break;

      case 12:
        if (param == null)
          throw new IllegalStateException();
        param.values.value.add(in.getString());
        break;

      case 13:
        if (param != null)
          param.values.value.add(in.getDate(Core.serverTimeZoneHost));
        break;

      case 14:
        if (param != null)
          param.values.value.add(null);
        break;

      case 15:
        if (param != null)
          param.values.value.clear();
        break;

      case 17:
        if (param != null)
          param.constant.loadTaggedContent(in);
        break;

      case 21:
        if (param != null)
          param.parameterBind.loadTaggedContent(in);
        break;

      case 32:
        if (param != null)
          param.entryBind.loadTaggedContent(in);
        break;

      case 33:
        if (param != null)
          param.fieldBind.loadTaggedContent(in);
        break;

      case 38:
        if (param != null)
          param.values.value.add(in.getRaw());
        break;
      }
    }
  }

  @Override
  protected void doAssign(DItem source) {
    // Each source parameter is copied into a new item and appended after any existing items; items
    // of other types are skipped.
    if (checkAssignType(source, getClass()))
      for (DProperty prop : ((DSearchEntryParameters)source).properties) {
        if (checkAssignType(prop, DSearchEntryParameter.class)) {
          DSearchEntryParameter param = (DSearchEntryParameter)prop;
          DSearchEntryParameter copy = new DSearchEntryParameter(this);
          copy.assign(param);
          properties.add(copy);
        }
      }
  }

  @Override
  public DProperty loadScriptArrayItem(Object obj) {
    DSearchEntryParameter prop = new DSearchEntryParameter(this);
    prop.loadScriptValue(obj);
    return prop;
  }

  /**
   * A null or empty list leaves every item unchanged, and an id not found in the list keeps its
   * current type.
   */
  protected void update(ParametersList parametersList) {
    if (parametersList != null && !parametersList.isEmpty())
      for (DProperty prop : properties) {
        if (prop instanceof DSearchEntryParameter) {
          DSearchEntryParameter param = (DSearchEntryParameter)prop;
          Parameter parameter = parametersList.get(param.id.getValue());
          if (parameter != null)
            param.dataType.setValue(parameter.getDataType().toInt());
        }
      }
  }

  @Override
  public void storeTaggedContent(TaggedWriter out) throws IOException {
    // A default array writes nothing; otherwise an empty marker tag 0x96 is followed by each
    // parameter's own tags.
    if (isDefault())
      return;
    else {
      out.putEmpty(0x96);
      for (DProperty prop : properties)
        if (prop instanceof DSearchEntryParameter)
          prop.storeTaggedContent(out);
    }
  }

  @Override
  public DProperty getDefaultArrayItem() {
    return new DSearchEntryParameter(this);
  }

  /**
   * Set by the datasource entry constructors that take an entryBindable argument.
   */
  protected boolean entryBindable = false;
}
