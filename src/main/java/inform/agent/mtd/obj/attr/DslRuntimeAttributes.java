/*
 * Runs the script's node-attributes region, captures the `attributes` JavaScript object and loads
 * it into an attribute set. `getContent` serializes that set to tagged binary, and
 * `getObjectContent` returns the set itself. Both depend on `evaluateContent` having run first.
 */
package inform.agent.mtd.obj.attr;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ServerSideHost;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DslRuntime;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.Task;

import java.util.ArrayList;

public class DslRuntimeAttributes extends DslRuntime
{
//------------------------------------------------------------------------------------------------

protected void evaluateContent() throws Exception
{
	ArrayList<DProperty> props = new ArrayList<>();
	
	evaluateRegions("NODE ATTRIBUTES", "\u0410\u0442\u0440\u0438\u0431\u0443\u0442\u044b \u0443\u0437\u043b\u0430", "NODE ATTRIBUTES", props,
		() -> jsAttributes = getJavaScriptObject("attributes")
	);
	
	// Node type 2 is a symbolic link and gets the link-specific attribute set. Every other type
	// gets the basic set with ACLs.
	attributes = nodeType != 2 ? new DBasicAttributes() : new DSymLinkAttributes(); //2 - символическая ссылка
	attributes.loadScriptValue(jsAttributes);
}

protected byte[] getContent() throws Exception
{
	ByteArrayOutputStream data = new ByteArrayOutputStream();
	// Before evaluation the attributes are null, and an empty byte array is returned.
	if(attributes != null)
	{
		TaggedWriter out = new TaggedWriter(data);
		attributes.storeTaggedContent(out);
		// The writer is flushed before the buffer's bytes are read.
		out.flush();
	}
	return data.toByteArray();
}

protected DItem getObjectContent()
{
	return attributes;
}


///////////////////////////////////////////////////////////////////////////////////////////////

public DslRuntimeAttributes(SSContext parentContext, 
						   Task parentTask, ServerSideHost ssHost,
							    double nodeId, int nodeType, String nodeName, String dslContent)
{
	super(parentContext, parentTask, ssHost, nodeId, nodeType, nodeName, dslContent);
}

private DAttributes attributes = null;
private Object jsAttributes = null; //карта для атрибутов
}
