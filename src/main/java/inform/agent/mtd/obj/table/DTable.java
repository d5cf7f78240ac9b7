/*
 * Reads and writes a table node as a tagged stream and prints it as DSL text. Table settings use
 * tags 1 to 5. Each field and each index comes as its own tag 10 or 11 carrying a nested stream
 * that Field or Index reads, and Items keeps them in stream order. Unknown tags are kept raw at
 * each level and written back last. storeTextContent prints fields, indexes and table properties
 * in three sections, and setItems takes the evaluated field and index arrays back.
 */
package inform.agent.mtd.obj.table;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyDouble;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyString;
import inform.agent.mtd.obj.DPropertyValues;
import inform.agent.mtd.obj.RawObject;

import java.io.IOException;

/**
 * Содержимое узла таблицы в формате, который читает TableDescriptor: где лежит таблица, ее поля
 * (теги FieldDescriptor) и индексы (теги IndexDescriptor). Неизвестные теги сохраняются как есть.
 * <p>
 * В DSL поля и индексы выводятся секциями TABLE FIELDS и TABLE INDEXES, свойства таблицы - секцией TABLE PROPS.
 */
public class DTable extends DObject {

  /**
   * DSL forms the constructor names printed in text output: MtdTable.table, MtdTable.field and
   * MtdTable.index. JS_FIELDS and JS_INDEXES name the arrays, and JS_TABLE names the constant
   * printed in TABLE PROPS.
   */
  public static final String DSL = "MtdTable";
  public static final String JS_TABLE = "table";
  public static final String JS_FIELDS = "fields";
  public static final String JS_INDEXES = "indexes";

  /**
   * The kind and index method enums take their names from these arrays.
   */
  public static final String[] KIND_NAMES = { "table", "view", "virtual" };
  public static final String[] INDEX_METHOD_NAMES = { "default", "btree", "hash" };

  /**
   * Besides marking stream tags, these values choose the item class in Items.getDefaultArrayItem.
   */
  private static final int TAG_FIELD = 10;
  private static final int TAG_INDEX = 11;

  public DTable() {
    super(null, null);
    // This sets dsl to "MtdTable.table", the constructor printed in the TABLE PROPS section.
    dsl = DSL + '.' + JS_TABLE;
  }

  /**
   * Поле таблицы (вложенный поток тега 10).
   */
  public static class Field extends DObject {
    public Field(DProperty object) {
      super(object, null, PO_ITEM);
      dsl = DSL + ".field";
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
      // Each tag sets one property, and a field's missing tags leave those properties at their
      // defaults. A repeated tag 13 keeps only its last list, because loadInts clears the list
      // first.
      while (in.next()) {
        switch (in.getCurrentTag()) {
          case 1: id.loadTaggedContent(in); break;
          case 2: ident.loadTaggedContent(in); break;
          case 3: caption.loadTaggedContent(in); break;
          case 4: rawName.loadTaggedContent(in); break;
          case 5: dataType.loadTaggedContent(in); break;
          case 6: size.loadTaggedContent(in); break;
          case 7: reference.loadTaggedContent(in); break;
          case 8: virtual.loadTaggedContent(in); break;
          case 9: dontCheckRefs.loadTaggedContent(in); break;
          case 10: notNull.loadTaggedContent(in); break;
          case 11: format.loadTaggedContent(in); break;
          case 12: blobText.loadTaggedContent(in); break;
          // Tag 13 is a packed array of little-endian ints.
          case 13: loadInts(blobSizeFields, in); break;
          case 14: primaryKey.loadTaggedContent(in); break;
          default: addUnhandled().loadTaggedContent(in); break;
        }
      }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
      // Known tags are written in numeric order with the kept raw tags last, so a loaded field
      // writes back with its known tags grouped before the unknown ones.
      id.storeTaggedContentAs(1, out);
      ident.storeTaggedContentAs(2, out);
      caption.storeTaggedContentAs(3, out);
      rawName.storeTaggedContentAs(4, out);
      dataType.storeTaggedContentAs(5, out);
      size.storeTaggedContentAs(6, out);
      reference.storeTaggedContentAs(7, out);
      virtual.storeTaggedContentAs(8, out);
      dontCheckRefs.storeTaggedContentAs(9, out);
      notNull.storeTaggedContentAs(10, out);
      format.storeTaggedContentAs(11, out);
      blobText.storeTaggedContentAs(12, out);
      storeInts(blobSizeFields, 13, out);
      primaryKey.storeTaggedContentAs(14, out);
      for (RawObject item : unhandledItems)
        item.storeTaggedContent(out);
    }

