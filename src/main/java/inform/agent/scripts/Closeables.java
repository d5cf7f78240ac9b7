package inform.agent.scripts;

import inform.agent.Core;

import java.util.ArrayList;

/**
 * Ресурсы, которые закрываются вместе с задачей, в обратном порядке регистрации.
 */
public class Closeables
{
    private final ArrayList<AutoCloseable> items = new ArrayList<>();

    public synchronized void add(AutoCloseable closeable)
    {
        items.add(closeable);
    }

    /**
     * Закрыть все ресурсы; ошибка закрытия одного не мешает закрыть остальные.
     */
    public synchronized void close()
    {
        for (int i = items.size() - 1; i >= 0; i--)
        {
            try
            {
                items.get(i).close();
            }
            catch (Throwable e)
            {
                Core.logger.error("Closeables::close", e);
            }
        }
        items.clear();
    }
}
