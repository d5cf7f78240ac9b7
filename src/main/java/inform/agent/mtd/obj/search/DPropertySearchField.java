package inform.agent.mtd.obj.search;

import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyInt;

/*
 * Id of a field of a search entry (fixed, or chosen by an entry property) or of a search parameter.
 */
public class DPropertySearchField extends DPropertyInt {

    public enum Kind {
        Field,
        Parameter
    }

    public DPropertySearchField(DProperty object, String name, int propOptions, DSearchEntry entry) {
        this(object, name, propOptions, Kind.Field, entry, null);
    }

    public DPropertySearchField(DProperty object, String name, int propOptions, DPropertySearchEntry entryProperty) {
        this(object, name, propOptions, Kind.Field, null, entryProperty);
    }

    public DPropertySearchField(DProperty object, String name, int propOptions, Kind kind) {
        this(object, name, propOptions, kind, null, null);
    }

    private DPropertySearchField(DProperty object, String name, int propOptions, Kind kind, DSearchEntry entry,
            DPropertySearchEntry entryProperty) {
        super(object, name, propOptions);
        this.kind = kind;
        this.entry = entry;
        this.entryProperty = entryProperty;
    }

    /*
     * The reference is set: a parameter or field id, and for a field chosen with an entry property, the entry too.
     */
    public boolean isValid() {
        return value != 0 && (entryProperty == null || entryProperty.getValue() != 0);
    }

    @Override
    public int storeSpec(int textOptions, StringBuilder out, int level, boolean needComma) {
        addComma(textContentAddPropName(textOptions, out, level, this.name,
                kind == Kind.Parameter ? "parameterId" : "fieldId"), needComma);
        return 1;
    }

    protected final Kind kind;
    /** The entry of the field when it is fixed, null otherwise. */
    protected final DSearchEntry entry;
    protected final DPropertySearchEntry entryProperty;
}
