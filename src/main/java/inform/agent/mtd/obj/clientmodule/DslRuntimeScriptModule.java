/*
 * Builds a DScriptModule from its DSL text by evaluating the text region by region in a Rhino
 * scope that holds the MtdScriptModule library as a constant. evaluateContent runs the PARAMETERS,
 * DATAMODEL, COMPONENTS and SCRIPT_MODULE regions in that order. Each callback grabs the matching
 * global, and that value is passed at once to the module's create method. The CLIENT SCRIPT region
 * is cut out as raw text rather than evaluated, then stored as the module's script. getContent
 * serializes the result to tagged bytes.
 */
package inform.agent.mtd.obj.clientmodule;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ServerSideHost;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DslRuntime;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.Task;
import inform.agent.scripts.dsl.MtdDslScriptModuleLibrary;

import java.util.ArrayList;

import org.mozilla.javascript.ScriptableObject;

public class DslRuntimeScriptModule extends DslRuntime {
    public DslRuntimeScriptModule(SSContext parentContext, Task parentTask, ServerSideHost ssHost, double nodeId, int nodeType, String nodeName, String dslContent) {
        super(parentContext, parentTask, ssHost, nodeId, nodeType, nodeName, dslContent);
    }

    @Override
    protected void evaluateContent() throws Exception {
        // A new module is built on every evaluation, so nothing carries over from an earlier run.
        // The one publicIds list gathers the published entries across all regions.
        scriptModule = new DScriptModule();
        ArrayList<DProperty> publicIds = new ArrayList<>();
        evaluateRegions("PARAMETERS",   "Параметры", "PARAMETERS",
                publicIds, () -> jsParameters = getJavaScriptObject("parameters"));
        scriptModule.createParametersJavaScriptObject(jsParameters, publicIds);
        evaluateRegions("DATAMODEL",    "Модель данных","DATAMODEL",
                publicIds, () -> jsDatamodel = getJavaScriptObject("datamodel"));
        scriptModule.createDatamodelJavaScriptObjects(jsDatamodel, publicIds);
        evaluateRegions("COMPONENTS",   "Компоненты","COMPONENTS",
                publicIds, () -> jsComponents = getJavaScriptObject("components"));
        scriptModule.createComponentsJavaScriptObjects(jsComponents, publicIds);
        evaluateRegions("SCRIPT_MODULE",   "Свойства модуля данных","SCRIPT_MODULE",
                publicIds, () -> jsProps = getJavaScriptObject("scriptModule"));
        // The client script is taken from dslContent as plain text and is not executed.
        String clientScript = extractRegions(dslContent, "CLIENT SCRIPT","CLIENT SCRIPT", offsets);
        scriptModule.createPropsJavaScriptObjects(jsProps, clientScript);
    }

    @Override
    protected byte[] getContent() throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // If evaluateContent has not built a module, an empty byte array is returned.
        if (scriptModule != null) {
            TaggedWriter out = new TaggedWriter(data);
            scriptModule.storeTaggedContent(out);
            out.flush();
        }
        return data.toByteArray();
    }

    @Override
    protected DItem getObjectContent() {
        return scriptModule;
    }

    @Override
    protected void createTopLevelScope() {
        super.createTopLevelScope();
        mtdScriptModule = new MtdDslScriptModuleLibrary(topLevelScope);
        // The library is bound as a read-only global under its class name, so scripts cannot
        // replace it.
        ScriptableObject.putConstProperty(topLevelScope, mtdScriptModule.getClassName(), mtdScriptModule);

    }

    @Override
    protected void closeTopLevelScope() {
        super.closeTopLevelScope();
        mtdScriptModule = null;
    }

    /**
     * These fields hold the values captured by the evaluateRegions callbacks. They stay null if a
     * callback never runs. The create methods check types with instanceof, so values of any other
     * type are ignored.
     */
    DScriptModule scriptModule = null;
    Object jsParameters = null;
    Object jsDatamodel = null;
    Object jsProps = null;
    Object jsComponents = null;
    private MtdDslScriptModuleLibrary mtdScriptModule = null;
}
