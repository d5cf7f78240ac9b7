package inform.agent.mtd.obj.search;

import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;

/**
 * Объект, содержащий элементы (таблицы, поиски) запроса: поиск элемента по идентификатору.
 */
public class DSearchEntryContainer extends DObject {
  public DSearchEntryContainer(DProperty object, String name, int propOptions) {
    super(object, name, propOptions);
  }

  /**
   * Найти элемент по идентификатору среди вложенных свойств (кроме вложенных контейнеров).
   */
  public DSearchEntry findEntry(int id) {
    return findEntry(this, id);
  }

  private static DSearchEntry findEntry(DProperty parent, int id) {
    for (DProperty prop : parent.getProperties()) {
      if (prop instanceof DSearchEntry && ((DSearchEntry)prop).id.getValue() == id)
        return (DSearchEntry)prop;
      if (!(prop instanceof DSearchEntryContainer)) {
        DSearchEntry entry = findEntry(prop, id);
        if (entry != null)
          return entry;
      }
    }
    return null;
  }
}
