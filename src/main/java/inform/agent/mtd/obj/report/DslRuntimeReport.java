/*
 * Evaluates a report DSL text into one DReport and serializes it. createTopLevelScope installs the
 * report library as a constant in the script scope. evaluateContent then runs the datamodel,
 * COMPONENTS, CONTROLS and REPORT sections in that order, and each section's callback saves its
 * script object in a field. Those objects are merged into a single DReport, which getObjectContent
 * and getContent expose. closeTopLevelScope releases the library again.
 */
package inform.agent.mtd.obj.report;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ServerSideHost;
import inform.agent.mtd.obj.DDatamodel;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyString;
import inform.agent.mtd.obj.DslRuntime;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.Task;
import inform.agent.scripts.dsl.MtdModuleLibrary;

import java.util.ArrayList;

import static inform.agent.mtd.obj.DItem.*;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Исполнитель DSL отчета: секции PARAMETERS, DATAMODEL, COMPONENTS, CONTROLS и REPORT вычисляются
 * с библиотекой MtdReport, их объекты собираются в DReport, секция CLIENT SCRIPT становится скриптом отчета.
 */
public class DslRuntimeReport extends DslRuntime {

	/**
	 * Библиотека MtdReport: создатели модели данных и компонентов модуля, элементов отчета и report().
	 * Имя ganttChart остается за компонентом модуля.
	 */
	public static class MtdReportLibrary extends MtdModuleLibrary {
		/**
		 * Host handed to every DReport that report() creates.
		 */
		private final ServerSideHost ssHost;

		MtdReportLibrary(Scriptable scope, ServerSideHost ssHost) {
			super(scope);
			this.ssHost = ssHost;
		}

		@Override
		public String getClassName() {
			return REPORT_LIB;
		}

		/**
		 * ssHost is read from thisObj, so the function has to be called on the library object
		 * itself, since any other receiver fails the cast. The optional first script argument goes
		 * to createDslItem along with the new report.
		 */
		@FunctionTag(name = "report")
		public static Object create_report(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
			return createDslItem(thisObj, args.length != 0 ? args[0] : null,
					new DReport(((MtdReportLibrary) thisObj).ssHost));
		}

		// элемент отчета вида type, как его создает загрузка содержимого
		private static Object createControl(Scriptable thisObj, Object[] args, int type) {
			// The descriptor array holds only the control type followed by two zeros, and the
			// other two arguments are null. The first script argument, if given, goes to
			// createDslItem with the new control.
			return createDslItem(thisObj, args.length != 0 ? args[0] : null,
					DReportComponents.createDesignControl(new int[] { type, 0, 0 }, null, null));
		}

		/**
		 * Each creator below differs only in the control type constant it hands to createControl.
		 */
		@FunctionTag(name = JS_REPORT_CONTROL_BAND)
		public static Object create_band(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
			return createControl(thisObj, args, REPORT_CONTROL_BAND);
		}

		@FunctionTag(name = JS_REPORT_CONTROL_CONTROL_LINE)
		public static Object create_controlLine(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
			return createControl(thisObj, args, REPORT_CONTROL_CONTROL_LINE);
		}

		@FunctionTag(name = JS_REPORT_CONTROL_TABLE)
		public static Object create_table(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
			return createControl(thisObj, args, REPORT_CONTROL_TABLE);
		}

		@FunctionTag(name = JS_REPORT_CONTROL_TABLE_ROW)
		public static Object create_tableRow(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
			return createControl(thisObj, args, REPORT_CONTROL_TABLE_ROW);
		}

		@FunctionTag(name = JS_REPORT_CONTROL_TABLE_CELL)
		public static Object create_tableCell(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
			return createControl(thisObj, args, REPORT_CONTROL_TABLE_CELL);
		}

		@FunctionTag(name = JS_REPORT_CONTROL_LABEL)
		public static Object create_label(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
			return createControl(thisObj, args, REPORT_CONTROL_LABEL);
		}

		@FunctionTag(name = JS_REPORT_CONTROL_FIELD)
		public static Object create_field(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
			return createControl(thisObj, args, REPORT_CONTROL_FIELD);
		}

		@FunctionTag(name = JS_REPORT_CONTROL_PAGE_BREAK)
		public static Object create_pageBreak(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
			return createControl(thisObj, args, REPORT_CONTROL_PAGE_BREAK);
		}

		@FunctionTag(name = JS_REPORT_CONTROL_TABLE_COLUMN)
		public static Object create_tableColumn(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
			return createControl(thisObj, args, REPORT_CONTROL_TABLE_COLUMN);
		}

		@FunctionTag(name = JS_REPORT_CONTROL_IMAGE)
		public static Object create_image(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
			return createControl(thisObj, args, REPORT_CONTROL_IMAGE);
		}

		@FunctionTag(name = JS_REPORT_CONTROL_PARAM_FIELD)
		public static Object create_paramField(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
			return createControl(thisObj, args, REPORT_CONTROL_PARAM_FIELD);
		}

		@FunctionTag(name = JS_REPORT_CONTROL_BARCODE)
		public static Object create_barcode(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
			return createControl(thisObj, args, REPORT_CONTROL_BARCODE);
		}

