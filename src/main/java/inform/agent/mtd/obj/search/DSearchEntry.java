/*
 * Represents one element of a search and writes it as a tagged record, with subclasses giving the
 * element kind, their own tags and their returned fields. The caller feeds loadTaggedContent one
 * tag at a time. storeTaggedContent writes the header, then the subclass tags, the returned fields
 * and each joined element's full record, so a tree of joins becomes a flat run of records.
 */
package inform.agent.mtd.obj.search;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyNodeRef;
import inform.agent.mtd.obj.RawObject;

import java.io.IOException;

/**
 * Элемент поиска: таблица или вложенный поиск, с присоединенными к нему элементами.
 * <p>
 * Запись элемента начинается с тега 1 (id, вид элемента, узел), за ней идут теги элемента;
 * присоединенные элементы записываются следом, каждый своей записью.
 */
public abstract class DSearchEntry extends DObject {
  public static final String[] JOIN_TYPE = { "inner", "left", "right", "full" };

  public DSearchEntry(DProperty object, String name) {
    super(object, name, 2);
    owner = null;
  }

  /**
   * Node falls back to the table when no resource is given. For example, tableId 5.0 with
   * resourceId 0.0 gives node 5.0, while resourceId 7.0 gives node 7.0 and tableId stays 5.0.
   */
  public DSearchEntry(DProperty object, DSearchEntry owner, int id, double tableId, double resourceId) {
    super(object, null, 32);
    this.owner = owner;
    this.id.setValue(id);
    this.tableId = tableId;
    node.setValue(resourceId != 0.0 ? resourceId : tableId);
  }

  /**
   * @return вид элемента (SearchEntry.Kind.typeId)
   */
  public abstract int entryKind();

  @Override
  public void loadTaggedContent(TaggedReader in) throws IOException {
    switch (in.getCurrentTag()) {
    case 1:
      // The header holds an int id at offset 0, an int element kind at offset 4 and a double node
      // at offset 8. The kind is not read back, because entryKind() supplies it on store.
      in.checkCurrentTag(1, 16);
      byte[] header = in.getRaw();
      id.setValue(LittleEndian.getInt(header, 0));
      node.setValue(LittleEndian.getDouble(header, 8));
      // Only an unset tableId is filled from node, so a table passed to the joining constructor is
      // kept.
      if (tableId == 0.0)
        tableId = node.getValue();
      break;

    default:
      // Unknown tags are kept raw and written back by storeEntryTags.
      addUnhandled().loadTaggedContent(in);
      break;
    }
  }

  @Override
  protected void doAssign(DItem source) {
    // tableId is a plain field rather than a property, so the base copy would not carry it.
    if (source instanceof DSearchEntry)
      tableId = ((DSearchEntry)source).tableId;
    super.doAssign(source);
  }

  @Override
  public void storeTaggedContent(TaggedWriter out) throws IOException {
    byte[] header = new byte[16];
    LittleEndian.setInteger(id.getValue(), header, 0);
    LittleEndian.setInteger(entryKind(), header, 4);
    LittleEndian.setDouble(node.getValue(), header, 8);
    out.putRaw(1, header);
    storeEntryTags(out);
    storeReturnedFields(out);
    for (DProperty prop : entries.getProperties())
      if (prop instanceof DSearchEntry)
        prop.storeTaggedContent(out);
  }

  /**
   * Записать теги элемента; базовый элемент пишет непрочитанные теги.
   */
  protected void storeEntryTags(TaggedWriter out) throws IOException {
    for (RawObject item : unhandledItems)
      item.storeTaggedContent(out);
  }

  /**
   * Записать возвращаемые поля элемента; у базового элемента их нет.
   */
  protected void storeReturnedFields(TaggedWriter out) throws IOException {
  }


  protected final DSearchEntry owner;
  protected final DPropertyInt id = new DPropertyInt(this, "id", 32768);
  protected final DPropertyNodeRef node = new DPropertyNodeRef(this, "node", 2);
  protected final DSearchEntries entries = new DSearchEntries(this, "entries");
  protected double tableId;
}
