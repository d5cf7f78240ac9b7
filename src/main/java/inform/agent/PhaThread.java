/*
 * Threads from this class record their name with Core before running their task, and log any
 * Throwable the task throws instead of letting it escape. Static helpers start a one-off daemon,
 * build a thread pool whose threads come from a naming factory, and append stack traces to a
 * StringBuilder.
 */
package inform.agent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PhaThread
	extends Thread
{
	public enum Type
	{
		THREAD, DAEMON,
	}
	
	public static void daemonize(Runnable runnable)
	{
		PhaThread thread = new PhaThread(runnable, Type.DAEMON);
		thread.start();
	}
	
	/**
	 * The pool keeps exactly maximumPoolSize threads because that value is passed as both core and
	 * maximum size, and the unbounded queue holds any tasks beyond it.
	 */
	public static ExecutorService newFixedThreadPool(int corePoolSize, int maximumPoolSize, String name)
	{
		return new ThreadPoolExecutor(
			maximumPoolSize,
			maximumPoolSize,
			60L, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(),
			createFactory(name)
		);
	}
	
	public static ThreadFactory createFactory(String name)
	{
		return new ThreadFactory()
		{
			private final AtomicInteger idGen = new AtomicInteger();
			
			@Override
			public Thread newThread(Runnable r)
			{
				// The counter starts at zero, so threads are named name-1, name-2 and so on;
				// AtomicInteger keeps the numbers unique when the pool creates threads
				// concurrently.
				String threadName = name + '-' + idGen.incrementAndGet();
				return new PhaThread(r, threadName, Type.THREAD);
			}
		};
	}
	
	public PhaThread(String name, Type type)
	{
		super(name);
		setDaemon(type == Type.DAEMON);
	}
	
	public PhaThread(Runnable runnable, String name, Type type)
	{
		super(runnable, name);
		setDaemon(type == Type.DAEMON);
	}
	
	public PhaThread(Runnable runnable, Type type)
	{
		// The thread is named after the task's class, so an anonymous class gives an empty simple
		// name.
		this(runnable, runnable.getClass().getSimpleName(), type);
	}
	
	@Override
	public void run()
	{
		// Catching Throwable means a failing task ends the thread after logging and never reaches
		// the default uncaught-exception handler.
		try
		{
			Core.setCurrentThreadName(getName());
			super.run();
		}
		catch( Throwable e )
		{
			Core.logger.error("Oops! Uncatched error:", e);
		}
	}
	
	public static void dumpStackTrace(StringBuilder out, StackTraceElement... stackTrace)
	{
		for( StackTraceElement e : stackTrace ) {
			out.append(e).append('\n');
		}
	}
	
	/**
	 * Unlike the overload above, this one adds a header line and tab-indents each frame.
	 */
	public static void dumpStackTrace(StringBuilder out, Thread thread)
	{
		out.append("Thread \"").append(thread.getName()).append("\" callstack:\n");
		for( StackTraceElement e : thread.getStackTrace() ) {
			out.append('\t').append(e).append('\n');
		}
	}
}
