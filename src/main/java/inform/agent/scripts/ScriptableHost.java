package inform.agent.scripts;

import inform.agent.ServerSideHost;

import org.mozilla.javascript.ScriptableObject;

/**
 * Хост, исполняющий скрипты: хранит корневой контекст исполнения, область видимости верхнего уровня
 * и константы текущего модуля.
 */
public interface ScriptableHost extends ServerSideHost
{
    SSContext getRootContext();

    void setTopLevelScope(ScriptableObject topLevelScope);

    void setConstants(Constants constants);
}
