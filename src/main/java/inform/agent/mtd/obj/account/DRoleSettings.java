/*
 * Role settings object whose tagged output carries only the solution code, written under tag 39.
 * dataType, groups, activeDirectory and userLocked are declared as child properties with the
 * defaults shown, but storeTaggedContent writes none of them.
 */
package inform.agent.mtd.obj.account;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyString;
import inform.agent.mtd.obj.DPropertyValues;

import java.io.IOException;

public class DRoleSettings extends DObject {

	public DRoleSettings(DProperty parent, String label) {
		super(parent, label);
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException {
		solutionCode.storeTaggedContentAs(39, out);
	}

	protected final DPropertyEnum 	dataType		= new DPropertyEnum	 (this, "dataType"		, 4, 2, DATA_TYPE_VALUES, DATA_TYPE_NAMES);
	/**
	 * The element type of the groups values is taken from the dataType property.
	 */
	protected final DPropertyValues	groups			= new DPropertyValues(this, "groups"		, dataType);
	protected final DPropertyBool	activeDirectory	= new DPropertyBool  (this, "activeDirectory"	, 2, false);
	protected final DPropertyBool	userLocked		= new DPropertyBool  (this, "userLocked"	, 2, false);
	protected final DPropertyString	solutionCode	= new DPropertyString(this, "solutionCode"	, 2097154);
}
