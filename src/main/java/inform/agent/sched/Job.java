/*
 * Parses a scheduler job node's tagged content into a module to run, a run-as user, a start date,
 * a one-off time and a list of triggers, and computes run times from them. Schedule times are
 * DateTime day numbers: the whole part is a day counted from DATE_ZERO and the fraction is the
 * time of day. Run-time arguments arrive as Unix milliseconds and are converted with
 * DateTime.fromUnixTime. nextRunAfter scans days forward and asks each matching Trigger for its
 * first slot after a given moment, and needRun and getSchedPlan are built on it. run executes the
 * module on the calling thread through a Host wrapper and publishes progress in volatile fields
 * that other threads read.
 */
package inform.agent.sched;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.mtd.MtdEngine;
import inform.agent.net.Client;
import inform.agent.net.Security;
import inform.agent.scripts.AdminNotifier;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.ServerScriptExecutor;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;

import static inform.agent.mtd.obj.job.JobTags.*;

/**
 * Задание планировщика: содержимое узла-задания (тип 51, формат DJob) - какой серверный модуль выполнить,
 * от имени какого пользователя и по какому расписанию. Время расписания - DateTime (дни), время запусков
 * в JobLauncher - мс Unix.
 */
public class Job {
    /** сведения о запуске задания */
    public static class RunInfo {
        /**
         * Unix milliseconds; run stores endTime 0 while the run is still in progress.
         */
        public final long startTime;
        public final long endTime;
        /**
         * Message of the failure, or null when the module finished without throwing.
         */
        public final String error;

