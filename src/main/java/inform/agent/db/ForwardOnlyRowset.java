package inform.agent.db;

import inform.adt.InformException;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.filters.RowFilter;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collection;

/**
 * Однонаправленный объект данных для чтения табличных наборов данных.
 * Поддерживает перемещение в режиме только вперед: при попытке перейти
 * назад или к произвольной записи, уведомляется об ошибке.
 *
 */
public class ForwardOnlyRowset extends Rowset
{
  /**
   * Owned by this rowset. It is closed and set to null in close() or when next() reaches the end
   * of the result. It is null from the start in the empty constructor.
   */
  PreparedStatement statement;
  private ResultSet queryResult;
  private ResultSetMetaData metadata;
  /**
   * Built once per query from the result metadata and reused for every row in next(). It stays
   * null in the empty constructor, where next() returns before using it.
   */
  private FieldDescriptor[] columnsMap;

  /**
   * Создает объект данных, выполняя подготовленный запрос.
   *
   * @param ssContext     - контекст исполнений скрипта
   * @param dbManager     - менеджер БД
   * @param dataSource    - описатель источника данных
   * @param statement     - подготовленная конструкция запроса (с подстановкой параметров)
   * @param blobReceiving - способ чтения больших объектов (строки, присоединенные файлы)
   * @param hasPrimaryKey - признак того, что исходные данные имеют первичный ключ
   */
  public ForwardOnlyRowset(SSContext ssContext, AbstractConnectionManager dbManager,
                           TableDescriptor dataSource,
                           PreparedStatement statement,
                           int blobReceiving, boolean hasPrimaryKey,
                           boolean internStrings)
    throws InformException, SQLException
  {
    super(ssContext, dbManager, dataSource, blobReceiving, internStrings);
    this.statement = statement;
    // The query runs in the constructor, so a rowset built this way always holds an open result
    // until the end is reached or close() is called.
    queryResult = statement.executeQuery(ssContext);
    queryResult.usedForForwardOnlyRowsets();

    metadata = queryResult.getMetaData();
    // Must follow executeQuery(), since the map comes from the metadata of this result.
    columnsMap = getColumnsMap(metadata, dataSource);
    // Reads the open result, so it must come after the query has been executed.
    hasRecordIdField = determineHasRecordIdField(dataSource, queryResult, hasPrimaryKey);
  }


  /**
   * Создает объект данных без запроса.
   * Предназначен для создания пустых однонаправленных наборов.
   *
   * @param dbManager     - менеджер БД
   * @param dataSource    - описатель источника данных
   * @param blobReceiving - способ чтения больших объектов (строки, присоединенные файлы)
   */
  public ForwardOnlyRowset(SSContext ssContext, AbstractConnectionManager dbManager,
                           TableDescriptor dataSource,
                           int blobReceiving, boolean internStrings)
    throws InformException
  {
    super(ssContext, dbManager, dataSource, blobReceiving, internStrings);
    // With no result and no statement, next() returns false at once and close() skips both, so
    // this rowset is empty until appendRow() or editRow() sets a row.
    statement = null;
    queryResult = null;
    metadata = null;
  }


  /**
   * Добавляет новую почти пустую запись в набор данных, позиционируя курсор на ней.
   *
   * @param rowId - идентификатор (первичный ключ) добавляемой записи.
   * @throws InformException - в случае возникновения проблем.
   */
  public void appendRow(double rowId) throws InformException
  {
    // Replaces only the current row; the query result is untouched, so a later next() continues
    // from where the query stopped.
    curRow = new DataRow(this, table, rowId, true, false);
    if (profile != null)
      profile.addAccessCount();
  }

  /**
   * Для однонаправленного набора уплотнять нечего.
   */
  public void compact()
  {
  }


  /**
   * Освобождает курсор и все, что было с ним связано
   */
  public void close() throws InformException
  {
    // The result is closed before its statement. Both are nulled, so a second close(), or a
    // close() after next() has reached the end, skips them. If either close throws, the remaining
    // steps and super.close() are not reached.
    try
    {
      if (queryResult != null)
        queryResult.close();
      queryResult = null;

      if (statement != null)
        statement.close();
      statement = null;
    }
    catch (SQLException ex)
    {
      throw InformException.wrap(ex);
    }

    super.close();
  }


