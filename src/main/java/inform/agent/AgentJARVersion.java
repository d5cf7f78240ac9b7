package inform.agent;

import java.io.IOException;
import java.net.URL;

/**
 * Версия сервера приложений.
 */
public final class AgentJARVersion {
    public static final int MAJOR = 6;
    public static final int MINOR = 0;
    public static final int RELEASE = 0;
    /** канал выпуска, как ProductInfo.DEFAULT_CHANNEL */
    public static final String CHANNEL = "r";
    public static final int UPDATE = 0;
    /** время сборки (мс от 1970): время изменения файла этого класса в сборке */
    public static final long BUILD_DATE = buildDate();

    private AgentJARVersion() {
    }

    private static long buildDate() {
        URL url = AgentJARVersion.class.getResource("AgentJARVersion.class");
        try {
            return url == null ? 0 : url.openConnection().getLastModified();
        } catch (IOException e) {
            return 0;
        }
    }
}
