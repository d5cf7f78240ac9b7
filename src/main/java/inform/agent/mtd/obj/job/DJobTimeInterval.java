/*
 * One allowed time window of a trigger: a start and an end value, each loaded from the tag
 * DJobTimeIntervals hands it and stored by that class under TAG_EXEC_START_TIME and
 * TAG_EXEC_END_TIME.
 */
package inform.agent.mtd.obj.job;

import inform.adt.taggedio.TaggedReader;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyDouble;

public class DJobTimeInterval extends DObject
{
    public DJobTimeInterval(DProperty object)
    {
        super(object, null, 32);
    }
    
    public void loadStartTime(TaggedReader in) throws java.io.IOException
    {
        startTime.loadTaggedContent(in);
    }

    public void loadEndTime(TaggedReader in) throws java.io.IOException
    {
        endTime.loadTaggedContent(in);
    }

    protected final DPropertyDouble
        startTime = new DPropertyDouble(this, "startTime", 0),
        endTime = new DPropertyDouble(this, "endTime", 0);
}
