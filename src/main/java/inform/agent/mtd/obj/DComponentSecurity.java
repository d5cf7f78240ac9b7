/*
 * Adds nothing to UnimplementedComponent; the constructor passes its four arguments straight
 * through.
 */
package inform.agent.mtd.obj;

public class DComponentSecurity extends UnimplementedComponent
{
	public DComponentSecurity(final int typeID, final int componnetID, final int options, final String dslLib)
	{
		super(typeID, componnetID, options, dslLib);
	}


}
