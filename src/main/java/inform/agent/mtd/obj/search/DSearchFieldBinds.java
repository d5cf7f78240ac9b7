/*
 * Holds an entry's field bindings plus a nullableBindings flag. Loading reads a flat tag stream in
 * which tag 1 starts a new binding and the following tags fill in its source or typed value.
 * storeTaggedContent writes the flag at tag 13 and then the bindings.
 */
package inform.agent.mtd.obj.search;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyValue;

import java.io.IOException;

public class DSearchFieldBinds extends DObject {
  public DSearchFieldBinds(DSearchEntry object, String name) {
    super(object, name, 2);
  }

  @Override
  public boolean isDefault() {
    // Only the bindings count, so a changed nullableBindings flag alone still reads as default,
    // and the owning entry then skips writing its join.
    return binds.isDefault();
  }

  @Override
  public void loadTaggedContent(TaggedReader in) throws IOException {
    DSearchFieldBind bind = null;
    while (in.next()) {
      switch (in.getCurrentTag()) {
      case 1:
        // The new binding's entry is this object's owner cast to DSearchEntry; tags 2 to 12 before
        // the first tag 1 are ignored.
        bind = new DSearchFieldBind(binds, (DSearchEntry)object);
        binds.add(bind);
        bind.field.loadTaggedContent(in);
        break;

      case 2:
        if (bind != null)
          bind.parameterBind.loadTaggedContent(in);
        break;

      case 4:
        if (bind != null)
          bind.fieldBind.loadTaggedContent(in);
        break;

      case 7:
        if (bind != null) {
          // The type is set before loading so the value reads the matching kind: 7 Integer, 8
          // Double, 9 String, 10 Date, 11 Null, mirroring the tags DSearchFieldBind writes.
          bind.value.setType(DPropertyValue.Type.Integer);
          bind.value.loadTaggedContent(in);
        }
        break;

      case 8:
        if (bind != null) {
          bind.value.setType(DPropertyValue.Type.Double);
          bind.value.loadTaggedContent(in);
        }
        break;

      case 9:
        if (bind != null) {
          bind.value.setType(DPropertyValue.Type.String);
          bind.value.loadTaggedContent(in);
        }
        break;

      case 10:
        if (bind != null) {
          bind.value.setType(DPropertyValue.Type.Date);
          bind.value.loadTaggedContent(in);
        }
        break;

      case 11:
        if (bind != null) {
          bind.value.setType(DPropertyValue.Type.Null);
          bind.value.loadTaggedContent(in);
        }
        break;

      case 12:
        if (bind != null)
          bind.entryBind.loadTaggedContent(in);
        break;

      case 13:
        nullableBindings.loadTaggedContent(in);
        break;

      // Tag 14 is read past; any other unknown tag is kept through addUnhandled.
      case 14:
        break;

      default:
        addUnhandled().loadTaggedContent(in);
        break;
      }
    }
  }

  @Override
  public void storeTaggedContent(TaggedWriter out) throws IOException {
    nullableBindings.storeTaggedContentAs(13, out);
    binds.storeTaggedContent(out);
  }


  protected final DSearchFieldBindArray binds = new DSearchFieldBindArray(this, "binds");
  /**
   * Starts as true.
   */
  protected final DPropertyBool nullableBindings = new DPropertyBool(this, "nullableBindings", 8194, true);
}
