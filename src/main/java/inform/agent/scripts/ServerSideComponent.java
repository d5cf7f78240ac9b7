package inform.agent.scripts;

import inform.common.SmartScriptableObject;

/**
 * Компонент серверного модуля (источник данных, скрипт ...). Именованный компонент доступен скрипту модуля
 * как константа с его именем.
 */
public abstract class ServerSideComponent extends SmartScriptableObject
{
    protected final Task task;
    private final String name;

    protected ServerSideComponent(Task task, String name)
    {
        this.task = task;
        this.name = name == null ? "" : name;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Вызывается, когда загружены все компоненты модуля: компонент может найти компоненты, на которые ссылается.
     */
    protected void afterLoad()
    {
    }
}
