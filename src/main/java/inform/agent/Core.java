/*
 * Process-wide static services for the agent: a log writer, OS memory and CPU readers that parse
 * /proc and fall back to JVM counters, configuration loaders, startup and shutdown of the Netty
 * listener and executors, periodic housekeeping, client version bounds, license limits, and
 * authorized-key checks. Startup runs init first, which redirects the standard streams and
 * registers mount points, then JNI_startAgent, which loads JDBC drivers, reads the time zone from
 * the metabase and binds the port, then JNI_agentMainThread. Shutdown is JNI_beginStopAgent, which
 * raises the stop flag, followed by JNI_stopAgent, which closes the listener and drains the
 * executors in a fixed order. The stop flag and reason are guarded by the Core.class monitor, and
 * the license arrays are built once inside the synchronized initLicenseSubsystem.
 */
package inform.agent;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.Memory;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.TimeInfo;
import inform.adt.TimeZoneHost;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.LittleEndianDataOutputStream;
import inform.adt.taggedio.TagVersionInfo;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.am.Telemeter;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.DatabaseType;
import inform.agent.files.BFS;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.ServerNode;
import inform.agent.net.AlertingEngine;
import inform.agent.net.Client;
import inform.agent.net.ClientSession;
import inform.agent.net.MultiProtocolServerHandler;
import inform.agent.net.RequestExecutor;
import inform.agent.sched.Sched;
import inform.agent.scripts.AsmoJsContextFactory;
import inform.agent.scripts.License;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.metadata.MetadataLibrary;
import inform.agent.web.AsyncExecutor;
import inform.agent.web.JWT;
import inform.common.IdGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.group.ChannelGroupFuture;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.jboss.netty.handler.execution.OrderedMemoryAwareThreadPoolExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.impl.AsmoLogger;

/**
 * common core functions
 */

public class Core {
    /**
     * Log levels double as indexes into LOG_LEVEL_NAMES in writeLogLine, so DEBUG (0) through SEC
     * (6) print by name and any other value prints as its number.
     */
    public static final int DEBUG = 0;
    public static final int INFO = 1;
    public static final int WARN = 2;
    public static final int ERROR = 3;
    public static final int DDL = 4;
    public static final int DANGER = 5;
    public static final int SEC = 6;
    public static final int CURRENT_LOG_LEVEL = INFO;

    /**
     * The cast runs during class initialisation, so the SLF4J binding must hand back an AsmoLogger
     * for "Asmo"; any other logger type makes Core fail to load with a ClassCastException.
     */
    public static final AsmoLogger logger = (AsmoLogger) LoggerFactory.getLogger("Asmo");

    public static final int CONSTANT_ID_ACTUAL_POINT = -7;

    /**
     * Thirty seconds in milliseconds: 30 * 1000 = 30000.
     */
    public static final int WARN_LONG_TIME_SQL = 30 * 1000; //ms
    /**
     * JNI_inMainLoop prints the STAT summary only when more than this many milliseconds (one
     * minute) have passed since the previous print.
     */
    private static final int STAT_PRINT_INTERVAL = 60000;

    private static final Logger log = LoggerFactory.getLogger(Core.class);

    /**
     * These version numbers start at zero; compileDateTime is the only one read here, passed to
     * License.checkLimits during license loading.
     */
    public static int serverVersionMajor = 0;
    public static int serverVersionMinor = 0;
    public static int serverVersionRelease = 0;
    public static int platformVersion = 0;
    public static double compileDateTime = 0;

    // максимальное время в миллисекундах, после которого нужно сделать дамп стэков потоков
    public static final int THREAD_HANG_DUMP_CALLSTACK_INTERVAL = 5 * 60 * 1000;

    public static final int SHORT_REQUEST_THRESHOLD = 5000;

    /**
     * mountFS receives the named mount points from init, including the "temp" entry; blobFS
     * receives the blob and shared blob storage roots.
     */
    public static final Vfs mountFS = new Vfs();
    public static final Vfs blobFS = new Vfs();

    /**
     * Raised by Statistics.modified() and cleared only after JNI_inMainLoop prints a summary;
     * volatile so a write from whichever thread calls modified() is seen by the thread that runs
     * the main loop.
     */
    private static volatile boolean statModified;
    public static final Statistics stat = new Statistics() {
        @Override
        protected void modified() {
            statModified = true;
        }
    };

    public static final SSContext.DefaultContext defaultContext = new SSContext.DefaultContext();
    public static final AsmoJsContextFactory asmoJsContextFactory = new AsmoJsContextFactory();
    /**
     * The lambda-style method reference makes DateTime.serverZoneOffset the TimeZoneHost
     * implementation.
     */
    public static final TimeZoneHost serverTimeZoneHost = DateTime::serverZoneOffset;
    /**
     * Becomes true only in JNI_startAgent, and only when the server node descriptor has
     * useTimeZone set.
     */
    private static boolean isTimeZoneConversionUsed = false;
    public static boolean isFstecBuild;

    public static boolean isTimeZoneConversionUsed() {
        return isTimeZoneConversionUsed;
    }

    /**
     * Holder class: the JVM creates the Random on the first randomInt call, not when Core loads,
     * and class initialisation makes that single creation thread-safe.
     */
    private static final class RandomNumberGenerator {
        final static Random random = new Random();
    }

    public static int randomInt() {
        return RandomNumberGenerator.random.nextInt();
    }

    public static int getMetadataDBKind() {
        return Ini.MetabaseDBKind;
    }

    // журнал: файл из setLogPath и, при Ini.ConsoleDialog, исходный stdout (System.out уходит в журнал)
    private static final String[] LOG_LEVEL_NAMES = {"DEBUG", "INFO", "WARN", "ERROR", "DDL", "DANGER", "SEC"};
    /**
     * Built on FileDescriptor.out directly, so it still reaches the real console after
     * redirectErrOut replaces System.out with a stream that feeds the logger; autoflush is on, so
     * each println is written at once.
     */
    private static final PrintStream consoleOut =
            new PrintStream(new java.io.FileOutputStream(FileDescriptor.out), true, TaggedWriter.UTF8);
    /**
     * Null until setLogPath opens a file. It is read and replaced only inside the two synchronized
     * static methods, so a line is never written to a stream that is being closed.
     */
    private static PrintStream logOut;

    /**
     * Synchronized on the class, so lines from different threads never interleave. The format
     * gives ISO date, time with milliseconds, the level name left-justified in six columns, then
     * the text; level 9, for example, prints as "9".
     */
    public static synchronized void writeLogLine(int level, String line) {
        String name = level >= 0 && level < LOG_LEVEL_NAMES.length ? LOG_LEVEL_NAMES[level] : String.valueOf(level);
        String text = String.format("%1$tF %1$tT.%1$tL %2$-6s %3$s", System.currentTimeMillis(), name, line);
        if (logOut != null)
            logOut.println(text);
        // The console copy is written only in console-dialog mode; the file copy goes out whenever
        // a log file is open.
        if (Ini.ConsoleDialog && consoleOut != null)
            consoleOut.println(text);
    }

    /**
     * Any previous file is closed before anything else, so a null or void path simply turns file
     * logging off. The new file is opened in append mode with autoflush. The parent directories
     * are created first, and the mkdirs result is ignored. If the open fails, logOut stays null
     * and the IOException is rethrown wrapped in InformException.
     */
    public static synchronized void setLogPath(String path) {
        if (logOut != null)
            logOut.close();
        logOut = null;
        if (Strings.isVoid(path))
            return;
        // getAbsoluteFile gives a bare name such as "agent.log" a parent directory, so
        // getParentFile on the next line is not null.
        File file = new File(path).getAbsoluteFile();
        file.getParentFile().mkdirs();
        try {
            logOut = new PrintStream(new java.io.FileOutputStream(file, true), true, TaggedWriter.UTF8);
        } catch (IOException e) {
            throw InformException.wrap(e, "Невозможно открыть журнал " + file);
        }
    }

