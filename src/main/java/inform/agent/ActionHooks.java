package inform.agent;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * Автоматические действия главного цикла ({@link Core#JNI_inMainLoop()}, раз в секунду):
 * <ul>
 * <li>при перегрузке сборщика мусора ({@link Core#isGcOverheated()}) отпускает по одному "воздушному шарику"
 * резерва памяти раз в RELEASE_INTERVAL, а когда нагрузка спала - надувает отпущенные обратно
 * по одному раз в RESTORE_INTERVAL;</li>
 * <li>при взаимной блокировке потоков пишет в журнал стеки потоков, не чаще раза
 * в {@link Core#THREAD_HANG_DUMP_CALLSTACK_INTERVAL}.</li>
 * </ul>
 */
public final class ActionHooks {
    // не чаще одного шарика за интервал проверки нагрузки сборщика мусора в Core
    private static final long RELEASE_INTERVAL = 10000;
    private static final long RESTORE_INTERVAL = 60000;
    private static final long DEADLOCK_CHECK_INTERVAL = 10000;

    private static int releasedBallons;
    private static long lastOverheatTime;
    private static long lastBallonTime;
    private static long lastDeadlockCheck;
    private static long lastHangDump = -Core.THREAD_HANG_DUMP_CALLSTACK_INTERVAL;

    private ActionHooks() {
    }

    /** @param time текущее время, мс от 1970 */
    public static synchronized void autoHook(long time) {
        if (Core.isGcOverheated()) {
            lastOverheatTime = time;
            if (time - lastBallonTime >= RELEASE_INTERVAL && Core.ballonTryBlowDown()) {
                lastBallonTime = time;
                releasedBallons++;
                Core.logger.warn("GC overheated: memory reserve ballon released ({} released)", releasedBallons);
            }
        } else if (releasedBallons > 0 && time - lastOverheatTime > RESTORE_INTERVAL
                && time - lastBallonTime > RESTORE_INTERVAL) {
            lastBallonTime = time;
            releasedBallons--;
            Core.ballonBlowUp();
        }

        if (time - lastDeadlockCheck >= DEADLOCK_CHECK_INTERVAL) {
            lastDeadlockCheck = time;
            ThreadMXBean threads = ManagementFactory.getThreadMXBean();
            long[] ids = threads.findDeadlockedThreads();
            if (ids != null && time - lastHangDump >= Core.THREAD_HANG_DUMP_CALLSTACK_INTERVAL) {
                lastHangDump = time;
                Core.logger.error("{} threads are deadlocked", ids.length);
                Core.JNI_dumpThreads(false);
            }
        }
    }
}