        RunInfo(long startTime, long endTime, String error) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.error = error;
        }
    }

    /** условие запуска: дни, месяцы, числа месяца, окна времени суток и период повтора внутри окна */
    private static class Trigger {
        /**
         * Repeat period in days inside each window; zero or negative means one run per window, at
         * the window start only.
         */
        double interval;
        /**
         * The any* flags switch a condition off entirely, and lastDayOfMonth adds the month's last
         * day to whatever daysOfMonth selects.
         */
        boolean anyDay, anyMonth, anyDayOfMonth, lastDayOfMonth;
        int daysOfWeek, months, daysOfMonth;     // битовые множества: пн=0..вс=6, янв=0.., 1-е число=0..
        /**
         * Time-of-day windows as {start, end} fractions of a day; an end not greater than the
         * start means the window runs to midnight, and an empty list means the whole day.
         */
        final ArrayList<double[]> windows = new ArrayList<>();

        /**
         * Weekday, month and day-of-month must all match; for 31 January falling on a Friday
         * (value 5) the checks test bits 4, 0 and 30, and the last check also passes through
         * lastDayOfMonth because 31 equals the month length.
         */
        boolean matches(LocalDate d) {
            boolean lastDay = d.getDayOfMonth() == d.lengthOfMonth();
            return (anyDay || (daysOfWeek & (1 << (d.getDayOfWeek().getValue() - 1))) != 0)
                    && (anyMonth || (months & (1 << (d.getMonthValue() - 1))) != 0)
                    && (anyDayOfMonth || (daysOfMonth & (1 << (d.getDayOfMonth() - 1))) != 0
                        || lastDayOfMonth && lastDay);
        }

        /** первый запуск в день day (начало суток, DateTime) позже after, или 0 */
        double next(double day, double after) {
            // Without windows, the shared FULL_DAY window {0, 1} stands for the whole day.
            ArrayList<double[]> ws = windows.isEmpty() ? FULL_DAY : windows;
            double best = 0;
            for (double[] w : ws) {
                double t = day + w[0];
                double end = day + (w[1] > w[0] ? w[1] : 1);
                // дробные дни неточны: время сравнивается с точностью до миллисекунды
                if (t <= after + EPSILON) {
                    // A window that has already started and has no repeat period has nothing left
                    // to offer on this day.
                    if (interval <= 0)
                        continue;
                    // Jumps past after in whole intervals counted from the window start: for start
                    // 0.25, interval 1/24 and after at 0.3 into the day, (0.3 - 0.25) * 24 = 1.2
                    // and floor(2.2) = 2, so t becomes 0.25 + 2/24 ≈ 0.3333; the loop below
                    // catches any rounding that leaves t not yet later.
                    t += Math.floor((after - t) / interval + 1) * interval;
                    while (t <= after + EPSILON)
                        t += interval;
                }
                // A slot counts only if it falls before the window end and is the earliest so far;
                // best 0 means nothing has been found yet.
                if (t < end - EPSILON && (best == 0 || t < best))
                    best = t;
            }
            return best;
        }
    }

    /**
     * Shared default window list, filled once in the static block.
     */
    private static final ArrayList<double[]> FULL_DAY = new ArrayList<>();
    /**
     * Half a millisecond expressed in days, the tolerance used when comparing DateTime values.
     */
    private static final double EPSILON = 0.5 / 86400000;
    /**
     * Day 0 of the DateTime numbering, used to turn a day number into a calendar date.
     */
    private static final LocalDate DATE_ZERO = LocalDate.of(1899, 12, 30);
    /**
     * Limits how many days ahead nextRunAfter searches, so triggers that never match end the
     * search with 0.
     */
    private static final int PLAN_DAYS = 400;

    static {
        FULL_DAY.add(new double[]{0, 1});
    }

    private final double nodeId;
    private final double contentTime;
    private final double attributeTime;
    /**
     * Module node to execute; 0 means none was given, which makes isEnabled false.
     */
    private double execNodeId;
    private double replicaNodeId;
    /**
     * Run-as user, kept at this value when the content has no user tag.
     */
    private double userId = 2.0;
    /**
     * startDate and onceAt are DateTime values with 0 meaning unset; timeout is in days, with 0
     * meaning no limit.
     */
    private double startDate;
    private double onceAt;
    private double timeout;
    private boolean important;
    private byte[] parameters;
    /**
     * Holds at least one trigger, since the constructor adds the first one before reading any tag.
     */
    private final ArrayList<Trigger> triggers = new ArrayList<>();

    /**
     * runInfo is non-null only while run is executing; lastRunInfo keeps the outcome of the
     * finished run.
     */
    private volatile RunInfo runInfo;
    private volatile RunInfo lastRunInfo;

    /**
     * Outcome and progress of the latest run, read from other threads; lastScriptRequestState is
     * filled through Host.putRequestStateText.
     */
    volatile String lastError;
    volatile Object lastResult;
    volatile Object lastScriptRequestState;

    /**
     * @param content содержимое узла-задания (теги JobTags)
     */
    public Job(double nodeId, double contentTime, double attributeTime, byte[] content) throws IOException {
        this.nodeId = nodeId;
        this.contentTime = contentTime;
        this.attributeTime = attributeTime;
        // Tags up to TAG_EXEC_NEXT_TRIGGER fill the current trigger; monthsSet records whether a
        // month or day-of-month tag appeared for it.
        Trigger trigger = new Trigger();
        triggers.add(trigger);
        boolean monthsSet = false;
        TaggedReader in = new TaggedReader(content);
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case TAG_EXEC_NODE_ID: execNodeId = in.getNodeID(); break;
                case TAG_REPLICA_NODE_ID: replicaNodeId = in.getNodeID(); break;
                // The value is read and discarded.
                case TAG_CHANNEL_OF_REPLICA_NODE_ID: in.getNodeID(); break;
                case TAG_EXEC_USER_ID: userId = in.getNodeID(); break;
                case TAG_EXEC_DATE_START: startDate = in.getDouble(); break;
                case TAG_EXEC_ONCE: onceAt = in.getDouble(); break;
                case TAG_EXEC_TIMEOUT: timeout = in.getDouble(); break;
                case TAG_IMPORTANT_TASK: important = bool(in); break;
                case TAG_PARAMETERS: parameters = in.getRaw(); break;
                case TAG_EXEC_INTERVAL: trigger.interval = in.getDouble(); break;
                case TAG_EXEC_SEL_ALL_DAYS: trigger.anyDay = bool(in); break;
                case TAG_EXEC_LAST_MONTH_DAY: trigger.lastDayOfMonth = bool(in); break;
                case TAG_EXEC_ALL_MONTHS: monthsSet = true; trigger.anyMonth = bool(in); break;
                case TAG_EXEC_ALL_DAYS_OF_MONTH: monthsSet = true; trigger.anyDayOfMonth = bool(in); break;
                case TAG_EXEC_SEL_DAYS: trigger.daysOfWeek = bits(in.getStreamReader(TAG_EXEC_SEL_DAYS)); break;
                case TAG_EXEC_SEL_MONTHS:
                    monthsSet = true;
                    trigger.months = bits(in.getStreamReader(TAG_EXEC_SEL_MONTHS));
                    break;
                case TAG_EXEC_SEL_DAYS_OF_MONTH:
                    monthsSet = true;
                    trigger.daysOfMonth = bits(in.getStreamReader(TAG_EXEC_SEL_DAYS_OF_MONTH));
                    break;
                case TAG_EXEC_ALLOW_TIME: {
                    TaggedReader w = in.getStreamReader(TAG_EXEC_ALLOW_TIME);
                    while (w.next()) {
                        // Each start tag opens a window lasting to the end of the day until an end
                        // tag closes it; an end tag that comes before any start is ignored.
                        if (w.getCurrentTag() == TAG_EXEC_START_TIME)
                            trigger.windows.add(new double[]{w.getDouble(), 1});
                        else if (w.getCurrentTag() == TAG_EXEC_END_TIME && !trigger.windows.isEmpty())
                            trigger.windows.get(trigger.windows.size() - 1)[1] = w.getDouble();
                    }
                    break;
                }
                case TAG_EXEC_NEXT_TRIGGER:
                    // без месяцев и чисел месяца условие действует в любой месяц и день (как DJob)
                    if (!monthsSet)
                        trigger.anyMonth = trigger.anyDayOfMonth = true;
                    trigger = new Trigger();
                    triggers.add(trigger);
                    monthsSet = false;
                    break;
            }
        }
        // The last trigger gets the same month and day-of-month default as the earlier ones.
        if (!monthsSet)
            trigger.anyMonth = trigger.anyDayOfMonth = true;
    }

    /**
     * An empty tag counts as true, a four-byte tag as a nonzero int, and any other size is read as
     * a boolean.
     */
    private static boolean bool(TaggedReader in) throws IOException {
        switch (in.getCurrentTagSize()) {
            case 0: return true;
            case 4: return in.getInt() != 0;
            default: return in.getBoolean();
        }
    }

    /**
     * Builds a bit set from a nested stream of ints, each setting bit 1 << value; an empty stream
     * gives 0.
     */
    private static int bits(TaggedReader in) throws IOException {
        int v = 0;
        while (in.next())
            v |= 1 << in.getInt();
        return v;
    }

    /** задание можно запускать: модуль задан и есть, узел задания не в корзине, дата начала наступила */
    public boolean canRun(long currentTime, long runtime) {
        // With startDate set, the later of the current time and the last run time, converted to
        // DateTime, must have reached it.
        return isEnabled() && (startDate == 0 || DateTime.fromUnixTime(Math.max(currentTime, runtime)) >= startDate);
    }

    public boolean canExplicitRun() {
        return isEnabled();
    }

    public boolean isEnabled() {
        try {
            // A lookup error from MtdEngine is treated as a disabled job rather than thrown.
            return execNodeId != 0 && MtdEngine.getNode(execNodeId) != null && !MtdEngine.isNodeInTrash(nodeId);
        } catch (InformException e) {
            return false;
        }
    }

    public void getCannotRunLog(StringBuilder log) {
        // The checks mirror isEnabled in order; when the job is enabled, only the start date is
        // left as the reason.
        if (execNodeId == 0)
            log.append(replicaNodeId != 0 ? "replication jobs are not run by this agent" : "no module to run");
        else if (!isEnabled())
            log.append("module ").append(Core.idstr(execNodeId)).append(" or the job node is missing or in trash");
        else
            log.append("start date ").append(DateTime.toString(startDate));
    }

    /** пора запускать: плановый запуск после последнего (runtime, мс) уже наступил */
    public boolean needRun(long runtime) {
        // A result of 0 means no run within the planning range, so nothing is due.
        double next = getNextRunPlan(runtime);
        return next != 0 && next <= DateTime.currentDateTime() && canRun(System.currentTimeMillis(), runtime);
    }

    /** ближайший плановый запуск после runtime (мс) в DateTime; 0 - запусков больше не будет */
    public double getNextRunPlan(long runtime) {
        return nextRunAfter(DateTime.fromUnixTime(runtime));
    }

    private double nextRunAfter(double after) {
        // Moves after to just below startDate, so a slot exactly at the start date still counts as
        // later than after.
        if (after < startDate)
            after = Math.nextDown(startDate);
        // The one-off time is a candidate only if it lies after the given moment.
        double best = onceAt > after ? onceAt : 0;
        double day = Math.floor(after);
        // Days are scanned from the day containing after; once day reaches the best time found,
        // later days cannot give an earlier slot, so the scan stops.
        for (int i = 0; i <= PLAN_DAYS && (best == 0 || day < best); i++, day++) {
            LocalDate date = DATE_ZERO.plusDays((long) day);
            for (Trigger t : triggers) {
                if (!t.matches(date))
                    continue;
                double next = t.next(day, after);
                if (next != 0 && (best == 0 || next < best))
                    best = next;
            }
        }
        return best;
    }

    /**
     * План запусков после runtime: тег 1 - id узла задания, затем до max тегов 2 со временем запуска (DateTime)
     * в пределах depth суток; без fullPlan - только ближайший запуск.
     */
    public void getSchedPlan(long runtime, int max, int depth, TaggedWriter stream, boolean fullPlan) throws IOException {
        // Tag 1 is written even when no run follows; with max 0 it is the only tag.
        stream.putDouble(1, nodeId);
        double after = DateTime.fromUnixTime(runtime);
        double limit = after + depth;
        int count = fullPlan ? max : Math.min(max, 1);
        for (int i = 0; i < count; i++) {
            double next = nextRunAfter(after);
            if (next == 0 || next > limit)
                break;
            stream.putDouble(2, next);
            // Each search starts at the run just found, so the emitted times are strictly
            // increasing.
            after = next;
        }
    }

    /** задание построено по более старой версии узла */
    public boolean isObsolete(double contentTime, double attributeTime) {
        // Exact comparison with the node's modification times as read by Sched.reload.
        return contentTime != this.contentTime || attributeTime != this.attributeTime;
    }

    public boolean isImportantTask() {
        return important;
    }

    public double getRunNodeId() {
        return execNodeId;
    }

    public RunInfo getRunInfo() throws IOException {
        return runInfo;
    }

    public RunInfo getLastRunInfo() {
        return lastRunInfo;
    }

    public boolean isTimeoutExceed() {
        RunInfo r = runInfo;
        // timeout is in days, so it is multiplied by 86400000 to compare with elapsed
        // milliseconds.
        return r != null && timeout > 0 && System.currentTimeMillis() - r.startTime > timeout * 86400000.0;
    }

    public String getLogInfo() {
        return "job " + Core.idstr(nodeId) + " (module " + Core.idstr(execNodeId) + ", user " + Core.idstr(userId) + ")";
    }

    /** выполняет серверный модуль задания от имени пользователя задания */
    public void run(JobLauncher launcher) {
        long start = System.currentTimeMillis();
        // Marks the job as running for isTimeoutExceed and getRunInfo until the finally block
        // clears it.
        runInfo = new RunInfo(start, 0, null);
        String error = null;
        try {
            // The module runs as userId through a Host that routes cancellation to the launcher
            // and progress to this job.
            Host host = new Host(new AdminNotifier.SSHost(userId, 0.0), launcher);
            lastResult = ServerScriptExecutor.execute(host.getSSContext(), 0, execNodeId, parameters, host);
        } catch (Throwable e) {
            Core.logger.error(getLogInfo(), e);
            error = InformException.wrap(e).getMessage();
            // Catching InterruptedException clears the thread's interrupt flag, so the flag is set
            // again for the executor thread.
            if (e instanceof InterruptedException)
                Thread.currentThread().interrupt();
        } finally {
            // The outcome fields are written before runInfo is cleared, so a reader that sees
            // runInfo become null already sees this run in lastRunInfo.
            lastError = error;
            lastRunInfo = new RunInfo(start, System.currentTimeMillis(), error);
            runInfo = null;
        }
    }

    /** хост задания: точка отмены - JobLauncher.idle(), состояние скрипта - lastScriptRequestState */
    private class Host implements ServerSideHost {
        /**
         * Most calls go to the base host; only the node id, idle, state text and state log are
         * answered by the job.
         */
        private final ServerSideHost base;
        private final JobLauncher launcher;

        Host(ServerSideHost base, JobLauncher launcher) {
            this.base = base;
            this.launcher = launcher;
        }

        @Override
        public Client client() {
            return base.client();
        }

        @Override
        public double getUserID() {
            return base.getUserID();
        }

        @Override
        public double getSessionID() {
            return base.getSessionID();
        }

        @Override
        public double getNodeID() {
            // Reports the job node, not the base host's node.
            return nodeId;
        }

        @Override
        public Security security() {
            return base.security();
        }

        @Override
        public SSContext getSSContext() {
            return base.getSSContext();
        }

        @Override
        public void sendResult() throws IOException {
            base.sendResult();
        }

        @Override
        public void idle() {
            // Cancellation point for the module, delegated to the launcher.
            launcher.idle();
        }

        @Override
        public void standing(long nanos) {
            base.standing(nanos);
        }

        @Override
        public String toLogString() {
            return getLogInfo();
        }

        @Override
        public void putRequestStateText(String text) {
            // Kept for the latest run instead of being sent to a client.
            lastScriptRequestState = text;
        }

        @Override
        public void putRequestStateLog(String text) {
            Core.logger.info("{}: {}", getLogInfo(), text);
        }

        @Override
        public void personalSessionCreated(ConnectionManager manager) {
            base.personalSessionCreated(manager);
        }

        @Override
        public void personalSessionClosed(ConnectionManager manager) {
            base.personalSessionClosed(manager);
        }

        @Override
        public DatabaseDescriptor getDBLogin(DatabaseDescriptor db) {
            return base.getDBLogin(db);
        }
    }
}
