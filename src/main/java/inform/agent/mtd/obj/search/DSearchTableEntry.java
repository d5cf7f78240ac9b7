/*
 * A search entry whose kind is Table until setUnionRoot switches it to Query; entryKind reports
 * the typeId of the current kind.
 */
package inform.agent.mtd.obj.search;

import inform.agent.db.sql.engine.SearchEntry;
import inform.agent.mtd.obj.DProperty;

public class DSearchTableEntry extends DSearchEntry {

    public DSearchTableEntry(DProperty object, String name) {
        super(object, name);
    }

    public void setUnionRoot() {
        entryKind = SearchEntry.Kind.Query;
    }
    @Override
    public int entryKind() {
        return entryKind.typeId;
    }

    private SearchEntry.Kind entryKind = SearchEntry.Kind.Table;

}
