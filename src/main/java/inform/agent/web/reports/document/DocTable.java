package inform.agent.web.reports.document;

import inform.agent.web.utils.Font;

import java.util.ArrayList;

/**
 * Таблица раздела документа: строки в порядке вывода.
 */
public class DocTable
{
	DocTable(){}

	public DocRow appendRow(Font font, int color)
	{
		DocRow row = new DocRow(font, color);
		rows.add(row);
		return row;
	}

	private final ArrayList<DocRow> rows = new ArrayList<DocRow>();
}
