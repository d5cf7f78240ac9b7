/*
 * Stores one returned field of a search root. The field id is always written as tag 1, and the
 * aggregate function goes under tag 2 through the conditional storeTaggedContentIf. The
 * expression's tags follow.
 */
package inform.agent.mtd.obj.search;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DPropertyDouble;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;

import java.io.IOException;

/**
 * Возвращаемое поле корня поиска: поле корневой таблицы, его агрегатная функция и выражение.
 */
public class DSearchRootField extends DObject {
  public DSearchRootField(DSearchRootFields object) {
    super(object, null, 288);
  }

  @Override
  public void storeTaggedContent(TaggedWriter out) throws IOException {
    fieldId.storeTaggedContentAs(1, out);
    aggregativeFunction.storeTaggedContentIf(2, out);
    // The expression writes its tags directly into this record, not into a nested stream.
    expression.storeTaggedContent(out);
  }


  protected final DPropertyInt fieldId = new DPropertyInt(this, "fieldId", 32768);
  // корневая таблица поиска, к которой относится поле
  protected final DPropertyDouble tableId = new DPropertyDouble(this, "tableId", 14);
  protected final DPropertyEnum aggregativeFunction = new DPropertyEnum(this, "aggregativeFunction", 8421378, DSearch.FUNCTION_NAMES);
  protected final DSearchFieldExpression expression = new DSearchFieldExpression(this, "expression");
}
