package inform.agent.web.reports.document;

import inform.agent.web.reports.controls.PageSettings;
import inform.agent.web.utils.Font;

import java.util.ArrayList;

/**
 * Документ отчета в памяти: разделы (листы) с таблицами и таблица шрифтов.
 */
public class Document
{
	public PageSettings getRootPageSettings()
	{
		return rootPageSettings;
	}

	public boolean getUseBlackAndWhite()
	{
		return useBlackAndWhite;
	}

	/**
	 * Шрифт документа, равный font; новый шрифт добавляется в таблицу шрифтов.
	 */
	public DocFont getDocFont(Font font)
	{
		for (DocFont f : fonts)
			if (f.equals(font))
				return f;
		DocFont f = new DocFont(fonts.size(), font);
		fonts.add(f);
		return f;
	}

	/**
	 * Новый раздел (лист) в конце документа с параметрами страницы отчета.
	 */
	public DocSection appendSection()
	{
		DocSection section = new DocSection(rootPageSettings);
		sections.add(section);
		return section;
	}

	private PageSettings rootPageSettings;
	private boolean useBlackAndWhite;
	private final ArrayList<DocSection> sections = new ArrayList<DocSection>();
	private final ArrayList<DocFont> fonts = new ArrayList<DocFont>();
}
