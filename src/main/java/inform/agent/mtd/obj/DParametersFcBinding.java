/*
 * Keeps a list of binding records, each a DParameterFcBinding of five fields, and converts it to
 * and from a nested tagged binary form. storeTaggedContent buffers each record separately, wraps
 * it under tag 0x55, and wraps all records under 0x4f. loadTaggedContent turns each 0x55 entry
 * into a record by passing that entry's reader to the record loader, which reads field tags 0x50
 * to 0x54 until tag 0. Script loading and assignment build records through the same item type.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Array of framecathegory parameter bindings records.
 *
 */
public class DParametersFcBinding extends DArray {

  /**
   * Constructor.
   * 
   * @param object the parent object property which contains this property
   */
  public DParametersFcBinding(DProperty object) {
    super(object, "fcBindingParameters", 2);
  }

  static public class DParameterFcBinding extends DObject {

    protected final DPropertyDouble bindingNode = new DPropertyDouble(this, "bindingNodeID", 2);
    protected final DPropertyInt datacluster = new DPropertyInt(this, "dataclusterID", 32770);
    protected final DPropertyString caption = new DPropertyString(this, "caption", 2097152);
    protected final DPropertyString name = new DPropertyString(this, "name", 2097152);
    protected final DPropertyInt frame = new DPropertyInt(this, "frame", 32770);


    /**
     * Constructor.
     *
     * @param object the parent object property which contains this property
     */
    public DParameterFcBinding(DProperty object) {
      super(object, null, 32);
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
      // Each field's tag is fixed both here and in loadTaggedContent below, so the two must be
      // changed together.
      bindingNode.storeTaggedContentAs(0x50, out);
      datacluster.storeTaggedContentAs(0x51, out);
      caption.storeTaggedContentAs(0x52, out);
      name.storeTaggedContentAs(0x53, out);
      frame.storeTaggedContentAs(0x54, out);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
      int tag;
      // Reading stops at tag 0. Unknown tags have no case and leave the fields unchanged.
      while ((tag = in.getNextTag()) != 0) {
        switch (tag) {
          case 0x50:
            bindingNode.loadTaggedContent(in);
            break;
          case 0x51:
            datacluster.loadTaggedContent(in);
            break;
          case 0x52:
            caption.loadTaggedContent(in);
            break;
          case 0x53:
            name.loadTaggedContent(in);
            break;
          case 0x54:
            frame.loadTaggedContent(in);
            break;
        }
      }
    }
  }

  @Override
  public void loadTaggedContent(TaggedReader in) throws IOException {
    while (in.next()) {
      switch (in.getCurrentTag()) {
        // Each 0x55 entry becomes one new record appended to this array, and other tags at this
        // level are passed over.
        case 0x55: {
          DParameterFcBinding item = new DParameterFcBinding(this);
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
      if (!(p instanceof DParameterFcBinding)) {
        continue;
      }
      ByteArrayOutputStream subData = new ByteArrayOutputStream();
      TaggedWriter subOut = new TaggedWriter(subData);
      DParameterFcBinding fcBinding = (DParameterFcBinding) p;
      fcBinding.storeTaggedContent(subOut);
      // Flushing before the size check makes the buffer hold everything the record wrote. An empty
      // record is then skipped.
      subOut.flush();
      if (subData.size() != 0) {
        out.putRaw(0x55, subData);
      }
    }
    out.flush();
    // An array with no non-empty records writes no 0x4f wrapper at all.
    if (data.size() != 0) {
      writer.putRaw(0x4f, data);
    }
  }

  @Override
  public DProperty getDefaultArrayItem() {
    return new DParameterFcBinding(this);
  }

  @Override
  public DProperty loadScriptArrayItem(Object obj) {
    DParameterFcBinding item = new DParameterFcBinding(this);
    item.loadScriptValue(obj);
    return item;
  }

  @Override
  public void doAssign(DItem source) {
    // Accepts same-class sources only. Each element passes through assign into a fresh record
    // owned by this array and is appended to the existing list.
    if (checkAssignType(source, getClass())) {
      for (DProperty sourceProperty : ((DParametersFcBinding)source).properties) {
        if (checkAssignType(sourceProperty, DParameterFcBinding.class)) {
          DParameterFcBinding sourceFb = (DParameterFcBinding)sourceProperty;
          DParameterFcBinding fb = new DParameterFcBinding(this);
          fb.assign(sourceFb);
          properties.add(fb);
        }
      }
    }
  }
}
