/*
 * Holds one schedule rule of a job: a repeat interval, allowed time windows, and day-of-week,
 * month and day-of-month selections, each with an all-values flag. DJob routes tags to the load
 * methods. List blocks arrive as sub-readers carrying one number per selected value.
 * storeTaggedContent writes the same data back and turns each enum-set bit mask into a list of
 * indices.
 */
package inform.agent.mtd.obj.job;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyDouble;
import inform.agent.mtd.obj.DPropertyEnumSet;

import static inform.agent.mtd.obj.job.JobTags.*;

public class DJobTrigger extends DObject
{
    public DJobTrigger(DProperty object)
    {
        super(object, null, 32);
    }

    public void loadInterval(TaggedReader in) throws java.io.IOException
    {
        interval.loadTaggedContent(in);
    }

    public void loadAnyDayRun(TaggedReader in) throws java.io.IOException
    {
        anyDayRun.loadTaggedContent(in);
    }

    public void loadLastDayOfMonthRun(TaggedReader in) throws java.io.IOException
    {
	lastDayOfMonthRun.loadTaggedContent(in);
    }

    public void loadDaysOfWeekRun(TaggedReader in) throws java.io.IOException
    {
	int v;
	for(; in.next();)
            switch(in.getCurrentTag())
	    {
            // Each TAG_EXEC_SEL_DAY_NO entry passes its number to setValue. Other tags in the
            // block are ignored, as in the month and day-of-month readers below.
            case TAG_EXEC_SEL_DAY_NO:
		v = in.getInt();
		daysOfWeekRun.setValue(v);
		break;
	    }
    }

    public void loadAnyMonthRun(TaggedReader in) throws java.io.IOException
    {
	anyMonthRun.loadTaggedContent(in);
    }

    public void loadMonthOfYearRun(TaggedReader in) throws java.io.IOException
    {
	int v;
	for (; in.next();)
            switch(in.getCurrentTag())
	    {
            case TAG_EXEC_MONTH_NO:
		v = in.getInt();
		monthOfYearRun.setValue(v);
		break;
            }
    }

    public void loadAnyDayOfMonthRun(TaggedReader in) throws java.io.IOException
    {
	anyDayOfMonthRun.loadTaggedContent(in);
    }

    public void loadDayOfMonthRun(TaggedReader in) throws java.io.IOException
    {
	int v;
	for(; in.next();)
            switch(in.getCurrentTag())
	    {
            case TAG_EXEC_DAY_NO:
                v = in.getInt();
        	dayOfMonthRun.setValue(v);
		break;
            }
    }

    public void loadTimeIntervals(TaggedReader in) throws java.io.IOException
    {
	timeIntervals.loadTaggedContent(in);
    }

    public void storeTaggedContent(TaggedWriter out) throws java.io.IOException
    {
        interval.storeTaggedContentAs(TAG_EXEC_INTERVAL, out);
	timeIntervals.storeTaggedContent(out);
	anyDayRun.storeTaggedContentAs(TAG_EXEC_SEL_ALL_DAYS, out);
	lastDayOfMonthRun.storeTaggedContentAs(TAG_EXEC_LAST_MONTH_DAY, out);

        // Bit i of the mask becomes one TAG_EXEC_SEL_DAY_NO entry with value i. A mask of 5 (bits
        // 0 and 2) writes 0 and 2. Only bits 0 to 6 are examined.
        int v = daysOfWeekRun.getValue();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        TaggedWriter subWriter = new TaggedWriter(data);
	for(int i = 0; i < 7; ++i)
        if((v & (1 << i)) != 0) subWriter.putInt32(TAG_EXEC_SEL_DAY_NO, i);
        // The flush comes before the size check so an all-zero mask shows as an empty buffer. In
        // that case no TAG_EXEC_SEL_DAYS block is written.
        subWriter.flush();
	if(data.size() != 0) out.putRaw(TAG_EXEC_SEL_DAYS, data);

	// The any-month flag is written next to the month list, the same grouping DJob uses to decide
	// whether a trigger carries its own month data.
	anyMonthRun.storeTaggedContentAs(TAG_EXEC_ALL_MONTHS, out);
	v = monthOfYearRun.getValue();
        // The buffer and subWriter are reused. reset clears the day-of-week bytes already copied
        // into out, so the month block starts empty.
        data.reset();
	// Months use bits 0 to 11. For example, mask 2048 (bit 11) writes month number 11.
	for(int i = 0; i < 12; ++i)
        if((v & (1 << i)) != 0) subWriter.putInt32(TAG_EXEC_MONTH_NO, i);
        subWriter.flush();
	if(data.size() != 0) out.putRaw(TAG_EXEC_SEL_MONTHS, data);

	anyDayOfMonthRun.storeTaggedContentAs(TAG_EXEC_ALL_DAYS_OF_MONTH, out);
	v = dayOfMonthRun.getValue();
        data.reset();
	// Days of month use bits 0 to 30. A mask of 1 writes day number 0.
	for(int i = 0; i < 31; ++i)
        if ((v & (1 << i)) != 0) subWriter.putInt32(TAG_EXEC_DAY_NO, i);
        subWriter.flush();
        if(data.size() != 0) out.putRaw(TAG_EXEC_SEL_DAYS_OF_MONTH, data);
    }

    protected final DPropertyDouble
	interval = new DPropertyDouble(this, "interval", 2, 0.0);
    protected final DPropertyBool
        anyDayRun = new DPropertyBool(this, "anyDayRun", 4098, false),
	lastDayOfMonthRun = new DPropertyBool(this, "lastDayOfMonthRun", 4098, false);
    protected final DPropertyEnumSet
	daysOfWeekRun = new DPropertyEnumSet(this, "daysOfWeekRun", 2, 0, DItem.WEEKDAY_ENUM);
    protected final DPropertyBool
	anyMonthRun = new DPropertyBool(this, "anyMonthRun", 4098, false);
    protected final DPropertyEnumSet
	monthOfYearRun = new DPropertyEnumSet(this, "monthOfYearRun", 2, 0, DItem.MONTH_ENUM);
    protected final DPropertyBool
	anyDayOfMonthRun = new DPropertyBool(this, "anyDayOfMonthRun", 4098, false);
    protected final DPropertyEnumSet
	dayOfMonthRun = new DPropertyEnumSet(this, "dayOfMonthRun", 2, 0, DItem.DAY_OF_MONTH_ENUM);
    /**
     * Stores itself under TAG_EXEC_ALLOW_TIME and writes nothing when empty.
     */
    protected final DJobTimeIntervals
        timeIntervals = new DJobTimeIntervals(this, "timeIntervals");
}
