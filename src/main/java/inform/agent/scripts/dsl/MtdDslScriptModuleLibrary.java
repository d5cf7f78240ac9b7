package inform.agent.scripts.dsl;

import inform.agent.mtd.obj.clientmodule.DScriptModule;
import inform.common.SmartScriptableObject;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * Rhino class for scriptModule metadata item
 */
public class MtdDslScriptModuleLibrary extends MtdModuleLibrary {
    public MtdDslScriptModuleLibrary(Scriptable scope) {
        super(scope);
    }

    /**
     * Scripts see this object under the class name MtdScriptModule, not under the Java class name.
     */
    @Override
    public String getClassName() {
        return "MtdScriptModule";
    }

    /**
     * Creates dsl function for DScriptModule objects
     * @param cx - context
     * @param thisObj - this
     * @param args - arguments
     * @param funObj - functional object
     * @return created DScriptModule
     */
    @SmartScriptableObject.FunctionTag(name = "scriptModule")
    public static Object create_scriptModule(Context cx, Scriptable thisObj, Object args[], Function funObj) {
        // A call with no arguments builds the item from null; only the first argument is passed
        // on, and any others are ignored.
        return createDslItem(thisObj,
                (args.length != 0) ? args[0] : null
                , new DScriptModule());
    }
}
