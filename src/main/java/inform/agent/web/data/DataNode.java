package inform.agent.web.data;

import inform.adt.InformException;
import inform.adt.collections.IntegerHash;
import inform.agent.scripts.Dataset;
import inform.agent.scripts.ServerSideComponent;
import inform.agent.scripts.Task;

/**
 * Узел модели данных: набор данных на своем уровне (0 - наборы, добавленные явно, выше - их родители)
 * и положение в нем. Позиция считается в записях от начала набора, установленного reset().
 */
public class DataNode implements IntegerHash.Entry
{
	DataNode(Dataset datasource, int level, boolean explicit)
	{
		this.datasource = datasource;
		this.level = level;
		this.explicit = explicit;
	}

	@Override
	public int key()
	{
		return datasource.getId();
	}

	/**
	 * Набор - родитель нескольких наборов стоит выше самого верхнего из них.
	 */
	void setLevel(int level)
	{
		if (this.level < level)
			this.level = level;
	}

	/**
	 * Заново прочитать набор и встать на его первую запись.
	 */
	void reset() throws Exception
	{
		datasource.open();
		position = 0;
		serial++;
	}

	/**
	 * Встать на запись с номером index от начала набора (за последней записью - конец набора).
	 */
	void setPosition(int index)
	{
		if (index < position)
		{
			try
			{
				reset();
			}
			catch (Exception e)
			{
				throw InformException.wrap(e);
			}
		}
		while (position < index && !datasource.getEof())
		{
			datasource.next();
			position++;
			serial++;
		}
	}

	boolean isEof()
	{
		return datasource.getEof();
	}

	/**
	 * Идентификатор текущей записи: меняется при каждом переходе набора на другую запись,
	 * в том числе при повторном чтении набора.
	 */
	int getCurrentRecordId()
	{
		return serial;
	}

	/**
	 * Набор данных задачи по имени компонента.
	 */
	public static Dataset findDataset(Task task, String name) throws InformException
	{
		for (ServerSideComponent c : task.getComponents())
			if ((c instanceof Dataset) && c.getName().equals(name))
				return (Dataset)c;
		throw new InformException("Не найден набор данных \"" + name + "\"");
	}

	final Dataset datasource;
	int level;
	boolean explicit;
	/** Идентификатор записи, на которой был последний вызов модели данных. */
	int recordId = -1;
	private int position = 0;
	private int serial = 0;
}
