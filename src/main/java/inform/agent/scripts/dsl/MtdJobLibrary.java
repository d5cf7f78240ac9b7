/*
 * Gives scripts a job factory that creates a DJob, keeps it in this library's job field and passes
 * it through createDslItem.
 */
package inform.agent.scripts.dsl;

import inform.agent.ServerSideHost;
import inform.agent.mtd.obj.job.DJob;
import inform.common.SmartScriptableObject.FunctionTag;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class MtdJobLibrary extends MtdDslLibrary {
    /**
     * Holds only the DJob made by the most recent job() call; each call overwrites it.
     */
    DJob job = null;
    public final ServerSideHost ssHost;

    public MtdJobLibrary(Scriptable scope, ServerSideHost ssHost) {
        this.ssHost = ssHost;
        setParentScope(scope);
    }

    @FunctionTag(name = "job")
    public static Object create_job(Context cx, Scriptable thisObj, Object args[], Function funObj) {
        // The cast throws ClassCastException unless thisObj is an MtdJobLibrary.
        MtdJobLibrary lib = (MtdJobLibrary) thisObj;
        lib.job = new DJob();
        return createDslItem(thisObj, (args.length != 0) ? args[0] : null,
                lib.job         );
    }

    @Override
    public String getClassName() {
        return "MtdJob";
    }
}
