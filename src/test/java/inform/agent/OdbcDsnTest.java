package inform.agent;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A database node may name its server by an ODBC DSN; the connection URL comes from odbc.ini */
class OdbcDsnTest {
    @Test
    void dsnResolvesFromTheUsersOdbcIni(@TempDir Path home) throws Exception {
        // The DSN is found by its section name, "[Agent]" for "agent". The section before it must
        // not be used.
        Files.writeString(home.resolve(".odbc.ini"), "[other]\nServer=x\n[Agent]\nDriver=PostgreSQL\nServername=db.local\nPort=5433\nDatabase=agent\n");
        String old = System.getProperty("user.home");
        // user.home is redirected so this .odbc.ini is read, and restored in finally.
        System.setProperty("user.home", home.toString());
        try {
            assertEquals("//db.local:5433/agent", Core.odbcDSNtoURL("agent"));
            // An unknown DSN gives null.
            assertNull(Core.odbcDSNtoURL("missing"));
        } finally {
            System.setProperty("user.home", old);
        }
    }
}
