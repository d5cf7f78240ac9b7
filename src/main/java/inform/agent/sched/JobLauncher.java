/*
 * Runs one scheduled Job for the node id it is keyed by in a DoubleHash, tracking one run at a
 * time. run claims the job in beforeRun, then waits until setFuture has handed over the Future for
 * this execution, runs the job and clears state in afterRun. afterRun sets the future back to
 * null, which wakes waitRun. Job code calls idle to advance pulse and to receive a
 * CancelRequestException once the future is cancelled. gatherTelemetry reports a running job, logs
 * stack traces of long runs and cancels a job whose timeout is exceeded.
 */
package inform.agent.sched;

import inform.adt.DateTime;
import inform.adt.collections.DoubleHash;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.CancelRequestException;
import inform.agent.Core;
import inform.agent.PhaThread;
import inform.agent.am.Telemeter;

import java.io.IOException;
import java.util.concurrent.Future;

import org.mozilla.javascript.Undefined;

public class JobLauncher
implements DoubleHash.Entry, Runnable
{
    /**
     * Telemetry id that names this launcher in gatherer reports and in long-job log lines.
     */
    public final int id = Telemeter.genId();
    private final double nodeId;
    /**
     * setJob may replace the scheduled job at any time; runningJob keeps the instance claimed for
     * the current run, and it is null between runs.
     */
    private volatile Job job;
    private volatile Job runningJob = null;
    /**
     * Time of the last long-job stack dump; zero means none during this run.
     */
    private long lastHangCallstackTime = 0;
    
    private volatile boolean isExplicit = false;

    /**
     * Passed to the job's schedule checks. It starts at the constructor value and becomes the
     * completion time of each run that ends without an exception.
     */
    private long runtime;
    /**
     * A separate lock for future, so waitRun and setFuture do not contend with the launcher's own
     * monitor.
     */
    private final Object futureMutex = new Object();
    private Future<?> future = null;
    private Thread thread;

    private int pulse; //идентификатор состояния для предотвращения зависания (остановки) задачи
    /**
     * Makes idle throw the cancellation only once per run, so job cleanup code that calls idle
     * again is not interrupted a second time.
     */
    private boolean cancelThrowed;
    /**
     * Count of runs ever started; waitStart blocks while it is zero.
     */
    private int runCount = 0;

    public JobLauncher(double nodeId, long runtime, Job job)
    {
    	this.nodeId = nodeId;
        this.job = job;
        runningJob = null;
        this.runtime = runtime;
    }

    public synchronized void setExplicit()
    {
        isExplicit = true;
    }

    public Future<?> getFuture()
    {
        synchronized(futureMutex)
        {
            return future;
        }
    }

    public void setFuture(Future<?> future)
    {
        synchronized(futureMutex)
        {
            this.future = future;
            futureMutex.notifyAll();
        }
    }

    protected synchronized boolean canRun(long currentTime)
    {
        return runningJob == null && job != null &&
               job.canRun(currentTime, runtime);
    }

    public synchronized boolean needRun()
    {
    	// An explicit request bypasses the schedule and asks only canExplicitRun; either way
    	// nothing starts while a run is in progress.
    	if(isExplicit)
    		return runningJob == null && job != null && job.canExplicitRun();
    	return runningJob == null && job != null &&
    			job.needRun(runtime);
    }

    public synchronized boolean isObsolete(double contentTime, double attributeTime)
    {
        return job.isObsolete(contentTime, attributeTime);
    }
    
    public synchronized boolean isImportantTask()
    {
    	return runningJob != null && runningJob.isImportantTask();
    }
    
    public synchronized void setJob(Job job)
    {
        this.job = job;
        isExplicit = false;
    }

    public synchronized boolean isRunning()
    {
    	return runningJob != null;
    }
    /**
     * Claims the job under the monitor, so two threads calling run cannot both start it. It resets
     * per-run state, and notifyAll wakes waitStart.
     */
    private synchronized boolean beforeRun()
    {
        if(runningJob != null)
        	return false;
        if(!needRun())
        	return false;
        lastHangCallstackTime = 0;
        cancelThrowed = false;
    	runningJob = job;
    	runCount++;
		pulse++;
        notifyAll();
    	return runningJob != null;
    }

    /**
     * Resetting isExplicit makes an explicit request good for one run only. setFuture(null) wakes
     * threads blocked in waitRun.
     */
    private synchronized void afterRun()
    {
        runningJob = null;
        isExplicit = false;
        lastHangCallstackTime = 0;
    	pulse++;
        setFuture(null);
    }

    @Override
    public void run()
    {
    	if(!beforeRun())
    		return;
    	try
        {
            assert runningJob != null;
            synchronized(futureMutex)
            {
                // The Future is set by whoever submitted this launcher; until setFuture is called
                // the job does not start, and afterRun nulls it again.
                while(future == null)
                    futureMutex.wait();
            }
            thread = Thread.currentThread();
            runningJob.run(this);
            // Only reached when the job returns normally, so a failed run leaves runtime
            // unchanged.
            runtime = System.currentTimeMillis();
        }
        catch(InterruptedException ex)
        {
        	// Restores the interrupt flag for the executor; the finally block still releases the
        	// job.
        	Thread.currentThread().interrupt();
        	return;
        }
    	finally
    	{
    		thread = null;
    		afterRun();
    	}
    }

    /**
     * ждем завершение задачи
     * @param timeout максимальное время ожидания
     * @return возвращает true в случае завершение задачи
     * @throws InterruptedException 
     */
    public boolean waitRun(long timeout)
    throws InterruptedException
    {
        // Returns true at once when no future is set. It performs a single wait, so a wakeup
        // before completion or an elapsed timeout yields false.
        synchronized(futureMutex)
        {
            if(future != null)
                futureMutex.wait(timeout);
            return future == null;
        }
    }

    /**
     * Blocks until some run has started; once it returns, the result is always true.
     */
    public synchronized boolean waitStart()
    throws InterruptedException
    {
    	while(runCount == 0)
    		wait();
    	return runCount != 0;
    }
    
    @Override
    public double key()
    {
        return nodeId;
    }

    synchronized Job.RunInfo getJobRunInfo()
    {
        if(runningJob == null)
            return null;
        // A failure to read run info is logged and reported as null, the same as no running job.
        try
        {
            return runningJob.getRunInfo();
        }
        catch(IOException ex)
        {
            Core.logger.error(null, ex);
            return null;
        }
    }

    synchronized Job.RunInfo getJobLastRunInfo()
    {
        return job.getLastRunInfo();
    }
    
    synchronized double getRunNodeId()
    {
        return job.getRunNodeId();
    }
    
    synchronized void getSchedPlan(long runtime, int max, int depth, TaggedWriter stream, boolean fullPlan)
    throws IOException
    {
        if(job == null)
            return;
        job.getSchedPlan(runtime, max, depth, stream, fullPlan);
    }
    
    synchronized boolean isEnabled()
    {
        return job.isEnabled();
    }

    synchronized boolean isPlanned()
    {
        // The job's plan returns 0 when it has no future run time.
        return job.getNextRunPlan(runtime) != 0;
    }

    public synchronized boolean isCancelled()
    {
        return future != null && future.isCancelled();
    }
    
    public synchronized String lastError()
    {
        return job != null ? job.lastError : null;
    }
    
    public synchronized Object lastResult()
    {
        return job != null ? job.lastResult : Undefined.instance;
    }
    
    public synchronized Object lastScriptRequestState()
    {
        return job != null ? job.lastScriptRequestState : Undefined.instance;
    }

    /**
     * After a cancellation has been thrown, later calls neither throw nor advance pulse.
     */
    public synchronized void idle()
    {
        if(!cancelThrowed)
        {
            if(isCancelled())
            {
            	cancelThrowed = true;
                throw new CancelRequestException();
            }
            pulse++;
        }
    }

    /**
     * Appends one line for this job: either why it cannot run, or its running or stopped state
     * plus its next planned time.
     */
    void getStateLog(StringBuilder log)
    {
        if(job == null)
            return;
        log.append("\n* ").append(job.getLogInfo());
        long time = System.currentTimeMillis();
        if(!job.canRun(0, time))
        {
            log.append(", cannot run(");
            job.getCannotRunLog(log);
            log.append(')');
        }
        else
        {
            if(isRunning())
                log.append(", running");
            else log.append(", stopped");
            double nextRun = job.getNextRunPlan(runtime);
            if(nextRun == 0)
                log.append(", unrunnable in future");
            else log.append(", will be run at ").append(DateTime.toString(nextRun));
        }
    }
    
    /**
     * Runs only while a job is running, with duration counted from runtime. The first call of a
     * run starts the stack-dump clock at runtime, so a dump can come as soon as 5 minutes after
     * it.
     */
    void gatherTelemetry(Telemeter.Gatherer gatherer)
    throws IOException
    {
        if(isRunning())
        {
            if(lastHangCallstackTime == 0)
                lastHangCallstackTime = runtime;
            final long time = gatherer.time(), duration = time - runtime;
            Thread current = thread;
            // dump the call stack of a long-running job at most every 5 minutes
            if(current != null && time - lastHangCallstackTime > 300000L)
            {
                StringBuilder tmp = new StringBuilder();
                PhaThread.dumpStackTrace(tmp, current);
                Core.logger.warn("Long job (id:{},time:{}) {}", id, duration, tmp);
                lastHangCallstackTime = time;
            }
            gatherer.job(id,
                    duration,
                    pulse,
                    isImportantTask(),
                    future == null ? "PENDING" : "RUNNING", thread);
            // A job past its timeout is cancelled with interruption; its next idle call then
            // throws CancelRequestException.
            if(runningJob != null && runningJob.isTimeoutExceed())
            {
                synchronized(futureMutex)
                {
                    if(future != null)
                        future.cancel(true);
                }
            }
        }        
    }
}
