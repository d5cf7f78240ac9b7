package inform.agent.scripts;

import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.DirectoryRowset;
import inform.agent.db.utils.DirectoryRowsetCacheKey;
import inform.agent.scripts.stat.DatasourceProfile;
import inform.agent.scripts.stat.DirectoryProfile;

/**
 * Исполняемая серверная задача (расчетный модуль, расчетная таблица, вычисление DSL):
 * владелец подключений, источников данных, операторов и закрываемых ресурсов, созданных скриптом.
 */
public interface Task
{
    ServerSideHost getHost();

    // узел, чей скрипт исполняет задача
    double nodeId();

    // уникальный в пределах задачи идентификатор для создаваемых скриптом объектов
    int generateId();

    // ресурс закрывается вместе с задачей
    void registerCloseable(AutoCloseable closeable);

    // объект, созданный задачей, закрыт скриптом и больше задачей не отслеживается
    void detach(Object object);

    AbstractConnectionManager getDBManager();

    /**
     * Database identifiers are doubles, like node identifiers (see nodeId()).
     */
    Database getDatabase(double dbId);

    DirectoryRowset getDirectoryRowset(DirectoryRowsetCacheKey cacheKey);

    ParametersList getParameters();

    Constants getConstants();

    byte[] getConstantsContent();

    ComponentList getComponents();

    void setDatasourceProfile();

    boolean isDatasourceProfile();

    /**
     * The node, filter and module identifiers are doubles, like nodeId().
     */
    DatasourceProfile addDatasourceProfile(int uid, double nodeId, double filterId, double moduleId);

    DirectoryProfile addDirectory(double nodeId, double moduleId);

    String getProfile();
}
