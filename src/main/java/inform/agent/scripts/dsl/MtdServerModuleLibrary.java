/*
 * Supplies the script-callable creators for server-side definitions, under the class name
 * "MtdServer". Each function builds one new object and passes it, with the first script argument
 * or null, to the inherited createDslItem, then returns what that call yields. Only parameterBind
 * gives the constructor anything taken from thisObj, so the other items are built identically
 * whichever object the function is called on. Three tags also exist in MtdModuleLibrary:
 * parameter, datasource and parameterBind. The first two have different objects behind them there.
 */
package inform.agent.scripts.dsl;

import inform.agent.mtd.obj.DFolder;
import inform.agent.mtd.obj.DParameter;
import inform.agent.mtd.obj.DParameterBind;
import inform.agent.mtd.obj.DParameters;
import inform.agent.mtd.obj.DServerSideDatasource;
import inform.agent.mtd.obj.DServerSideScript;
import inform.agent.mtd.obj.ssmodule.DServerModule;
import inform.agent.mtd.obj.ssmodule.DServerTable;
import inform.agent.mtd.obj.web.DSoapQuery;
import inform.agent.mtd.obj.web.DWebQuery;
import inform.common.SmartScriptableObject;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class MtdServerModuleLibrary extends MtdDslLibrary {
  public MtdServerModuleLibrary(Scriptable scope) {
    this.setParentScope(scope);
  }

  @SmartScriptableObject.FunctionTag(name = "parameter")
  public static Object create_servertParameter(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    // The kind is Server and the label is the fixed string "MtdServer.parameter", not derived from
    // thisObj as in the client library. That means even a call on another object produces this
    // label.
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DParameter(null, DParameters.Kind.Server, "MtdServer.parameter"));
  }

  @SmartScriptableObject.FunctionTag(name = "datasource")
  public static Object create_datasource(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    // The server-side datasource is built with its no-argument constructor, unlike the client
    // DDatasource with its literal 2 and nulls.
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DServerSideDatasource());
  }

  @SmartScriptableObject.FunctionTag(name = "folder")
  public static Object create_folder(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DFolder());
  }

  @SmartScriptableObject.FunctionTag(name = "module")
  public static Object create_script(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    // The tag is "module" even though the Java method is named create_script. It builds a
    // server-side script object with no constructor arguments.
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DServerSideScript());
  }

  @SmartScriptableObject.FunctionTag(name = "serverModule")
  public static Object create_serverModule(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DServerModule());
  }

  @SmartScriptableObject.FunctionTag(name = "serverTable")
  public static Object create_serverTable(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DServerTable());
  }

  @SmartScriptableObject.FunctionTag(name = "webQuery")
  public static Object create_webQuery(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DWebQuery());
  }

  @SmartScriptableObject.FunctionTag(name = "soapQuery")
  public static Object create_soapQuery(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DSoapQuery());
  }

  @SmartScriptableObject.FunctionTag(name = "parameterBind")
  public static Object create_parameterBind(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    // This is the same construction as the client library's parameterBind: a null plus thisObj's
    // class name. Called on this library, that name is "MtdServer".
    return createDslItem(thisObj, args.length != 0 ? args[0] : null, new DParameterBind(null, thisObj.getClassName()));
  }

  @Override
  public String getClassName() {
    // This is the string that parameterBind passes on when this library is the receiver.
    return "MtdServer";
  }
}
