/*
 * Reads a UTF-8 ini file into ordered maps keyed by lower-cased section name. Each [Agent] entry
 * is then copied by reflection into the public static field of the same name, converted to that
 * field's String, int, long or boolean type. Once loaded, the static fields hold the agent's
 * settings, and list and section give other code the remaining sections. load must run before
 * these are read: it drops earlier sections, then fills an empty HomePath from the file's folder
 * and empty licence, patch and dump folders from beneath it.
 */
package inform.agent;

import inform.adt.Strings;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Настройки агента из ini-файла (UTF-8).
 * Секция [Agent] содержит строки Поле=значение, которые присваиваются одноимённым статическим полям
 * (имя без учёта регистра); секции [Mount], [BlobFS], [SharedBlobFS], [JWT] и [DBConf.имя] хранятся как
 * списки имя=значение.
 */
public class Ini {
    // журнал
    public static boolean verbose = false;
    public static boolean DisableLog = false;
    public static boolean ConsoleDialog = false;
    public static boolean TraceSql = false;
    public static String LogPath = null;

    // агент
    public static String Locale = null;
    public static String AgentID = null;
    public static String HomePath = null;
    public static String PatchPath = null;
    public static String LicenseFolder = null;
    public static String DumpPath = null;
    /**
     * Defaults to the running JVM's process id; an [Agent] entry can override it.
     */
    public static long ProcessID = ProcessHandle.current().pid();
    public static String BlobFsId = null;
    public static int ClientConnectionPort = 0;
    public static int HttpPort = 0;
    public static boolean EmbeddedMode = false;
    public static String KeyStore = null;
    public static boolean BackupMode = false;
    public static String BackupFileName = null;
    public static boolean ReadonlyMode = false;
    public static boolean SafeMode = false;
    public static boolean builtInServiceUser = false;
    public static boolean ReplSample = false;
    public static boolean CleanupBlobFS = false;

    // база метаданных
    public static int MetabaseDBKind = 8;
    public static String MetabaseDB = null;
    public static String MetabaseDBTNS = null;
    public static String MetabaseDBTypeName = null;
    public static String MetabaseLogin = null;
    public static String MetabasePassword = null;
    public static String MetabaseScheme = null;
    public static String MetabaseLogScheme = null;
    public static int DbConnectionsLimit = 32;
    public static long ConnectionCheckInterval = 60000;

    // клиенты
    public static int MaxConnectionCount = 0;
    public static String MinClientVersion = null;
    public static String MaxClientVersion = null;
    public static int NewVersionNotifyPeriod = 60;
    public static boolean NoUpdateClientInfo = false;

    // политика паролей по умолчанию (содержимое узла сервера её переопределяет)
    public static int authPeriodValidity = 0;
    public static int authAdminPeriodValidity = 0;
    public static int authFailCount = 0;
    public static int authDelayAfterFailedLoginMinutes = 0;
    public static int authPasswordMinLength = 0;
    public static int authPasswordAdminLength = 0;
    public static int authPasswordServiceLength = 0;
    public static boolean authPasswordNotEmpty = false;
    public static boolean authPasswordDifferent = false;
    public static boolean authPasswordComplex = false;
    public static int httpAuth = 0;
    public static boolean authorizedKeysOff = false;
    public static String authorizedKeysPath = null;
    public static String jwtKeysDir = null;

    // LDAP
    public static String ldapHost = null;
    public static int ldapPort = 389;
    public static String ldapAuthDN = null;
    public static String ldapAuthPassword = null;
    public static String ldapBaseDN = null;
    public static String ldapUserAttr = null;
    public static String ldapGroupsAttr = null;
    public static String ldapGroup = null;
    public static boolean ldapQueryGroups = false;
    public static boolean ldapSchemaLDAPS = false;
    public static boolean ldapStartTLS = false;

    public static String DebugMail = null;

    /** внешняя программа преобразования vsd <-> vsdx (ExternalConverter) */
    public static String VsdConverter = null;

    /**
     * Section name to (name to value), both in insertion order, so list returns entries in file
     * order; a repeated name keeps its first position but takes the last value.
     */
    private static final Map<String, Map<String, String>> sections = new LinkedHashMap<>();

    private Ini() {
    }

