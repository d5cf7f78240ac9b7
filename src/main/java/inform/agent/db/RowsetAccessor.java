package inform.agent.db;

import inform.adt.InformException;
import inform.agent.ServerSideHost;
import inform.agent.scripts.ActualPoint;
import inform.agent.scripts.DatasourceField;

/**
 * Доступ полей скриптов к текущей записи источника данных.
 */
public interface RowsetAccessor
{
    TableDescriptor getTableDescriptor();

    /** @return текущая запись; InformException, если ее нет */
    Row getCurrentRow() throws InformException;

    boolean isCurrentRowAvailable() throws InformException;

    ServerSideHost getHost();

    AbstractConnectionManager getDBManager();

    /** @return способ сортировки пустых значений */
    int getNullSortKind();

    /** @return точка актуальности для таблиц с периодическим хранением */
    ActualPoint getPeriodicBind();

    /** @return строки значений интернируются */
    boolean internStrings();

    DatasourceField findfieldById(int fieldId);

    void enableFieldValueGenerator(int fieldIndex, boolean value);

    void notifySortingFieldModified(Object field);
}