    protected final DPropertyInt id = new DPropertyInt(this, "id", PO_INT32);
    protected final DPropertyString ident = new DPropertyString(this, "ident", PO_IF);
    protected final DPropertyString caption = new DPropertyString(this, "caption", PO_IF);
    protected final DPropertyString rawName = new DPropertyString(this, "rawName", PO_IF);
    protected final DPropertyEnum dataType = new DPropertyEnum(this, "dataType", PO_INT32 | PO_IF, 0, DATA_TYPE_VALUES, DATA_TYPE_NAMES);
    protected final DPropertyInt size = new DPropertyInt(this, "size", PO_INT32 | PO_IF);
    protected final DPropertyDouble reference = new DPropertyDouble(this, "reference", PO_IF);
    protected final DPropertyBool virtual = new DPropertyBool(this, "virtual", PO_IF, false);
    protected final DPropertyBool dontCheckRefs = new DPropertyBool(this, "dontCheckRefs", PO_IF, false);
    protected final DPropertyBool notNull = new DPropertyBool(this, "notNull", PO_IF, false);
    protected final DPropertyString format = new DPropertyString(this, "format", PO_IF);
    protected final DPropertyBool blobText = new DPropertyBool(this, "blobText", PO_IF, false);
    /**
     * intType only gives blobSizeFields its element type, integer by default.
     */
    protected final DPropertyEnum intType = new DPropertyEnum(this, "intType", PO_NON_DSL, DATA_TYPE_INTEGER, DATA_TYPE_VALUES, DATA_TYPE_NAMES);
    protected final DPropertyValues blobSizeFields = new DPropertyValues(this, "blobSizeFields", intType);
    protected final DPropertyBool primaryKey = new DPropertyBool(this, "primaryKey", PO_IF, false);
  }

  /**
   * Индекс таблицы (вложенный поток тега 11).
   */
  public static class Index extends DObject {
    public Index(DProperty object) {
      super(object, null, PO_ITEM);
      dsl = DSL + ".index";
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
      while (in.next()) {
        switch (in.getCurrentTag()) {
          case 1: name.loadTaggedContent(in); break;
          case 2: unique.loadTaggedContent(in); break;
          case 3: strongUnique.loadTaggedContent(in); break;
          // Tag 4 holds fields as packed little-endian ints, the same way as tag 13 of a field.
          case 4: loadInts(fields, in); break;
          case 5: method.loadTaggedContent(in); break;
          case 6: condition.loadTaggedContent(in); break;
          default: addUnhandled().loadTaggedContent(in); break;
        }
      }
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
      name.storeTaggedContentAs(1, out);
      unique.storeTaggedContentAs(2, out);
      strongUnique.storeTaggedContentAs(3, out);
      storeInts(fields, 4, out);
      method.storeTaggedContentAs(5, out);
      condition.storeTaggedContentAs(6, out);
      for (RawObject item : unhandledItems)
        item.storeTaggedContent(out);
    }

    protected final DPropertyString name = new DPropertyString(this, "name", PO_IF);
    protected final DPropertyBool unique = new DPropertyBool(this, "unique", PO_IF, false);
    protected final DPropertyBool strongUnique = new DPropertyBool(this, "strongUnique", PO_IF, false);
    protected final DPropertyEnum intType = new DPropertyEnum(this, "intType", PO_NON_DSL, DATA_TYPE_INTEGER, DATA_TYPE_VALUES, DATA_TYPE_NAMES);
    protected final DPropertyValues fields = new DPropertyValues(this, "fields", intType);
    protected final DPropertyEnum method = new DPropertyEnum(this, "method", PO_INT32 | PO_IF, INDEX_METHOD_NAMES);
    protected final DPropertyString condition = new DPropertyString(this, "condition", PO_IF);
  }

  /**
   * Поля или индексы таблицы: каждый элемент - пустой тег и вложенный поток.
   */
  public static class Items extends DArray {
    Items(DProperty object, String name, int tag) {
      super(object, name, PO_IF | PO_NON_DSL);
      this.tag = tag;
    }

    @Override
    public DProperty getDefaultArrayItem() {
      // Any tag other than TAG_FIELD gives an Index, so an Items built with some other tag would
      // hold indexes.
      return tag == TAG_FIELD ? new Field(this) : new Index(this);
    }

    void loadItem(TaggedReader in) throws IOException {
      // Each call reads one item from the nested stream of the current tag and appends it, so
      // items keep the order in which their tags appear.
      DProperty item = getDefaultArrayItem();
      item.loadTaggedContent(in.getSubStreamReader());
      add(item);
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
      // Every item is written under the same tag as its own nested stream, which is the reverse of
      // loadItem.
      for (DProperty item : properties)
        item.storeTaggedContentAsStream(tag, out);
    }

    /**
     * Выводит массив константой: const name = [...];
     */
    @Override
    public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma) {
      // The text options and comma flag are ignored, and the array always prints as a const
      // declaration. The returned count is what storeTextContentProperties reports for the items.
      addNewLineIfNeed(0, out).append("const ").append(name).append(" = \n[");
      int count = storeTextContentProperties(0, out, level + 1);
      addNewLineIfNeed(0, out).append("];\n");
      return count;
    }

