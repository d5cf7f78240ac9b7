package inform.agent.mtd.obj;

/*
 * Actual point of a periodic datasource: how the date of the data is given (bindType, the
 * PERIODIC_BIND_TYPE_* values), the date itself or the id of the parameter holding it.
 * Its owner reads and writes its tags.
 */
public class DActualPoint extends DObject {

    public DActualPoint(DProperty object, String name) {
        super(object, name, PO_IF);
    }

    private static final String[] BIND_TYPE_NAMES = { "default", "link", "value", "parameter" };

    protected final DPropertyEnum bindType = new DPropertyEnum(this, "bindType", 32770, BIND_TYPE_NAMES);
    protected final DPropertyDouble date = new DPropertyDouble(this, "date", PO_IF);
    protected final DPropertyInt fieldId = new DPropertyInt(this, "fieldId", 32770);
}
