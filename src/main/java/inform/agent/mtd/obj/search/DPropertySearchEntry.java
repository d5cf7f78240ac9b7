package inform.agent.mtd.obj.search;

import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyInt;

/*
 * Id of an entry (table, datasource...) of the search.
 */
public class DPropertySearchEntry extends DPropertyInt {

    public DPropertySearchEntry(DProperty object, String name, int propOptions) {
        super(object, name, propOptions);
    }

    // as an array item the script value is the entry id itself
    @Override
    public DProperty loadScriptArrayItem(Object item) {
        loadScriptValue(item);
        return this;
    }

    @Override
    public int storeSpec(int textOptions, StringBuilder out, int level, boolean needComma) {
        addComma(textContentAddPropName(textOptions, out, level, this.name, "entryId"), needComma);
        return 1;
    }
}
