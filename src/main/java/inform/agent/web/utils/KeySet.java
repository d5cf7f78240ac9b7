package inform.agent.web.utils;

import inform.adt.taggedio.TaggedReader;
import inform.agent.scripts.Task;
import inform.agent.web.data.DataNode;
import inform.agent.web.data.Datamodel;

import java.io.IOException;
import java.util.ArrayList;

import org.mozilla.javascript.Scriptable;

/**
 * Набор ключевых полей (группировка или уровень строк отчета): пары "набор данных, поле".
 * Теги: 1 имя набора данных (начинает новый ключ), 2 имя поля ключа.
 */
public class KeySet
{
	public KeySet(Task task, Scriptable parentScope)
	{
		this.task = task;
	}

	public void load(TaggedReader in) throws IOException
	{
		while (in.next())
		{
			switch (in.getCurrentTag())
			{
				case TAG_KEY_DATASET:
					datasets.add(in.getString());
					fields.add("");
					break;
				case TAG_KEY_FIELD:
					if (!fields.isEmpty())
						fields.set(fields.size() - 1, in.getString());
					break;
			}
		}
	}

	/**
	 * Наборы данных ключей участвуют в обходе модели данных.
	 */
	public void setupDatamodel(Datamodel datamodel)
	{
		for (String name : datasets)
			datamodel.add(DataNode.findDataset(task, name));
	}

	private final Task task;
	private final ArrayList<String> datasets = new ArrayList<String>();
	private final ArrayList<String> fields = new ArrayList<String>();

	private static final int TAG_KEY_DATASET = 1;
	private static final int TAG_KEY_FIELD = 2;
}
