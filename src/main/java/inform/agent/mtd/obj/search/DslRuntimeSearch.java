/*
 * Turns search DSL text into a DSearch. evaluateContent runs the parameters section, then the
 * search structure section, and captures the parameters object and the search object they leave
 * behind. It copies both into a fresh DSearch and stores the search script section as raw text.
 * The MtdSearch library is put into the top-level scope when the scope is built and dropped when
 * it is closed, so section code can call MtdSearch.parameter() and MtdSearch.search(). getContent
 * serializes the last result.
 */
package inform.agent.mtd.obj.search;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ServerSideHost;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DParameter;
import inform.agent.mtd.obj.DParameters;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DslRuntime;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.Task;
import inform.agent.scripts.dsl.MtdDslLibrary;

import java.util.ArrayList;

import static inform.agent.mtd.obj.DItem.*;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Исполнитель DSL поиска: секции PARAMETERS и SEARCH STRUCTURE вычисляются с библиотекой MtdSearch,
 * секция SEARCH SCRIPT становится скриптом поиска.
 */
public class DslRuntimeSearch extends DslRuntime {

	/**
	 * Библиотека MtdSearch: parameter() и search() создают параметр и поиск.
	 */
	public static class MtdSearchLibrary extends MtdDslLibrary {
		private final ServerSideHost ssHost;

		MtdSearchLibrary(Scriptable scope, ServerSideHost ssHost) {
			this.ssHost = ssHost;
			setParentScope(scope);
		}

		@Override
		public String getClassName() {
			return "MtdSearch";
		}

		@FunctionTag(name = "parameter")
		public static Object create_parameter(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
			return createDslItem(thisObj, args.length != 0 ? args[0] : null,
					new DParameter(null, DParameters.Kind.Server, "MtdSearch.parameter"));
		}

		@FunctionTag(name = "search")
		public static Object create_search(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
			// The cast holds when search() is called on the MtdSearch object, so the new search
			// gets the host the library was built with.
			return createDslItem(thisObj, args.length != 0 ? args[0] : null,
					new DSearch(((MtdSearchLibrary) thisObj).ssHost));
		}
	}

	public DslRuntimeSearch(SSContext parentContext, Task parentTask, ServerSideHost ssHost, double nodeId, int nodeType, String nodeName, String dslContent) {
		super(parentContext, parentTask, ssHost, nodeId, nodeType, nodeName, dslContent);
	}

	@Override
	protected void evaluateContent() throws Exception {
		DSearch result = new DSearch(ssHost);
		ArrayList<DProperty> publicIds = new ArrayList<>();

		evaluateRegions(SECTION_PARAMETERS, TITLE_PARAMETERS, SECTION_PARAMETERS, publicIds,
				() -> jsParameters = getJavaScriptObject(JS_PARAMETERS));

		evaluateRegions(SECTION_SEARCH_STRUCTURE, TITLE_SEARCH_STRUCTURE, SECTION_SEARCH_STRUCTURE, publicIds,
				() -> jsSearch = getJavaScriptObject("search"));
		// If no DSearch is left under "search", the result stays a fresh search that holds only
		// parameters and script.
		if (jsSearch instanceof DSearch)
			result.assign((DSearch) jsSearch);

		DParameters parameters = result.datamodel.getParameters();
		// Parameters are applied after the search structure is copied, so they are the last thing
		// written into the result's datamodel. Any other value leaves the parameters as the copy
		// left them.
		if (jsParameters instanceof DParameters)
			parameters.assign((DParameters) jsParameters);
		else if (jsParameters instanceof NativeArray)
			parameters.loadScriptValue(jsParameters);

		String script = extractRegions(dslContent, SECTION_SEARCH_SCRIPT, SECTION_SEARCH_SCRIPT, offsets);
		// Without a search script section, the result's script is left as it was.
		if (script != null)
			result.script.setValue(script);
		// search is set only after every step has succeeded, so a failed evaluation leaves the
		// earlier result in place.
		search = result;
	}

	@Override
	protected DItem getObjectContent() {
		return search;
	}

	@Override
	protected byte[] getContent() throws Exception {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// With no result yet, the content is an empty byte array.
		if (search != null) {
			TaggedWriter out = new TaggedWriter(data);
			search.storeTaggedContent(out);
			out.flush();
		}
		return data.toByteArray();
	}

	@Override
	protected void createTopLevelScope() {
		super.createTopLevelScope();
		mtdSearch = new MtdSearchLibrary(topLevelScope, ssHost);
		ScriptableObject.putConstProperty(topLevelScope, mtdSearch.getClassName(), mtdSearch);
	}

	@Override
	protected void closeTopLevelScope() {
		super.closeTopLevelScope();
		mtdSearch = null;
	}

	@Override
	public String getClassName() {
		return "DslRuntimeSearch";
	}

	private DSearch search = null;
	private Object jsParameters = null;
	private Object jsSearch = null;

	private MtdSearchLibrary mtdSearch = null;
}