    // адрес "//сервер[:порт]/база" источника ODBC из odbc.ini unixODBC ($ODBCINI, ~/.odbc.ini, /etc/odbc.ini); null - нет такого DSN
    public static String odbcDSNtoURL(String dsn) {
        String home = System.getProperty("user.home");
        // Files are tried in order: $ODBCINI, ~/.odbc.ini, then /etc/odbc.ini. Missing or
        // unreadable ones are skipped. The first file whose matching section has a server key
        // decides the result; otherwise the search moves on to the next file.
        for (String name : new String[] {System.getenv("ODBCINI"), home == null ? null : home + "/.odbc.ini", "/etc/odbc.ini"}) {
            if (name == null || !Files.isReadable(Path.of(name)))
                continue;
            Map<String, String> keys = new java.util.HashMap<>();
            boolean inDsn = false;
            try {
                for (String line : Files.readAllLines(Path.of(name))) {
                    line = line.trim();
                    // A section header switches collection on only when it equals "[dsn]" ignoring
                    // case. Keys are lower-cased, the value is the text after the first '=', a
                    // line beginning with '=' is ignored, and a repeated key keeps its last value.
                    if (line.startsWith("["))
                        inDsn = line.equalsIgnoreCase("[" + dsn + "]");
                    else if (inDsn && line.indexOf('=') > 0)
                        keys.put(line.substring(0, line.indexOf('=')).trim().toLowerCase(Locale.ROOT), line.substring(line.indexOf('=') + 1).trim());
                }
            } catch (IOException e) {
                throw InformException.wrap(e, "Невозможно прочитать " + name);
            }
            // "server" wins over "servername". For example Server=db1, Port=5432, Database=main
            // yields "//db1:5432/main"; with no port and no database it yields "//db1/".
            String server = keys.containsKey("server") ? keys.get("server") : keys.get("servername");
            if (server != null)
                return "//" + server + (keys.containsKey("port") ? ":" + keys.get("port") : "") + "/" + keys.getOrDefault("database", "");
        }
        return null;
    }

    public static boolean checkFileSafeOpen(String name) {
        // NOFOLLOW_LINKS makes a symbolic link count as not regular, so a link even to an ordinary
        // file gives false, and so do directories and missing paths.
        return Files.isRegularFile(Path.of(name), java.nio.file.LinkOption.NOFOLLOW_LINKS);
    }

    /** memone: всего физической памяти, свободно, всего swap, свободно swap (байты) */
    public static void getSystemMemoryUsage(long[] memone) {
        // The cast to the com.sun.management interface is what exposes the physical memory and
        // swap sizes in bytes.
        com.sun.management.OperatingSystemMXBean os =
                (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long[] v = {os.getTotalMemorySize(), os.getFreeMemorySize(), os.getTotalSwapSpaceSize(), os.getFreeSwapSpaceSize()};
        // Only min(4, memone.length) values are copied: a shorter array gets the leading values,
        // and a longer one keeps its extra slots untouched.
        System.arraycopy(v, 0, memone, 0, Math.min(v.length, memone.length));
    }

    /** mem: занятая процессом физическая память (VmRSS), виртуальная (VmSize), байты */
    public static void getProcessMemoryUsage(long[] mem) {
        // Parses lines such as "VmRSS:  1234 kB" into 1234 * 1024 = 1263616 bytes. A field that is
        // absent stays 0. When /proc cannot be read, committed heap plus non-heap memory is
        // reported for both slots. A malformed number is not caught and propagates as
        // NumberFormatException.
        long[] v = new long[2];
        try {
            for (String line : Files.readAllLines(Path.of("/proc/self/status"))) {
                String[] sp = line.split("\\s+");
                if (sp[0].equals("VmRSS:"))
                    v[0] = Long.parseLong(sp[1]) * 1024;
                else if (sp[0].equals("VmSize:"))
                    v[1] = Long.parseLong(sp[1]) * 1024;
            }
        } catch (IOException e) {
            // не Linux: память JVM
            v[0] = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getCommitted()
                    + ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage().getCommitted();
            v[1] = v[0];
        }
        System.arraycopy(v, 0, mem, 0, Math.min(v.length, mem.length));
    }

    /** times: простой, ядро (вместе с простоем), пользователь - в единицах 100 нс, как GetSystemTimes */
    static void getCurrentSystemTimes(long[] times) {
        try {
            // The first line of /proc/stat reads "cpu user nice system idle iowait irq softirq
            // ...", so sp[1]..sp[7] are those seven counters in that order.
            String[] sp = Files.readAllLines(Path.of("/proc/stat")).get(0).trim().split("\\s+");
            // One tick at 100 Hz is 10 ms, which is 100000 units of 100 ns. For example user 50
            // plus nice 10 is 60 ticks, which becomes 6000000 units, or 0.6 s.
            final long tick = 100000; // USER_HZ = 100
            long user = Long.parseLong(sp[1]) + Long.parseLong(sp[2]);
            long idle = Long.parseLong(sp[4]) + Long.parseLong(sp[5]);
            // Kernel time is system + irq + softirq, plus idle (idle + iowait), to follow the
            // layout described above.
            long kernel = Long.parseLong(sp[3]) + Long.parseLong(sp[6]) + Long.parseLong(sp[7]) + idle;
            long[] v = {idle * tick, kernel * tick, user * tick};
            System.arraycopy(v, 0, times, 0, Math.min(v.length, times.length));
        } catch (IOException e) {
            throw InformException.wrap(e);
        }
    }

    /** times: ядро, пользователь - процессорное время процесса в единицах 100 нс */
    static void getCurrentProcessTimes(long[] times) {
        try {
            String stat = Files.readString(Path.of("/proc/self/stat"));
            // поля после имени процесса "(...)": state=3, utime=14, stime=15
            String[] sp = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
            final long tick = 100000;
            long[] v = {Long.parseLong(sp[12]) * tick, Long.parseLong(sp[11]) * tick};
            System.arraycopy(v, 0, times, 0, Math.min(v.length, times.length));
        } catch (IOException e) {
            // Off Linux, getProcessCpuTime in nanoseconds divided by 100 gives 100 ns units, and
            // all of it is reported as user time with kernel time 0.
            long cpu = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
                    .getProcessCpuTime() / 100;
            long[] v = {0, cpu};
            System.arraycopy(v, 0, times, 0, Math.min(v.length, times.length));
        }
    }

    /** times: ядро, пользователь - процессорное время текущего потока в единицах 100 нс */
    static void getCurrentThreadTimes(long[] times) {
        java.lang.management.ThreadMXBean tb = ManagementFactory.getThreadMXBean();
        // Nanoseconds divided by 100 give 100 ns units. When CPU time is unsupported the bean
        // returns -1, and -1 / 100 is 0 in integer division, so both values become 0.
        long cpu = tb.getCurrentThreadCpuTime() / 100;
        long user = tb.getCurrentThreadUserTime() / 100;
        // The bean reports total and user time, so kernel time is their difference.
        long[] v = {cpu - user, user};
        System.arraycopy(v, 0, times, 0, Math.min(v.length, times.length));
    }

    public static void loadDBConf(String name, DBConf conf) {
        // Settings come from the ini section "DBConf.<name>"; a missing section is an error.
        Map<String, String> section = Ini.section("DBConf." + name);
        if (section == null)
            throw new InformException("В ini-файле нет секции [DBConf." + name + "]");
        // Entries are applied in section order and keys match ignoring case; fields the section
        // does not mention keep their current values in conf. An unknown key throws, so a misspelt
        // parameter stops loading. A non-numeric dbtype throws NumberFormatException.
        for (Map.Entry<String, String> e : section.entrySet()) {
            String v = e.getValue();
            switch (e.getKey().toLowerCase(Locale.ROOT)) {
                case "dbtype": conf.dbType = Integer.parseInt(v); break;
                case "login": conf.login = v; break;
                case "password": conf.password = v; break;
                case "server": conf.server = v; break;
                case "firebirddatapath": conf.firebirdDatapath = v; break;
                // Only "1" or "true" in any case switches audit on; any other text, including
                // "yes", leaves it false.
                case "auditenabled": conf.auditEnabled = v.equals("1") || v.equalsIgnoreCase("true"); break;
                case "scheme": conf.scheme = v; break;
                case "oracleinstance": conf.oracleInstance = v; break;
                case "jdbcdriver": conf.jdbcDriver = v; break;
                case "jdbcurl": conf.jdbcUrl = v; break;
                case "detailauditscheme": conf.detailAuditScheme = v; break;
                default: throw new InformException("[DBConf." + name + "]: неизвестный параметр " + e.getKey());
            }
        }
    }

    // имя потока ОС задавал нативный хост для отладчиков; у Java-потока имя уже есть
    public static void setCurrentThreadName(String name) {
    }

    @SuppressWarnings("unused")
    public static long calcCrc64(byte[] binary, int length) {
        // CRC-64/ECMA-182: полином 0x42F0E1EBA9EA3693, без отражения, начальное значение 0
        long crc = 0;
        // Only the first length bytes are read, so length may be shorter than the array, but a
        // length above binary.length throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < length; i++) {
            // Each byte is XORed into the top eight bits of the register, which is the unreflected
            // form of the algorithm.
            crc ^= (long) (binary[i] & 0xFF) << 56;
            for (int bit = 0; bit < 8; bit++)
                crc = crc < 0 ? (crc << 1) ^ 0x42F0E1EBA9EA3693L : crc << 1;
        }
        return crc;
    }

