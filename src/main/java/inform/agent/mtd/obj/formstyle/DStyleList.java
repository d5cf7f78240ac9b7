/*
 * Holds style nodes; it writes each node that produces content as a class-id tag followed by that
 * content, and copies another list by rebuilding each of its nodes with the same concrete class.
 */
package inform.agent.mtd.obj.formstyle;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;

import java.io.IOException;

public class DStyleList extends DArray
{
	public DStyleList(DProperty object, String name)
	{
		super(object, name, 2);
	}
	
	public void storeTaggedContent(TaggedWriter out) throws IOException
	{
        for(DProperty prop : properties)
        {
	        if (!checkAssignType(prop, DStyleNode.class))
	        	continue;
	        DStyleNode node = (DStyleNode) prop;
			// Each node is written to its own buffer first, so a node that produces nothing can be
			// dropped before its class id is written.
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			TaggedWriter data_out = new TaggedWriter(data);
			node.storeTaggedContent(data_out);
			data_out.flush();
			if (data.size() == 0)
				continue;			
			// The id comes before the raw data, so each node appears as tag 1 followed by tag 202.
			out.putInt32(1, node.getStyleClassId());
			out.putRaw(202, data);
        }
	}
	
	protected void doAssign(DItem source)
	{
		if (!checkAssignType(source, getClass()))
			return;
    	DStyleList source_list = (DStyleList) source; 
        for(DProperty s_prop : source_list.properties)
        {
	        if (!checkAssignType(s_prop, DStyleNode.class))
	        	continue;
	        DStyleNode s_node = (DStyleNode) s_prop;
	        DStyleNode node;
	        try
	        {
	        	// Reflection keeps the source node's concrete subclass, with this list passed as
	        	// the first constructor argument.
	        	node = s_node.getClass().getDeclaredConstructor(DProperty.class, int.class, int.class).newInstance(this, s_node.getStyleClassId(), 32);
	        }
	        catch (ReflectiveOperationException e)
	        {
	        	// A subclass without this constructor ends the copy with an unchecked exception.
	        	throw new IllegalStateException(e);
	        }
	        node.assign(s_node);
	        // Copies are appended, so any nodes already in this list stay in place.
	        properties.add(node);
        }		
	}
}
