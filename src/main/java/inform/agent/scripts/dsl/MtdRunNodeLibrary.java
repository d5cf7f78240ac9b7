/*
 * Provides one script function, "runNode". It builds a DRunNodeModule and passes it, with the
 * first script argument or null, to createDslItem. The library reports "MtdRunNode" as its class
 * name.
 */
package inform.agent.scripts.dsl;

import inform.agent.mtd.obj.runnode.DRunNodeModule;
import inform.common.SmartScriptableObject;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class MtdRunNodeLibrary extends MtdDslLibrary {
  public MtdRunNodeLibrary(Scriptable scope) {
    this.setParentScope(scope);
  }

  @SmartScriptableObject.FunctionTag(name = "runNode")
  public static Object create_runNode(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    // Unlike most module creators, nothing from thisObj reaches the new item's constructor.
    return MtdDslLibrary.createDslItem(thisObj, args.length != 0 ? args[0] : null, new DRunNodeModule());
  }

  @Override
  public String getClassName() {
    return "MtdRunNode";
  }

}
