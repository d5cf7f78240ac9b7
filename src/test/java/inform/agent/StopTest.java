/*
 * Starts the agent in its own JVM on the PostgreSQL metabase named by the PG* environment
 * variables. It waits until the log shows an application id and a statistics line, then checks
 * MTD_AGENTS has a row for that id. It then asks the process to terminate and expects it to exit
 * within a minute. After exit the row must be gone and the log must hold request statistics and
 * thread stacks.
 */
package inform.agent;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An agent of its own JVM stops on SIGTERM: its application record goes, the last statistics and the threads are logged */
class StopTest {
    /**
     * Returns the environment value, or def when it is unset or empty.
     */
    private static String env(String name, String def) {
        String v = System.getenv(name);
        return v == null || v.isEmpty() ? def : v;
    }

    @Test
    void stopsOnTermination(@TempDir Path dir) throws Exception {
        int port;
        // Binding port 0 yields a free port; the socket is closed so the agent can bind that port
        // itself.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The URL is kept without the "jdbc:postgresql:" prefix: the agent ini takes it as is, and
        // the JDBC connection below prepends the prefix.
        String db = "//" + env("PGHOST", "127.0.0.1") + ":" + env("PGPORT", "54329") + "/" + env("PGDATABASE", "agent");
        Path log = dir.resolve("agent.log");
        Files.writeString(dir.resolve("agent.ini"), "[Agent]\nMetabaseDBKind=8\nMetabaseDB=" + db + "\nMetabaseLogin=" + env("PGUSER", "agent")
                + "\nMetabasePassword=" + env("PGPASSWORD", "agent") + "\nMetabaseScheme=public\nMetabaseLogScheme=public\nClientConnectionPort="
                + port + "\nHttpPort=0\nHomePath=" + dir + "\nLogPath=" + log + "\n");
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), Agent.class.getName(),
                dir.resolve("agent.ini").toString()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
        try (Connection c = DriverManager.getConnection("jdbc:postgresql:" + db, env("PGUSER", "agent"), env("PGPASSWORD", "agent"));
             PreparedStatement agents = c.prepareStatement("select count(*) from MTD_AGENTS where ID=?")) {
            Matcher m = null;
            // Polls every 100 ms, up to 600 times (60 s), until the log has both an ApplicationID
            // line and a "STAT rq(" line.
            for (int i = 0; i < 600 && (m == null || !m.find() || !Files.readString(log).contains("STAT rq(")); i++) {
                Thread.sleep(100);
                // Rebuilt from the whole log on each pass; an empty string is matched while the
                // log file does not exist yet.
                m = Pattern.compile("ApplicationID: (\\d+)").matcher(Files.exists(log) ? Files.readString(log) : "");
            }
            // find(0) resets the matcher and searches from the start, so group(1) is set even
            // after the loop's find calls; it fails if no id was ever logged.
            assertTrue(m.find(0), "the agent did not start");
            agents.setDouble(1, Double.parseDouble(m.group(1)));
            assertEquals(1, count(agents));

            // destroy() requests normal termination (SIGTERM on Unix), so the agent's shutdown
            // code runs; destroyForcibly in finally kills it if the test fails earlier.
            p.destroy();
            assertTrue(p.waitFor(60, TimeUnit.SECONDS));
            // The row disappears only because the agent removed its own record while shutting
            // down.
            assertEquals(0, count(agents));
            String text = Files.readString(log);
            assertTrue(text.contains("RQSTAT") && text.contains("callstack"), text);
        } finally {
            p.destroyForcibly();
        }
    }

    /**
     * Runs the count query and returns the single row's first column.
     */
    private static int count(PreparedStatement s) throws Exception {
        try (ResultSet r = s.executeQuery()) {
            r.next();
            return r.getInt(1);
        }
    }
}
