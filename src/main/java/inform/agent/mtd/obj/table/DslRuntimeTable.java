/*
 * Evaluates a table's DSL text in a script scope that exposes the MtdTable library, then builds
 * one DTable from what the script produced. createTopLevelScope installs the library as a constant
 * global before evaluation, and closeTopLevelScope drops it afterwards. evaluateContent runs the
 * fields, indexes and properties sections in that order, and each section's callback captures a
 * named script object into a field. The captured table object supplies the table attributes, and
 * the captured fields and indexes become its items. getObjectContent returns the resulting table,
 * and getContent returns it as tagged bytes.
 */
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
 * Исполнитель DSL таблицы: секции TABLE FIELDS, TABLE INDEXES и TABLE PROPS вычисляются с библиотекой MtdTable.
 */
public class DslRuntimeTable extends DslRuntime {

	/**
	 * Библиотека MtdTable: table(), field() и index() создают описание таблицы, ее поля и индексы.
	 */
	public static class MtdTableLibrary extends MtdDslLibrary {
		/**
		 * Attaching the runtime's top-level scope as parent lets name lookups made from this
		 * object fall back to that scope.
		 */
		MtdTableLibrary(Scriptable scope) {
			setParentScope(scope);
		}

		@Override
		public String getClassName() {
			// The global name under which createTopLevelScope registers the library, so scripts
			// reach it by this name.
			return "MtdTable";
		}

		@FunctionTag(name = "table")
		public static Object create_table(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
			// The optional first argument is passed on with a fresh DTable, and a call with no
			// arguments passes null instead of failing on args[0]; field() and index() below
			// handle their argument the same way.
			return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DTable());
		}

		@FunctionTag(name = "field")
		public static Object create_field(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
			return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DTable.Field(null));
		}

		@FunctionTag(name = "index")
		public static Object create_index(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
			return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DTable.Index(null));
		}
	}

	public DslRuntimeTable(SSContext parentContext, Task parentTask, ServerSideHost ssHost, double nodeId, int nodeType, String nodeName, String dslContent) {
		super(parentContext, parentTask, ssHost, nodeId, nodeType, nodeName, dslContent);
	}

	@Override
	protected void evaluateContent() throws Exception {
		// A new DTable is built on every evaluation, and the same publicIds list is handed to all
		// three section passes.
		DTable result = new DTable();
		ArrayList<DProperty> publicIds = new ArrayList<>();
		// Each lambda stores the object that the script left under the matching DTable name
		// constant into the corresponding field.
		evaluateRegions(SECTION_TABLE_FIELDS, TITLE_TABLE_FIELDS, SECTION_TABLE_FIELDS, publicIds,
				() -> jsFields = getJavaScriptObject(DTable.JS_FIELDS));
		evaluateRegions(SECTION_TABLE_INDEXES, TITLE_TABLE_INDEXES, SECTION_TABLE_INDEXES, publicIds,
				() -> jsIndexes = getJavaScriptObject(DTable.JS_INDEXES));
		evaluateRegions(SECTION_TABLE_PROPS, TITLE_TABLE_PROPS, SECTION_TABLE_PROPS, publicIds,
				() -> jsTable = getJavaScriptObject(DTable.JS_TABLE));
		// Table attributes are copied only when the props section produced a DTable; any other
		// value, including null, leaves the new table as constructed.
		if (jsTable instanceof DTable)
			result.assign((DTable) jsTable);
		// Fields and indexes are handed over as raw script objects, whatever they hold, including
		// null.
		result.setItems(jsFields, jsIndexes);
		// The table is assigned only after it is fully assembled, so an exception in any step
		// above leaves the previous table in place.
		table = result;
	}

	@Override
	protected DItem getObjectContent() {
		return table;
	}

	@Override
	protected byte[] getContent() throws Exception {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// With no evaluated table the content is an empty byte array rather than null.
		if (table != null) {
			TaggedWriter out = new TaggedWriter(data);
			table.storeTaggedContent(out);
			// Flushing pushes buffered tagged output into data before its bytes are taken.
			out.flush();
		}
		return data.toByteArray();
	}

	@Override
	protected void createTopLevelScope() {
		super.createTopLevelScope();
		mtdTable = new MtdTableLibrary(topLevelScope);
		// Binding the library as a constant property makes the MtdTable name read-only for
		// scripts.
		ScriptableObject.putConstProperty(topLevelScope, mtdTable.getClassName(), mtdTable);
	}

	@Override
	protected void closeTopLevelScope() {
		super.closeTopLevelScope();
		// The library is released with the scope, and createTopLevelScope builds a new one each
		// time.
		mtdTable = null;
	}

	@Override
	public String getClassName() {
		return "DslRuntimeTable";
	}

	/**
	 * Result of the last evaluateContent that reached its end; null until then.
	 */
	private DTable table = null;
	/**
	 * Script objects captured by the section callbacks in evaluateContent.
	 */
	private Object jsTable = null;
	private Object jsFields = null;
	private Object jsIndexes = null;

	private MtdTableLibrary mtdTable = null;
}