    // нативной копии настроек нет: Ini живёт только в Java
    public static void copyIniValuesFromJavaToNative() {
    }

    // нужен --add-opens java.base/java.io=ALL-UNNAMED
    public static void setFileDescriptorNum(FileDescriptor fd, int num) {
        try {
            // The private field "fd" is written through reflection. Every reflective or runtime
            // failure, including InaccessibleObjectException when java.io is not opened to this
            // module, is rethrown as InformException.
            java.lang.reflect.Field f = FileDescriptor.class.getDeclaredField("fd");
            f.setAccessible(true);
            f.setInt(fd, num);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw InformException.wrap(e, "Невозможно задать номер дескриптора файла");
        }
    }

    // сокет от нативного хоста передать некому: агент сам открывает порт (JNI_startAgent)
    public static ServerSocketChannel createChannel(SelectorProvider provider, FileDescriptor fd) {
        // Always throws, whatever the arguments.
        throw new InformException("Передача серверного сокета от нативного хоста не поддерживается");
    }

    /**
     * 'M'/'m' - MAC-адреса сетевых адаптеров (XX-XX-XX-XX-XX-XX), 'D'/'d' - серийные номера дисков;
     * null, если таких нет.
     */
    public static String[] getHardwareSerialNoList(byte afamily) {
        ArrayList<String> list = new ArrayList<>();
        try {
            // Loopback, virtual and non-six-byte addresses are skipped, and duplicates are dropped
            // while the first-seen order is kept.
            if (afamily == 'M' || afamily == 'm') {
                for (java.net.NetworkInterface ni : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                    byte[] mac = ni.getHardwareAddress();
                    if (ni.isLoopback() || ni.isVirtual() || mac == null || mac.length != 6)
                        continue;
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac)
                        sb.append(sb.length() == 0 ? "" : "-").append(String.format("%02X", b));
                    if (!list.contains(sb.toString()))
                        list.add(sb.toString());
                }
            } else if (afamily == 'D' || afamily == 'd') {
                // Each block device contributes the trimmed contents of its device/serial file
                // when that file is readable. Empty serials and repeats are skipped, and a device
                // without the file is ignored.
                File[] devices = new File("/sys/block").listFiles();
                if (devices != null)
                    for (File dev : devices) {
                        Path serial = dev.toPath().resolve("device/serial");
                        if (Files.isReadable(serial)) {
                            String s = Files.readString(serial).trim();
                            if (!s.isEmpty() && !list.contains(s))
                                list.add(s);
                        }
                    }
            }
        } catch (IOException e) {
            // An I/O error is logged and the serials found so far are still returned. Any afamily
            // other than M, m, D or d collects nothing and so returns null.
            logger.error(null, e);
        }
        return list.isEmpty() ? null : list.toArray(new String[0]);
    }

    /**
     * ************************************ INITING *************************************
     */

    private static final byte[][] BALLONS = new byte[8][];
    /**
     * Number of filled slots in BALLONS. It is changed only while holding the BALLONS monitor, and
     * slots 0..BALLON_INDEX-1 hold reserved buffers.
     */
    private static int BALLON_INDEX = 0;

    public static boolean isGcOverheated() {
        // Returns the flag that tryCheckGCTime last computed; it stays false until the first check
        // has run.
        return gcOverheated;
    }

    /*
     "Воздушные шарики" резервируют память, которую можно освободить через ballonTryBlowDown.
     */
    public static void ballonBlowUp() {
        // Each call reserves one new 4 * 1024 * 1024 = 4194304 byte block. Eight slots cap the
        // reserve at 32 MB; a ninth call only logs a warning.
        synchronized (BALLONS) {
            if (BALLON_INDEX == BALLONS.length) {
                logger.warn("no more empty ballons");
                return;
            }
            BALLONS[BALLON_INDEX] = new byte[4 * 1024 * 1024];
            BALLON_INDEX++;
        }
    }

    /**
     * Drops the reference in the most recently filled slot so the garbage collector can reclaim
     * it; returns false once every slot is empty.
     */
    public static boolean ballonTryBlowDown() {
        synchronized (BALLONS) {
            if (BALLON_INDEX == 0)
                return false;
            BALLON_INDEX--;
            BALLONS[BALLON_INDEX] = null;
            return true;
        }
    }

    static {
        // All eight slots are filled when Core loads, so the full 32 MB is reserved from the
        // start.
        for (int i = 0; i < BALLONS.length; i++)
            ballonBlowUp();
    }

    /**
     * Warn when more than 5% of elapsed time went to garbage collection.
     */
    private final static double WARN_GC_TIME_TRESHOLD = 0.05;
    private final static long WARN_GC_TIME_INTERVAL = 60000;
    private final static long CHECK_GC_TIME_INTERVAL = 10000;
    /**
     * Starting one interval in the past lets the very first overheat be reported instead of being
     * held back.
     */
    private static long lastWarnGcTick = -WARN_GC_TIME_INTERVAL;
    private static long lastCheckGcTick;
    private static long lastGcTime;
    private static volatile boolean gcOverheated;

    static {
        SmartNumberConverter.setAsDefault();
    }

    /**
     * Runs at most once per 10 s of clock(). GC times are summed across collectors, skipping -1
     * (undefined) values. The ratio is GC milliseconds over elapsed milliseconds: 800 ms of GC in
     * 10000 ms gives 0.08, which is above 0.05, so the flag is set and a warning is logged at most
     * once a minute. On the first run both baselines are 0, so the ratio covers the whole time
     * since Core loaded.
     */
    private static void tryCheckGCTime() {
        long tick = Core.clock();
        if (tick - lastCheckGcTick < CHECK_GC_TIME_INTERVAL)
            return;
        long gcTime = 0;
        for (GarbageCollectorMXBean b : ManagementFactory.getGarbageCollectorMXBeans()) {
            long t = b.getCollectionTime();
            if (t > 0)
                gcTime += t;
        }
        double cp = ((double) (gcTime - lastGcTime)) / (tick - lastCheckGcTick);
        gcOverheated = cp > WARN_GC_TIME_TRESHOLD;
        if (gcOverheated && tick - lastWarnGcTick > WARN_GC_TIME_INTERVAL) {
            lastWarnGcTick = tick;
            logger.warn("GC-Time: {}%\nRunning tasks", cp * 100);
        }
        lastGcTime = gcTime;
        lastCheckGcTick = tick;
    }

    private static void dumpRunningTasks() {
    }

    private static void logSysProps() {
        // Properties that are not set are logged as "null".
        String[] props = new String[]{
                "java.version",
                "java.vendor",
                "java.home",
                "java.vm.version",
                "java.vm.vendor",
                "java.vm.name",
                "java.io.tmpdir",
                "java.compiler"
        };

        for (String prop : props)
            logger.info(prop + ": " + System.getProperty(prop));
    }

    public static void init(String[] mountPoints, String[] blobPoints, String[] sharedBlobPoints, String[] jwtTrustedSources) {
        // Standard streams are redirected first, so everything printed afterwards goes through the
        // logger.
        redirectErrOut();

        Security.addProvider(new BouncyCastleProvider());

        // "ru_RU" becomes Locale("ru", "RU") and "ru" becomes Locale("ru"); any third part is
        // ignored.
        if (!Strings.isVoid(Ini.Locale)) {
            String[] sp = Ini.Locale.split("_");
            Locale locale;
            if (sp.length == 1)
                locale = new Locale(sp[0]);
            else
                locale = new Locale(sp[0], sp[1]);
            Locale.setDefault(locale);
        }
        logSysProps();
        if (Ini.verbose)
            logger.info("VERBOSE MODE");
        boolean needCreateTempMountPoint = true;
        // mount points
        if (mountPoints != null && mountPoints.length != 0) {
            logger.info("mount points:");
            for (String s : mountPoints) {
                // Entries have the form "name=path". An entry without '=' throws
                // ArrayIndexOutOfBoundsException, and in a path that contains '=' only the text up
                // to that second '=' is used.
                String[] sp = s.split("=");
                String mountPointName = sp[0];
                logger.info("\t'{}': => '{}'", mountPointName, sp[1]);

                mountFS.addMountPoint(mountPointName, sp[1]);
                if ("temp".equals(mountPointName))
                    needCreateTempMountPoint = false;
            }
        }
        // initiate temporary directory
        if (needCreateTempMountPoint) {
            String tempDirProp = getTempDir();
            if (tempDirProp != null) {
                File tmpdir = new File(tempDirProp, "agent");
                if (!Strings.isVoid(Ini.AgentID))
                    tmpdir = new File(tmpdir, Ini.AgentID);
                if (tmpdir.exists()) {
                    // A plain file sitting at that path is deleted and replaced by a directory. If
                    // the delete or mkdirs fails, no temp mount is registered and init continues.
                    if (tmpdir.isFile())
                        try {
                            if (tmpdir.delete()) {
                                if (tmpdir.mkdirs())
                                    mountFS.addMountPoint("temp", tmpdir.getAbsolutePath());
                            }
                        } catch (Throwable e) {
                            logger.error(null, e);
                        }
                    else
                        mountFS.addMountPoint("temp", tmpdir.getAbsolutePath());
                } else if (tmpdir.mkdirs())
                    mountFS.addMountPoint("temp", tmpdir.getAbsolutePath());
            }
        }

        // init blob file storage
        if (blobPoints != null && blobPoints.length != 0) {
            // Outside embedded mode each blob root gets a subfolder named by the blobfs id, so
            // "main=/data/blob" maps to /data/blob/<id>, while the third argument keeps the bare
            // root.
            final String id = Ini.EmbeddedMode ? "embedded" : Ini.blobfsId();
            logger.info("blob file storage ({}):", id);
            for (String s : blobPoints) {
                String[] sp = s.split("=");
                String name = sp[0];
                String path = Ini.EmbeddedMode ? sp[1] : new File(sp[1], id).getPath();

                logger.info("\t\"{}:\" => \"{}\"", name, path);
                blobFS.addMountPoint(name, path, sp[1]);
            }
        }
        // Shared blob points are used exactly as given, with the same path passed as both mount
        // path and root.
        if (sharedBlobPoints != null && sharedBlobPoints.length != 0) {
            for (String s : sharedBlobPoints) {
                String[] sp = s.split("=");
                String name = sp[0];
                String path = sp[1];

                logger.info("\t\"{}:\" => \"{}\"", name, path);
                blobFS.addMountPoint(name, path, path);
            }
        }

        // Настраиваем использование ключей доверенных источников jwt.
        JWT.initTrustedSources(jwtTrustedSources, Ini.jwtKeysDir);
    }

    public static void JNI_initThread(String arg) {
        // Threads entering from the host get the system class loader as their context loader, so
        // ServiceLoader and JDBC lookups on them resolve through it.
        Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
    }

    /**
     * *************************************** MAIN *******************************************
     */

    private static ChannelFactory netChannelFactory;
    /**
     * The session executor, the bootstrap and the bound channel are created in JNI_startAgent and
     * shut down by JNI_stopAgent.
     */
    private static ExecutorService jbossSessionExecutor;
    private static ServerBootstrap serverBootstrap;
    private static Channel serverChannel;
    /**
     * Zero means no agent application has been registered yet; getApplicationId assigns it on
     * first use, and JNI_beginStopAgent deletes the record only when it is non-zero.
     */
    private static double applicationId = 0;

    /**
     * Returns true only when the listener is bound. Backup mode returns false whether or not the
     * backup succeeds, and any exception is logged, sets agentStopped and returns false.
     */
    public static boolean JNI_startAgent() {
        getHostName(); // инициализируем hostName для дальнейшего использования
        initAuthorizedKeys();

        Thread.currentThread().setName("main");

        try {
            // A temporary writer catches DriverManager's own log output while the drivers load.
            // Each flush sends the buffered text as one INFO line, and the writer is removed right
            // afterwards.
            DriverManager.setLogWriter(new PrintWriter(new Writer() {
                final StringBuilder buffer = new StringBuilder();

                @Override
                public void write(char[] cbuf, int off, int len) throws IOException {
                    buffer.append(cbuf, off, len);
                }

                @Override
                public void flush() throws IOException {
                    if (buffer.length() > 0)
                        logger.info("DriverManager: {}", buffer.toString().trim());
                    buffer.setLength(0);
                }

                @Override
                public void close() throws IOException {
                }
            }));

            logger.info("loading JDBC-drivers");
            // getDrivers is what triggers loading of the registered JDBC drivers, so their
            // messages pass through the writer above.
            DriverManager.getDrivers();
            DriverManager.setLogWriter(null);

            if (Ini.BackupMode) {
                logger.info("start backup process");
                if (MetadataLibrary.coldBackupDatabase()) {
                    logger.info("backup is complete");
                    return false;
                }
                return false;
            }

            logger.info("repl-sample mode: {}", Ini.ReplSample);

            // The generator is initialised here and checkReady is called only after the node cache
            // is built further down.
            AsmoTemplateIDGenerator.init();

            // Any error while reading the time zone is only logged, so startup continues with the
            // JVM's current default zone.
            try {
                DatabaseConnection connection =
                        DatabaseDescriptor.getMetabase().connectPrivileged("JNI_startAgent: get time zone from ServerNode");
                try {
                    MetadataNodeReader serverNodeReader =
                            MetadataNodeReader.createNode(null, 2.0, connection);
                    if (serverNodeReader != null) {
                        if (serverNodeReader.getContent() != null) {
                            ServerNode.Descriptor serverDescriptor =
                                    new ServerNode.Descriptor(new TaggedReader(serverNodeReader.getContent()));

                            if (serverDescriptor.useTimeZone) {
                                isTimeZoneConversionUsed = true;

                                // Seconds are turned into whole minutes with a sign. 10800 s gives
                                // 180 minutes, "GMT+03:00"; -12600 s gives "GMT-03:30". A zero
                                // offset takes the else branch and gives "GMT-00:00".
                                int offset = serverDescriptor.timeZoneOffsetSec / 60;
                                char sign;
                                if (offset > 0)
                                    sign = '+';
                                else {
                                    sign = '-';
                                    offset = -offset;
                                }
                                String id = String.format("GMT%c%02d:%02d", sign, offset / 60, offset % 60);
                                TimeZone tz = TimeZone.getTimeZone(id);
                                // The zone is set both as the JVM default and in DateTime.
                                TimeZone.setDefault(tz);
                                DateTime.setTimeZone(tz);
                            }
                        }
                    }
                } finally {
                    // The privileged connection is closed even when reading or parsing the node
                    // fails.
                    connection.close();
                }
            } catch (Throwable e) {
                logger.error(null, e);
            }
            MtdEngine.initNodeCache();

            if (Ini.CleanupBlobFS)
                BFS.cleanupTemp(null);

            AsmoTemplateIDGenerator.checkReady();

            // create server channel

            Runtime runtime = Runtime.getRuntime();
            // One cached pool supplies both the boss threads and the worker threads of the NIO
            // factory.
            Executor jbossExecutor = Executors.newCachedThreadPool(PhaThread.createFactory("ne"));
            netChannelFactory = new NioServerSocketChannelFactory(jbossExecutor, jbossExecutor);
            serverBootstrap = new ServerBootstrap(netChannelFactory);

            // Half the processors, clamped to the range 2..4: 2 cores gives 1, raised to 2; 6
            // gives 3; 16 gives 8, capped at 4.
            int poolSize = runtime.availableProcessors() / 2;
            if (poolSize < 2)
                poolSize = 2;
            else if (poolSize > 4)
                poolSize = 4;

            // Netty's ordered executor keeps the events of each channel in order. Queued data is
            // limited to 1 MB per channel and to a third of the maximum heap in total, and idle
            // threads end after 20 s.
            jbossSessionExecutor = new OrderedMemoryAwareThreadPoolExecutor(
                    poolSize,
                    1024 * 1024, runtime.maxMemory() / 3,
                    20, TimeUnit.SECONDS,
                    PhaThread.createFactory("jbs"));

            // Each connection gets a fresh pipeline in which ExecutionHandler passes events to
            // jbossSessionExecutor, so MultiProtocolServerHandler runs off the NIO I/O threads.
            serverBootstrap.setPipelineFactory(new ChannelPipelineFactory() {
                @Override
                public ChannelPipeline getPipeline() throws Exception {
                    return Channels.pipeline(new ExecutionHandler(jbossSessionExecutor),
                            new MultiProtocolServerHandler());
                }
            });
            serverBootstrap.setOption("reuseAddress", true);

            // Embedded mode listens only on localhost; otherwise the port is bound on all
            // interfaces.
            InetSocketAddress addr = Ini.EmbeddedMode ? new InetSocketAddress("localhost", Ini.ClientConnectionPort) : new InetSocketAddress(Ini.ClientConnectionPort);
            serverChannel = serverBootstrap.bind(addr);
            // The actual bound port is written back, so a configured port 0 is replaced by the one
            // the OS chose.
            Ini.ClientConnectionPort = (((InetSocketAddress) serverChannel.getLocalAddress()).getPort());
        } catch (Throwable ex) {
            logger.error(null, ex);
            agentStopped = true;
            return false;
        }
        return true;
    }

    /**
     * The node cache is started before the scheduler, and in backup mode the scheduler is not
     * started at all. Failures are only logged.
     */
    public static void JNI_agentMainThread() {
        if (Ini.EmbeddedMode)
            logger.info("EmbeddedMode");
        Thread.currentThread().setName("main");
        try {
            MtdEngine.startNodeCache();
            if (!Ini.BackupMode)
                Sched.run();
        } catch (Throwable ex) {
            logger.error(null, ex);
        }
    }

    /**
     * Both fields are read and written under the Core.class monitor.
     */
    private static boolean agentStopped = false;
    private static String agentStopReason = null;

    /**
     * The stop flag and reason are set first, under the lock. The agent application record is
     * deleted only if getApplicationId registered one, and an SQL error there is only logged.
     */
    public static void JNI_beginStopAgent(String reason) {
        synchronized (Core.class) {
            agentStopReason = reason;
            agentStopped = true;
        }

        if (applicationId != 0) {
            Connector.Metabase connector = new Connector.Metabase();
            try {
                try {
                    MetadataNodeReader.deleteAgentApplication(connector.connection(), applicationId);
                } finally {
                    connector.close();
                }
            } catch (SQLException e) {
                logger.error(null, e);
            }
        }
    }

    /**
     * The first call generates an id, registers it through a metabase connection that is closed
     * afterwards, and logs it; later calls return the stored id.
     */
    public static double getApplicationId() throws InformException {
        if (applicationId == 0) {
            applicationId = generateId();
            Connector.Metabase connector = new Connector.Metabase();
            try {
                try {
                    MetadataNodeReader.createAgentApplication(connector.connection(), applicationId);
                } finally {
                    connector.close();
                }
            } catch (SQLException e) {
                throw InformException.wrap(e);
            }
            logger.info("ApplicationID: {}", NumberConverter.doubleToString(applicationId));
        }
        return applicationId;
    }

    /**
     * Order matters here. The listening channel is closed first, with a 2 s wait, so no new
     * clients arrive. Scheduler, request executor, client sessions, session executor and async
     * executor are then told to stop. The code waits for each of them in the same order, with no
     * time limit on the client channel group. After that the Netty resources are released,
     * database pools destroyed and a final statistics slice taken, and all thread stacks are
     * written to the log.
     */
    public static void JNI_stopAgent() throws Throwable {
        if (serverChannel != null) {
            // список сокетов мы не ведем - только корневой, который связан с
            // executor'ом, поэтому его и проверяем
            ChannelFuture future = serverChannel.close();
            if (!future.awaitUninterruptibly(2, TimeUnit.SECONDS)) {
                logger.warn("long(>2s) close of serverChannel");
            }
        }

        Sched.shutdown();
        RequestExecutor.shutdown();

        // сессии клиентов еще не завершены - надо дождаться, пока все
        // сессии не завершат запросы
        ChannelGroupFuture cgf = ClientSession.shutdownClients();

        jbossSessionExecutor.shutdown();

        AsyncExecutor.shutdown();

        Sched.awaitTermination();
        RequestExecutor.awaitTermination();
        if (!jbossSessionExecutor.awaitTermination(2, TimeUnit.SECONDS))
            logger.warn("long(>2s) termination of jbossSessionExecutor");
        cgf.awaitUninterruptibly();

        AsyncExecutor.awaitTermination();

        // The factory is released and cleared under the class lock, so it is released at most
        // once.
        synchronized (Core.class) {
            if (netChannelFactory != null)
                netChannelFactory.releaseExternalResources();
            netChannelFactory = null;
        }

        DatabaseDescriptor.destroyPools();
        RequestStatistics.slice(System.currentTimeMillis(), true);

        dumpThreads(false);
    }

    public static void JNI_amAttach() {
        logger.info("Attached to AM");
    }

    /**
     * A PrintStream whose buffer collects bytes until '\n' or '\r' and then sends each non-empty
     * line to the logger at the given level, decoded with the ANSI charset. For "a\r\nb" it logs
     * "a" at the '\r', ignores the empty part at '\n', and holds "b" until the next line break.
     */
    private static class Std2Log extends PrintStream {
        public Std2Log(final AsmoLogger.Level level) throws UnsupportedEncodingException {
            super(new java.io.ByteArrayOutputStream() {
                @Override
                public void write(byte[] b, int off, int len) {
                    int prev = off;
                    int end = off + len;
                    for (int i = off; i < end; i++) {
                        if (isnl(b[i])) {
                            if (prev != i)
                                super.write(b, prev, i - prev);
                            flush();
                            prev = i + 1;
                        }
                    }
                    if (prev < end)
                        super.write(b, prev, end - prev);
                }

                @Override
                public void write(int b) {
                    if (isnl((byte) b))
                        flush();
                    else
                        super.write(b);
                }

                @Override
                public void flush() {
                    // An empty buffer is not logged, which is why blank lines and the second byte
                    // of a CRLF pair produce nothing.
                    if (count == 0)
                        return;
                    logger.log(level, new String(buf, 0, count, TaggedWriter.ANSI));
                    count = 0;
                }

                private boolean isnl(byte b) {
                    return b == '\n' || b == '\r';
                }
            }, false, TaggedWriter.ANSI.name());
        }
    }

    private static void redirectErrOut() {
        try {
            // stderr is logged at ERROR and stdout at INFO; consoleOut is not affected because it
            // writes to FileDescriptor.out directly.
            System.setErr(new Std2Log(AsmoLogger.Level.ERROR));
            System.setOut(new Std2Log(AsmoLogger.Level.INFO));
        } catch (UnsupportedEncodingException e) {
            throw InformException.wrap(e);
        }
    }

    public static boolean JNI_tryStartSoftTerminate() {
        // Delegates entirely to RequestExecutor.
        return RequestExecutor.canStartSoftTerminate();
    }

    public static boolean isAgentStopped() {
        // Reads under the same lock that JNI_beginStopAgent uses to write the flag.
        synchronized (Core.class) {
            return agentStopped;
        }
    }

    public static String getAgentStopReason() {
        synchronized (Core.class) {
            return agentStopReason;
        }
    }

    /*
     * доступ к настройкам БД метаданных
     */

    public static String getMetadataLogScheme() {
        return Ini.MetabaseLogScheme;
    }

    public static String getMetadataDBTNS() {
        return Ini.MetabaseDBTNS;
    }

    public static String getMetadataDBDSN() {
        return Ini.MetabaseDB;
    }

    public static String getMetadataDBUsername() {
        return Ini.MetabaseLogin;
    }

    public static String getMetadataDBPassword() {
        return Ini.MetabasePassword;
    }

    /**
     * Builds a tagged change message. Tag 1 holds a little-endian block of the table id double and
     * a row count int 1, 8 + 4 = 12 bytes. Tag 2 holds the record id followed by two zero doubles
     * and two zero ints, 8 * 3 + 4 * 2 = 32 bytes. The message is then sent through
     * AlertingEngine.
     */
    public static void notifyRecordChanged(final double tableID, final double recordID) throws Exception {
        final int TAG_CN_TABLE_DATA = 1;
        final int TAG_CN_ROWINFO = 2;
        final int ROW_MODIFIED = 0;

        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(msg);
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        LittleEndianDataOutputStream headerOut = new LittleEndianDataOutputStream(header);

        headerOut.writeDouble(tableID);
        headerOut.writeInt(1); // only one row

        headerOut.flush();
        out.putRaw(TAG_CN_TABLE_DATA, header);

        // A fresh buffer and stream are made so the row block does not carry the table header
        // bytes.
        header = new ByteArrayOutputStream();
        headerOut = new LittleEndianDataOutputStream(header);
        headerOut.writeDouble(recordID);
        headerOut.writeDouble(0);
        headerOut.writeDouble(0);
        headerOut.writeInt(0);
        headerOut.writeInt(0);
        headerOut.flush();
        out.putRaw(TAG_CN_ROWINFO, header);
        out.flush();

        // The backing array is passed together with its valid length, so bytes beyond size() are
        // ignored.
        AlertingEngine.sendChangeNotification(null, msg.internalBuffer(), msg.size(), 0);

    }

    public static double generateId() throws InformException {
        return IdGenerator.genId();
    }

    public static void sendUserNotification(double userId, byte[] messageContent) throws java.io.IOException, InformException {
        AlertingEngine.sendUserNotification(userId, messageContent, messageContent.length);
    }

    public static String getExceptionDetails(Throwable e) {
        StringWriter sw = new StringWriter();
        // printStackTrace writes the whole chain, including causes and suppressed exceptions, into
        // the returned text.
        e.printStackTrace(new PrintWriter(sw, true));
        return sw.toString();
    }

    /**
     * Every throwable is logged, but only CancelRequestException is rethrown, so a cancelled
     * request still ends while other errors are swallowed.
     */
    public static void suppressErrorToLog(Throwable e) throws CancelRequestException {
        logger.error(null, e);
        if (e instanceof CancelRequestException)
            throw (CancelRequestException) e;
    }

    /**
     * ************************* Поддержка журнала-статистики ***************************
     */


    private static long lastStatDump = 0;

    public static void JNI_mainEntry(String arg) {
        // After redirectErrOut, System.out feeds the logger, so this line is logged at INFO.
        System.out.println(arg);
    }

    /**
     * Hooks and the GC check run on every call. The statistics slices run only while statModified
     * is set. The summary prints once more than 60 s have passed since the last print, and only
     * then is the flag cleared, so the slicing repeats on every call until that print. Because
     * lastStatDump starts at 0, the first modified call prints at once.
     */
    public static void JNI_inMainLoop() {
        long time = System.currentTimeMillis();
        ActionHooks.autoHook(time);

        tryCheckGCTime();
        if (!statModified)
            return;
        DatabaseDescriptor.statTrySlice(time);
        ClientSession.statTrySlice(time);
        RequestStatistics.sliceIfTimeout(time);

        long dt = time - lastStatDump;
        if (dt > STAT_PRINT_INTERVAL) {
            logger.info("STAT rq(cnt:{},t:{});sql(cnt:{},t:{},f:{},m:{})",
                    stat.rqCount.get(), stat.rqTime.get(),
                    stat.sqlCount.get(), stat.sqlTime.get(),
                    stat.sqlRowsFetched.get(), stat.sqlRowsModified.get());
            lastStatDump = time;
            statModified = false;
        }
    }

    /**
     * Both bases are taken when Core loads, so clock() and nanoClock() count from that moment.
     * nanoClock is based on System.nanoTime, which does not follow wall-clock changes.
     */
    private static final long clockBase = System.currentTimeMillis();
    private static final long nanoBase = System.nanoTime();

    public static long nanoClock() {
        return System.nanoTime() - nanoBase;
    }

    public static long clock() {
        return System.currentTimeMillis() - clockBase;
    }

    public static String idstr(double id) {
        return NumberConverter.doubleToString(id);
    }

    public static void JNI_logThreadList() {
        for (Client c : ClientSession.getClients())
            c.logRunningRequest();
    }

    private Core() {
    }

    // имя наоборот: раскодирует Base64
    public static byte[] strToBase64(String ascii) {
        // Despite the name this decodes standard Base64; malformed input throws
        // IllegalArgumentException.
        return java.util.Base64.getDecoder().decode(ascii);
    }

    public static String base64ToStr(byte[] bin) {
        return java.util.Base64.getEncoder().encodeToString(bin);
    }

    /**
     * ************************************** CLIENTS API ***************************************
     */

    private static long hostIdGenerator = 0;

    /**
     * Synchronized increment, so ids are unique within the process and start at 1.
     */
    public synchronized static long newHostID() {
        return ++hostIdGenerator;
    }

    public static void JNI_dumpThreads(boolean console) {
        // For the console the header is left out and each stack goes straight to System.out.
        if (!console)
            logger.info("Dumping threads callstacks:");
        dumpThreads(console);
    }

    private static void dumpThreads(boolean console) {
        for (Map.Entry<Thread, StackTraceElement[]> cs : Thread.getAllStackTraces().entrySet()) {
            Thread t = cs.getKey();
            StringBuilder msg = new StringBuilder("Thread \"");
            msg.append(t.getName()).append("\"(").append(t.getState()).append(',');
            if (t.isAlive())
                msg.append('A');
            if (t.isDaemon())
                msg.append('D');
            if (t.isInterrupted())
                msg.append('I');
            msg.append(") callstack:");
            for (StackTraceElement e : cs.getValue())
                msg.append("\n\t").append(e);
            if (console)
                System.out.println(msg);
            else
                logger.info(msg.toString());
        }
    }

    public static void gatherTelemetry(Telemeter.Gatherer g) throws IOException {
    }

    public static String dumpHeap() {
        TimeInfo t = new TimeInfo();
        DateTime.toTimeInfo(DateTime.fromUnixTime(System.currentTimeMillis()), t);
        // The file name is <DumpPath>-YYYY-MM-DD-hhmmss-mmm_p<pid>.hprof built from the current
        // time. The path is returned so the caller can report where the dump went.
        String path = String.format("%s-%04d-%02d-%02d-%02d%02d%02d-%03d_p%d%s",
                Ini.DumpPath, t.year, t.month, t.day,
                t.hour, t.minute, t.second,
                t.mseconds, Ini.ProcessID, ".hprof");
        HeapDumper.dumpHeap(path, true);
        return path;
    }

    /**
     * Null turns key checks off; otherwise it holds the directory where per-user key files are
     * looked up.
     */
    private static String authorizedKeys = null;
    /**
     * With keys switched off the result is null. Otherwise a configured path is used only if it is
     * a directory, and failing that <HomePath>/authorized_keys is used if it exists at all.
     */
    private static void initAuthorizedKeys() {
        if(Ini.authorizedKeysOff) {
            authorizedKeys = null;
            return;
        }
        if (!Strings.isVoid(Ini.authorizedKeysPath)) {
            File folder = new File(Ini.authorizedKeysPath);
            if(folder.isDirectory()) {
                authorizedKeys = folder.getAbsolutePath();
                return;
            }
        }
        File folder = new File(Ini.HomePath, "authorized_keys");
        authorizedKeys = folder.exists() ? folder.getAbsolutePath() : null;
    }

    public static boolean needCheckAuthorizedKeys() {
        return authorizedKeys != null;
    }

    private static String hostName = null;
    /**
     * The name is resolved once and cached. A lookup failure caches "", so the lookup is not
     * retried.
     */
    public static String getHostName() {
        if(hostName == null) {
            try {
                hostName = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                logger.error(null, e);
                hostName = "";
            }
        }
        return hostName;
    }

    private static ArrayList<TagVersionInfo> minClinetVersions = null;
    private static TagVersionInfo maxClinetVersion = null;

    /**
     * The setting is parsed once: ',' and ';' both separate entries, blank or unparsable entries
     * are skipped, and the list is sorted. An entry whose major equals the argument is returned;
     * otherwise the smallest entry is. With entries for majors 3 and 4, asking for 4 returns the 4
     * entry and asking for 5 returns the 3 entry. An empty setting gives a default TagVersionInfo.
     */
    public static TagVersionInfo getMinClientVersion(int major) {
        ArrayList<TagVersionInfo> infos = minClinetVersions;
        if(infos == null) {
            infos = new ArrayList<>();
            if(Ini.MinClientVersion != null && !Ini.MinClientVersion.isEmpty()) {
                for (String s : Ini.MinClientVersion.replace(',', ';').split(";")) {
                    if(!Strings.isVoid(s)) {
                        try {
                            VersionInfo version = new VersionInfo();
                            if(version.parse(s, null))
                                infos.add(new TagVersionInfo(version));
                        } catch(IOException ex) {
                            logger.error(null, ex);
                        }
                    }
                }
            }
            infos.sort(TagVersionInfo::compare);
            minClinetVersions = infos;
        }
        TagVersionInfo version = null;
        for (TagVersionInfo v : infos) {
            if(v.getMajor() == major)
                return v;
            if(version == null || VersionInfo.compare(version, v) > 0)
                version = v;
        }
        return version != null ? version : new TagVersionInfo();
    }

    public static TagVersionInfo getMaxClientVersion() {
        TagVersionInfo maxVersion = maxClinetVersion;
        if(maxVersion == null) {
            // The default 0x7F, 0x7F, 0x7FFF is kept when the setting is empty and restored when
            // parsing fails. The result is cached after the first call.
            VersionInfo version = new VersionInfo(0x7F, 0x7F, 0x7FFF);
            if (Ini.MaxClientVersion == null || Ini.MaxClientVersion.isEmpty()) {
                // По умолчанию любая более младшая версия срабатывает
            } else {
                try {
                    version.parse(Ini.MaxClientVersion, null);
                } catch (IOException ex) {
                    version.set(0x7F, 0x7F, 0x7FFF);
                    logger.error(null, ex);
                }
            }
            maxClinetVersion = maxVersion = new TagVersionInfo(version);
        }
        return maxVersion;
    }

    /**
     * Slot 0 holds the universal license, which may be null, and slots 1.. hold one license per
     * solution code. A non-null licenseClientLimits marks the subsystem as initialised, and its
     * entries line up with the slots of licenses.
     */
    private static License[] licenses = new License[0];
    private static int[] licenseClientLimits = null;
    private static double[] licenseModules = null;

    /**
     * Synchronized and run once. It reads each *.lic file, keeps one universal license and one
     * license per solution code, each replaced only when isReplaceableBy approves, then builds the
     * limit and module arrays. Any per-file exception is logged and that file is skipped.
     */
    private static synchronized void initLicenseSubsystem() {
        if(licenseClientLimits != null)
            return;

        // Ограничение по количеству клиентов и список модулей лицензий. Считываем файлы
        // *.lic из каталога лицензий. Если лицензии не обнаружены, действует ограничение
        // по умолчанию
        double licenseDate = DateTime.currentDate();
        long productVersion = TagVersionInfo.toNumber(AgentJARVersion.MAJOR,
                AgentJARVersion.MINOR, AgentJARVersion.RELEASE);
        File licensesFolder = new File(Ini.LicenseFolder);
        if(licensesFolder.exists() && licensesFolder.isDirectory()) {
            ArrayList<License> licenses = null;
            License universalLicense = null;
            File[] licenseFiles = licensesFolder.listFiles((folder, fileName) -> fileName.endsWith(".lic"));
            if(licenseFiles != null) {
                for(File licenseFile : licenseFiles) {
                    final long fileSize = licenseFile.length();
                    // Files larger than 1024 * 1024 = 1048576 bytes are skipped without being
                    // read.
                    if(fileSize > 1024 * 1024) {
                        // Файлы с лицензией ограничиваем размером в 1 Мбайт
                        logger.warn("License file {} was rejected because it exceeds 1 MB in size", licenseFile.getName());
                        continue;
                    }
                    try {
                        byte[] fileContent = Files.readAllBytes(licenseFile.toPath());
                        String licenseContent = new String(fileContent, TaggedWriter.UTF8);

                        // Длина текста должна совпадать с размером файла
                        if(licenseContent.length() != fileSize) {
                            logger.warn("License file {} was rejected due to incorrect encoding", licenseFile.getName());
                            continue;
                        }
                        License license = new License();
                        license.setLicenseContent(licenseContent);
                        license.checkLimits(licenseDate, productVersion, compileDateTime);
                        // Only product codes 2 and 7 are kept; any other code is logged and the
                        // file is skipped.
                        switch(license.getProductCode())
                        {
                            case 2:
                            case 7:
                                String solutionCode = license.getSolutionCode();
                                if(Strings.isVoid(solutionCode)) {
                                    // Универсальную лицензию заменяем более подходящей
                                    if(universalLicense == null || universalLicense.isReplaceableBy(license)) {
                                        universalLicense = license;
                                    }
                                } else {
                                    if(licenses == null){
                                        licenses = new ArrayList<>();
                                        licenses.add(license);
                                    } else {
                                        License loadedLicense = null;
                                        int index = 0;
                                        for(License l : licenses) {
                                            if(Strings.equals(solutionCode, l.getSolutionCode())) {
                                                loadedLicense = l;
                                                break;
                                            }
                                            index++;
                                        }
                                        if(loadedLicense == null) {
                                            licenses.add(license);
                                        } else {
                                            if(loadedLicense.isReplaceableBy(license))
                                                licenses.set(index, license);
                                        }
                                    }
                                }
                            break;
                            default:
                                logger.warn("License {} was rejected because it was for a different product",
                                        licenseFile.getName());
                                continue;
                        }
                    } catch(Throwable ex) {
                        logger.error(null, ex);
                    }
                }
            }
            // With no accepted licenses the module list is empty, licenses stays a zero-length
            // array, and the default limit of 2 is applied further down.
            if(universalLicense == null && licenses == null) {
                logger.warn("No license file found");
                Core.licenseModules = new double[0];
            } else {
                // One slot per solution license plus slot 0 for the universal one. Without a
                // universal license, slot 0 gets the default limit of 2.
                int licenseCount = (licenses == null ? 1 : licenses.size() + 1);
                Core.licenses = new License[licenseCount];
                licenseClientLimits = new int[licenseCount];

                int index = 0;
                Core.licenses[index] = universalLicense;
                DoubleSet modules = new DoubleSet();
                if(universalLicense != null) {
                    licenseClientLimits[index] = universalLicense.effectiveClientLimit();
                } else {
                    licenseClientLimits[index] = 2;
                }
                if(licenses != null) {
                    for(License license : licenses) {
                        ++index;
                        Core.licenses[index] = license;
                        licenseClientLimits[index] = license.effectiveClientLimit();
                        double moduleId = license.getLicenseModuleId();
                        // Only solution licenses contribute modules, and a zero module id is left
                        // out.
                        if(moduleId != 0)
                            modules.add(moduleId);
                    }
                    // index above 1 means at least two solution licenses were stored.
                    if(index > 1) {
                        // Инвалидируем кэш прав доступа при нескольких лицензиях решений
                        AccountNode.invalidateSecurity();
                    }
                }
                Core.licenseModules = modules.toArray();
            }
        } else {
            // A missing folder leaves licenseModules null rather than empty, so getLicenseModules
            // returns null in that case.
            logger.warn("Licenses folder {} not found", Ini.LicenseFolder);
        }
        if(licenseClientLimits == null) {
            licenseClientLimits = new int[]{ 2 };
        }
        // With an in-memory H2 metabase ("mem:" prefix) every client limit is forced to 0.
        if (DatabaseType.getMetabaseType() == DatabaseType.H2 && !Strings.isVoid(Ini.MetabaseDB) && Ini.MetabaseDB.startsWith("mem:")) {
            Arrays.fill(licenseClientLimits, 0);
        }
    }

    public static boolean isUniversalLicense() {
        initLicenseSubsystem();
        // A single entry means no solution licenses were loaded, only the universal or default
        // slot.
        return licenseClientLimits.length == 1;
    }

    public static int universalClientLimit() {
        initLicenseSubsystem();
        return licenseClientLimits[0];
    }

    /**
     * solutionCodes must be sorted for binarySearch. Among matching solution licenses the largest
     * non-zero limit wins: limits 0, 5 and 3 give 5. If only zero-limit licenses match, 0 is
     * returned. With no match, no codes, or no solution licenses, the universal limit applies.
     */
    public static int clientLimit(String[] solutionCodes) {
        initLicenseSubsystem();
        if(solutionCodes != null && solutionCodes.length != 0 && licenses.length > 1) {
            boolean hasSolutionLimit = false;
            int limit = 0;
            for(int index = 1; index < licenses.length; ++index) {
                License license = licenses[index];
                if(license != null && Arrays.binarySearch(solutionCodes, license.getSolutionCode()) >= 0) {
                    int licenseLimit = license.getClientLimit();
                    if(licenseLimit == 0) {
                        hasSolutionLimit = true;
                    } else if(limit == 0 || limit < licenseLimit) {
                        limit = licenseLimit;
                        hasSolutionLimit = true;
                    }
                }
            }
            if(hasSolutionLimit) {
                return limit;
            }
        }
        return licenseClientLimits[0];
    }

    /**
     * Does not trigger initialisation: before licenses are loaded, and for an empty code, nothing
     * is blocked. Otherwise a code is blocked when no solution license carries it.
     */
    public static synchronized boolean isBlockedByLicense(String solutionCode) {
        if(licenseClientLimits == null)
            return false;
        if(Strings.isVoid(solutionCode))
            return false;
        for(int index = 1; index < licenses.length; ++index) {
            License license = licenses[index];
            if(solutionCode.equals(license.getSolutionCode()))
                return false;
        }
        return true;
    }

    /**
     * Only the first license with the code is checked, and the result is whether its module is
     * registered in MtdEngine.
     */
    public static boolean hasSolutionDataLimit(String solutionCode) {
        initLicenseSubsystem();
        if(Strings.isVoid(solutionCode))
            return false;
        for(int index = 1; index < licenses.length; ++index) {
            License license = licenses[index];
            if(!solutionCode.equals(license.getSolutionCode())) {
                continue;
            }
            return MtdEngine.isLicenseModuleRegistered(license.getLicenseModuleId());
        }
        return false;
    }

    /**
     * Returns 0 for an empty code, for no matching license, or when the matching license's module
     * is not registered; otherwise returns that license's data limit.
     */
    public static long getSolutionDataLimit(String solutionCode) {
        initLicenseSubsystem();
        if(Strings.isVoid(solutionCode))
            return 0;
        for(int index = 1; index < licenses.length; ++index) {
            License license = licenses[index];
            if(!solutionCode.equals(license.getSolutionCode())) {
                continue;
            }
            if(!MtdEngine.isLicenseModuleRegistered(license.getLicenseModuleId())) {
                return 0;
            }
            return license.dataLimit();
        }
        return 0;
    }

    /**
     * A zero-length license array means nothing was accepted and gives the fixed free-license text
     * with its limit of 2. Otherwise solution licenses come first and the universal one last,
     * separated by a blank CRLF line.
     */
    public static String licenseLimitTexts() {
        initLicenseSubsystem();
        StringBuilder text = new StringBuilder();
        if(licenses.length == 0) {
            return "Условно-бесплатная лицензия сервера.\r\nОграничение подключений клиентов: 2 шт";
        }
        for(int index = 1; index < licenses.length; ++index) {
            License license = licenses[index];
            if(license != null) {
                if(text.length() != 0)
                    text.append("\r\n\r\n");
                license.limitsToString(text);
            }
        }
        License universalLicense = licenses[0];
        if(universalLicense != null) {
            if(text.length() != 0)
                text.append("\r\n\r\n");
            universalLicense.limitsToString(text);
        }
        return text.toString();
    }

    public static double[] getLicenseModules() {
        initLicenseSubsystem();
        return licenseModules;
    }

    /**
     * Serialises every EdDsa.verifyAuthorizedKey call made here.
     */
    private static final Object authorizedKeyMutex = new Object();

    public static boolean isLoginCertExists(String name) {
        // False whenever key checks are off or the name does not resolve inside the keys
        // directory.
        if (Strings.isVoid(authorizedKeys))
            return false;
        File cert = authorizedKeyFile(name);
        return cert != null && cert.exists();
    }

    /**
     * Returns null when the canonical path leaves the keys directory, for example "../x" or an
     * absolute name. Appending the separator stops "/keys" from accepting "/keys2/a".
     * Canonicalisation resolves symbolic links before the comparison.
     */
    private static File authorizedKeyFile(String name) {
        File cert = new File(authorizedKeys, name);
        try {
            String base = (authorizedKeys == null ? new File(".") : new File(authorizedKeys)).getCanonicalPath();
            if (!base.endsWith(File.separator))
                base = base + File.separator;
            if (cert.getCanonicalPath().startsWith(base))
                return cert;
        } catch (IOException e) {
            Core.logger.error(null, e);
        }
        return null;
    }

    /**
     * False for missing arguments, a name outside the keys directory, or a read error. Each line
     * with a single token counts as a key; otherwise its second whitespace-separated token does.
     * The first key that verifies returns true.
     */
    public static boolean isAuthorizedKeyValid(String name, byte[] signature, byte[] data) {
        if(Strings.isVoid(name) || Memory.isVoid(signature) || Memory.isVoid(data))
            return false;
        File cert = authorizedKeyFile(name);
        if(cert == null)
            return false;
        ArrayList<String> certificates = new ArrayList<>();
        // FileReader decodes the file with the platform default charset.
        try(BufferedReader content = new BufferedReader(new FileReader(cert))) {
            String line;
            while((line = content.readLine()) != null) {
                String[] items = line.split("\\s+");
                if(items.length == 1) {
                    certificates.add(line);
                } else if(items.length > 1) {
                    certificates.add(items[1]);
                }
            }
        } catch (IOException e) {
            Core.logger.error(null, e);
            return false;
        }
        if(certificates.isEmpty())
            return false;
        for (String key : certificates) {
            synchronized (authorizedKeyMutex) {
                if (EdDsa.verifyAuthorizedKey(
                        key, signature, signature.length, data, data.length))
                    return true;
            }
        }
        return false;
    }

    // Для вычисления temp-папки через методы класса Files нужно записать
    // и удалить файл, поэтому расчитываем один раз
    private static class TempFolderHelper {
        static final String tempFolder;

        static {
            tempFolder = getTempFolder();
        }

        private static String getTempFolder() {
            File tempFile = null;
            try {
                // With null prefix and suffix the file is created in the default temporary
                // directory, so its parent is that directory. The file is deleted in the finally
                // block, and a failed delete is only logged.
                Path tempPath = Files.createTempFile(null, null);
                tempFile = tempPath.toFile();
                File tempFolder = tempFile.getParentFile();
                if(tempFolder == null)
                    return null;
                return tempFolder.getAbsolutePath();
            } catch (IOException e) {
                Core.logger.error(null, e);
            } finally {
                if(tempFile != null && !tempFile.delete())
                    Core.logger.error("Невозможно удалить файл \"{}\"", tempFile.getAbsolutePath());
            }
            return null;
        }
    }

    public static String getTempDir() {
        // May be null when the probe file could not be created; init then registers no temp mount.
        return TempFolderHelper.tempFolder;
    }
}
