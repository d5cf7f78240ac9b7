package inform.agent.mtd.obj;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.DirectoryRowset;
import inform.agent.db.utils.DirectoryRowsetCacheKey;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.obj.account.DRole;
import inform.agent.mtd.obj.account.DslRuntimeRole;
import inform.agent.mtd.obj.assemblies.DslRuntimeAssemblies;
import inform.agent.mtd.obj.attr.DslRuntimeAttributes;
import inform.agent.mtd.obj.clientmodule.DScriptModule;
import inform.agent.mtd.obj.clientmodule.DslRuntimeScriptModule;
import inform.agent.mtd.obj.formstyle.DFormStyle;
import inform.agent.mtd.obj.formstyle.DslRuntimeFormStyle;
import inform.agent.mtd.obj.job.DJob;
import inform.agent.mtd.obj.job.DslRuntimeJob;
import inform.agent.mtd.obj.replication.DReplication;
import inform.agent.mtd.obj.report.DReport;
import inform.agent.mtd.obj.report.DslRuntimeReport;
import inform.agent.mtd.obj.runnode.DRunNodeModule;
import inform.agent.mtd.obj.runnode.DslRuntimeRunNodeModule;
import inform.agent.mtd.obj.search.DSearch;
import inform.agent.mtd.obj.search.DslRuntimeSearch;
import inform.agent.mtd.obj.ssmodule.DServerModule;
import inform.agent.mtd.obj.ssmodule.DServerTable;
import inform.agent.mtd.obj.ssmodule.DslRuntimeServerModule;
import inform.agent.mtd.obj.ssmodule.DslRuntimeServerTable;
import inform.agent.mtd.obj.table.DTable;
import inform.agent.mtd.obj.table.DslRuntimeTable;
import inform.agent.mtd.obj.web.DSoapQuery;
import inform.agent.mtd.obj.web.DWebQuery;
import inform.agent.mtd.obj.web.DslRuntimeSoapQuery;
import inform.agent.mtd.obj.web.DslRuntimeWebQuery;
import inform.agent.scripts.ComponentList;
import inform.agent.scripts.Constants;
import inform.agent.scripts.Database;
import inform.agent.scripts.GenericServerSideExecutable;
import inform.agent.scripts.ParametersList;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.ScriptableRequest;
import inform.agent.scripts.Task;
import inform.agent.scripts.stat.DatasourceProfile;
import inform.agent.scripts.stat.DirectoryProfile;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Базовый класс вычисления текстового представления (DSL) узлов метаданных.
 * Производные классы вычисляют представление конкретного типа узла.
 */
public abstract class DslRuntime extends GenericServerSideExecutable implements Task {

	/**
	 * Callback which evaluates and possibly modifies the object evaluated from the DSL content.
	 */
	@FunctionalInterface
	public static interface DslRefactoring {
		/**
		 * The refactoring makes changes to the object directly.
		 * 
		 * @param object the object to be changed prior to be stored to its textual presentation
		 * @return true if the refactoring made changes or false otherwise
		 * @throws Exception if the object cannot be processed
		 */
		boolean evaluated(DItem object) throws Exception;
	}

	/**
	 * Callback which is called after the required regions of the source have been evaluated.
	 */
	@FunctionalInterface
	protected static interface RegionsEvaluated {
		/**
		 * The JavaScript VM evaluated the required regions in the source file.
		 * The java callback can do something with the registered objects in the topLevelScope.
		 * 
		 * @throws Exception in case of any error
		 */
		void evaluated() throws Exception;
	}

	/**
	 * This is null outside evaluateRegions.
	 */
	@Override
	public Scriptable getParentScope() {
		return topLevelScope;
	}

	/**
	 * Get the presentation for the given DSL source content.
	 * 
	 * @param ssHost the server-side host
	 * @param nodeId the ID of the individual object which has the DSL content
	 * @param nodeType the type of the individual object
	 * @param nodeName the name of the individual object
	 * @param dslContent the source code to be evaluated into the presentation
	 * @return the presentation serialized in binary
	 * @throws Exception if no DSL support is available or the presentation cannot be rendered
	 */
	public static byte[] getContent( ServerSideHost ssHost,
			double nodeId, int nodeType, String nodeName, String dslContent ) throws Exception {
		// The runtime is always closed, even when evaluation or serialization throws.
		DslRuntime runtime = createRuntime( null, null, ssHost, nodeId, nodeType, nodeName, dslContent );
		try {
			runtime.evaluateContent();
			return runtime.getContent();
		}
		finally {
			runtime.close();
		}
	}

