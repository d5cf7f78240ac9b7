package inform.agent.db;

import inform.adt.InformException;
import inform.agent.db.filters.RowFilter;
import inform.agent.scripts.ParametersList;
import inform.agent.scripts.stat.DatasourceProfile;

import java.util.Collection;

/**
 * Представляет список параметров в виде одной записи таблицы.
 * Добавлять записи в такой источник нельзя.
 */
public class ParametersRowset extends Rowset
{
	ParametersList parameters;
	ParmetersRow row;

	public ParametersRowset(ParametersList parameters)
		throws InformException
	{
		// No context, manager or table descriptor: the single row comes only from the parameter
		// list.
		super(null, null, null, 0, true);
		this.parameters = parameters;
		// The one row is kept in its own field, so reset() and setRecordIndex(0) can restore the
		// cursor after it has been cleared.
		curRow = row = new ParmetersRow(parameters);
		add(curRow);
	}


	/**
	 * Уплотнять нечего: запись всегда одна.
	 */
	public void compact()
	{
	}


	public void close() throws InformException
	{
		// ничего - буквально "ничего"
	}

	/**
	 * Fixed at one, whatever has been added to the underlying list.
	 */
	public int getRecordCount()
	{
		return 1;
	}


	/**
	 * Добавление записи в Источник невозможно.
	 *
	 * @param rowId - "идентификатор" добавляемой записи.
	 * @throws InformException - всегда!
	 */
	public void appendRow(double rowId)
		throws InformException
	{
		// Unlike editRow(), which silently does nothing, appending always fails with a checked
		// exception.
		throw new InformException("\u041d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u0434\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0437\u0430\u043f\u0438\u0441\u044c \u0432 \u0438\u0441\u0442\u043e\u0447\u043d\u0438\u043a \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u043e\u0432");
	}


	/**
	 * Редактирование записи в Источнике не реализовано.
	 *
	 * @param rowId - "идентификатор" редактируемой записи.
	 */
	public void editRow(double rowId) throws InformException
	{
		// ничего - буквально "ничего"
	}


	/**
	 * Повторное использование записи не требуется.
	 */
	@Override
	public void reuseRow()
	{
		// ничего - буквально "ничего"
	}

	/**
	 * Следующих записей нет.
	 *
	 * @return всегда false
	 */
	public boolean next() throws InformException
	{
		// The cursor is left where it is, so it stays on the single row.
		return false;
	}


	/**
	 * Предыдущих записей нет.
	 *
	 * @return всегда false
	 */
	public boolean prev()
		throws InformException
	{
		return false;
	}


	/**
	 * Возвращает курсор на единственную запись.
	 */
	public void reset()
	{
		curRow = row;
	}


	/**
	 * Фильтрация параметров не выполняется: запись всегда одна.
	 *
	 * @param filter - условие фильтрации.
	 */
	@Override
	public void filter(RowFilter filter) throws InformException
	{
		// ничего - буквально "ничего"
	}


	/**
	 * Снимать нечего: фильтрация не выполняется.
	 */
	public void clearFilter()
	{
		// ничего - буквально "ничего"
	}


	/**
	 * Сортировка не выполняется: запись всегда одна.
	 *
	 * @param sorting - описание полей, а также способов преобразования и
	 *                направления сортировки.
	 */
	@Override
	public void sort(Collection<SortingField> sorting)
		throws InformException
	{
		// ничего - буквально "ничего"
	}


	/**
	 * Считаем, индексируем...
	 *
	 * @return всегда 0
	 */
	@Override
	public int getRecordIndex()
	{
		return 0;
	}


	/**
	 * Для индекса 0 позиционирует курсор на единственную запись,
	 * для любого другого курсор ни на что не указывает.
	 *
	 * @param index - номер искомой записи
	 */
	@Override
	public void setRecordIndex(int index)
	{
		// Any other index, including a negative one, clears the cursor until reset() or
		// setRecordIndex(0) is called.
		if (index == 0)
			curRow = row;
		else
			curRow = null;
	}


	/**
	 * Позиционирование по объекту записи не выполняется.
	 *
	 * @param record - Ссылка на искомую запись.
	 */
	@Override
	public void setRecord(Row record)
	{
		// ничего - буквально "ничего"
	}


	/**
	 * Поиск только по идентификатору единственной записи.
	 *
	 * @param id - идентификатор искомой записи.
	 * @return признак того, что запись с указанным идентификатором успешно позиционирована.
	 */
	@Override
	public boolean setRecord(double id)
	{
		// Exact double comparison with the id of the single row.
		if (id == row.getId())
		{
			curRow = row;
			return true;
		}
		return false;
	}


	/**
	 * Поиск по значениям полей не выполняется.
	 *
	 * @param args - условия поиска.
	 * @return всегда false
	 */
	@Override
	public boolean locate(RowFilter... args) throws InformException
	{
		return false; // ничего - буквально "ничего"
	}


	/**
	 * Так и без профилировщика проживем!
	 * @param profile - описатель этапов обработки поступающих данных из БД.
	 */
	@Override
	public void setProfile(DatasourceProfile profile)
	{
	}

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
