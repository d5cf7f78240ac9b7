/*
 * Runs a job's script text and turns the result into tagged binary content. evaluateContent builds
 * an empty DJob, evaluates the JOBS region, and copies in the values of the script's job object
 * when it is a DJob. getContent then serializes that DJob. The script scope holds an MtdJobLibrary
 * object while it is open.
 */
package inform.agent.mtd.obj.job;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ServerSideHost;
import inform.agent.mtd.obj.DslRuntime;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.Task;
import inform.agent.scripts.dsl.MtdJobLibrary;

public class DslRuntimeJob extends DslRuntime
{
    public DslRuntimeJob(SSContext parentContext, Task parentTask, ServerSideHost ssHost, double nodeId,
                         int nodeType, String nodeName, String dslContent)
    {
        super(parentContext, parentTask, ssHost, nodeId, nodeType, nodeName, dslContent);
    }

    protected void evaluateContent() throws Exception
    {
	job = new DJob();
	evaluateRegions("JOBS", "\u0417\u0430\u0434\u0430\u043d\u0438\u0435", "JOBS", new java.util.ArrayList<inform.agent.mtd.obj.DProperty>(),
	                () -> jsJob = getJavaScriptObject("job"));
	// If the script leaves job unset or sets it to something else, job keeps the fresh DJob's
	// defaults.
	if(jsJob instanceof DJob)
	    job.assign((DJob)jsJob);
    }

    protected inform.agent.mtd.obj.DItem getObjectContent()
    {
	return job;
    }

    protected byte[] getContent() throws Exception
    {
	ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter out;
	// Before evaluateContent runs, job is null and the result is an empty byte array.
	if(job != null)
	{
	    out = new TaggedWriter(data);
	    job.storeTaggedContent(out);
	    out.flush();
        }
	return data.toByteArray();
    }

    public String getClassName()
    {
	return "DslRuntimeJob";
    }
    
    protected void createTopLevelScope()
    {
        super.createTopLevelScope();
        mtdJob = new MtdJobLibrary(topLevelScope, ssHost);
        // Rhino's putConstProperty makes the library a read-only property of the top-level scope
        // under its class name.
        org.mozilla.javascript.ScriptableObject.putConstProperty(topLevelScope, mtdJob.getClassName(), mtdJob);
    }
    
    protected void closeTopLevelScope()
    {
        super.closeTopLevelScope();
        mtdJob = null;
    }
    
    DJob
	job = null;
    Object jsJob = null;
    private MtdJobLibrary mtdJob = null;
}
