/*
 * Keeps a list of plugin parameter items, each holding one node identifier as a double, and
 * converts it to and from tagged data. storeTaggedContent writes each item's identifier under tag
 * 0x01 into one shared buffer and wraps that buffer under 0x79. loadTaggedContent creates one item
 * per 0x01 tag and has the item read the double from that same tag.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * Array of node identifiers used as plugin parameters.
 *
 */
public class DParametersPlugin extends DArray {

  /**
   * Constructor.
   * 
   * @param object the parent object property which contains this property
   */
  public DParametersPlugin(DProperty object) {
    super(object, "pluginParameters", 2);
  }

  static public class DParameterPlugin extends DObject {

    protected final DPropertyNodeRef node = new DPropertyNodeRef(this, "nodeID", 2);

    /**
     * Constructor.
     *
     * @param object the parent object property which contains this property
     */
    public DParameterPlugin(DProperty object) {
      super(object, null, 32);
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
      // Only the node value is written, so each item produces exactly one 0x01 entry and the item
      // count equals the number of 0x01 tags.
      out.putDouble(0x01, node.value);
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
      node.value = in.getDouble(1);
    }

  }

  @Override
  public void loadTaggedContent(TaggedReader in) throws IOException {
    while (in.next()) {
      switch (in.getCurrentTag()) {
        case 0x01: {
          DParameterPlugin item = new DParameterPlugin(this);
          // The outer reader is passed on, positioned at the current 0x01 tag, which
          // DParameterPlugin reads with getDouble(1).
          item.loadTaggedContent(in);
          properties.add(item);
          break;
        }
      }
    }
  }

  @Override
  public void storeTaggedContent(TaggedWriter out) throws IOException {
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    TaggedWriter subOut = new TaggedWriter(data);
    for (DProperty p : properties) {
      if (!(p instanceof DParameterPlugin)) {
        continue;
      }
      DParameterPlugin plugin = (DParameterPlugin) p;
      plugin.storeTaggedContent(subOut);
    }
    subOut.flush();
    // An empty array writes no 0x79 wrapper.
    if (data.size() != 0) {
      out.putRaw(0x79, data);
    }
  }

  @Override
  public DProperty getDefaultArrayItem() {
    return new DParameterPlugin(this);
  }

  @Override
  public DProperty loadScriptArrayItem(Object obj) {
    DParameterPlugin item = new DParameterPlugin(this);
    item.loadScriptValue(obj);
    return item;
  }

  @Override
  protected void doAssign(DItem source) {
    // Accepts same-class sources only. Each plugin item is copied through assign into a new item
    // owned by this array and appended.
    if (checkAssignType(source, getClass())) {
      for (DProperty sourceProperty : ((DParametersPlugin)source).properties) {
        if (checkAssignType(sourceProperty, DParameterPlugin.class)) {
          DParameterPlugin sourcePlugin = (DParameterPlugin)sourceProperty;
          DParameterPlugin plugin = new DParameterPlugin(this);
          plugin.assign(sourcePlugin);
          properties.add(plugin);
        }
      }
    }
  }
}
