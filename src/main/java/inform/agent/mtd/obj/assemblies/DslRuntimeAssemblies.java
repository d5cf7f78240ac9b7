/*
 * Runs the script's assemblies region and turns the `assemblies` JavaScript object it defines into
 * a string-array property. `evaluateContent` passes `evaluateRegions` a callback that captures
 * that object, then builds the array from it. The result is exposed only as an object through
 * `getObjectContent`, and the binary content is always empty.
 */
package inform.agent.mtd.obj.assemblies;

import inform.agent.ServerSideHost;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyStringArray;
import inform.agent.mtd.obj.DslRuntime;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.Task;
import inform.common.Empty;

import java.util.ArrayList;

public class DslRuntimeAssemblies extends DslRuntime
{

protected void evaluateContent() throws Exception
{
	ArrayList<DProperty> publicIds = new ArrayList<>();

	evaluateRegions(
		"ASSEMBLIES",
		"\u0421\u043f\u0438\u0441\u043e\u043a \u0441\u0431\u043e\u0440\u043e\u043a",
		"ASSEMBLIES",
		publicIds,
		() -> jsAssemblies = getJavaScriptObject("assemblies")
	);

	// The array is created even when the script defined no `assemblies` object, so after
	// evaluation `getObjectContent` returns an empty array rather than null.
	assemblies = new DPropertyStringArray(null, null);
	if(jsAssemblies != null) assemblies.loadScriptValue(jsAssemblies);	
}

protected byte[] getContent() throws Exception
{
	return Empty.byteArray;
}

protected DItem getObjectContent()
{
	return assemblies;
}

///////////////////////////////////////////////////////////////////////////////////////////////

public DslRuntimeAssemblies(SSContext parentContext, 
	 				   Task parentTask, ServerSideHost ssHost,
					   double nodeId, int nodeType, String nodeName, String dslContent)
{
	super(parentContext, parentTask, ssHost, nodeId, nodeType, nodeName, dslContent);
}

private DPropertyStringArray assemblies = null;
private Object jsAssemblies = null; //карта для сборок
}
