/*
 * Holds a job's ordered list of DJobTrigger items and writes them in order. An empty
 * TAG_EXEC_NEXT_TRIGGER goes before every trigger except the first, the separator
 * DJob.loadTaggedContent splits on.
 */
package inform.agent.mtd.obj.job;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DProperty;

import static inform.agent.mtd.obj.job.JobTags.*;

public class DJobTriggers extends DArray
{
    public DJobTriggers(DProperty object, String name)
    {
	super(object, name, 2);
    }

    public DProperty getDefaultArrayItem()
    {
	return new DJobTrigger(this);
    }

    public void storeTaggedContent(TaggedWriter out) throws java.io.IOException
    {
        DJobTrigger trigger;
	for(int i = 0, n = size(); i < n; ++i)
        {
            trigger = (DJobTrigger)get(i);
            if(i > 0) out.putEmpty(TAG_EXEC_NEXT_TRIGGER);
            trigger.storeTaggedContent(out);
        }
    }
}
