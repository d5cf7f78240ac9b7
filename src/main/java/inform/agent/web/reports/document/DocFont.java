package inform.agent.web.reports.document;

import inform.agent.web.utils.Font;

/**
 * Шрифт в таблице шрифтов документа; элементы документа ссылаются на него по номеру id.
 */
public class DocFont extends Font
{
	DocFont(int id, Font font)
	{
		this.id = id;
		assign(font);
	}

	public int id()
	{
		return id;
	}

	private final int id;
}
