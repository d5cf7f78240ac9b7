package inform.agent.mtd.obj.table;

import inform.adt.taggedio.TaggedReader;
import inform.agent.mtd.obj.DObject;

import java.io.IOException;

/**
 * Содержимое узла таблицы.
 * Теги описания таблицы хранятся как есть (их разбор - в TableDescriptor).
 */
public class DTable extends DObject {

  public DTable() {
    super(null, null);
  }

  @Override
  public void loadTaggedContent(TaggedReader in) throws IOException {
    while (in.next())
      addUnhandled().loadTaggedContent(in);
  }

  @Override
  public int storeTextContent(int options, StringBuilder out, int level, boolean needComma) {
    options = 0;
    addNewLineIfNeed(options, out).append(BEGIN_SECTION_PREFIX).append(SECTION_TABLE_PROPS).append(BEGIN_SECTION_SUFFIX);
    StringBuilder props = new StringBuilder();
    int counter = storeTextContentProperties(options, props, level + 1);
    out.append("const ").append("table").append(" = ").append("MtdTable.table");
    if (counter != 0) {
      out.append("\n(").append('{').append(props);
      addNewLineIfNeed(options, out).append("});");
    }
    else
      out.append("();");
    addNewLineIfNeed(options, out).append(END_SECTION_PREFIX).append(SECTION_TABLE_PROPS).append(END_SECTION_SUFFIX);
    return 100;
  }
}
