/*
 * Checks scheduled job nodes against a running test agent. module() stores a server module node
 * (type 47) whose onExecute calls a function with the given body. job() builds binary job content
 * that points at a module id and is followed by schedule tags, and jobDsl() builds the textual
 * JOBS region. The tests let the real scheduler pick jobs up and run jobs through the rqExecuteJob
 * request. They also drive a JobLauncher directly on an executor to check timeout cancellation,
 * and compute run plans from a Job without any node.
 */
package inform.agent.sched;

import static inform.agent.TestAgent.tags;
import static org.junit.jupiter.api.Assertions.*;

import inform.adt.DateTime;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.TestAgent;
import inform.agent.TestAgent.Tags;
import inform.agent.am.Telemeter;
import inform.common.RequestTypes;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

/** Scheduled job nodes (type 51) run their server module, by the scheduler, explicitly (rqExecuteJob), or until their timeout */
class JobTest {
    /**
     * One second as a fraction of a day, the unit that job time tags and the DateTime values use;
     * 86400 * SECOND is 1.0.
     */
    static final double SECOND = 1.0 / 86400;

    /** a server module whose onExecute runs the body */
    static double module(String body) throws Throwable {
        // The agent is started before the module node is added.
        TestAgent.start();
        // System.nanoTime in the name keeps node names distinct between calls.
        double id = TestAgent.addNode(47, 0.0, "job module " + System.nanoTime());
        // The module declares parameter id 1, named p1, of type string with value 'default'; job
        // parameter tags or a DSL binding can replace that value.
        TestAgent.setContent(id, null, "//#region SERVER PARAMETERS\n"
                + "const parameters = [MtdServer.parameter({id: 1, name: 'p1', dataType: 'string', values: ['default']})];\n"
                + "//#endregion SERVER PARAMETERS\n"
                + "//#region SERVER PROPS\nvar serverModule = MtdServer.serverModule({onExecute: 'run'});\n//#endregion SERVER PROPS\n"
                + "//#region SERVER SCRIPT\nfunction run() {\n" + body + "\n}\n//#endregion SERVER SCRIPT\n");
        return id;
    }

    /** job node content: the module to run, then the given schedule tags */
    static byte[] job(double module, Tags schedule) throws Exception {
        return tags(w -> {
            // Tag 1 is written empty first, then tag 151 holds the module node id as a double, and
            // the schedule tags follow.
            w.putEmpty(1);
            w.putDouble(151, module);
            schedule.write(w);
        });
    }

    /** a module writing p1 to the file once */
    static double writer(String name) throws Throwable {
        // The existence check makes the module write its file once, even though an every-second
        // schedule can run it again, so the file holds the first run's p1 value.
        return module("if (!FileSystem.isFileExists('work:/" + name + "')) {"
                + " var w = FileSystem.createTextFile('work:/" + name + "'); w.write(parameters.p1.value); w.close(); }");
    }

    /** job DSL as DJob renders it, running the module by the triggers */
    static String jobDsl(double module, String triggers) {
        // The module id and the triggers text are pasted into the script as they are; an empty
        // triggers string leaves the job with an empty trigger list.
        return "//#region JOBS\nconst job = MtdJob.job\n({replicaNodeId: " + module + ", triggers: [" + triggers + "]});\n//#endregion JOBS\n";
    }