    private final int tag;
  }

  // целые LittleEndian подряд
  static void loadInts(DPropertyValues values, TaggedReader in) throws IOException {
    // Clearing first makes the list match the latest tag rather than grow. For example, 8 raw
    // bytes decode to two ints, such as 3 and 5, which leaves the list [3, 5].
    values.clear();
    for (int value : LittleEndian.toIntArray(in.getRaw()))
      values.value.add(value);
  }

  static void storeInts(DPropertyValues values, int tag, TaggedWriter out) throws IOException {
    // A list still at its default writes no tag at all, so an absent tag and a default list
    // round-trip the same way.
    if (values.isDefault())
      return;
    int[] data = new int[values.value.size()];
    // Each value goes through Number, so a double such as 3.7 is truncated to 3. The list [3, 5]
    // becomes 8 bytes under the tag.
    for (int i = 0; i < data.length; ++i)
      data[i] = ((Number)values.value.get(i)).intValue();
    out.putRaw(tag, LittleEndian.intArrayToBinary(data, data.length));
  }

  @Override
  public void loadTaggedContent(TaggedReader in) throws IOException {
    // This loop works like Field's: each tag sets one property, and tags 10 and 11 each add one
    // item to fields or indexes.
    while (in.next()) {
      switch (in.getCurrentTag()) {
        case 1: database.loadTaggedContent(in); break;
        case 2: rawName.loadTaggedContent(in); break;
        case 3: kind.loadTaggedContent(in); break;
        case 4: checkReferringIntegrity.loadTaggedContent(in); break;
        case 5: periodicStorage.loadTaggedContent(in); break;
        case TAG_FIELD: fields.loadItem(in); break;
        case TAG_INDEX: indexes.loadItem(in); break;
        default: addUnhandled().loadTaggedContent(in); break;
      }
    }
  }

  @Override
  public void storeTaggedContent(TaggedWriter out) throws IOException {
    // Table settings are written first, then all fields, then all indexes, then the kept raw tags.
    database.storeTaggedContentAs(1, out);
    rawName.storeTaggedContentAs(2, out);
    kind.storeTaggedContentAs(3, out);
    checkReferringIntegrity.storeTaggedContentAs(4, out);
    periodicStorage.storeTaggedContentAs(5, out);
    fields.storeTaggedContent(out);
    indexes.storeTaggedContent(out);
    for (RawObject item : unhandledItems)
      item.storeTaggedContent(out);
  }

  /**
   * Перенести поля и индексы из массивов своих секций DSL.
   */
  public void setItems(Object jsFields, Object jsIndexes) {
    // A null argument leaves that list untouched, so DSL without one of the sections does not
    // change the current items.
    if (jsFields != null)
      fields.loadScriptValue(jsFields);
    if (jsIndexes != null)
      indexes.loadScriptValue(jsIndexes);
  }

  @Override
  public int storeTextContent(int options, StringBuilder out, int level, boolean needComma) {
    // The caller's options are dropped, and 0 is used for every part.
    options = 0;
    addNewLineIfNeed(options, out).append(BEGIN_SECTION_PREFIX).append(SECTION_TABLE_FIELDS).append(BEGIN_SECTION_SUFFIX);
    fields.storeTextContent(options, out, 0, false);
    addNewLineIfNeed(options, out).append(END_SECTION_PREFIX).append(SECTION_TABLE_FIELDS).append(END_SECTION_SUFFIX);

    addNewLineIfNeed(options, out).append(BEGIN_SECTION_PREFIX).append(SECTION_TABLE_INDEXES).append(BEGIN_SECTION_SUFFIX);
    indexes.storeTextContent(options, out, 0, false);
    addNewLineIfNeed(options, out).append(END_SECTION_PREFIX).append(SECTION_TABLE_INDEXES).append(END_SECTION_SUFFIX);

    addNewLineIfNeed(options, out).append(BEGIN_SECTION_PREFIX).append(SECTION_TABLE_PROPS).append(BEGIN_SECTION_SUFFIX);
    StringBuilder props = new StringBuilder();
    // Properties go to a separate builder so the count is known before the constructor call is
    // printed. For example, with none to print the line is "const table = MtdTable.table();".
    int counter = storeTextContentProperties(options, props, level + 1);
    out.append("const ").append(JS_TABLE).append(" = ").append(dsl);
    if (counter != 0) {
      out.append("\n(").append('{').append(props);
      addNewLineIfNeed(options, out).append("});");
    }
    else
      out.append("();");
    addNewLineIfNeed(options, out).append(END_SECTION_PREFIX).append(SECTION_TABLE_PROPS).append(END_SECTION_SUFFIX);
    return 100;
  }

  protected final DPropertyDouble database = new DPropertyDouble(this, "database", PO_IF);
  protected final DPropertyString rawName = new DPropertyString(this, "rawName", PO_IF);
  protected final DPropertyEnum kind = new DPropertyEnum(this, "kind", PO_INT32 | PO_IF, KIND_NAMES);
  protected final DPropertyBool checkReferringIntegrity = new DPropertyBool(this, "checkReferringIntegrity", PO_IF, false);
  protected final DPropertyBool periodicStorage = new DPropertyBool(this, "periodicStorage", PO_IF, false);
  protected final Items fields = new Items(this, JS_FIELDS, TAG_FIELD);
  protected final Items indexes = new Items(this, JS_INDEXES, TAG_INDEX);
}
