/*
 * Holds a search node's content and converts it between the tagged binary stream and the DSL text.
 * loadTaggedContent lets the root claim its tags first, routes the rest to script, unions, Oracle
 * options and datamodel, and keeps unknown tags as RawObject. storeTaggedContent writes the same
 * parts back, with unknown tags last. Static helpers walk the owner chain to find the enclosing
 * search, a parameter by id, or the nearest entry container, and the static tables give DSL names
 * by code index.
 */
package inform.agent.mtd.obj.search;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ServerSideHost;
import inform.agent.db.sql.engine.Condition;
import inform.agent.db.sql.engine.Function;
import inform.agent.mtd.obj.DDatamodel;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DParameter;
import inform.agent.mtd.obj.DParameters;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyString;
import inform.agent.mtd.obj.RawObject;

import java.io.IOException;
import java.util.Arrays;

/**
 * Содержимое узла поиска: параметры, основной корень запроса, объединения (UNION),
 * настройки Oracle и скрипт.
 */
public class DSearch extends DObject {
  /**
   * Built once during class initialization from the code enums.
   */
  public static final String[] FUNCTION_NAMES = functionNames();
  public static final String[] COMPARE_OPERATOR_NAMES = compareOperatorNames();
  public static final String[] LOGICAL_OPERATOR_NAMES = { "none", "and", "or" };
  /**
   * This is the same array object as DATE_TIME_FUNCTION_NAMES, not a copy.
   */
  public static final String[] DATE_MODIFICATOR_NAMES = DATE_TIME_FUNCTION_NAMES;
  public static final String[] STRING_MODIFICATOR_NAMES = { "none", "ignoreCase" };
  public static final String[] BOOL_MODIFICATOR_NAMES = { "none", "nullAsFalse" };

  public final ServerSideHost ssHost;

  public DSearch(ServerSideHost ssHost) {
    // No owner and no name, so the search is the top of the owner chain that the static finders
    // walk.
    super(null, null);
    this.ssHost = ssHost;
    script.setScriptable(false);
  }

  // имя в DSL: имя константы перечисления с маленькой буквы; индекс - ее код
  private static String[] functionNames() {
    // The array length is the highest code plus one, and codes without a constant stay empty
    // strings. For example, constants with codes 0, 1 and 4 give 5 slots with "" at 2 and 3. Only
    // the first letter is lowered, so a constant IsNull would become isNull.
    int size = 0;
    for (Function f : Function.values())
      size = Math.max(size, f.toInt() + 1);
    String[] names = new String[size];
    Arrays.fill(names, "");
    for (Function f : Function.values())
      names[f.toInt()] = Character.toLowerCase(f.name().charAt(0)) + f.name().substring(1);
    return names;
  }

  private static String[] compareOperatorNames() {
    // Uses the same indexing scheme as functionNames, over the Condition.Operator codes.
    int size = 0;
    for (Condition.Operator op : Condition.Operator.values())
      size = Math.max(size, op.toInt() + 1);
    String[] names = new String[size];
    Arrays.fill(names, "");
    for (Condition.Operator op : Condition.Operator.values())
      names[op.toInt()] = Character.toLowerCase(op.name().charAt(0)) + op.name().substring(1);
    return names;
  }

  // поиск, которому принадлежит свойство, или null
  private static DSearch findSearch(DProperty item) {
    // The walk starts at item itself, so a DSearch passed in is returned as is.
    for (DProperty p = item; p != null; p = p.object)
      if (p instanceof DSearch)
        return (DSearch)p;
    return null;
  }

  /**
   * Параметр поиска с идентификатором id, которому принадлежит свойство, или null.
   */
  public static DParameter findSearchParameter(DProperty item, int id) {
    DSearch search = findSearch(item);
    // Only DParameter entries of the datamodel's parameters are compared, and the first one with a
    // matching id wins. Null comes back when item lies outside any search.
    if (search != null)
      for (DProperty p : search.datamodel.getParameters().getProperties())
        if (p instanceof DParameter && ((DParameter)p).id.getValue() == id)
          return (DParameter)p;
    return null;
  }

  /**
   * Ближайший контейнер элементов (корень запроса), которому принадлежит свойство, или null.
   */
  public static DSearchEntryContainer findEntryContainer(DProperty item) {
    // item itself counts, so a container passed in is its own nearest container.
    for (DProperty p = item; p != null; p = p.object)
      if (p instanceof DSearchEntryContainer)
        return (DSearchEntryContainer)p;
    return null;
  }

  public double getRootTableId() {
    return root.rootEntry.tableId;
  }

