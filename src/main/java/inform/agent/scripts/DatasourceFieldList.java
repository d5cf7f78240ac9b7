/*
 * Indexes script fields twice, by descriptor id and by upper-cased ident, so name lookups ignore
 * case; put writes both maps, and a later field with the same id or name replaces the earlier one
 * in that map.
 */
package inform.agent.scripts;

import java.util.HashMap;

/**
 * Поля источника данных по идентификатору и по имени (имя без учета регистра).
 */
public class DatasourceFieldList
{
    private final HashMap<Integer, DatasourceField> byId = new HashMap<>();
    private final HashMap<String, DatasourceField> byName = new HashMap<>();

    public void put(DatasourceField field)
    {
        byId.put(field.getDescriptor().getId(), field);
        byName.put(key(field.getDescriptor().getIdent()), field);
    }

    public DatasourceField get(int fieldId)
    {
        return byId.get(fieldId);
    }

    public DatasourceField get(String name)
    {
        // A null name yields null here (and false in contains) instead of failing inside key.
        return name == null ? null : byName.get(key(name));
    }

    public boolean contains(String name)
    {
        return name != null && byName.containsKey(key(name));
    }

    private static String key(String name)
    {
        return name.toUpperCase();
    }
}
