/*
 * Keeps the field bindings of one search element. Items built from script or copied from another
 * array are tied to the element that owns this array. Storing writes each binding's tags in turn
 * with no wrapper around them.
 */
package inform.agent.mtd.obj.search;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;

import java.io.IOException;

/**
 * Массив привязок полей элемента поиска.
 */
public class DSearchFieldBindArray extends DArray {
  public DSearchFieldBindArray(DSearchFieldBinds object, String name) {
    super(object, name, 2);
  }

  // элемент поиска, которому принадлежат привязки
  private DSearchEntry getEntry() {
    // The array sits in a DSearchFieldBinds whose parent is the search element, and the cast
    // relies on that nesting.
    return (DSearchEntry)object.object;
  }

  @Override
  public DProperty loadScriptArrayItem(Object obj) {
    DSearchFieldBind bind = new DSearchFieldBind(this, getEntry());
    bind.loadScriptValue(obj);
    return bind;
  }

  @Override
  protected void doAssign(DItem source) {
    // Copies are rebuilt against this array's own element rather than the source's, and source
    // items that are not bindings are dropped.
    if (checkAssignType(source, getClass()))
      for (DProperty prop : ((DSearchFieldBindArray)source).properties) {
        if (prop instanceof DSearchFieldBind) {
          DSearchFieldBind bind = new DSearchFieldBind(this, getEntry());
          bind.assign(prop);
          properties.add(bind);
        }
      }
  }

  @Override
  public void storeTaggedContent(TaggedWriter out) throws IOException {
    for (DProperty prop : properties)
      if (prop instanceof DSearchFieldBind)
        prop.storeTaggedContent(out);
  }
}
