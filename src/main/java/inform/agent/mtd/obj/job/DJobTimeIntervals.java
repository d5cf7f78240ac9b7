/*
 * Holds a trigger's list of allowed time windows and reads and writes them as one nested
 * TAG_EXEC_ALLOW_TIME block of start/end pairs.
 */
package inform.agent.mtd.obj.job;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DProperty;

import static inform.agent.mtd.obj.job.JobTags.*;

public class DJobTimeIntervals extends DArray
{
    public DJobTimeIntervals(DProperty object, String name)
    {
	super(object, name, 2);
    }

    public void loadTaggedContent(TaggedReader in) throws java.io.IOException
    {
	DJobTimeInterval currentInterval = null;
	for(; in.next();)
            switch(in.getCurrentTag())
	    {
	    // Each start tag opens a new interval and appends it at once, so an interval with no end
	    // tag keeps its end at the default.
	    case TAG_EXEC_START_TIME:
		currentInterval = new DJobTimeInterval(this);
                currentInterval.loadStartTime(in);
		properties.add(currentInterval);
		break;
	    case TAG_EXEC_END_TIME:
		// An end tag must follow some start tag. It fills the most recent interval, so a second
		// end tag overwrites the first.
		if(currentInterval == null) throw new IllegalStateException();
                currentInterval.loadEndTime(in);
		break;
	    }
    }

    public void storeTaggedContent(TaggedWriter out) throws java.io.IOException
    {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter stream = new TaggedWriter(data);
        DJobTimeInterval timeInterval;
	for(DProperty property : properties)
        {
            if(!(property instanceof DJobTimeInterval)) continue;
            timeInterval = (DJobTimeInterval)property;
            timeInterval.startTime.storeTaggedContentAs(TAG_EXEC_START_TIME, stream);
            timeInterval.endTime.storeTaggedContentAs(TAG_EXEC_END_TIME, stream);
        }
        stream.flush();
        // With no intervals, the buffer stays empty and no TAG_EXEC_ALLOW_TIME entry is written.
        if(data.size() == 0) return;
	out.putRaw(TAG_EXEC_ALLOW_TIME, data);
    }

    public DProperty getDefaultArrayItem()
    {
	return new DJobTimeInterval(this);
    }
}