		@FunctionTag(name = JS_REPORT_CONTROL_DIAGRAM)
		public static Object create_diagram(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
			return createControl(thisObj, args, REPORT_CONTROL_DIAGRAM);
		}

		@FunctionTag(name = JS_REPORT_CONTROL_DOCUMENT)
		public static Object create_document(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
			return createControl(thisObj, args, REPORT_CONTROL_DOCUMENT);
		}

		@FunctionTag(name = JS_REPORT_CONTROL_SCHEME)
		public static Object create_scheme(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
			return createControl(thisObj, args, REPORT_CONTROL_SCHEME);
		}
	}

	public DslRuntimeReport(SSContext parentContext, Task parentTask, ServerSideHost ssHost, double nodeId, int nodeType, String nodeName, String dslContent) {
		super(parentContext, parentTask, ssHost, nodeId, nodeType, nodeName, dslContent);
	}

	@Override
	protected void evaluateContent() throws Exception {
		// A fresh report is built on every evaluation and assigned to report only after all steps
		// succeed, so an exception leaves the previous value (null at first) in place.
		DReport result = new DReport(ssHost);
		// One list is shared by every section evaluation below.
		ArrayList<DProperty> publicIds = new ArrayList<>();
		// Takes the first DDatamodel property of the new report, whatever its name.
		DDatamodel datamodel = (DDatamodel) findProperty(result, DDatamodel.class, null);

		evaluateDatamodel(datamodel, publicIds);

		// The callback writes a field because a Java lambda cannot assign a local variable.
		// registerComponents reads that field, so the section has to be evaluated first.
		evaluateRegions(SECTION_COMPONENTS, TITLE_COMPONENTS, SECTION_COMPONENTS, publicIds,
				() -> jsComponents = getJavaScriptObject(JS_COMPONENTS));
		registerComponents(jsComponents, result, findProperty(result, DReportComponents.class, null), REPORT_LIB, publicIds);

		evaluateRegions(SECTION_CONTROLS, TITLE_CONTROLS, SECTION_CONTROLS, publicIds,
				() -> jsControls = getJavaScriptObject(JS_CONTROLS));

		// The REPORT object is copied into result only when the script produced a DReport;
		// otherwise result keeps its defaults.
		evaluateRegions(SECTION_REPORT, SECTION_REPORT, SECTION_REPORT, publicIds,
				() -> jsReport = getJavaScriptObject(JS_REPORT));
		if (jsReport instanceof DReport)
			result.assign((DReport) jsReport);

		// элементы верхнего уровня становятся дочерними элементами отчета
		if (jsControls instanceof NativeArray)
			for (Object item : ((NativeArray) jsControls).toArray())
				if (checkAssignType(item, DReportControl.class))
					((DReportControl) item).setParent(result);

		// The CLIENT SCRIPT section is extracted as raw text, not evaluated. A null text, or a
		// report without a string property named script, leaves the report's script unchanged.
		String script = extractRegions(dslContent, SECTION_CLIENT_SCRIPT, SECTION_CLIENT_SCRIPT, offsets);
		DProperty scriptProperty = findProperty(result, DPropertyString.class, "script");
		if (scriptProperty != null && script != null)
			((DPropertyString) scriptProperty).setValue(script);
		report = result;
	}

	// свойство отчета данного класса (и имени, если задано)
	private static DProperty findProperty(DProperty object, Class<?> type, String name) {
		// Linear search returning the first match in getProperties order. A null name matches any
		// name, and null comes back when nothing matches.
		for (DProperty property : object.getProperties())
			if (type.isInstance(property) && (name == null || name.equals(property.getPropName())))
				return property;
		return null;
	}

	@Override
	protected DItem getObjectContent() {
		// Null until evaluateContent has completed once.
		return report;
	}

	@Override
	protected byte[] getContent() throws Exception {
		// Without a report the result is an empty byte array.
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		if (report != null) {
			TaggedWriter out = new TaggedWriter(data);
			report.storeTaggedContent(out);
			// Flushed before toByteArray so every written tag is in data.
			out.flush();
		}
		return data.toByteArray();
	}

	@Override
	protected void createTopLevelScope() {
		// The parent creates topLevelScope, which the library is built on, so it has to run first.
		super.createTopLevelScope();
		mtdReport = new MtdReportLibrary(topLevelScope, ssHost);
		// The library is registered as a read-only constant under its class name, REPORT_LIB,
		// which is the name scripts use to reach it.
		ScriptableObject.putConstProperty(topLevelScope, mtdReport.getClassName(), mtdReport);
	}

	@Override
	protected void closeTopLevelScope() {
		super.closeTopLevelScope();
		// The library is released together with the scope, and the next createTopLevelScope builds
		// a new one.
		mtdReport = null;
	}

	@Override
	public String getClassName() {
		return "DslRuntimeReport";
	}

	private DReport report = null;
	/**
	 * Written by the evaluateRegions callbacks in evaluateContent and read right after. They are
	 * never reset, so they keep the last evaluation's values between runs.
	 */
	private Object jsComponents = null;
	private Object jsControls = null;
	private Object jsReport = null;

	private MtdReportLibrary mtdReport = null;
}
