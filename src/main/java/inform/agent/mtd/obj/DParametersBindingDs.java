/*
 * Keeps a list of datasource parameter binding records and converts it between script objects,
 * assignment copies and a nested tagged binary form. Each record is a DParameterBindingDs whose
 * eight fields map to fixed tags. storeTaggedContent writes each record into its own buffer, wraps
 * it under tag 0x4b, and wraps all records together under 0x45. loadTaggedContent reads the 0x4b
 * records and hands each record's reader to the item loader, which dispatches on field tags in any
 * order.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Array of datasource parameter bindings records.
 *
 */
public class DParametersBindingDs extends DArray {

  /**
   * Constructor.
   * 
   * @param object the parent object property which contains this property
   */
  public DParametersBindingDs(DProperty object) {
    // The array is named bindingDsParameters, and getDefaultArrayItem and loadScriptArrayItem
    // create each element as a DParameterBindingDs owned by this array.
    super(object, "bindingDsParameters", 2);
  }

  static public class DParameterBindingDs extends DObject {

    protected final DPropertyString name = new DPropertyString(this, "name", 2097152);
    protected final DPropertyString caption = new DPropertyString(this, "caption", 2097154);
    protected final DPropertyInt datasource = new DPropertyInt(this, "datasourceID", 32770);
    protected final DPropertyInt datafield = new DPropertyInt(this, "datafieldID", 32768);
    protected final DPropertyDouble binding = new DPropertyDouble(this, "binding", 2);
    protected final DPropertyString positioning = new DPropertyString(this, "positioning", 2097154);
    protected final DPropertyString hinting = new DPropertyString(this, "hinting", 2097154);
    protected final DPropertyAction action = new DPropertyAction(this, "action");


    /**
     * Constructor.
     *
     * @param object the parent object property which contains this property
     */
    public DParameterBindingDs(DProperty object) {
      super(object, null, 32);
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
      // The field tags written here must match the cases in loadTaggedContent below. The order of
      // the writes does not matter to the loader, because it dispatches on each tag.
      name.storeTaggedContentAs(0x46, out);
      caption.storeTaggedContentAs(0x47, out);
      datasource.storeTaggedContentAs(0x48, out);
      datafield.storeTaggedContentAs(0x49, out);
      binding.storeTaggedContentAs(0x4c, out);
      positioning.storeTaggedContentAs(0x4e, out);
      hinting.storeTaggedContentAs(0x57, out);
      action.storeTaggedContentAs(0x4d, out);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
      int tag;
      // A tag of 0 ends the record. Tags with no case are passed over by the switch, so only these
      // eight fields are ever filled.
      while ((tag = in.getNextTag()) != 0) {
        switch (tag) {
          case 0x46:
            name.loadTaggedContent(in);
            break;
          case 0x47:
            caption.loadTaggedContent(in);
            break;
          case 0x48:
            datasource.loadTaggedContent(in);
            break;
          case 0x49:
            datafield.loadTaggedContent(in);
            break;
          case 0x4c:
            binding.loadTaggedContent(in);
            break;
          case 0x4d:
            action.loadTaggedContent(in);
            break;
          case 0x4e:
            positioning.loadTaggedContent(in);
            break;
          case 0x57:
            hinting.loadTaggedContent(in);
            break;
        }
      }
    }
  }

  @Override
  public void loadTaggedContent(TaggedReader in) throws IOException {
    // Only record tags 0x4b create items, and other tags at this level match no case.
    while (in.next()) {
      switch (in.getCurrentTag()) {
        case 0x4b: {
          DParameterBindingDs item = new DParameterBindingDs(this);
          item.loadTaggedContent(in.getStreamReader());
          properties.add(item);
          break;
        }
      }
    }
  }

  @Override
  public void storeTaggedContent(TaggedWriter writer) throws IOException {
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    TaggedWriter out = new TaggedWriter(data);
    for (DProperty p : properties) {
      if (!(p instanceof DParameterBindingDs)) {
        continue;
      }
      // Each record gets its own buffer so its size is known before it is wrapped. A record whose
      // fields wrote nothing leaves an empty buffer and is dropped rather than written as an empty
      // 0x4b entry.
      ByteArrayOutputStream subData = new ByteArrayOutputStream();
      TaggedWriter subOut = new TaggedWriter(subData);
      DParameterBindingDs bindingDs = (DParameterBindingDs) p;
      bindingDs.storeTaggedContent(subOut);
      subOut.flush();
      if (subData.size() != 0) {
        out.putRaw(0x4b, subData);
      }
    }
    out.flush();
    // With no records, or only empty ones, the 0x45 wrapper is left out, so nothing is written for
    // this array.
    if (data.size() != 0) {
      writer.putRaw(0x45, data);
    }
  }

  @Override
  public DProperty getDefaultArrayItem() {
    return new DParameterBindingDs(this);
  }

  @Override
  public DProperty loadScriptArrayItem(Object obj) {
    DParameterBindingDs item = new DParameterBindingDs(this);
    item.loadScriptValue(obj);
    return item;
  }

  @Override
  protected void doAssign(DItem source) {
    // Copies only from another array of the same class. Each matching element is deep-copied
    // through assign into a new item owned by this array and appended after any items already
    // present.
    if (checkAssignType(source, getClass())) {
      for (DProperty sourceProperty : ((DParametersBindingDs)source).properties) {
        if (checkAssignType(sourceProperty, DParameterBindingDs.class)) {
          DParameterBindingDs sourceDs = (DParameterBindingDs)sourceProperty;
          DParameterBindingDs ds = new DParameterBindingDs(this);
          ds.assign(sourceDs);
          properties.add(ds);
        }
      }
    }
  }
}