	/**
	 * Get the DItem object evaluated from the given DSL source content.
	 * 
	 * @param ssHost the server-side host
	 * @param nodeId the ID of the individual object which has the DSL content
	 * @param nodeType the type of the individual object
	 * @param nodeName the name of the individual object
	 * @param dslContent the source code to be evaluated into the presentation
	 * @return the evaluated object
	 * @throws Exception if no DSL support is available or the presentation cannot be rendered
	 */
	public static DItem evaluateRootObject( ServerSideHost ssHost,
			double nodeId, int nodeType, String nodeName, String dslContent ) throws Exception {
		DslRuntime runtime = createRuntime( null, null, ssHost, nodeId, nodeType, nodeName, dslContent );
		try {
			runtime.evaluateContent();
			return runtime.getObjectContent();
		}
		finally {
			runtime.close();
		}
	}

	/**
	 * Get the presentation for the given DSL source attributes content.
	 * 
	 * @param ssHost the server-side host
	 * @param nodeId the ID of the individual object which has the DSL content
	 * @param nodeType the type of the individual object
	 * @param nodeName the name of the individual object
	 * @param dslContent the source code to be evaluated into the presentation
	 * @return the presentation serialized in binary
	 * @throws Exception if the presentation cannot be rendered
	 */
	public static byte[] getAttributesContent( ServerSideHost ssHost,
			double nodeId, int nodeType, String nodeName, String dslContent ) throws Exception {
		// This bypasses createRuntime, so the node type is not checked and a null dslContent is
		// not rejected here.
		DslRuntime runtime = new DslRuntimeAttributes( 
				null, null, ssHost, nodeId, nodeType, nodeName, dslContent );
		try {
			runtime.evaluateContent();
			return runtime.getContent();
		}
		finally {
			runtime.close();
		}
	}

	/**
	 * Get the DItem object evaluated from the given DSL source attributes content.
	 * 
	 * @param ssHost the server-side host
	 * @param nodeId the ID of the individual object which has the DSL content
	 * @param nodeType the type of the individual object
	 * @param nodeName the name of the individual object
	 * @param dslContent the source code to be evaluated into the presentation
	 * @return the evaluated object
	 * @throws Exception if the presentation cannot be rendered
	 */
	public static DItem getAttributes( ServerSideHost ssHost,
			double nodeId, int nodeType, String nodeName, String dslContent ) throws Exception {
		DslRuntime runtime = new DslRuntimeAttributes( 
				null, null, ssHost, nodeId, nodeType, nodeName, dslContent );
		try {
			runtime.evaluateContent();
			return runtime.getObjectContent();
		}
		finally {
			runtime.close();
		}
	}

	/**
	 * Refactor the textual presentation of the platform object.
	 * 
	 * @param ssHost the server-side host
	 * @param nodeId the ID of the individual object which has the DSL content
	 * @param nodeType the type of the individual object
	 * @param nodeName the name of the individual object
	 * @param dslContent the source code to be evaluated into the presentation
	 * @param refactoring evaluates the object and possibly modifies it
	 * @return the new textual presentation, or the given DSL content if not changed
	 * @throws Exception if no DSL support is available or the presentation cannot be rendered
	 */
	public static String doRefactoring( ServerSideHost ssHost,
			double nodeId, int nodeType, String nodeName, String dslContent,
			DslRefactoring refactoring ) throws Exception {
		DslRuntime runtime = createRuntime( null, null, ssHost, nodeId, nodeType, nodeName, dslContent );
		try {
			runtime.evaluateContent();
			DItem object = runtime.getObjectContent();
			// If the refactoring reports no change, the caller's text is returned as is. Otherwise
			// the text is regenerated from the object instead of being edited in place.
			if (!refactoring.evaluated( object )) {
				return dslContent;
			}
			StringBuilder textContent = new StringBuilder();
			object.storeTextContent( 0, textContent, 0, false );
			return textContent.toString();
		}
		finally {
			runtime.close();
		}
	}