  /**
   * В отличие от обычного движения через список, имеет ограничения.
   * Получить значения полей можно только последней, запрошенной из
   * результатов запроса записи, так как движение курсора в обратном
   * направлении отсутствует. По достижении конца выборки курсор и
   * запрос освобождаются.
   *
   * @return признак наличия очередной записи.
   */
  public boolean next() throws InformException
  {
    try
    {
      // Null for the empty rowset and after the end was reached or close() was called. Repeated
      // calls keep returning false and no longer advance the index.
      if (queryResult == null)
      {
        curRow = null;
        return false;
      }

      // Advanced before the result is checked, so the call that finds no more rows also adds one
      // to the index.
      curRowIndex++;
      if (queryResult.next())
      {
        // Only the last fetched row is kept. Earlier rows are not reachable again.
        curRow = createRowFromQueryResult(queryResult, columnsMap);
        if (profile != null)
          profile.incRecordCount();

        return true;
      }      // результатов нет, пытаться повторить нет смысла

      // Resources are released as soon as the end is reached, so a rowset that is read to the end
      // holds no cursor even if close() is never called. The statement is non-null here because
      // only the query constructor sets queryResult, and it sets both.
      curRow = null;
      queryResult.close();
      queryResult = null;
      statement.close();
      statement = null;
      return false;
    }

    catch (IOException | SQLException ex)
    {
      throw InformException.wrap(ex);
    }
  }


  /**
   * Не поддерживаемый метод для однонаправленных источников данных.
   */
  public boolean prev() throws InformException
  {
    // These methods throw an unchecked exception, not InformException, so callers that catch only
    // InformException will not catch it.
    throw new UnsupportedOperationException(
      "\u0414\u0432\u0438\u0436\u0435\u043d\u0438\u0435 \u043d\u0430\u0437\u0430\u0434 \u0432 \u043e\u0434\u043d\u043e\u043d\u0430\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043d\u044b\u0445 \u0438\u0441\u0442\u043e\u0447\u043d\u0438\u043a\u0430\u0445 \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442\u0441\u044f.");
  }


  /**
   * Не поддерживаемый метод для однонаправленных источников данных.
   */
  public void reset()
  {
    throw new UnsupportedOperationException("Reset() \u0434\u043b\u044f \u043e\u0434\u043d\u043e\u043d\u0430\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043d\u044b\u0445 \u0438\u0441\u0442\u043e\u0447\u043d\u0438\u043a\u043e\u0432");
  }


  /**
   * Не поддерживаемый метод для однонаправленных источников данных.
   */
  @Override
  public void filter(RowFilter filter)
  {
    throw new UnsupportedOperationException("\u0424\u0438\u043b\u044c\u0442\u0440\u0430\u0446\u0438\u044f \u043e\u0434\u043d\u043e\u043d\u0430\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043d\u044b\u0445 \u0438\u0441\u0442\u043e\u0447\u043d\u0438\u043a\u043e\u0432 \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442\u0441\u044f.");
  }


  /**
   * Не поддерживаемый метод для однонаправленных источников данных.
   */
  public void clearFilter()
  {
    throw new UnsupportedOperationException("\u0424\u0438\u043b\u044c\u0442\u0440\u0430\u0446\u0438\u044f \u043e\u0434\u043d\u043e\u043d\u0430\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043d\u044b\u0445 \u0438\u0441\u0442\u043e\u0447\u043d\u0438\u043a\u043e\u0432 \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442\u0441\u044f.");
  }


  /**
   * В однонаправленном наборе возвращает число выполненных
   * перемещений курсора вперед.
   *
   * @return последовательный номер текущей записи выборки.
   */
  @Override
  public int getRecordIndex()
  {
    // Counts forward moves made by next(), including the one that found the end. Nothing here ever
    // decreases it.
    return curRowIndex;
  }


  /**
   * Однонаправленный объект данных не совместим с данным методом.
   */
  public void setRecordIndex(int index)
  {
    throw new UnsupportedOperationException(
      "\u041f\u0435\u0440\u0435\u0445\u043e\u0434 \u043a \u043f\u0440\u043e\u0438\u0437\u0432\u043e\u043b\u044c\u043d\u043e\u0439 \u0437\u0430\u043f\u0438\u0441\u0438 \u0443 \u043e\u0434\u043d\u043e\u043d\u0430\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043d\u044b\u0445 \u0438\u0441\u0442\u043e\u0447\u043d\u0438\u043a\u043e\u0432 \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442\u0441\u044f.");
  }

