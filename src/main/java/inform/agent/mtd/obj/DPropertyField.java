package inform.agent.mtd.obj;

/*
 * Id of a field of the datasource chosen by another property; the DSL comment names that datasource.
 */
public class DPropertyField extends DPropertyInt {

    public DPropertyField(DProperty object, String name, int propOptions, DPropertyDatasource datasource) {
        super(object, name, propOptions);
        this.datasource = datasource;
    }

    @Override
    public int storeSpec(int textOptions, StringBuilder out, int level, boolean needComma) {
        addComma(textContentAddPropName(textOptions, out, level, this.name, "fieldId"), needComma);
        return 1;
    }

    @Override
    protected String getComment() {
        return datasource == null ? null : datasource.getComment();
    }

    protected final DPropertyDatasource datasource;
}
