package inform.agent.mtd.obj;

import inform.adt.DateTime;

/*
 * Date and time as a DateTime double (days since 1899-12-30), printed with the date as a comment.
 */
public class DPropertyDateTime extends DPropertyDouble {

    public DPropertyDateTime(DProperty object, String name, int propOptions) {
        super(object, name, propOptions);
    }

    @Override
    public int storeSpec(int textOptions, StringBuilder out, int level, boolean needComma) {
        addComma(textContentAddPropName(textOptions, out, level, this.name, "dateTime"), needComma);
        return 1;
    }

    @Override
    protected String getComment() {
        return value != 0.0 ? DateTime.toText(value) : null;
    }
}