  @Override
  public void loadTaggedContent(TaggedReader in) throws IOException {
    while (in.next()) {
      // The root sees every tag first, and only tags it does not consume reach the switch below.
      if (root.loadRootTag(in))
        continue;
      switch (in.getCurrentTag()) {
      case 1:
        script.loadTaggedContent(in);
        break;

      case 10: // UNION
        unions.loadTaggedContent(in.getSubStreamReader());
        break;

      case 14: // substream
        loadOracleOptions(in.getSubStreamReader());
        break;

      // The empty 150 marker is skipped on load because storeTaggedContent always writes it anew.
      case 150:
        break;

      case 152: // substream
        datamodel.loadTaggedContent(in.getSubStreamReader());
        break;

      default:
        // Unknown tags are kept as raw items and written back after everything else in
        // storeTaggedContent.
        addUnhandled().loadTaggedContent(in);
        break;
      }
    }
  }

  /**
   * Reads the tag 14 substream, where tags 1 to 4 fill the four Oracle options.
   */
  private void loadOracleOptions(TaggedReader in) throws IOException {
    while (in.next()) {
      switch (in.getCurrentTag()) {
      case 1:
        oracleOptions.indexCaching.loadTaggedContent(in);
        break;

      case 2:
        oracleOptions.indexCostAdj.loadTaggedContent(in);
        break;

      case 3:
        oracleOptions.hint.loadTaggedContent(in);
        break;

      case 4:
        oracleOptions.leading.loadTaggedContent(in);
        break;
      }
    }
  }

  @Override
  public void storeTaggedContent(TaggedWriter out) throws IOException {
    // The marker always comes first.
    out.putEmpty(150);
    script.storeTaggedContentIf(1, out);
    // The 152 and 14 substreams mirror the substreams that loadTaggedContent reads.
    datamodel.storeTaggedContentAsStream(152, out);
    root.storeTaggedContent(out);
    // distinct is written as its own tag 9, right after the root's tags.
    root.distinct.storeTaggedContentAs(9, out);
    unions.storeTaggedContent(out);
    // Default options are left out entirely, so a stream without tag 14 loads back to the
    // defaults.
    if (!oracleOptions.isDefault())
      oracleOptions.storeTaggedContentAsStream(14, out);
    for (RawObject item : unhandledItems)
      item.storeTaggedContent(out);
  }

  @Override
  public int storeTextContent(int options, StringBuilder out, int level, boolean needComma) {
    // The caller's options are overridden with 0, so every section is rendered with the same
    // options.
    options = 0;

    // параметры
    addNewLineIfNeed(options, out).append(BEGIN_SECTION_PREFIX).append(SECTION_PARAMETERS).append(BEGIN_SECTION_SUFFIX);
    out.append("const ").append(JS_PARAMETERS).append(" = \n[");
    datamodel.getParameters().storeTextContentProperties(options, out, 1);
    addNewLineIfNeed(options, out).append("];\n");
    addNewLineIfNeed(options, out).append(END_SECTION_PREFIX).append(SECTION_PARAMETERS).append(END_SECTION_SUFFIX);

    // структура поиска
    addNewLineIfNeed(options, out).append(BEGIN_SECTION_PREFIX).append(SECTION_SEARCH_STRUCTURE).append(BEGIN_SECTION_SUFFIX);
    // Properties are rendered into a separate buffer first, because their count decides between
    // search({...}); and the bare call search();.
    StringBuilder props = new StringBuilder();
    int counter = storeTextContentProperties(options, props, level + 1);
    out.append("const ").append("search").append(" = ").append(DSL).append('.').append("search");
    if (counter != 0) {
      out.append("\n(").append('{').append(props);
      addNewLineIfNeed(options, out).append("});");
    }
    else
      out.append("();");
    addNewLineIfNeed(options, out).append(END_SECTION_PREFIX).append(SECTION_SEARCH_STRUCTURE).append(END_SECTION_SUFFIX);

    // скрипт
    addNewLineIfNeed(options, out).append(BEGIN_SECTION_PREFIX).append(SECTION_SEARCH_SCRIPT).append(BEGIN_SECTION_SUFFIX);
    // The script is written verbatim inside its section.
    out.append(script.getValue());
    addNewLineIfNeed(options, out).append(END_SECTION_PREFIX).append(SECTION_SEARCH_SCRIPT).append(END_SECTION_SUFFIX);
    return 100;
  }


  /**
   * The same library name is used for the datamodel and in the emitted search call.
   */
  private static final String DSL = "MtdSearch";

  protected final DPropertyString script = new DPropertyString(this, "script", 2097154);
  protected final DDatamodel datamodel = new DDatamodel(this, DSL, DParameters.Kind.Server);
  protected final DSearchRoot root = new DSearchRoot(this, "root", this, 2);
  protected final DSearchUnions unions = new DSearchUnions(this, "unions");
  protected final DSearchOracleOptions oracleOptions = new DSearchOracleOptions(this, "oracleOptions", 2);
}
