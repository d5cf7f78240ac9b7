package inform.agent.mtd.obj.search;

import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;

/**
 * Объект, поля которого относятся к заданному элементу (таблице) поиска.
 */
public class DSearchEntryHolder extends DObject {
  public DSearchEntryHolder(DProperty object, String name, int propOptions, DSearchEntry entry) {
    super(object, name, propOptions);
    this.entry = entry;
  }


  protected final DSearchEntry entry;
}
