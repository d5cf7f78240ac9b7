/*
 * Holds a scheduled job's settings and converts them between the tagged binary form and a script
 * text form. Loading reads the tagged stream once. Scalar tags fill properties directly, and
 * schedule tags go to the current DJobTrigger in triggers. A TAG_EXEC_NEXT_TRIGGER tag closes that
 * trigger and starts another. Storing mirrors this: it writes the node reference under a tag
 * chosen from the node's type, then the scalar properties, then the triggers, which DJobTriggers
 * separates with TAG_EXEC_NEXT_TRIGGER. storeTextContent emits the same properties as a script
 * region named JOBS, the region DslRuntimeJob evaluates.
 */
package inform.agent.mtd.obj.job;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.obj.DLaunchBindings;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyDateTime;
import inform.agent.mtd.obj.DPropertyNodeRef;
import inform.agent.mtd.obj.DPropertyString;

import static inform.agent.mtd.obj.job.JobTags.*;

public class DJob extends DObject
{
    public DJob()
    {
	super(null, null);
    }

    public void loadTaggedContent(TaggedReader in) throws java.io.IOException
    {
        // A trigger without month or day-of-month data runs on any month and any day
        boolean needInit = true;
        DJobTrigger trigger;
	// The first trigger is created and added before any tag is read. Schedule tags that come
	// before any TAG_EXEC_NEXT_TRIGGER go to it, and even an empty stream leaves one trigger.
	for (trigger = (DJobTrigger)triggers.getDefaultArrayItem(), triggers.add(trigger);
	     in.next();)
            switch(in.getCurrentTag())
	    {
	    // Both tags load into nodeId. storeTaggedContent later picks which of the two to write
	    // from the node's type, not from the tag that was read.
	    case TAG_EXEC_NODE_ID:
	    case TAG_REPLICA_NODE_ID:
	    {
		in.skip();
		nodeId.setValue(in.getDouble(151));
	    }
	    break;
	    case TAG_CHANNEL_OF_REPLICA_NODE_ID:
	    {
		in.skip();
		channelOfReplicaNodeId.setValue(in.getDouble(151));
	    }
	    break;
	    case TAG_EXEC_USER_ID:
	    {
		in.skip();
		runAsUserId.setValue(in.getDouble(151));
            }
	    break;
	    case TAG_EXEC_DATE_START:
	    {
		dataStart.setValue(in.getDouble(TAG_EXEC_DATE_START));
	    }
	    break;
	    case TAG_EXEC_NOTE:
	    {
                note.loadTaggedContent(in);
	    }
	    break;
	    case TAG_EXEC_INTERVAL:
	    {
                trigger.loadInterval(in);
	    }
	    break;
            case TAG_EXEC_SEL_ALL_DAYS:
	    {
		trigger.loadAnyDayRun(in);
	    }
	    break;
	    case TAG_EXEC_SEL_DAYS:
	    {
                // Day, month and day-of-month lists, parameters and allowed times are nested
                // blocks, read through a sub-reader for their own tag. Flags and the interval are
                // read from in directly.
                trigger.loadDaysOfWeekRun(in.getStreamReader(TAG_EXEC_SEL_DAYS));
	    }
	    break;
	    case TAG_EXEC_SEL_MONTHS:
	    {
		// Any month or day-of-month tag, whether a list or an all-values flag, marks the current
		// trigger as carrying its own month/day data, so the any-month default is skipped for it.
		needInit = false;
                trigger.loadMonthOfYearRun(in.getStreamReader(TAG_EXEC_SEL_MONTHS));
	    }
	    break;
	    case TAG_EXEC_SEL_DAYS_OF_MONTH:
	    {
		needInit = false;
                trigger.loadDayOfMonthRun(in.getStreamReader(TAG_EXEC_SEL_DAYS_OF_MONTH));
	    }
	    break;
            case TAG_PARAMETERS:
	    {
                parameters.loadTaggedContent(in.getStreamReader(TAG_PARAMETERS));
            }
	    break;
	    case TAG_EXEC_ONCE:
	    {
		onceAtTime.setValue(in.getDouble(TAG_EXEC_ONCE));
	    }
	    break;
	    case TAG_EXEC_TIMEOUT:
	    {
		maxExecutionTime.setValue(in.getDouble(TAG_EXEC_TIMEOUT));
	    }
	    break;
	    case TAG_IMPORTANT_TASK:
	    {
		importantTask.loadTaggedContent(in);
	    }
	    break;
            case TAG_EXEC_ALLOW_TIME:
	    {
                trigger.loadTimeIntervals(in.getStreamReader(TAG_EXEC_ALLOW_TIME));
	    }
	    break;
	    case TAG_EXEC_NEXT_TRIGGER:
	    {
		// Before moving on, the finished trigger gets the any-month and any-day-of-month default
		// if none of its tags cleared needInit. needInit is then reset for the new trigger.
		if(needInit)
		{
		    trigger.anyMonthRun.setValue(true);
		    trigger.anyDayOfMonthRun.setValue(true);
		}
		DJobTrigger nextTrigger = (DJobTrigger)triggers.getDefaultArrayItem();
		triggers.add(nextTrigger);
		trigger = nextTrigger;
		needInit = true;
	    }
	    break;
            case TAG_EXEC_LAST_MONTH_DAY:
	    {
		trigger.loadLastDayOfMonthRun(in);
	    }
	    break;
	    case TAG_EXEC_ALL_MONTHS:
	    {
		needInit = false;
		trigger.loadAnyMonthRun(in);
	    }
	    break;
	    case TAG_EXEC_ALL_DAYS_OF_MONTH:
	    {
		needInit = false;
		trigger.loadAnyDayOfMonthRun(in);
	    }
	    break;
	    }
	// The last trigger has no TAG_EXEC_NEXT_TRIGGER after it, so the same default is applied here
	// once the stream ends.
	if(needInit)
	{
	    trigger.anyMonthRun.setValue(true);
	    trigger.anyDayOfMonthRun.setValue(true);
	}
    }