	/**
	 * Check if the object presentation is not supported by the DSL engine.
	 * 
	 * @param nodeType the identifier of the type of the node
	 * @return true if the node type has no DSL presentation
	 */
	public static boolean isUnsupportedDslPresentation( int nodeType ) {
		switch (nodeType) {
			case 11:
			case 12:
			case 15:
			case 19:
			case 20:
			case 22:
			case 24:
			case 47:
			case 48:
			case 51:
			case 56:
			case 57:
			case 59:
			case 60:
			case 61:
				return false;
			default:
				return true;
		}
	}

	/**
	 * Check if the node type is not supported in assemblies.
	 * 
	 * @param nodeType the identifier of the type of the node
	 * @return true if the node type is not supported
	 */
	public static boolean isUnsupportedAssembly( int nodeType ) {
		switch (nodeType) {
			case 0:
			case 10:
			case 11:
			case 12:
			case 14:
			case 15:
			case 18:
			case 19:
			case 20:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 29:
			case 31:
			case 33:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 47:
			case 48:
			case 49:
			case 51:
			case 52:
			case 53:
			case 54:
			case 56:
			case 58:
			case 59:
			case 60:
			case 61:
				return false;
			default:
				return true;
		}
	}

	/**
	 * Convert the tagged binary content of the node into its textual DSL presentation.
	 * 
	 * @param ssHost the server-side host
	 * @param nodeType the type of the object to be rendered
	 * @param nodeId the ID of the object
	 * @param content the tagged content to be loaded
	 * @param textContent the string builder to be updated with the textual presentation
	 * @throws IOException if the tagged content cannot be read
	 * @throws SQLException if the role attributes cannot be loaded
	 */
	public static void convertToDslPresentation( ServerSideHost ssHost,
			int nodeType, double nodeId, byte[] content, StringBuilder textContent )
					throws IOException, SQLException
	{
		// Each case loads a fresh object from its own reader and writes text at indent 0. An
		// unlisted type leaves textContent unchanged.
		switch (nodeType) {
			case 11: {
				DForm form = new DForm();
				form.loadTaggedContent( new TaggedReader( content ) );
				form.storeTextContent( 0, textContent, 0, false );
				break;
			}
			case 12: {
				DTable table = new DTable();
				table.loadTaggedContent( new TaggedReader( content ) );
				table.storeTextContent( 0, textContent, 0, false );
				break;
			}
			case 15: {
				DReport report = new DReport( ssHost );
				report.loadTaggedContent( new TaggedReader( content ) );
				report.storeTextContent( 0, textContent, 0, false );
				break;
			}
			case 19: {
				DSearch search = new DSearch( ssHost );
				search.loadTaggedContent( new TaggedReader( content ) );
				search.storeTextContent( 0, textContent, 0, false );
				break;
			}
			case 20: {
				DRunNodeModule queryModule = new DRunNodeModule();
				queryModule.loadTaggedContent( new TaggedReader( content ) );
				queryModule.storeTextContent( 0, textContent, 0, false );
				break;
			}
			case 22: {
				DReplication replication = new DReplication();
				replication.loadTaggedContent( new TaggedReader( content ) );
				replication.storeTextContent( 0, textContent, 0, false );
				break;
			}
			case 24: {
				DScriptModule scriptModule = new DScriptModule();
				scriptModule.loadTaggedContent( new TaggedReader( content ) );
				scriptModule.storeTextContent( 0, textContent, 0, false );
				break;
			}
			case 47: {
				DServerModule serverModule = new DServerModule();
				serverModule.loadTaggedContent( new TaggedReader( content ) );
				serverModule.storeTextContent( 0, textContent, 0, false );
				break;
			}
			case 48: {
				DServerTable serverTable = new DServerTable();
				serverTable.loadTaggedContent( new TaggedReader( content ) );
				serverTable.storeTextContent( 0, textContent, 0, false );
				break;
			}
			case 51: {
				DJob job = new DJob();
				job.loadTaggedContent( new TaggedReader( content ) );
				job.storeTextContent( 0, textContent, 0, false );
				break;
			}
			case 56: {
				DWebQuery webQuery = new DWebQuery();
				webQuery.loadTaggedContent( new TaggedReader( content ) );
				webQuery.storeTextContent( 0, textContent, 0, false );
				break;
			}
			case 60: {
				DSoapQuery soapQuery = new DSoapQuery();
				soapQuery.loadTaggedContent( new TaggedReader( content ) );
				soapQuery.storeTextContent( 0, textContent, 0, false );
				break;
			}
			case 57: {
				DRole role = new DRole();
				role.loadTaggedContent( new TaggedReader( content ) );
				// This type alone reads extra data through the server context by node ID, which is
				// why this method declares SQLException.
				role.loadAttributes( ssHost.getSSContext(), nodeId );
				role.storeTextContent( 0, textContent, 0, false );
				break;
			}
			case 59: {
				DFormStyle formStyle = new DFormStyle( ssHost );
				formStyle.loadTaggedContent( new TaggedReader( content ) );
				formStyle.storeTextContent( 0, textContent, 0, false );
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Get the textual DSL presentation of the node content.
	 * 
	 * @param ssHost the server-side host
	 * @param nodeId the ID of the object to be rendered
	 * @param nodeName the name of the object
	 * @param nodeType the type of the object to be rendered
	 * @param content the tagged content to be loaded
	 * @return the textual presentation as a string
	 * @throws InformException if DSL is not supported for the node type or the content cannot be converted
	 */
	public static String getDslPresentation( ServerSideHost ssHost,
			double nodeId, String nodeName, int nodeType, byte[] content )
	{
		// The type is checked before any conversion, so unsupported types fail with a descriptive
		// error instead of returning empty text.
		if (isUnsupportedDslPresentation( nodeType )) {
			StringBuilder detail = new StringBuilder();
			detail.append( '[' )
				.append( NumberConverter.doubleToString( nodeId ) ).append( ']' );
			if (nodeName != null) {
				detail.append( nodeName );
			}
			detail.append( "\nТип узла " )
				.append( DPropertyEnum.mapValue( nodeType, DItem.NODE_TYPE_VALUES, DItem.NODE_TYPE_TITLES ) );
			throw new InformException( "DSL не поддерживается для данного типа узла" ).detail( detail.toString() );
		}
		StringBuilder textContent = new StringBuilder();
		try {
			convertToDslPresentation( ssHost, nodeType, nodeId, content, textContent );
		}
		catch (Exception e) {
			// Any conversion failure reaches the caller as an InformException.
			throw InformException.wrap( e );
		}
		return textContent.toString();
	}

	/**
	 * Get the presentation for the given DSL source content.
	 * 
	 * @param ssHost the server-side host
	 * @param node the node which has the DSL content
	 * @param dslContent the source code to be evaluated into the presentation
	 * @return the presentation serialized in binary
	 * @throws Exception if no DSL support is available or the presentation cannot be rendered
	 */
	public static byte[] getContent( ServerSideHost ssHost, BasicNode node, String dslContent ) throws Exception {
		return getContent( ssHost, node.getId(), node.getType(), node.getName(), dslContent );
	}

	/**
	 * Вычислить исходный код узла для проверки его корректности.
	 * 
	 * @param parentContext - контекст вызвавшего рабочего потока
	 * @param parentTask - родительская задача
	 * @param ssHost - серверная мостовая подсистема
	 * @param node - узел вычисляемого исходного кода
	 * @param dslContent - исходный код, который требуется проверить
	 * 
	 * @throws Exception если произошла ошибка
	 */
	public static void checkDslContent( SSContext parentContext, Task parentTask,
			ServerSideHost ssHost, BasicNode node, String dslContent ) throws Exception
	{
		DslRuntime runtime = createRuntime(
				parentContext, parentTask, ssHost, node.getId(), node.getType(), node.getName(), dslContent );
		try {
			runtime.evaluateContent();
		}
		finally {
			runtime.close();
		}
	}

	protected static DslRuntime createRuntime( SSContext parentContext, Task parentTask,
			ServerSideHost ssHost, double nodeId, int nodeType, String nodeName, String dslContent )
	{
		// Null content is reported through MtdEngine.throwDetailError with the node ID.
		if (dslContent == null) {
			MtdEngine.throwDetailError( "Узел не содержит текстовое представление", nodeId );
		}
		DslRuntime runtime;
		switch (nodeType) {
			case 11:
				runtime = new DslRuntimeForm( parentContext, parentTask, ssHost, nodeId, nodeType, nodeName, dslContent );
				break;
			case 12:
				runtime = new DslRuntimeTable( parentContext, parentTask, ssHost, nodeId, nodeType, nodeName, dslContent );
				break;
			case 15:
				runtime = new DslRuntimeReport( parentContext, parentTask, ssHost, nodeId, nodeType, nodeName, dslContent );
				break;
			case 19:
				runtime = new DslRuntimeSearch( parentContext, parentTask, ssHost, nodeId, nodeType, nodeName, dslContent );
				break;
			case 20:
				runtime = new DslRuntimeRunNodeModule( parentContext, parentTask, ssHost, nodeId, nodeType, nodeName, dslContent );
				break;
			case 24:
				runtime = new DslRuntimeScriptModule( parentContext, parentTask, ssHost, nodeId, nodeType, nodeName, dslContent );
				break;
			case 47:
				runtime = new DslRuntimeServerModule( parentContext, parentTask, ssHost, nodeId, nodeType, nodeName, dslContent );
				break;
			case 48:
				runtime = new DslRuntimeServerTable( parentContext, parentTask, ssHost, nodeId, nodeType, nodeName, dslContent );
				break;
			case 56:
				runtime = new DslRuntimeWebQuery( parentContext, parentTask, ssHost, nodeId, nodeType, nodeName, dslContent );
				break;
			case 51:
				runtime = new DslRuntimeJob( parentContext, parentTask, ssHost, nodeId, nodeType, nodeName, dslContent );
				break;
			case 60:
				runtime = new DslRuntimeSoapQuery( parentContext, parentTask, ssHost, nodeId, nodeType, nodeName, dslContent );
				break;
			case 57:
				runtime = new DslRuntimeRole( parentContext, parentTask, ssHost, nodeId, nodeType, nodeName, dslContent );
				break;
			case 59:
				runtime = new DslRuntimeFormStyle( parentContext, parentTask, ssHost, nodeId, nodeType, nodeName, dslContent );
				break;
			case 61:
				runtime = new DslRuntimeAssemblies( parentContext, parentTask, ssHost, nodeId, nodeType, nodeName, dslContent );
				break;
			// Any type not listed here is rejected with the type title in the detail.
			default: {
					StringBuilder detail = new StringBuilder();
					MtdEngine.appendNodeNameForLog( detail, nodeId );
					detail.append( "\nТип узла " )
						.append( DPropertyEnum.mapValue( nodeType, DItem.NODE_TYPE_VALUES, DItem.NODE_TYPE_TITLES ) );
					throw new InformException( "DSL не поддерживается для данного типа узла" ).detail( detail.toString() );
				}
		}
		return runtime;
	}

	/**
	 * Returns {start, end} of the region body, or null if the begin or end marker is missing. Each
	 * marker must sit on its own line: the begin marker at offset 0 or after a newline, and
	 * followed by a newline, so a longer section name with the same prefix does not match. For
	 * "//#region p\nX\n//#endregion p\n" the result is {12, 13}, which is just "X".
	 */
	private static int[] getRegionOffsets( String mergedDsl, String section ) {
		// find the begin marker of the section
		String region = "//#region "+section+"\n";
		int beginOffset;
		if (mergedDsl.startsWith( region )) {
			beginOffset = 0;
		}
		else {
			region = "\n"+region;
			beginOffset = mergedDsl.indexOf( region );
			if (beginOffset < 0) {
				return null;
			}
		}

		// find the end marker of the section
		beginOffset += region.length();
		// The body ends at the newline before the end marker, so that newline is not part of the
		// body.
		region = "\n//#endregion "+section+"\n";
		int endOffset = mergedDsl.indexOf( region, beginOffset );
		if (endOffset < 0) {
			// This is reached only when the end marker has no trailing newline, i.e. it closes the
			// text. The begin marker was found, so the text is not empty and charAt cannot go out
			// of range.
			if (mergedDsl.charAt( mergedDsl.length()-1 ) != '\n') {
				region = "\n//#endregion "+section;
				if (mergedDsl.endsWith( region )) {
					endOffset = mergedDsl.length()-region.length()+1;
				}
				else {
					region = "//#endregion "+section;
					if (mergedDsl.endsWith( region )) {
						endOffset = mergedDsl.length()-region.length()+1;
					}
				}
			}
			if (endOffset < 0) {
				return null;
			}
		}
		return new int[] { beginOffset, endOffset };
	}

	/**
	 * Returns the text from the start of the earlier region to the end of the later one, including
	 * anything in between. For regions {12, 13} and {40, 55} the result is the substring from 12
	 * to 55, and offset[0] becomes 12. Passing the same section twice yields just that region.
	 * Returns null, leaving offset untouched, when either region is missing.
	 */
	protected static String extractRegions( String mergedDsl, String beginSection, String endSection, int[] offset ) {
		// get the offsets of both regions
		int[] begin = getRegionOffsets( mergedDsl, beginSection );
		if (begin == null) {
			return null;
		}
		int[] end = getRegionOffsets( mergedDsl, endSection );
		if (end == null) {
			return null;
		}

		// extract a substring with both regions
		int beginOffset = Math.min( begin[0], end[0] );
		int endOffset = Math.max( begin[1], end[1] );
		offset[0] = beginOffset;
		return mergedDsl.substring( beginOffset, endOffset );
	}

	/**
	 * The DSL source text of the node.
	 */
	protected final String dslContent;

	/**
	 * The type of the object whose presentation is being rendered.
	 */
	protected final int nodeType;

	/**
	 * The title of the object used in error messages.
	 */
	protected final String dslTitle;

	/**
	 * The JavaScript context entered while the regions are evaluated.
	 */
	protected Context context = null;

	/**
	 * The top-level scope in which the DSL regions are evaluated.
	 */
	protected Scriptable topLevelScope = null;

	/**
	 * The offsets of the last extracted regions in the DSL content.
	 */
	protected final int[] offsets = { -1, -1 };

	/**
	 * @param parentContext - the parent thread context
	 * @param parentTask - the parent task of the runtime
	 * @param ssHost - the server-side host
	 * @param nodeId - the node whose content is evaluated
	 * @param nodeType - the type of the node
	 * @param nodeName - the name of the node
	 * @param dslContent - the DSL content to be evaluated
	 */
	protected DslRuntime( SSContext parentContext, Task parentTask,
			ServerSideHost ssHost, double nodeId, int nodeType, String nodeName, String dslContent )
	{
		// dslTitle is the node ID in brackets followed by the name, or the bracketed ID alone when
		// the name is null.
		super( parentContext, 10, nodeId, ssHost, parentTask );
		this.dslContent = dslContent;
		this.nodeType = nodeType;
		this.dslTitle = '['+NumberConverter.doubleToString( nodeId )+']'+(nodeName==null ? "" : nodeName);
	}

	/**
	 * Evaluate the DSL source code of the node.
	 * 
	 * @throws Exception in case of any error during evaluation
	 */
	protected abstract void evaluateContent() throws Exception;

	/**
	 * Get the evaluated object as the serialized presentation.
	 * 
	 * @return the serialized object presentation
	 * @throws Exception if the presentation cannot be serialized
	 */
	protected abstract byte[] getContent() throws Exception;

	/**
	 * Get the object evaluated from the DSL source.
	 * 
	 * @return the object evaluated from the given DSL source code
	 */
	protected abstract DItem getObjectContent();

	/**
	 * Create the top-level scope for evaluation of the DSL source code.
	 */
	protected void createTopLevelScope() {
		topLevelScope = ScriptableRequest.createTopLevelScopeForDsl( context, this, ssHost );
	}

	/**
	 * Clear the references to the context and the top-level scope.
	 */
	protected void closeTopLevelScope() {
		// Only the references are dropped. Context.exit is done by evaluateRegions.
		context = null;
		topLevelScope = null;
	}

	/**
	 * Extract a variable object from the current top-level JavaScript scope.
	 * 
	 * @param name the name of the variable
	 * @return the JavaScript object of the given name in the top-level scope or null if no such object
	 */
	protected Object getJavaScriptObject( String name ) {
		// topLevelScope is non-null only inside evaluateRegions, so this must be called from its
		// callback. Only the scope's own properties are found; the prototype chain is not
		// searched.
		if (topLevelScope.has( name, null )) {
			return topLevelScope.get( name, topLevelScope );
		}
		return null;
	}

	/**
	 * Evaluate the given regions only.
	 * 
	 * @param beginSection the name of the first section
	 * @param beginTitle the name of the section for displaying the error message
	 * @param endSection the name of the second section
	 * @param publicIds the properties to be defined as constants in the top-level scope
	 * @param evaluated the Java callback to be called after JavaScript evaluation
	 * @throws Exception if the evaluation fails
	 */
	protected void evaluateRegions( String beginSection, String beginTitle, String endSection,
			ArrayList< DProperty > publicIds,
			RegionsEvaluated evaluated ) throws Exception
	{
		// enterContext is outside the try, so Context.exit in finally runs only after a successful
		// enter.
		context = Core.asmoJsContextFactory.enterContext();
		try {
			createTopLevelScope();
			// The ids are bound as constants before the script runs, so the DSL can refer to them
			// but cannot reassign them.
			for (DProperty property : publicIds) {
				ScriptableObject.putConstProperty( topLevelScope, property.getPropName(), property );
			}
			String dsl = extractRegions( dslContent, beginSection, endSection, offsets );
			// An empty or missing region is not evaluated, but the callback still runs. Lookups
			// then find nothing unless the names come from publicIds.
			if (!Strings.isVoid( dsl )) {
				// Line numbers in errors count from 1 within the extracted text. offsets[0] holds
				// where that text starts in dslContent.
				context.evaluateString( topLevelScope, dsl,
						dslTitle+" - region "+beginSection, 1, null );
			}
			// The scope is cleared in finally, so registered objects can only be read inside this
			// callback.
			evaluated.evaluated();
		}
		catch (RhinoException e) {
			// A non-Rhino cause is a Java exception raised during evaluation, and its own message
			// is shown. Otherwise Rhino's details are used. The line and column come from the
			// exception itself.
			Throwable cause = e.getCause();
			String text = cause==null || (cause instanceof RhinoException) ? e.details() : cause.getMessage();
			String errorText = Strings.isVoid( text ) ? "" : ":\r\n"+text;
			throw new InformException(
					"Ошибка в текстовом представлении "
						+DPropertyEnum.mapValue( nodeType, DItem.NODE_TYPE_VALUES, DItem.NODE_TYPE_TITLES_GENITIVE )
						+" \""+dslTitle+"\" ("+beginTitle+", " +e.lineNumber()+" : "+e.columnNumber()+")"+
						errorText,
					e );
		}
		catch (Throwable e) {
			String text = e.getMessage();
			String errorText = Strings.isVoid( text ) ? "" : ":\r\n"+text;
			throw new InformException(
					"Ошибка в текстовом представлении "
							+DPropertyEnum.mapValue( nodeType, DItem.NODE_TYPE_VALUES, DItem.NODE_TYPE_TITLES_GENITIVE )
							+" \""+dslTitle+"\" (секция "+beginTitle+")"+
							errorText,
					e );
		}
		finally {
			Context.exit();
			closeTopLevelScope();
		}
	}

	/**
	 * DSL evaluation has no database, transaction or profiling support. Any script or caller
	 * reaching these members gets IllegalStateException.
	 */
	@Override
	public void commitTransaction() {
		throw new IllegalStateException();
	}

	@Override
	public void startTransaction() {
		throw new IllegalStateException();
	}

	@Override
	public void rollbackTransaction() {
		throw new IllegalStateException();
	}

	@Override
	public void save() throws Exception {
		throw new IllegalStateException();
	}

	@Override
	public Object createDatasource( double tableId, double searchId ) {
		throw new IllegalStateException();
	}

	@Override
	public Scriptable createSqlStatement( double connectionID ) {
		throw new IllegalStateException();
	}

	@Override
	public Scriptable createCallableStatement( double connectionID ) {
		throw new IllegalStateException();
	}

	@Override
	public AbstractConnectionManager getDBManager() {
		throw new IllegalStateException();
	}

	@Override
	public Database getDatabase( double dbId ) {
		throw new IllegalStateException();
	}

	@Override
	public ParametersList getParameters() {
		throw new IllegalStateException();
	}

	@Override
	public Constants getConstants() {
		throw new IllegalStateException();
	}

	@Override
	public byte[] getConstantsContent() {
		throw new IllegalStateException();
	}

	@Override
	public DirectoryRowset getDirectoryRowset( DirectoryRowsetCacheKey cacheKey ) {
		throw new IllegalStateException();
	}

	@Override
	public void setDatasourceProfile() {
		throw new IllegalStateException();
	}

	@Override
	public boolean isDatasourceProfile() {
		throw new IllegalStateException();
	}

	@Override
	public DatasourceProfile addDatasourceProfile( int uid, double nodeId, double filterId, double moduleId ) {
		throw new IllegalStateException();
	}

	@Override
	public DirectoryProfile addDirectory( double nodeId, double moduleId ) {
		throw new IllegalStateException();
	}

	@Override
	public String getProfile() {
		throw new IllegalStateException();
	}

	@Override
	public ComponentList getComponents() {
		throw new IllegalStateException();
	}

	@Override
	public void overrideDatabaseSettings( double databaseId, Object settings ) {
		throw new IllegalStateException();
	}

	/** Копии компонентов из JS-массива jsComponents с владельцем owner - в components; именованные - в publicIds */
	protected static void registerComponents(Object jsComponents, DComponent owner, DProperty components, String componentsDsl,
			ArrayList<DProperty> publicIds) {
		// Input that is not a script array is ignored, and so are array items that are not
		// non-visual components.
		if (!(jsComponents instanceof org.mozilla.javascript.NativeArray))
			return;
		// One header is reused for all items. getHeader rewrites only slots 0, 1 and 6 for each
		// item.
		int[] header = new int[10];
		for (Object item : ((org.mozilla.javascript.NativeArray) jsComponents).toArray()) {
			if (DItem.checkAssignType(item, NonVisualComponent.class)) {
				NonVisualComponent source = (NonVisualComponent) item;
				source.getHeader(header);
				// A new component is created with the given owner and copies the script object's
				// values. The script-created object itself is never registered.
				NonVisualComponent component = DComponents.createDesignComponent(header, owner, componentsDsl);
				component.assign(source);
				components.registerProperty(component);
				// Components without a name are stored but not exposed as public ids.
				if (!component.getPropName().isEmpty())
					publicIds.add(component);
			}
		}
	}

	/** Регионы параметров и модели данных формы или отчета - в его модель данных datamodel, которая становится публичной */
	protected void evaluateDatamodel(DDatamodel datamodel, ArrayList<DProperty> publicIds) throws Exception {
		// An array is used because the lambdas cannot assign local variables. The two regions are
		// evaluated in separate scopes, each with the same publicIds.
		Object[] js = new Object[2];
		evaluateRegions(DItem.SECTION_PARAMETERS, DItem.TITLE_PARAMETERS, DItem.SECTION_PARAMETERS, publicIds,
				() -> js[0] = getJavaScriptObject(DItem.JS_PARAMETERS));
		// Parameters may be given either as a DParameters object or as a plain script array. Any
		// other value leaves them unchanged.
		if (js[0] instanceof DParameters)
			datamodel.getParameters().assign((DParameters) js[0]);
		else if (js[0] instanceof org.mozilla.javascript.NativeArray)
			datamodel.getParameters().loadScriptValue(js[0]);
		evaluateRegions(DItem.SECTION_DATAMODEL, DItem.TITLE_DATAMODEL, DItem.SECTION_DATAMODEL, publicIds,
				() -> js[1] = getJavaScriptObject(DItem.JS_DATAMODEL));
		// If the datamodel region is missing or defines no datamodel, the given datamodel keeps
		// its state but is still made public.
		if (js[1] instanceof DDatamodel)
			datamodel.assign((DDatamodel) js[1]);
		publicIds.add(datamodel);
	}
}