    /** the scheduler runs a job node of binary content and one holding only DSL */
    @Test
    void schedulerRunsDueJobWithItsParameters() throws Throwable {
        // Unique file names keep a run from finding a file left by an earlier run.
        String name = "job" + System.nanoTime() + ".txt", dslName = "dsl" + name;
        double module = writer(name), dslModule = writer(dslName);
        double node = TestAgent.addNode(51, 0.0, "job " + System.nanoTime()), dslNode = TestAgent.addNode(51, 0.0, "dsl job " + System.nanoTime());
        // The DSL job's trigger repeats every SECOND on any day.
        TestAgent.setContent(dslNode, null, jobDsl(dslModule, "{interval: " + SECOND + ", anyDayRun: true}"));
        // Parameter block: tag 0x02 is parameter id 1 (p1) and tag 0x0c its string value, which
        // replaces the module's 'default'.
        byte[] parameters = tags(w -> {
            w.putInt32(0x02, 1);
            w.putString(0x0c, "from job");
        });
        // every second, any day
        TestAgent.setContent(node, job(module, w -> {
            // Tag 14 carries the parameter block and tag 3 the one-second interval.
            w.putRaw(14, parameters);
            w.putBool(5, true);
            w.putDouble(3, SECOND);
        }), null);
        File file = new File(TestAgent.home, name), dslFile = new File(TestAgent.home, dslName);
        // The loop below polls every 200 ms for up to 75 seconds, which is longer than the
        // scheduler's one-minute read period, and stops as soon as both files exist.
        try {
            // the scheduler reads the job nodes once a minute
            for (long end = System.currentTimeMillis() + 75000; !(file.exists() && dslFile.exists()) && System.currentTimeMillis() < end;)
                Thread.sleep(200);
            assertTrue(file.exists(), "the job did not run");
            assertTrue(dslFile.exists(), "the DSL job did not run");
            // The pause gives the writer time to finish and close the file after it first appears,
            // before its content is read.
            Thread.sleep(500);
            // The file is read as Cp1251.
            assertEquals("from job", Files.readString(file.toPath(), java.nio.charset.Charset.forName("Cp1251")));
        } finally {
            // no schedule: the jobs stay, but do not run any more
            TestAgent.setContent(node, job(module, w -> {}), null);
            TestAgent.setContent(dslNode, null, jobDsl(dslModule, ""));
        }
    }

    /**
     * Builds a JobLauncher around a Job made straight from job() content, so a test can run it
     * without adding a job node.
     */
    static JobLauncher launcher(double module, Tags schedule) throws Exception {
        return new JobLauncher(1.0, System.currentTimeMillis(), new Job(1.0, 0, 0, job(module, schedule)));
    }

    /** starts the launcher as the scheduler does */
    static void submit(ExecutorService executor, JobLauncher l) {
        // setFuture can only follow submit, because the future exists only once the task is
        // queued.
        l.setFuture(executor.submit(l));
    }

    @Test
    void executeJobRequestRunsTheJobNowAndAnswersItsResultOrError() throws Throwable {
        double job = TestAgent.addNode(51, 0.0, "job " + System.nanoTime()), broken = TestAgent.addNode(51, 0.0, "job " + System.nanoTime());
        double module = module("return parameters.p1.value + '!';"), dsl = TestAgent.addNode(51, 0.0, "dsl job " + System.nanoTime());
        // This job has an empty schedule, so the test starts it only by request.
        TestAgent.setContent(job, job(module, w -> {}), null);
        // a job of DSL gives the module the parameter value it binds
        TestAgent.setContent(dsl, null, "//#region JOBS\nconst job = MtdJob.job\n({replicaNodeId: " + module
                + ", parameters: [{paramId: 1, dataType: 'string', valueBinding: {values: ['from DSL']}}]});\n//#endregion JOBS\n");
        TestAgent.setContent(broken, job(module("throw new Error('broken job');"), w -> {}), null);
        try (TestAgent.Client admin = new TestAgent.Client("admin", "")) {
            // The job node id goes in the request's id argument, and the first record of the
            // answer is the module's return value as text.
            TaggedReader r = new TaggedReader(admin.request(RequestTypes.rqExecuteJob, job, 0, null));
            assertTrue(r.next());
            // 'default!' shows that, without parameter tags, the module sees p1's declared value.
            assertEquals("default!", r.getString());
            r = new TaggedReader(admin.request(RequestTypes.rqExecuteJob, dsl, 0, null));
            assertTrue(r.next());
            assertEquals("from DSL!", r.getString());
            // A module that throws shows up on the client as an IOException carrying the script's
            // error message.
            IOException e = assertThrows(IOException.class, () -> admin.request(RequestTypes.rqExecuteJob, broken, 0, null));
            assertTrue(e.getMessage().contains("broken job"), e.getMessage());
            // a job whose module is gone cannot run
            double orphan = TestAgent.addNode(51, 0.0, "job " + System.nanoTime());
            // 12345.0 is a module id for which this test adds no node.
            TestAgent.setContent(orphan, job(12345.0, w -> {}), null);
            e = assertThrows(IOException.class, () -> admin.request(RequestTypes.rqExecuteJob, orphan, 0, null));
            assertTrue(e.getMessage().contains("не является заданием, которое можно запустить"), e.getMessage());
        }
    }