    public void storeTaggedContent(TaggedWriter out) throws java.io.IOException
    {
	// This empty tag is written before the node lookup. If the lookup throws or finds no node, the
	// output holds only this tag.
	out.putEmpty(150);
        Node node = null;
        try
        {
            node = MtdEngine.getNode(nodeId.getValue());
        }
        catch(Throwable e)
        {
            Core.logger.error(null, e);
            return;
        }
        if(node == null) return;
        // A replica node is written with its replica and channel tags and without parameters. Any
        // other node gets TAG_EXEC_NODE_ID plus the launch parameters.
        boolean isReplica = node.getType() == 22;
	if(isReplica)
        {
            nodeId.storeTaggedContentAs(TAG_REPLICA_NODE_ID, out);
            channelOfReplicaNodeId.storeTaggedContentAs(TAG_CHANNEL_OF_REPLICA_NODE_ID, out);
        }
        else
        {
            nodeId.storeTaggedContentAs(TAG_EXEC_NODE_ID, out);
            // Parameters are rendered into a separate buffer first, so an empty parameter set
            // produces no TAG_PARAMETERS entry at all.
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            TaggedWriter subWriter = new TaggedWriter(data);
            parameters.storeTaggedContent(subWriter);
            subWriter.flush();
            if(data.size() != 0) out.putRaw(TAG_PARAMETERS, data);
        }
	runAsUserId.storeTaggedContentAs(TAG_EXEC_USER_ID, out);
	maxExecutionTime.storeTaggedContentAs(TAG_EXEC_TIMEOUT, out);
	importantTask.storeTaggedContentAs(TAG_IMPORTANT_TASK, out);
        onceAtTime.storeTaggedContentAs(TAG_EXEC_ONCE, out);
	note.storeTaggedContentAs(TAG_EXEC_NOTE, out);
	dataStart.storeTaggedContentAs(TAG_EXEC_DATE_START, out);
	// Triggers go last, separated by TAG_EXEC_NEXT_TRIGGER, which is the split loadTaggedContent
	// expects.
	triggers.storeTaggedContent(out);
    }

    public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma)
    {
	textOptions = 0;
	// The region markers use the name JOBS, the region DslRuntimeJob.evaluateContent evaluates.
	// The body assigns the result of MtdJob.job, called with the properties as an object literal,
	// to the constant job, which DslRuntimeJob reads back.
	addNewLineIfNeed(textOptions, out).append("//#region ").append("JOBS").append("\n");
        out.append("const ").append("job").append(" = ").append("MtdJob.job").append("\n({");
	storeTextContentProperties(textOptions, out, level + 1);
        addNewLineIfNeed(textOptions, out).append("});\n");
        addNewLineIfNeed(textOptions, out).append("//#endregion ").append("JOBS").append("\n");
	return 100;
    }

    // Job properties

    protected final DPropertyNodeRef
        nodeId = new DPropertyNodeRef(this, "replicaNodeId", 2),
    	channelOfReplicaNodeId = new DPropertyNodeRef(this, "channelOfReplicaNodeId", 2),
        runAsUserId = new DPropertyNodeRef(this, "userId", 2);
    /**
     * These three values are loaded with in.getDouble under their own tags and stored back under
     * the same tags.
     */
    protected final DPropertyDateTime
        maxExecutionTime = new DPropertyDateTime(this, "timeout", 8),
	onceAtTime = new DPropertyDateTime(this, "timeoutOnce", 8),
	dataStart = new DPropertyDateTime(this, "dataStart", 8);
    protected final DPropertyString
	note = new DPropertyString(this, "note", 2097154);
    protected final DPropertyBool
	importantTask = new DPropertyBool(this, "importantTask", 4098, false);
    /**
     * Written only when the node is not a replica, and only when non-empty.
     */
    protected final DLaunchBindings
        parameters = new DLaunchBindings(this, "parameters");
    /**
     * After loadTaggedContent this holds at least one trigger.
     */
    protected final DJobTriggers
        triggers = new DJobTriggers(this, "triggers");
}
