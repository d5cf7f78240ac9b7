/*
 * Runs the agent's main class in a separate JVM with an ini that turns on backup mode for a file
 * metabase. It then checks three things: the process ends by itself with exit code 0 within a
 * minute, the zip archive holds the metabase's database file, and the log reports completion.
 */
package inform.agent;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Started in backup mode on an H2 file metabase, the program writes the backup and ends without starting the agent */
class BackupModeTest {
    @Test
    void backupModeWritesTheBackupAndEnds(@TempDir Path dir) throws Exception {
        Path ini = dir.resolve("backup.ini");
        Files.writeString(ini, "[Agent]\nMetabaseDBKind=10\nMetabaseDB=" + dir.resolve("meta") + "\nMetabaseLogin=sa\nMetabasePassword=sa\n"
                + "BackupMode=1\nBackupFileName=nio:" + dir.resolve("backup.zip") + "\nHomePath=" + dir + "\nLogPath=" + dir.resolve("agent.log")
                + "\nClientConnectionPort=0\n");
        // Passes surefire's test class path when the test runs under Maven, and java.class.path
        // otherwise, so the child JVM sees the same classes. Output and errors are merged into
        // out.txt so the child never blocks on an unread pipe.
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), Agent.class.getName(), ini.toString()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("out.txt").toFile()).start();
        // waitFor returns false on timeout, so this fails if the agent keeps running instead of
        // ending after the backup.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        try (ZipFile zip = new ZipFile(dir.resolve("backup.zip").toFile())) {
            // meta.mv.db is the file H2 creates for the database path "meta" given in MetabaseDB.
            assertNotNull(zip.getEntry("meta.mv.db"));
        }
        assertTrue(Files.readString(dir.resolve("agent.log")).contains("backup is complete"));
    }
}
