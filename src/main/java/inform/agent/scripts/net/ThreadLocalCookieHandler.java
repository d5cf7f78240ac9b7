package inform.agent.scripts.net;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * Обработчик cookie для URLConnection, у каждого потока свой набор cookie:
 * запросы скриптов разных задач не видят cookie друг друга.
 */
public class ThreadLocalCookieHandler extends CookieHandler {
    private static final ThreadLocal<CookieManager> COOKIES =
        ThreadLocal.withInitial(() -> new CookieManager(null, CookiePolicy.ACCEPT_ALL));

    /** Установить обработчик для всей JVM (повторный вызов ничего не меняет). */
    public static synchronized void install() {
        if (!(CookieHandler.getDefault() instanceof ThreadLocalCookieHandler))
            CookieHandler.setDefault(new ThreadLocalCookieHandler());
    }

    /** Забыть cookie текущего потока. */
    public static void clearLocalCookies() {
        COOKIES.remove();
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        return COOKIES.get().get(uri, requestHeaders);
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        COOKIES.get().put(uri, responseHeaders);
    }
}
