/*
 * Label style that adds nothing; it carries exactly the padding node's properties.
 */
package inform.agent.mtd.obj.formstyle;

import inform.agent.mtd.obj.DProperty;

public class DLabelStyleNode extends DPaddingsStyleNode
{

	public DLabelStyleNode(DProperty object, int classId, int propOptions)
	{
		super(object, classId, propOptions);
	}
}
