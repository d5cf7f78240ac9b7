/*
 * Evaluates the text form of a Web query with the MtdServer library in scope. evaluateContent runs
 * the parameters, components and props regions, passes the captured JavaScript values into a new
 * DWebQuery, and adds the SERVER SCRIPT text. getContent then serializes that query to the tagged
 * binary form. Region titles and constant names here mirror those DWebQuery.storeTextContent
 * writes.
 */
package inform.agent.mtd.obj.web;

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
 * Класс, предоставляющий возможность запуска Web-Запроса.
 */
public class DslRuntimeWebQuery extends DslRuntime {

    public DslRuntimeWebQuery(SSContext parentContext, Task parentTask, ServerSideHost ssHost, double nodeId, int nodeType, String nodeName, String dslContent) {
        super(parentContext, parentTask, ssHost, nodeId, nodeType, nodeName, dslContent);
    }

    @Override
    protected void evaluateContent() throws Exception {

        // Each evaluation starts from a new query, so nothing from a previous run is carried in
        // it.
        query = new DWebQuery();

        // Идентификаторы, используемые при сохранении в DSP-файл.
        final ArrayList<DProperty> publicIds = new ArrayList<>();
        // Regions are evaluated as parameters, components, props, all sharing publicIds. Each
        // callback captures its named constant into a field. Parameters and components are applied
        // at once; props are held until the script region is extracted.
        evaluateRegions("SERVER PARAMETERS", "Параметры", "SERVER PARAMETERS", publicIds, () -> {
            jsParameters = getJavaScriptObject("parameters");
        });
        query.createParametersJavaScriptObject(jsParameters, publicIds);

        evaluateRegions("SERVER COMPONENTS", "Компоненты", "SERVER COMPONENTS", publicIds, () -> {
            jsComponents = getJavaScriptObject("components");
        });
        query.createComponentsJavaScriptObjects(jsComponents, publicIds);

        evaluateRegions("WEBQUERY PROPS", "Свойства Web-запроса", "WEBQUERY PROPS", publicIds, () -> {
            jsProps = getJavaScriptObject("webQuery");
        });

        // Теперь обрабатывается текст скрипта.
        String javaScriptSource = extractRegions(dslContent, "SERVER SCRIPT", "SERVER SCRIPT", offsets);
        // If props is null, only the script text is applied.
        query.createPropsJavaScriptObjects(jsProps, javaScriptSource);
   }

    @Override
    protected DItem getObjectContent() {
        return query;
    }

    @Override
    protected byte[] getContent() throws Exception {
        ByteArrayOutputStream os_out = new ByteArrayOutputStream();
        // Until evaluateContent has built a query, an empty byte array is returned.
        if (query != null) {
            TaggedWriter tos_out = new TaggedWriter(os_out);
            query.storeTaggedContent(tos_out);
            tos_out.flush();
        }
        return os_out.toByteArray();
    }

    @Override
    protected void createTopLevelScope() {
        super.createTopLevelScope();
        // The library is registered as a constant under its class name so that region code, such
        // as the MtdServer.webQuery expression in the props region, can reach it.
        // closeTopLevelScope clears the reference afterwards.
        mtdServer = new MtdServerModuleLibrary(topLevelScope);
        ScriptableObject.putConstProperty(topLevelScope, mtdServer.getClassName(), mtdServer);
    }

    @Override
    protected void closeTopLevelScope() {
        super.closeTopLevelScope();
        mtdServer = null;
    }

    @Override
    public String getClassName() {
        return "DslRuntimeWebQuery";
    }


    DWebQuery query = null;

    Object jsParameters = null;
    Object jsProps = null;
    Object jsComponents = null;

    private MtdServerModuleLibrary mtdServer = null;
}
