/*
 * Groups three string options (indexCaching, indexCostAdj, hint) and a list of leading search
 * entries. storeTaggedContent writes the strings under tags 1 to 3, then each leading entry under
 * tag 4. isDefault reports default when no storable property differs from its default.
 */
package inform.agent.mtd.obj.search;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyString;

import java.io.IOException;

public class DSearchOracleOptions extends DObject {

    public DSearchOracleOptions(DProperty object, String name, int propOptions) {
        super(object, name, propOptions);
    }

    @Override
    public boolean isDefault() {
        for (DProperty p : properties) {
            if (!p.isDefault() && (p.isStorable())) {
                return false;
            }
        }
        return true;
    }

    /**
     * List of search entries; each tagged read appends exactly one entry.
     */
    public static class DLeading extends DArray {
        final DSearchOracleOptions options;

        public DLeading(DSearchOracleOptions object, String name, int propOptions) {
            super(object, name, propOptions);
            options = object;
        }

        @Override
        public void loadTaggedContent(TaggedReader in) throws IOException {
            // Reads a single entry per call and appends it to the list.
            DPropertySearchEntry item = new DPropertySearchEntry(this, null, 32);
            item.loadTaggedContent(in);
            properties.add(item);
        }

        @Override
        public DProperty loadScriptArrayItem(Object obj) {
            DPropertySearchEntry entry = new DPropertySearchEntry(this, null, 32);
            entry.loadScriptArrayItem(obj);
            return entry;
        }

        @Override
        protected void doAssign(DItem source) {
            if (checkAssignType(source, getClass())) {
                for (DProperty sourceProperty : ((DLeading) source).properties) {
                    // Source items that are not search entries are skipped.
                    if (checkAssignType(sourceProperty, DPropertySearchEntry.class)) {
                        DPropertySearchEntry sourceItem = (DPropertySearchEntry)sourceProperty;
                        DPropertySearchEntry item = new DPropertySearchEntry(this, null, 32);
                        item.assign(sourceItem);
                        properties.add(item);
                    }
                }
            }
        }

        @Override
        public void storeTaggedContent(TaggedWriter out) throws IOException {
            // Every entry is written under tag 4, one tag per entry.
            for (DProperty p : properties) {
                p.storeTaggedContentAs(4, out);
            }
        }
    }
    
    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        indexCaching.storeTaggedContentAs(1, out);
        indexCostAdj.storeTaggedContentAs(2, out);
        hint.storeTaggedContentAs(3, out);
        // Leading entries come last, after tags 1 to 3.
        leading.storeTaggedContent(out);
    }

    protected final DPropertyString indexCaching = new DPropertyString(this, "indexCaching", 2097154);
    protected final DPropertyString indexCostAdj = new DPropertyString(this, "indexCostAdj", 2097154);
    protected final DPropertyString hint = new DPropertyString(this, "hint", 2097154);
    protected final DLeading leading = new DLeading(this, "leading", 2);
}
