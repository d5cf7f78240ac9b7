package inform.agent.db;

/**
 * Произвольный доступ к записям источника данных по номеру.
 */
public interface RowsetRandomAccessor
{
    boolean canRandomAccess();

    /** @return номер текущей записи, -1 - курсор до первой записи */
    int getCurrentRowIndex();

    int getRowsCount();

    Row getRow(int index);
}
