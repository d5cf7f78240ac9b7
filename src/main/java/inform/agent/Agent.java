/*
 * Starts the application server from the command line. It loads the ini file named by the first
 * argument, or agent.ini, then sets the log path and Core's version fields and initializes Core
 * from the ini lists. If the agent does not start, the process exits. Otherwise it starts the HTTP
 * server, the agent's main thread and a once-a-second main loop, and a shutdown hook stops them
 * again.
 */
package inform.agent;

import inform.adt.DateTime;
import inform.adt.Strings;
import inform.agent.web.HttpServer;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Запуск сервера приложений (то, что делал нативный хост): java inform.agent.Agent [agent.ini]
 */
public class Agent {
    private Agent() {
    }

    public static void main(String[] args) throws Exception {
        Ini.load(new File(args.length > 0 ? args[0] : "agent.ini"));
        // An empty LogPath falls back to logs/agent.log under HomePath.
        Core.setLogPath(Strings.isVoid(Ini.LogPath) ? new File(Ini.HomePath, "logs/agent.log").getPath() : Ini.LogPath);

        Core.serverVersionMajor = AgentJARVersion.MAJOR;
        Core.serverVersionMinor = AgentJARVersion.MINOR;
        Core.serverVersionRelease = AgentJARVersion.RELEASE;
        // Any value other than "32", including an absent property, counts as 64.
        Core.platformVersion = "32".equals(System.getProperty("sun.arch.data.model")) ? 32 : 64;
        Core.compileDateTime = DateTime.fromUnixTime(AgentJARVersion.BUILD_DATE);

        Core.init(Ini.list("Mount"), Ini.list("BlobFS"), Ini.list("SharedBlobFS"), Ini.list("JWT"));
        // In backup mode a failed start exits with status 0, otherwise with 1.
        if (!Core.JNI_startAgent())
            System.exit(Ini.BackupMode ? 0 : 1);
        HttpServer.start();

        Thread mainThread = new PhaThread(Core::JNI_agentMainThread, "main", PhaThread.Type.THREAD);
        mainThread.start();

        ScheduledExecutorService mainLoop = Executors.newSingleThreadScheduledExecutor(PhaThread.createFactory("loop"));
        // The catch keeps the loop running: an exception escaping a scheduled task would cancel
        // all its later runs.
        mainLoop.scheduleWithFixedDelay(() -> {
            try {
                Core.JNI_inMainLoop();
            } catch (Throwable e) {
                Core.logger.error(null, e);
            }
        }, 1, 1, TimeUnit.SECONDS);

        // Stops further loop runs first, then asks the agent to stop and waits up to 10 s for the
        // main thread before stopping HTTP and the agent. Errors are logged rather than thrown out
        // of the hook.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            mainLoop.shutdown();
            Core.JNI_beginStopAgent("shutdown");
            try {
                mainThread.join(10000);
                HttpServer.stop();
                Core.JNI_stopAgent();
            } catch (Throwable e) {
                Core.logger.error(null, e);
            }
        }, "shutdown"));
    }
}
