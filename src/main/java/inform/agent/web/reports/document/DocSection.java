package inform.agent.web.reports.document;

import inform.agent.web.reports.controls.PageSettings;
import inform.agent.web.reports.controls.SheetProtection;

import java.util.ArrayList;

/**
 * Раздел документа (лист): параметры страницы, заголовок листа, масштаб, защита листа,
 * таблицы и разрывы страниц между ними.
 */
public class DocSection
{
	DocSection(PageSettings pageSettings)
	{
		this.pageSettings.assign(pageSettings);
	}

	/**
	 * Разрыв страницы перед следующей таблицей раздела.
	 */
	public void addPageBreak()
	{
		pageBreaks.add(tables.size());
	}

	public void setPageCaption(String pageCaption)
	{
		this.pageCaption = pageCaption;
	}

	/**
	 * Параметры страницы раздела - копия settings.
	 */
	public void setPageSettings(PageSettings settings)
	{
		pageSettings.assign(settings);
	}

	public short getScale()
	{
		return scale;
	}

	public void setScale(short scale)
	{
		this.scale = scale;
	}

	public boolean isUseXlsScale()
	{
		return useXlsScale;
	}

	public void setUseXlsScale(boolean useXlsScale)
	{
		this.useXlsScale = useXlsScale;
	}

	public boolean getGridNotShow()
	{
		return gridNotShow;
	}

	public void setGridNotShow(boolean gridNotShow)
	{
		this.gridNotShow = gridNotShow;
	}

	/**
	 * Защита листа - копия protection.
	 */
	public void setAllPageProtection(SheetProtection protection)
	{
		pageProtection.assign(protection);
	}

	private final PageSettings pageSettings = new PageSettings(null);
	private final SheetProtection pageProtection = new SheetProtection(null);
	private String pageCaption = "";
	private short scale = 100;
	private boolean useXlsScale = false;
	private boolean gridNotShow = false;
	private final ArrayList<DocTable> tables = new ArrayList<DocTable>();
	/** Номера таблиц, перед которыми начинается новая страница. */
	private final ArrayList<Integer> pageBreaks = new ArrayList<Integer>();
}
