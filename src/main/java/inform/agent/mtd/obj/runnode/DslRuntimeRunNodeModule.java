/*
 * Evaluates the run-node region of a DSL node and turns the result into the node's binary content.
 * evaluateContent creates an empty DRunNodeModule, evaluates the named region, reads back the
 * runNode variable the region declares, and copies those values into the module. getContent
 * serialises that module with a TaggedWriter. createTopLevelScope registers an MtdRunNodeLibrary
 * in the script scope, and closeTopLevelScope drops the reference.
 */
package inform.agent.mtd.obj.runnode;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ServerSideHost;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DslRuntime;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.Task;
import inform.agent.scripts.dsl.MtdRunNodeLibrary;

import java.util.ArrayList;

import org.mozilla.javascript.ScriptableObject;

public class DslRuntimeRunNodeModule extends DslRuntime {

  public DslRuntimeRunNodeModule(SSContext parentContext, Task parentTask, ServerSideHost ssHost,
                                 double nodeId, int nodeType, String nodeName, String dslContent) {
    super(parentContext, parentTask, ssHost, nodeId, nodeType, nodeName, dslContent);
  }

  @Override
  protected void evaluateContent() throws Exception {
    // A fresh module on each evaluation means values from an earlier run do not carry over.
    runNodeModule = new DRunNodeModule();
    ArrayList<DProperty> ids = new ArrayList<DProperty>();
    evaluateRegions("RUN_NODE PROPS",
        "\u0421\u0432\u043e\u0439\u0441\u0442\u0432\u0430 \u0443\u0437\u043b\u0430 \u0437\u0430\u043f\u0443\u0441\u043a\u0430",
        "RUN_NODE PROPS", ids, () -> {
      // The callback captures the script's runNode variable. jsProps is not reset beforehand, so
      // if the callback does not run it keeps whatever it held before.
      jsProps = getJavaScriptObject("runNode");
    });
    runNodeModule.createPropsJavaScriptObjects(jsProps);
  }

  @Override
  protected DItem getObjectContent() {
    return runNodeModule;
  }

  @Override
  protected byte[] getContent() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Before any evaluation runNodeModule is null and the content is an empty byte array.
    if(runNodeModule != null) {
      TaggedWriter writer = new TaggedWriter(out);
      runNodeModule.storeTaggedContent(writer);
      writer.flush();
    }
    return out.toByteArray();
  }

  @Override
  protected void createTopLevelScope() {
    super.createTopLevelScope();
    mtdRunNode = new MtdRunNodeLibrary(topLevelScope);
    // The library is bound under its class name as a constant, so scripts can call it but cannot
    // reassign that name.
    ScriptableObject.putConstProperty(topLevelScope, mtdRunNode.getClassName(), mtdRunNode);
  }

  @Override
  protected void closeTopLevelScope() {
    super.closeTopLevelScope();
    mtdRunNode = null;
  }

  @Override
  public String getClassName() {
    return "DslRuntimeRunNodeModule";
  }

  DRunNodeModule runNodeModule = null;
  Object jsProps = null;
  private MtdRunNodeLibrary mtdRunNode = null;
}
