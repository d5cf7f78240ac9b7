package inform.agent;

import com.sun.management.HotSpotDiagnosticMXBean;
import inform.adt.InformException;

import java.io.IOException;
import java.lang.management.ManagementFactory;

/**
 * Снимок кучи JVM в файл формата hprof через диагностический MXBean HotSpot.
 */
public final class HeapDumper {
    private HeapDumper() {
    }

    /**
     * @param path файл снимка (должен оканчиваться на .hprof и еще не существовать)
     * @param live только достижимые объекты (перед снимком выполняется полная сборка мусора)
     */
    public static void dumpHeap(String path, boolean live) {
        try {
            Core.logger.info("dumping heap to {}", path);
            ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(path, live);
        } catch (IOException e) {
            throw InformException.wrap(e);
        }
    }
}
