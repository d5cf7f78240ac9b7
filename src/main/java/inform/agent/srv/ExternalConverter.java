package inform.agent.srv;

import inform.adt.Strings;
import inform.agent.CancelRequestException;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.ServerSideHost;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Внешняя программа преобразования схем Visio (vsd <-> vsdx), заданная Ini.VsdConverter.
 * Она вызывается как "&lt;VsdConverter&gt; &lt;входной файл&gt; &lt;выходной файл&gt;"; направление задают расширения файлов.
 */
public final class ExternalConverter {
    private ExternalConverter() {
    }

    /**
     * @return true, если программа завершилась с кодом 0; false, если программа не задана или завершилась с ошибкой
     */
    public static boolean convertVsdToVsdx(File in, File out, ServerSideHost host) throws IOException, InterruptedException {
        if (Strings.isVoid(Ini.VsdConverter)) {
            Core.logger.warn("vsd converter is not set (Ini.VsdConverter)");
            return false;
        }
        Process p = new ProcessBuilder(Ini.VsdConverter, in.getAbsolutePath(), out.getAbsolutePath())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();
        try {
            while (!p.waitFor(100, TimeUnit.MILLISECONDS))
                host.idle();
        } catch (CancelRequestException | InterruptedException e) {
            p.destroyForcibly();
            throw e;
        }
        if (p.exitValue() != 0)
            Core.logger.warn("vsd converter exit code: {}", p.exitValue());
        return p.exitValue() == 0;
    }
}
