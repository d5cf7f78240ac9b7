/*
 * Runs a role's DSL text and turns it into a DRole. evaluateContent creates a new DRole and
 * evaluates the settings, start, constants, interface and connection regions in that order. After
 * each region it hands the captured script object and the shared publicIds list to the matching
 * DRole create method. getContent then serializes that role as tagged bytes. While the top-level
 * scope is open it holds an MtdRoleLibrary under the library's class name.
 */
package inform.agent.mtd.obj.account;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ServerSideHost;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DslRuntime;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.Task;
import inform.agent.scripts.dsl.MtdRoleLibrary;

import java.util.ArrayList;

import org.mozilla.javascript.ScriptableObject;

public class DslRuntimeRole extends DslRuntime {
	
	public DslRuntimeRole(SSContext parentContext, Task parentTask, ServerSideHost ssHost
			 			, double nodeId, int nodeType, String nodeName, String dslContent) {
		super(parentContext, parentTask, ssHost, nodeId, nodeType, nodeName, dslContent);
	}

	@Override
	protected void evaluateContent() throws Exception {
		role = new DRole();
		// One list is passed to all five regions and all five create calls, so it accumulates
		// entries across them.
		ArrayList<DProperty> publicIds = new ArrayList<>();
		
		evaluateRegions("SETTINGS", "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", "SETTINGS", publicIds
					  , ()->{
			// Each region's callback stores its named script object in a field, which the create
			// call after the region then reads.
			jsSettings = getJavaScriptObject("settings");
		});
		role.createSettingsJavaScriptObject(jsSettings, publicIds);

		evaluateRegions("START", "\u0421\u0442\u0430\u0440\u0442", "START", publicIds
		   			  , ()->{
			jsStart		= getJavaScriptObject("start");
		});
		role.createStartJavaScriptObject(jsStart, publicIds);		

		evaluateRegions("CONSTANTS", "\u041a\u043e\u043d\u0441\u0442\u0430\u043d\u0442\u044b", "CONSTANTS", publicIds
	  			  	  , ()->{
			jsConstants	= getJavaScriptObject("constants");
		});
		role.createConstantsJavaScriptObject(jsConstants, publicIds);
		
		evaluateRegions("INTERFACE", "\u0418\u043d\u0442\u0435\u0440\u0444\u0435\u0439\u0441", "INTERFACE", publicIds
		  			  , ()->{
			jsInterface	= getJavaScriptObject("interface");
		});
		role.createInterfaceJavaScriptObject(jsInterface, publicIds);
		
		evaluateRegions("CONNECTION", "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435", "CONNECTION", publicIds
		  			  , ()->{
			jsConnection = getJavaScriptObject("connection");
		});
		role.createConnectionJavaScriptObject(jsConnection, publicIds);
	}

	@Override
	protected byte[] getContent() throws Exception {
		ByteArrayOutputStream data		= new ByteArrayOutputStream();
		
		// Before any evaluation role is null, and an empty byte array is returned.
		if(role != null) {
			TaggedWriter out = new TaggedWriter(data);
			role.storeTaggedContent(out);
			out.flush();
		}
		return data.toByteArray();
	}

	@Override
	protected DItem getObjectContent() {
		return role;
	}

	@Override
	protected void createTopLevelScope() {
		super.createTopLevelScope();
		
		mtdRole = new MtdRoleLibrary(topLevelScope);
		// Registered with putConstProperty, so scripts reach the library by its class name and
		// cannot reassign that name.
		ScriptableObject.putConstProperty(topLevelScope, mtdRole.getClassName(), mtdRole);
	}

	@Override
	protected void closeTopLevelScope() {
		super.closeTopLevelScope();
		// Drops the library reference once the scope is closed; createTopLevelScope builds a new
		// one the next time it runs.
		mtdRole = null;
	}

	@Override
	public String getClassName() {
		return "DslRuntimeRole";
	}
	
	DRole	role		= null;
	Object	jsStart		= null;
	Object	jsSettings	= null;
	Object	jsConstants	= null;
	Object	jsInterface	= null;
	Object	jsConnection= null;
	
	private MtdRoleLibrary	mtdRole	= null;
}