  /**
   * Не поддерживаемый метод для однонаправленных источников данных:
   * поиск записи по значению полей.
   */
  @Override
  public boolean locate(RowFilter... args)
  {
    throw new UnsupportedOperationException("locate() \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442\u0441\u044f \u0432 \u043e\u0434\u043d\u043e\u043d\u0430\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043d\u044b\u0445 \u0438\u0441\u0442\u043e\u0447\u043d\u0438\u043a\u0430\u0445.");
  }


  /**
   * Создает запись для редактирования по идентификатору,
   * позиционируя курсор на ней.
   *
   * @param rowId - идентификатор (первичный ключ) редактируемой записи
   * @throws InformException - в случае возникновения проблем
   */
  @Override
  public void editRow(double rowId) throws InformException
  {
    curRow = new DataRow(this, table, rowId, false, false);
    if (profile != null)
      profile.addAccessCount();
  }


  /**
   * Повторно использует текущую запись для описателя таблицы.
   * Требует, чтобы курсор был позиционирован на записи.
   */
  @Override
  public void reuseRow()
  {
    // The cursor is null before the first next(), after the end is reached, and in an empty
    // rowset.
    if (curRow == null)
      throw new UnsupportedOperationException("\u0418\u0441\u0442\u043e\u0447\u043d\u0438\u043a \u043d\u0435 \u0441\u043f\u043e\u0437\u0438\u0446\u0438\u043e\u043d\u0438\u0440\u043e\u0432\u0430\u043d \u043d\u0430 \u0437\u0430\u043f\u0438\u0441\u0438.");

    curRow.reuse(table);
  }

  /**
   * Не поддерживаемый метод для однонаправленных источников данных:
   * поиск записи по идентификатору ключа.
   *
   * @param id - идентификатор (первичный ключ) искомой записи.
   */
  public boolean setRecord(double id)
  {
    throw new UnsupportedOperationException(
      "\u041f\u0435\u0440\u0435\u0445\u043e\u0434 \u043a \u043f\u0440\u043e\u0438\u0437\u0432\u043e\u043b\u044c\u043d\u043e\u0439 \u0437\u0430\u043f\u0438\u0441\u0438 \u0443 \u043e\u0434\u043d\u043e\u043d\u0430\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043d\u044b\u0445 \u0438\u0441\u0442\u043e\u0447\u043d\u0438\u043a\u043e\u0432 \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442\u0441\u044f.");
  }


  /**
   * Не поддерживаемый метод для однонаправленных источников данных:
   * поиск записи по идентификатору объекта записи.
   *
   * @param record - Ссылка на искомую запись.
   */
  @Override
  public void setRecord(Row record)
  {
    throw new UnsupportedOperationException(
      "\u041f\u0435\u0440\u0435\u0445\u043e\u0434 \u043a \u043f\u0440\u043e\u0438\u0437\u0432\u043e\u043b\u044c\u043d\u043e\u0439 \u0437\u0430\u043f\u0438\u0441\u0438 \u0443 \u043e\u0434\u043d\u043e\u043d\u0430\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043d\u044b\u0445 \u0438\u0441\u0442\u043e\u0447\u043d\u0438\u043a\u043e\u0432 \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442\u0441\u044f.");
  }


  /**
   * Не поддерживаемый метод для однонаправленных источников данных:
   * сортировка набора данных по определенному полю.
   *
   * @param sorting - описание полей, а также способов преобразования и
   *                направления сортировки.
   */
  @Override
  public void sort(Collection<SortingField> sorting) throws InformException
  {
    throw new UnsupportedOperationException("\u0421\u043e\u0440\u0442\u0438\u0440\u043e\u0432\u043a\u0430 \u043e\u0434\u043d\u043e\u043d\u0430\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043d\u044b\u0445 \u0438\u0441\u0442\u043e\u0447\u043d\u0438\u043a\u043e\u0432 \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442\u0441\u044f.");
  }

  /**
   * Identity equality, matching identityHashCode() below: two rowsets over the same query are
   * never equal.
   */
  @Override
  public boolean equals(Object o)
  {
    return this == o;
  }

  @Override
  public int hashCode()
  {
    return System.identityHashCode(this);
  }
}
