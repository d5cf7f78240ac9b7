package inform.agent;

import static org.junit.jupiter.api.Assertions.*;

import inform.adt.InformException;
import inform.agent.net.Client;
import inform.agent.net.ClientProtocol;
import inform.agent.net.ClientSession;
import inform.agent.scripts.License;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyPairGenerator;

import org.junit.jupiter.api.Test;

/** J6 licences: the unlicensed client limit, for every client type; a licence not signed by the vendor is refused */
class LicenseTest {
    @Test
    void unlicensedServerAcceptsTwoClients() throws Exception {
        TestAgent.start();
        for (int i = 0; i < 100 && ClientSession.getClients().stream().anyMatch(Client::isLive); i++)
            Thread.sleep(50); // connections closed by earlier tests
        assertEquals(2, Core.universalClientLimit());
        try (TestAgent.Client c1 = new TestAgent.Client("admin", ""); TestAgent.Client c2 = new TestAgent.Client("admin", "")) {
            IOException e = assertThrows(IOException.class, () -> new TestAgent.Client("admin", "").close());
            assertTrue(e.getMessage().contains("Превышено число подключений, разрешённое лицензией (2)"), e.getMessage());
            // whatever type of client it declares
            e = assertThrows(IOException.class, () -> new TestAgent.Client("admin", "", ClientProtocol.ClientType.Service.id).close());
            assertTrue(e.getMessage().contains("Превышено число подключений, разрешённое лицензией (2)"), e.getMessage());
        }
    }

    @Test
    void licenceNotSignedByTheVendorIsRefused() throws Exception {
        TestAgent.start();
        // a well-formed licence for 50 clients, signed with a key of our own
        KeyPairGenerator g = KeyPairGenerator.getInstance("Ed25519");
        File ppk = File.createTempFile("ppk", ".der");
        Files.write(ppk.toPath(), g.generateKeyPair().getPrivate().getEncoded());
        License licence = new License();
        licence.setProductCode(License.PRODUCT_ID_PHA);
        licence.setText("test licence");
        licence.setSerialNo("0123456789-0123456789-0123456789");
        licence.setClientLimit(50);
        licence.setPpk(ppk.getPath());
        String key = licence.generateKey();
        InformException e = assertThrows(InformException.class, () -> new License().setLicenseContent(key));
        assertEquals("Неверная подпись лицензии", e.getMessage());

        File lic = new File(Ini.LicenseFolder, "test.lic");
        lic.getParentFile().mkdirs();
        Files.writeString(lic.toPath(), key);
        try {
            reloadLicences();
            assertEquals(2, Core.universalClientLimit());
            assertEquals(2, Core.clientLimit(new String[] { "crm" }));
            assertEquals(0, Core.getLicenseModules().length);
            assertTrue(Core.licenseLimitTexts().startsWith("Условно-бесплатная лицензия сервера"), Core.licenseLimitTexts());
        } finally {
            lic.delete();
            reloadLicences();
        }
    }

    // the licences are read once, at the start; read the folder again
    private static void reloadLicences() throws Exception {
        Field limits = Core.class.getDeclaredField("licenseClientLimits");
        limits.setAccessible(true);
        limits.set(null, null);
        Core.universalClientLimit();
    }
}
