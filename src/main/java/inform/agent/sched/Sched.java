/*
 * Runs the job scheduler loop on the caller's thread and lets other threads force a job run or
 * stop the loop. The static launchers map, keyed by job node id, is shared by the loop, runNow and
 * reload and is guarded by its own monitor. Sched.class is a second monitor, held by reload and
 * used for the wait that shutdown interrupts. Each pass reloads job nodes when due, hands due
 * launchers to a cached thread pool, starts the version check when it is due, and polls launchers
 * for telemetry.
 */
package inform.agent.sched;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.PhaThread;
import inform.agent.am.Telemeter;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.MtdEngine;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Планировщик: раз в секунду запускает задания узлов-заданий (тип 51), которым пора, и проверку новых
 * версий клиентов (CheckVersionJob). Список заданий перечитывается из базы метаданных раз в минуту.
 * run() работает в потоке "main" до остановки агента.
 */
public final class Sched {
    private static final int JOB_NODE_TYPE = 51;
    /**
     * Pause between passes; the reload and telemetry intervals are checked against the clock on
     * each pass.
     */
    private static final long POLL_INTERVAL = 1000;
    private static final long RELOAD_INTERVAL = 60000;
    private static final long TELEMETRY_INTERVAL = 10000;

    /**
     * One launcher per job node id, given a new Job in place when its node changes; accessed only
     * under synchronized(launchers).
     */
    private static final HashMap<Double, JobLauncher> launchers = new HashMap<>();
    /**
     * Creates threads as needed, one for each job running at the same time.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(PhaThread.createFactory("job"));
    /**
     * Set by shutdown under the Sched.class lock and tested by the loop.
     */
    private static volatile boolean stopped = false;

    private Sched() {
    }

    public static void run() {
        CheckVersionJob checkVersion = new CheckVersionJob();
        // Zero makes the first pass reload and gather telemetry at once.
        long nextReload = 0, nextTelemetry = 0;
        while (!stopped && !Core.isAgentStopped()) {
            long now = System.currentTimeMillis();
            try {
                if (now >= nextReload) {
                    reload(now);
                    nextReload = now + RELOAD_INTERVAL;
                }
                synchronized (launchers) {
                    for (JobLauncher l : launchers.values())
                        submit(l);
                }
                // The check is given the time elapsed since its last launch; lastRun is updated at
                // submission, not at completion.
                if (checkVersion.needRun(now - checkVersion.lastRun)) {
                    checkVersion.lastRun = now;
                    executor.execute(checkVersion);
                }
                if (now >= nextTelemetry) {
                    gatherTelemetry();
                    nextTelemetry = now + TELEMETRY_INTERVAL;
                }
            } catch (Throwable e) {
                Core.logger.error(null, e);
            }
            synchronized (Sched.class) {
                try {
                    // Testing stopped under the same lock that shutdown holds while notifying
                    // means a shutdown cannot slip in between the test and the wait and go
                    // unnoticed for a full interval.
                    if (!stopped)
                        Sched.class.wait(POLL_INTERVAL);
                } catch (InterruptedException e) {
                    // An interrupt ends the scheduler loop.
                    return;
                }
            }
        }
    }

    /** запускает задание, которому пора (или запрошен явный запуск); true - задание выполняется */
    private static boolean submit(JobLauncher l) {
        // A launcher that still has a future is treated as busy and is not submitted again.
        if (l.getFuture() != null)
            return true;
        if (!l.needRun())
            return false;
        l.setFuture(executor.submit(l));
        return true;
    }

    /** явный запуск задания узла по перечитанным узлам-заданиям; null - такого задания нет или его нельзя запустить */
    public static JobLauncher runNow(double nodeId) throws Exception {
        // Reloading first makes a just-created or just-edited job node runnable without waiting
        // for the periodic reload.
        reload(System.currentTimeMillis());
        synchronized (launchers) {
            JobLauncher l = launchers.get(nodeId);
            if (l != null)
                l.setExplicit();
            // Returns the launcher only when submit reports it as running.
            return l != null && submit(l) ? l : null;
        }
    }

    /** перечитывает узлы-задания: новые добавляет, изменённые пересоздаёт, удалённые убирает */
    private static synchronized void reload(long now) throws Exception {
        // As a static synchronized method, reload holds the Sched.class lock, so calls from runNow
        // and from the loop run one at a time; the launchers lock is taken only for short map
        // accesses, never across database work.
        HashSet<Double> found = new HashSet<>();
        try (Connector.Metabase connector = new Connector.Metabase()) {
            DatabaseConnection connection = connector.connection();
            PreparedStatement statement = connection.prepareStatement("Sched.reload",
                    "select ID, MOD_CONTENT_TIME, MOD_ATTRS_TIME from " + MtdEngine.getMtdTableName(false)
                            + " where NODE_TYPE = ?");
            try {
                statement.setInt(1, JOB_NODE_TYPE);
                ResultSet rs = statement.executeQuery(connection.getSSContext());
                try {
                    while (rs.next()) {
                        double id = rs.getAsDouble(1);
                        double contentTime = rs.getDateTime(2);
                        double attributeTime = rs.getDateTime(3);
                        found.add(id);
                        JobLauncher l;
                        synchronized (launchers) {
                            l = launchers.get(id);
                        }
                        // Unchanged nodes keep their current Job.
                        if (l != null && !l.isObsolete(contentTime, attributeTime))
                            continue;
                        try {
                            byte[] content = MtdEngine.getRuntimeContent(null, id);
                            // Missing content is parsed as an empty tag stream.
                            Job job = new Job(id, contentTime, attributeTime, content == null ? new byte[0] : content);
                            synchronized (launchers) {
                                // An existing launcher gets the new Job in place and so keeps its
                                // own state; a new node gets a launcher created with now.
                                if (l != null)
                                    l.setJob(job);
                                else
                                    launchers.put(id, new JobLauncher(id, now, job));
                            }
                        } catch (Throwable e) {
                            // A job that fails to load is only logged; its id is already in found,
                            // so an older launcher for it stays in the map.
                            Core.logger.error("job " + Core.idstr(id), e);
                        }
                    }
                } finally {
                    rs.close();
                }
            } finally {
                statement.close();
            }
        }
        synchronized (launchers) {
            for (Iterator<JobLauncher> it = launchers.values().iterator(); it.hasNext(); ) {
                JobLauncher l = it.next();
                // Launchers whose node is gone are dropped, but not while running; a later reload
                // removes them once they finish.
                if (!found.contains(l.key()) && !l.isRunning())
                    it.remove();
            }
        }
    }

    /** опрос выполняющихся заданий: стек долгих заданий в журнал, отмена по тайм-ауту */
    private static void gatherTelemetry() throws Exception {
        Telemeter.Gatherer gatherer = new Telemeter.Gatherer(new TaggedWriter(new ByteArrayOutputStream()));
        // Polling happens under the map lock, so no launcher is added or removed during the pass.
        synchronized (launchers) {
            for (JobLauncher l : launchers.values())
                l.gatherTelemetry(gatherer);
        }
    }

    public static void shutdown() {
        synchronized (Sched.class) {
            // stopped is set and waiters are notified under Sched.class, matching the wait in run.
            stopped = true;
            Sched.class.notifyAll();
        }
        // shutdownNow also tries to interrupt jobs that are running.
        executor.shutdownNow();
    }

    public static void awaitTermination() throws InterruptedException {
        // Waits up to 10 seconds for running jobs and only logs a warning if they take longer.
        if (!executor.awaitTermination(10, TimeUnit.SECONDS))
            Core.logger.warn("long(>10s) termination of Sched");
    }
}
