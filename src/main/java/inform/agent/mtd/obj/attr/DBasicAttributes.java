/*
 * Attributes for ordinary nodes: the base tags plus own and children ACLs, their inheritance
 * flags, and a filter of node types allowed as new children. Both flags start as true, and each
 * ACL's storing is tied to its flag.
 */
package inform.agent.mtd.obj.attr;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DAccessRights;
import inform.agent.mtd.obj.DNodeTypeFilter;
import inform.agent.mtd.obj.DPropertyBool;

import java.io.IOException;

public class DBasicAttributes extends DAttributes
{
public DBasicAttributes()
{
	inheritedACL.setValue(true);
	inheritedChildrenACL.setValue(true);
	acl.setStorableBy(inheritedACL, false);
	childrenACL.setStorableBy(inheritedChildrenACL, false);
}

protected void loadTag(TaggedReader in) throws IOException
{
	switch(in.getCurrentTag())
	{
	case 2:
		acl.loadTaggedContent(in);
		// An explicit ACL tag marks the list as not inherited. A tag 18 read later still overrides
		// this flag, so tag order affects the result.
		inheritedACL.setValue(false);
		break;
		
	case 18:
		inheritedACL.loadTaggedContent(in);
		break;
	
	case 37:
		childrenACL.loadTaggedContent(in);
		// Same rule as tag 2, applied to the children ACL and tag 38.
		inheritedChildrenACL.setValue(false);
		break;
		
	case 38:
		inheritedChildrenACL.loadTaggedContent(in);
		break;
		
	case 36:
		// The packed bit set is expanded into an int array of node types.
		allowedTypesOfNewNodes.setValue(LittleEndian.packedBitsToIntArray(in.getRaw()));
		break;
	default:
		super.loadTag(in);
	}
}

public void storeTaggedContent(TaggedWriter out) throws IOException
{
	// Base tags are written first, then the ACL tags, then the node-type filter as bits.
	super.storeTaggedContent(out);
	
	acl.storeTaggedContentAs(2, out);
	inheritedACL.storeTaggedContentAs(18, out);
	
	childrenACL.storeTaggedContentAs(37, out);
	inheritedChildrenACL.storeTaggedContentAs(38, out);
	
    allowedTypesOfNewNodes.storeAsBits(36, out);
}

///////////////////////////////////////////////////////////////////////////////////////////////

public final DAccessRights acl =
	new DAccessRights(this,
			"acl", 2
			);
		
public final DPropertyBool inheritedACL =
	new DPropertyBool(this,
			"inheritedACL", 4, false
			);

public final DAccessRights childrenACL =
	new DAccessRights(this, 
			"childrenACL", 2
			);

public final DPropertyBool inheritedChildrenACL =
	new DPropertyBool(this,
			"inheritedChildrenACL", 4, false
			);

public final DNodeTypeFilter allowedTypesOfNewNodes = 
	new DNodeTypeFilter(this,
			"allowedTypesOfNewNodes"
			);
}
