/*
 * A non-visual component that marks its type object as not storable right after construction.
 */
package inform.agent.mtd.obj;

public class UnimplementedComponent
extends NonVisualComponent
{
    public UnimplementedComponent(int type, int id, int options, String dslLib)
    {
        super(type, id, options, dslLib);
        this.type.setStorable(false);
    }
}
