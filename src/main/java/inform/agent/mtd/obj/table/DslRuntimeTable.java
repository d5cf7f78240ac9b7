package inform.agent.mtd.obj.table;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ServerSideHost;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DslRuntime;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.Task;
import inform.agent.scripts.dsl.MtdDslLibrary;

import java.util.ArrayList;

import static inform.agent.mtd.obj.DItem.*;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Исполнитель DSL таблицы: секция TABLE PROPS вычисляется с библиотекой MtdTable.
 */
public class DslRuntimeTable extends DslRuntime {

	/**
	 * Библиотека MtdTable: table() создает описание таблицы.
	 */
	public static class MtdTableLibrary extends MtdDslLibrary {
		MtdTableLibrary(Scriptable scope) {
			setParentScope(scope);
		}

		@Override
		public String getClassName() {
			return "MtdTable";
		}

		@FunctionTag(name = "table")
		public static Object create_table(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
			return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DTable());
		}
	}

	public DslRuntimeTable(SSContext parentContext, Task parentTask, ServerSideHost ssHost, double nodeId, int nodeType, String nodeName, String dslContent) {
		super(parentContext, parentTask, ssHost, nodeId, nodeType, nodeName, dslContent);
	}

	@Override
	protected void evaluateContent() throws Exception {
		DTable result = new DTable();
		evaluateRegions(SECTION_TABLE_PROPS, TITLE_TABLE_PROPS, SECTION_TABLE_PROPS, new ArrayList<DProperty>(),
				() -> jsTable = getJavaScriptObject("table"));
		if (jsTable instanceof DTable)
			result.assign((DTable) jsTable);
		table = result;
	}

	@Override
	protected DItem getObjectContent() {
		return table;
	}

	@Override
	protected byte[] getContent() throws Exception {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		if (table != null) {
			TaggedWriter out = new TaggedWriter(data);
			table.storeTaggedContent(out);
			out.flush();
		}
		return data.toByteArray();
	}

	@Override
	protected void createTopLevelScope() {
		super.createTopLevelScope();
		mtdTable = new MtdTableLibrary(topLevelScope);
		ScriptableObject.putConstProperty(topLevelScope, mtdTable.getClassName(), mtdTable);
	}

	@Override
	protected void closeTopLevelScope() {
		super.closeTopLevelScope();
		mtdTable = null;
	}

	@Override
	public String getClassName() {
		return "DslRuntimeTable";
	}

	private DTable table = null;
	private Object jsTable = null;

	private MtdTableLibrary mtdTable = null;
}
