/*
 * Loads and stores one search root. loadRootTag handles a single current tag and returns false for
 * any tag outside the root's set, leaving that tag to the caller. Entries, conditions and fields
 * each arrive as a nested stream. distinct is read from the tag itself and is not written by
 * storeTaggedContent.
 */
package inform.agent.mtd.obj.search;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;

import java.io.IOException;

/**
 * Корень запроса поиска (основной или объединяемый UNION): элементы, условия и возвращаемые поля.
 * Признак distinct записывает владелец корня.
 */
public class DSearchRoot extends DSearchEntryContainer {
  public DSearchRoot(DProperty object, String name, DSearch search, int propOptions) {
    super(object, name, propOptions);
    this.search = search;
  }

  /**
   * Загрузить текущий тег, если он относится к корню.
   * @return false, если тег не относится к корню
   */
  protected boolean loadRootTag(TaggedReader in) throws IOException {
    switch (in.getCurrentTag()) {
    case 2:
      // The root table entry and its joins are read into rootEntry. Tag 11 below loads the same
      // way, but into subjects.
      DSearchEntries.loadEntries(rootEntry, this, null, null, in.getSubStreamReader());
      return true;

    case 3:
      where.loadTaggedContent(in.getSubStreamReader());
      return true;

    case 6:
      fields.loadTaggedContent(in.getSubStreamReader());
      return true;

    case 7:
      having.loadTaggedContent(in.getSubStreamReader());
      return true;

    case 9:
      distinct.loadTaggedContent(in);
      return true;

    case 11:
      DSearchEntries.loadEntries(null, this, null, subjects, in.getSubStreamReader());
      return true;

    case 12:
      connectBy.loadTaggedContent(in.getSubStreamReader());
      return true;

    case 13:
      startWith.loadTaggedContent(in.getSubStreamReader());
      return true;

    default:
      return false;
    }
  }

  @Override
  public void storeTaggedContent(TaggedWriter out) throws IOException {
    // rootEntry is always written, even when empty, while the other parts are written only when
    // non-empty. A reader therefore sees tags 2, 11, 3, 7, 6, 12 and 13 in that order, some
    // possibly absent.
    rootEntry.storeTaggedContentAsStream(2, out);
    subjects.storeTaggedContentAsNonEmptyStream(11, out);
    where.storeTaggedContentAsNonEmptyStream(3, out);
    having.storeTaggedContentAsNonEmptyStream(7, out);
    fields.storeTaggedContentAsNonEmptyStream(6, out);
    connectBy.storeTaggedContentAsNonEmptyStream(12, out);
    startWith.storeTaggedContentAsNonEmptyStream(13, out);
  }


  protected final DSearch search;
  protected final DSearchTableEntry rootEntry = new DSearchTableEntry(this, "rootEntry");
  protected final DSearchEntries subjects = new DSearchEntries(this, "subjects");
  protected final DSearchRootFields fields = new DSearchRootFields(this, "fields", 2);
  protected final DSearchConditions where = new DSearchConditions(this, "where");
  protected final DSearchConditions having = new DSearchConditions(this, "having");
  protected final DSearchConditions connectBy = new DSearchConditions(this, "connectBy");
  protected final DSearchConditions startWith = new DSearchConditions(this, "startWith");
  protected final DPropertyBool distinct = new DPropertyBool(this, "distinct", 4098);
}
