package inform.agent.scripts.dsl;

import inform.agent.ServerSideHost;
import inform.agent.mtd.obj.formstyle.DFormStyle;
import inform.common.SmartScriptableObject.FunctionTag;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * Rhino library for formStyle metadata item
 */
public class MtdFormStyleLibrary extends MtdDslLibrary {
    /**
     * Holds the style from the most recent formStyle call. Each call replaces it, and it is null
     * before the first call.
     */
    DFormStyle formStyle = null;
    public final ServerSideHost ssHost;

    public MtdFormStyleLibrary(Scriptable scope, ServerSideHost ssHost) {
        this.ssHost = ssHost;
        setParentScope(scope);
    }

    /**
     * Creates DFormStyle object
     * @param cx any
     * @param thisObj any
     * @param args arguments
     * @param funObj functional object
     * @return created object
     */
    @FunctionTag(name = "formStyle")
    public static Object create_formstyle(Context cx, Scriptable thisObj, Object args[], Function funObj) {
        // thisObj must be this library; any other object throws ClassCastException here.
        MtdFormStyleLibrary lib = (MtdFormStyleLibrary) thisObj;
        // The new style receives the host this library was constructed with.
        lib.formStyle = new DFormStyle(((MtdFormStyleLibrary) thisObj).ssHost);
        return createDslItem(thisObj, (args.length != 0) ? args[0] : null,
                lib.formStyle         );
    }

    /**
     * @return DSL class name
     */
    @Override
    public String getClassName() {
        return "MtdFormStyle";
    }
}