    public static void load(File file) throws IOException {
        // Sections from an earlier load are dropped, but static fields keep any values the new
        // file does not set.
        sections.clear();
        Map<String, String> section = null;
        int lineNo = 0;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            lineNo++;
            line = line.trim();
            // A UTF-8 byte order mark survives decoding as U+FEFF at the start of the first line;
            // trim does not remove it, and it would hide a header or comment mark.
            if (lineNo == 1 && line.startsWith("\uFEFF"))
                line = line.substring(1).trim();
            if (line.isEmpty() || line.startsWith(";") || line.startsWith("#"))
                continue;
            if (line.startsWith("[") && line.endsWith("]")) {
                // Header names are trimmed and lower-cased, so [Agent] and [ agent ] share one
                // map, and a repeated header continues the same section.
                section = sections.computeIfAbsent(line.substring(1, line.length() - 1).trim().toLowerCase(java.util.Locale.ROOT),
                        k -> new LinkedHashMap<>());
                continue;
            }
            int eq = line.indexOf('=');
            // eq <= 0 rejects lines without '=' and lines that start with it (empty name); a
            // name=value line before the first header fails too, with file and line number in the
            // message.
            if (section == null || eq <= 0)
                throw new IOException(file + ":" + lineNo + ": name=value inside a [section] expected");
            // Only the first '=' splits, so values may contain '='; "Url = a=b" gives name "Url"
            // and value "a=b".
            section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        // [Agent] entries are applied only after the whole file parsed, so a malformed line
        // anywhere fails before any field changes.
        Map<String, String> agent = sections.get("agent");
        if (agent != null)
            for (Map.Entry<String, String> e : agent.entrySet())
                set(e.getKey(), e.getValue());

        // HomePath falls back to the file's absolute parent folder, and the three folders derive
        // from the final HomePath; agent.ini in /opt/agent with no HomePath gives LicenseFolder
        // /opt/agent/licenses.
        String home = file.getAbsoluteFile().getParent();
        if (Strings.isVoid(HomePath))
            HomePath = home;
        if (Strings.isVoid(LicenseFolder))
            LicenseFolder = new File(HomePath, "licenses").getPath();
        if (Strings.isVoid(PatchPath))
            PatchPath = new File(HomePath, "updates").getPath();
        if (Strings.isVoid(DumpPath))
            DumpPath = new File(HomePath, "dump").getPath();
    }

    /**
     * Присваивает значение полю с именем name (без учёта регистра).
     */
    private static void set(String name, String value) throws IOException {
        // getFields lists public fields only, so the private sections map is never matched; the
        // first static field whose name matches ignoring case takes the value.
        for (Field f : Ini.class.getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || !f.getName().equalsIgnoreCase(name))
                continue;
            try {
                Class<?> t = f.getType();
                if (t == String.class)
                    f.set(null, value);
                else if (t == int.class)
                    f.setInt(null, Integer.parseInt(value));
                else if (t == long.class)
                    f.setLong(null, Long.parseLong(value));
                else if (t == boolean.class)
                    f.setBoolean(null, toBoolean(value));
                return;
            } catch (IllegalAccessException | IllegalArgumentException e) {
                // NumberFormatException from parseInt or parseLong (an IllegalArgumentException)
                // and the one from toBoolean land here; HttpPort=abc, for example, makes load
                // fail.
                throw new IOException("ini: bad value for " + name + ": " + value, e);
            }
        }
        // A name matching no field makes load fail, so a misspelt setting is reported rather than
        // skipped.
        throw new IOException("ini: unknown setting " + name);
    }

    private static boolean toBoolean(String value) {
        // Case-insensitive. An empty value counts as false, so "SafeMode=" leaves SafeMode false,
        // and any word outside both lists is rejected.
        switch (value.toLowerCase(java.util.Locale.ROOT)) {
            case "1":
            case "true":
            case "yes":
            case "on":
                return true;
            case "":
            case "0":
            case "false":
            case "no":
            case "off":
                return false;
            default:
                throw new IllegalArgumentException(value);
        }
    }

    /**
     * Строки "имя=значение" секции (пустой массив, если секции нет).
     */
    static String[] list(String section) {
        // Lower-cased to match the keys that load stores.
        Map<String, String> s = sections.get(section.toLowerCase(java.util.Locale.ROOT));
        ArrayList<String> res = new ArrayList<>();
        if (s != null)
            for (Map.Entry<String, String> e : s.entrySet())
                res.add(e.getKey() + '=' + e.getValue());
        // Entries are rebuilt from the trimmed parts, so "a = b" in the file comes back as "a=b".
        return res.toArray(new String[0]);
    }

    /**
     * Секция как таблица имя -> значение, или null.
     */
    static Map<String, String> section(String section) {
        // Returns the map that load fills, not a copy, so changes by the caller show up in later
        // list and section calls.
        return sections.get(section.toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * Подпапка файлового хранилища blob: BlobFsId из ini либо устойчивый идентификатор базы метаданных.
     */
    public static String blobfsId() {
        // An explicit BlobFsId wins. Otherwise the id comes from the database kind, name, TNS and
        // scheme, joined by '|', lower-cased and CRC32-hashed. The same settings in any letter
        // case therefore give the same eight-hex-digit name, and unset fields join as "null".
        if (!Strings.isVoid(BlobFsId))
            return BlobFsId;
        CRC32 crc = new CRC32();
        String db = MetabaseDBKind + "|" + MetabaseDB + "|" + MetabaseDBTNS + "|" + MetabaseScheme;
        crc.update(db.toLowerCase(java.util.Locale.ROOT).getBytes(StandardCharsets.UTF_8));
        return String.format("%08x", crc.getValue());
    }
}
