package inform.agent.scripts;

import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.scripts.metadata.MetadataLibrary;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/**
 * Создание областей видимости верхнего уровня для серверных скриптов и для вычисления DSL.
 */
public class ScriptableRequest
{
    private ScriptableRequest()
    {
    }

    /**
     * Область видимости расчетного модуля: стандартные объекты JavaScript и серверные библиотеки
     * Crypto, FileSystem, Net, Metadata, MailLibrary (под именами их getClassName()).
     */
    public static ScriptableObject createTopLevelScope(Context cx, Task task, ServerSideHost ssHost, AbstractConnectionManager dbManager)
    {
        ScriptableObject scope = cx.initStandardObjects();
        addLibrary(scope, new CryptoLibrary(scope, ssHost));
        addLibrary(scope, new FileSystemLibrary(scope));
        addLibrary(scope, new NetLibrary(scope, task));
        addLibrary(scope, new MetadataLibrary(scope, task, ssHost, dbManager));
        addLibrary(scope, new MailLibrary(scope, ssHost));
        return scope;
    }

    /**
     * Область видимости вычисления DSL: только стандартные объекты без доступа к Java;
     * библиотеку описаний (MtdForm, MtdServer ...) добавляет исполнитель DSL своего типа узла.
     */
    public static ScriptableObject createTopLevelScopeForDsl(Context cx, Task task, ServerSideHost ssHost)
    {
        return cx.initSafeStandardObjects();
    }

    private static void addLibrary(ScriptableObject scope, ScriptableObject library)
    {
        ScriptableObject.putConstProperty(scope, library.getClassName(), library);
    }
}
