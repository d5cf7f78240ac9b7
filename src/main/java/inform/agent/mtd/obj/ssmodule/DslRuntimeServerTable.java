/*
 * Runs the DSL text of a computed table and builds a DServerTable from it, reading the region
 * names and constants that DServerTable.storeTextContent writes. Parameters, components and the
 * serverTable properties are evaluated in that order. Each lambda stores a script object that the
 * next create call consumes, and the script region is kept as plain text. getContent serializes
 * the table to tagged bytes, and the top-level scope carries a read-only MtdServerModuleLibrary
 * object.
 */
package inform.agent.mtd.obj.ssmodule;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ServerSideHost;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DslRuntime;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.Task;
import inform.agent.scripts.dsl.MtdServerModuleLibrary;

import java.util.ArrayList;

import org.mozilla.javascript.ScriptableObject;

/**
 * Исполнитель для DSL расчетной таблицы
 */
public class DslRuntimeServerTable extends DslRuntime {

	public DslRuntimeServerTable(SSContext parentContext, Task parentTask, ServerSideHost ssHost, double nodeId, int nodeType, String nodeName, String dslContent) {
		super(parentContext, parentTask, ssHost, nodeId, nodeType, nodeName, dslContent);
	}

	@Override
	protected void evaluateContent() throws Exception {
		// A new table is built on each evaluation, replacing any earlier one.
		serverTable = new DServerTable();
		
		// One list is shared by all three region evaluations and the create calls after them.
		ArrayList<DProperty> componentIds = new ArrayList<DProperty>();
		
		// параметры
		evaluateRegions("SERVER PARAMETERS", "\u041f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u044b", "SERVER PARAMETERS", componentIds,
				() -> jsParameters = getJavaScriptObject("parameters"));
		// Must follow evaluateRegions, since jsParameters is set only by the lambda passed to it.
		serverTable.createParametersJavaScriptObject(jsParameters, componentIds);
		
		// названные компоненты
		evaluateRegions("SERVER COMPONENTS", "\u041a\u043e\u043c\u043f\u043e\u043d\u0435\u043d\u0442\u044b", "SERVER COMPONENTS", componentIds,
				() -> jsComponents = getJavaScriptObject("components"));
		serverTable.createComponentsJavaScriptObjects(jsComponents, componentIds);
		
		// уникальные свойства расчетной таблицы
		evaluateRegions("SERVERTABLE PROPS",
				"\u0421\u0432\u043e\u0439\u0441\u0442\u0432\u0430 \u0440\u0430\u0441\u0447\u0435\u0442\u043d\u043e\u0439 \u0442\u0430\u0431\u043b\u0438\u0446\u044b",
				"SERVERTABLE PROPS", componentIds,
				() -> jsProps = getJavaScriptObject("serverTable"));
		// The script region is taken from dslContent as raw text, using the base class's offsets,
		// and is not evaluated.
		String script = extractRegions(dslContent, "SERVER SCRIPT", "SERVER SCRIPT", offsets); // просто скрипт, а не свойство
		serverTable.createPropsJavaScriptObjects(jsProps, script);
	}

	@Override
	protected DItem getObjectContent() {
		return serverTable;
	}
	
	@Override
	protected byte[] getContent() throws Exception { 
		ByteArrayOutputStream data = new ByteArrayOutputStream(); 
		// Before evaluateContent has built a table, the result is an empty byte array.
		if (serverTable != null) {
			TaggedWriter out = new TaggedWriter(data);
			serverTable.storeTaggedContent(out);
			out.flush();
		}
        return data.toByteArray();
	}

	@Override
	protected void createTopLevelScope() {
		super.createTopLevelScope();

		mtdServer = new MtdServerModuleLibrary(topLevelScope);
    	// Registered as a constant under the library's class name, so scripts cannot reassign it.
    	ScriptableObject.putConstProperty(topLevelScope, mtdServer.getClassName(),  mtdServer);
	}
	
	@Override
	protected void closeTopLevelScope() {
		super.closeTopLevelScope();		
		// The library reference is dropped once the scope is closed.
		mtdServer = null;
	}
	
	@Override
	public String getClassName() {
		return "DslRuntimeServerTable";
	}

	DServerTable serverTable = null;
	Object jsParameters = null;
	Object jsProps = null;
	Object jsComponents = null;

	// Библиотека MtdServer для расчетной таблицы
	private MtdServerModuleLibrary mtdServer = null;
}
