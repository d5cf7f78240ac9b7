/*
 * An integer property that holds a control id. It differs from DPropertyInt only in the type name
 * "controlId" printed in the spec.
 */
package inform.agent.mtd.obj;

/*
 * Reference to a form control by its id.
 */
public class DPropertyControl extends DPropertyInt {

    public DPropertyControl(DProperty object, String name, int propOptions) {
        super(object, name, propOptions);
    }

    @Override
    public int storeSpec(int textOptions, StringBuilder out, int level, boolean needComma) {
        addComma(textContentAddPropName(textOptions, out, level, this.name, "controlId"), needComma);
        return 1;
    }
}