    @Test
    void jobOverItsTimeoutIsCancelled() throws Throwable {
        ExecutorService executor = Executors.newCachedThreadPool();
        try {
            // Tag 15 sets a timeout of one second; the body loops forever, so only cancellation
            // can end the run.
            JobLauncher l = launcher(module("while (true) {}"), w -> w.putDouble(15, SECOND));
            l.setExplicit();
            submit(executor, l);
            // waitStart blocks until the run has begun, so the sleep below measures time spent
            // running.
            l.waitStart();
            // 1.5 s is longer than the one-second timeout.
            Thread.sleep(1500);
            // the scheduler's telemetry pass cancels jobs running longer than their timeout
            l.gatherTelemetry(new Telemeter.Gatherer(new TaggedWriter(new ByteArrayOutputStream())));
            // waitRun returns true if the run ends within 30 s, and the cancelled run leaves an
            // error behind.
            assertTrue(l.waitRun(30000));
            assertNotNull(l.lastError());
        } finally {
            // shutdownNow interrupts the pool's threads, so a loop that was not cancelled is still
            // stopped when the test ends.
            executor.shutdownNow();
        }
    }

    @Test
    void planFollowsDaysTimeWindowsAndInterval() throws Exception {
        // Mondays, 10:00-12:00 every hour; or the last day of the month at midnight
        Job job = new Job(1.0, 0, 0, job(2.0, w -> {
            // Tag 3: an interval of one hour, 1/24 of a day.
            w.putDouble(3, 1.0 / 24);
            // Tag 6 holds a time window from 10:00 (10/24) to 12:00 (12/24) as day fractions.
            w.putRaw(6, tags(t -> {
                t.putDouble(1, 10.0 / 24);
                t.putDouble(2, 12.0 / 24);
            }));
            w.putRaw(7, tags(t -> t.putInt32(1, 0)));
            w.putEmpty(17);
            w.putBool(5, true);
            w.putBool(18, true);
            w.putRaw(21, new byte[0]);
            w.putBool(16, true);
        }));
        // from Sunday 2024-03-03 15:00
        long runtime = DateTime.toUnixTime(dateTime(LocalDateTime.of(2024, 3, 3, 15, 0)));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The 5 matches the five expected runs; the plan is written as tagged records, and the
        // planned times are in the tag 2 records.
        job.getSchedPlan(runtime, 5, 30, new TaggedWriter(b), true);
        TaggedReader r = new TaggedReader(b.toByteArray());
        List<LocalDateTime> plan = new ArrayList<>();
        // Each planned time is a day count from 1899-12-30. Multiplying by 86400 and rounding to
        // whole seconds removes floating error, so 45355.41666… becomes 2024-03-04 10:00.
        while (r.next())
            if (r.getCurrentTag() == 2)
                plan.add(LocalDateTime.of(1899, 12, 30, 0, 0).plus(Math.round(r.getDouble() * 86400), ChronoUnit.SECONDS));
        // An hourly interval inside the 10:00-12:00 window gives starts at 10:00 and 11:00 only,
        // so the 12:00 end is not itself a start. The last day of February is before the March 3
        // start, and March 31 is after March 18, so no month-end run falls in this list.
        assertEquals(List.of(LocalDateTime.of(2024, 3, 4, 10, 0), LocalDateTime.of(2024, 3, 4, 11, 0), LocalDateTime.of(2024, 3, 11, 10, 0),
                LocalDateTime.of(2024, 3, 11, 11, 0), LocalDateTime.of(2024, 3, 18, 10, 0)), plan);
        assertEquals(dateTime(LocalDateTime.of(2024, 3, 4, 10, 0)), job.getNextRunPlan(runtime), 1e-9);
        // from Saturday 2024-03-30: the last day of March comes before Monday
        assertEquals(dateTime(LocalDateTime.of(2024, 3, 31, 0, 0)), job.getNextRunPlan(DateTime.toUnixTime(dateTime(LocalDateTime.of(2024, 3, 30, 12, 0)))), 1e-9);
    }

    static double dateTime(LocalDateTime t) {
        // The seconds from the 1899-12-30 epoch to t, divided by 86400, give the day-count value;
        // 2024-03-04 10:00 gives 45355 days plus 36000/86400, that is 45355.41666….
        return ChronoUnit.SECONDS.between(LocalDateTime.of(1899, 12, 30, 0, 0), t) / 86400.0;
    }
}
