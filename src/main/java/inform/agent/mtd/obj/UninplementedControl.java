package inform.agent.mtd.obj;

/**
 * A form control of a kind this model does not describe: its content is kept as read.
 */
public class UninplementedControl extends DFormControl
{
    public UninplementedControl(int type, int id, int left, int top, int right, int bottom, int options)
    {
        super(type, id, left, top, right, bottom, options);
        this.type.setStorable(false);
    }
}
