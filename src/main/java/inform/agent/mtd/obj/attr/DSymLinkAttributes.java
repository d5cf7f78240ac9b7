/*
 * Attributes for symbolic-link nodes, adding the referenced node (tag 24) and a show-children flag
 * (tag 17). Other tags fall back to the base class, and on store the base tags are written first.
 */
package inform.agent.mtd.obj.attr;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyMetadataNode;

import java.io.IOException;

public class DSymLinkAttributes extends DAttributes
{
@Override
protected void loadTag(TaggedReader in) throws IOException
{
	switch(in.getCurrentTag())
	{
		case 24:
			refNode.loadTaggedContent(in);
			break;
			
		case 17:
			showChildren.loadTaggedContent(in);
			break;
			
		default:
			super.loadTag(in);	
	}
}
	
@Override
public void storeTaggedContent(TaggedWriter out) throws IOException
{
	super.storeTaggedContent(out);
	refNode.storeTaggedContentAs(24, out);
	showChildren.storeTaggedContentAs(17, out);
}

///////////////////////////////////////////////////////////////////////////////////////////////

public final DPropertyMetadataNode refNode = 
	new DPropertyMetadataNode(this, "refNode", 2
			);

public final DPropertyBool showChildren = 
	new DPropertyBool(this,
			"showChildren", 4098, false
			);	
}
