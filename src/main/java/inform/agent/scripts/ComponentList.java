package inform.agent.scripts;

import java.util.ArrayList;

/**
 * Компоненты серверного модуля в порядке загрузки.
 */
public class ComponentList extends ArrayList<ServerSideComponent>
{
    /**
     * Все компоненты загружены: каждый связывается с теми, на которые ссылается.
     */
    public void afterLoad()
    {
        for (ServerSideComponent c : this)
            c.afterLoad();
    }

}
