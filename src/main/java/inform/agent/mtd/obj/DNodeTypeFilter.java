package inform.agent.mtd.obj;

import inform.adt.LittleEndian;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.TaggedWriter;
import inform.common.Empty;

import java.io.IOException;

/**
 * Property containing a filter for node types.
 *
 */
public class DNodeTypeFilter extends DArray {

  /**
   * Constructor.
   * 
   * @param object the parent object property which contains this property
   * @param name name of the property
   */
  public DNodeTypeFilter(DProperty object, String name) {
    super(object, name, 258);
  }


  @Override
  public DProperty getDefaultArrayItem() {
    return new DPropertyInt(this, null, 0);
  }

  @Override
  public DProperty loadScriptArrayItem(Object obj) {
    DPropertyInt nodeType = new DPropertyInt(this, null, 32800);
    nodeType.loadScriptValue(obj);
    return nodeType;
  }

  /**
   * Returns list of node types
   * 
   * @return list of node type values
   */
  public int[] getValue() {
    // With no items at all, a shared empty array is returned rather than null.
    if (properties.isEmpty()) {
      return Empty.intArray;

    } else {
      // The set is created only once the first DPropertyInt item is seen. Items of any other type
      // are skipped.
      IntegerSet types = null;

      for (DProperty p : properties) {
        if (p instanceof DPropertyInt) {
          if (types == null) {
            types = new IntegerSet();
          }
          types.add(((DPropertyInt)p).value);
        }
      }

      // If no item was a DPropertyInt, the result is an empty array, never null.
      if (types == null) {
        return Empty.intArray;
      } else {
        return types.toArray();
      }
    }
  }

  /**
   * Changes list of node types to specified array of values (of type int)
   * 
   * @param value new values of node types
   */
  public void setValue(int[] value) {
    // Replaces all existing items. A null array throws NullPointerException from the loop after
    // the items have already been cleared.
    properties.clear();
    for (int v: value) {
      // Items use flags 32800, the same as script-loaded items, not 0 as getDefaultArrayItem uses.
      DPropertyInt item = new DPropertyInt(this, null, 32800);
      item.value = v;
      properties.add(item);
    }
  }

  /**
   * Stores all items to the specified tagged content writer.
   * 
   * @param tag which is used for items
   * @param out writer used
   * @throws IOException 
   */
  public void storeItems(final int tag, final TaggedWriter out) throws IOException {
    for (DProperty p : properties) {
      p.storeTaggedContentAs(tag, out);
    }
  }

  /**
   * Stores the set of items as packed bits.
   * 
   * @param tag which is used for the set of items
   * @param out writer used
   * @throws IOException 
   */
  public void storeAsBits(final int tag, final TaggedWriter out) throws IOException {
    // The array is sized for every item, but only DPropertyInt values are counted. Only the first
    // count slots are passed on, so unused trailing slots are never packed.
    int[] array = new int[this.properties.size()];
    int count = 0;
    for (DProperty p : properties) {
      if (p instanceof DPropertyInt) {
        array[count++] = ((DPropertyInt)p).value;
      }
    }

    // Written even when count is 0.
    out.putRaw(tag, LittleEndian.intArrayToPackedBits(array, count));
  }

  @Override
  protected void doAssign(DItem source) {
    // A source of another class copies nothing. Copied items are appended to the existing items,
    // which are not cleared here.
    if (checkAssignType(source, getClass())) {
      for (DProperty sourceProperty : ((DNodeTypeFilter)source).properties) {
        if (checkAssignType(sourceProperty, DPropertyInt.class)) {
          DPropertyInt sourceItem = (DPropertyInt)sourceProperty;
          DPropertyInt item = new DPropertyInt(this, null, 32800);
          item.assign(sourceItem);
          properties.add(item);
        }
      }
    }
  }



  // stores text content with the additional text option 0x10
  @Override
  public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma) {
    // Adds text option bit 0x10 to whatever options the caller passed.
    return super.storeTextContent(textOptions | 0x10, out, level, needComma);
  }

}
