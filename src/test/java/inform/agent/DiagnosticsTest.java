/*
 * Exercises the agent's diagnostic entry points on the shared test agent. Before each call it
 * takes the log's length, then reads only the text appended after it. One test dumps thread
 * stacks, then lists running requests and tries soft termination from inside a challenge-response
 * login that is waiting for the client's answer. Soft termination must be refused until that
 * request has ended. The other test dumps the heap and checks the file name and its HPROF header.
 */
package inform.agent;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.common.RequestTypes;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Diagnostics: thread dump, running-request log, heap dump; soft termination waits for running requests */
class DiagnosticsTest {
    /**
     * Returns the log text written after the given byte length; this relies on the log only
     * growing between the measurement and the read.
     */
    static String logSince(long size) throws IOException {
        byte[] log = Files.readAllBytes(Path.of(Ini.LogPath));
        return new String(log, (int) size, log.length - (int) size, StandardCharsets.UTF_8);
    }

    @Test
    void threadStacksAndRunningRequestsGoToTheLog() throws Exception {
        // (the agent is shared by the test JVM: it is not stopped here)
        TestAgent.start();
        // Measured before the dump so that logSince returns only the lines the dump writes.
        long size = new File(Ini.LogPath).length();
        Core.JNI_dumpThreads(false);
        String log = logSince(size);
        assertTrue(log.contains("Dumping threads callstacks:"), log);
        assertTrue(log.contains("Thread \"" + Thread.currentThread().getName() + "\"(RUNNABLE,A) callstack:"), log);
        assertTrue(log.contains("DiagnosticsTest.threadStacksAndRunningRequestsGoToTheLog"), log);

        // a request waiting for the client's answer is listed with its stack
        ByteArrayOutputStream user = new ByteArrayOutputStream();
        // The rqCheckAuthentication content carries the user name under tag 20.
        new TaggedWriter(user).putAnsi(20, "admin");
        try (TestAgent.Client c = new TestAgent.Client("admin", "")) {
            String[] running = new String[1];
            boolean[] canTerminate = new boolean[1];
            // The callback runs while the server waits for the client's chunk, so the request
            // still counts as running when the list is logged and termination is tried.
            IOException e = assertThrows(IOException.class, () -> c.requestReply(RequestTypes.rqCheckAuthentication, 0, 0, user.toByteArray(), challenge -> {
                try {
                    long at = new File(Ini.LogPath).length();
                    Core.JNI_logThreadList();
                    running[0] = logSince(at);
                    canTerminate[0] = Core.JNI_tryStartSoftTerminate();
                } catch (IOException x) {
                    throw new IllegalStateException(x);
                }
                // This answer is not a valid proof of admin's password, so the request ends with
                // the server's wrong-password error asserted below.
                return new byte[] { 21, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
            }));
            assertTrue(e.getMessage().contains("неправильный пароль"), e.getMessage());
            assertTrue(running[0].contains("rq " + RequestTypes.rqCheckAuthentication + " #"), running[0]);
            assertTrue(running[0].contains("CheckAuthentication"), running[0]);
            assertTrue(running[0].contains("processChunkedInput"), running[0]);
            assertFalse(canTerminate[0], "no soft termination while a request runs");
            // The request may still be finishing on the server after the error arrives, so this
            // polls up to 100 times at 20 ms, about 2 seconds, until soft termination is allowed.
            for (int i = 0; i < 100 && !Core.JNI_tryStartSoftTerminate(); i++)
                Thread.sleep(20);
            assertTrue(Core.JNI_tryStartSoftTerminate());
        }
    }

    @Test
    void heapIsDumpedToAnHprofFile() throws Exception {
        TestAgent.start();
        File dump = new File(Core.dumpHeap());
        try {
            // dumpHeap returns the written file's path, built from DumpPath, a dash and a name
            // ending in "_p" plus this process id.
            assertTrue(dump.getPath().startsWith(Ini.DumpPath + "-"), dump.getPath());
            assertTrue(dump.getName().endsWith("_p" + ProcessHandle.current().pid() + ".hprof"), dump.getName());
            byte[] head = new byte[12];
            try (var in = Files.newInputStream(dump.toPath())) {
                assertEquals(12, in.read(head));
            }
            // Every HPROF file begins with the ASCII text "JAVA PROFILE", so the first 12 bytes
            // identify the format.
            assertEquals("JAVA PROFILE", new String(head, StandardCharsets.US_ASCII));
        } finally {
            // Deleted in finally, so a failed assertion does not leave the dump behind.
            dump.delete();
        }
    }
}
