package inform.agent.web.reports.controls;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.scripts.ComponentHeader;
import inform.agent.scripts.Dataset;
import inform.agent.scripts.Task;
import inform.agent.web.data.DataNode;
import inform.agent.web.data.Datamodel;
import inform.agent.web.reports.document.Document;
import inform.agent.web.utils.Font;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.io.Writer;

import org.mozilla.javascript.Scriptable;

/**
 * Элемент web-отчета. Свойства загружаются из теговых данных (load): каждый тег передается в readTag,
 * наследник разбирает свои теги и отдает остальные предку. Родитель элемента - его область видимости
 * (parent scope): элемент-контейнер, в который он загружен.
 * Общие теги: 3 видимость, 4 шрифт (метка и вложенный поток), 5 цвет, 6 имя набора данных, к которому привязан элемент.
 */
public abstract class WebControl extends SmartScriptableObject
{
	public WebControl(Task task, Scriptable scope, ComponentHeader componentHeader)
	{
		this(task, scope, componentHeader.id, componentHeader.name);
	}

	protected WebControl(Task task, Scriptable scope, int id, String name)
	{
		this.task = task;
		this.id = id;
		this.name = name == null ? "" : name;
		setParentScope(scope);
	}

	/**
	 * Загрузить свойства из теговых данных.
	 */
	public void load(TaggedReader in) throws IOException, TaggedReaderException, InformException
	{
		while (in.next())
			readTag(in.getCurrentTag(), in);
	}

	public void readTag(int tag, TaggedReader in) throws IOException, TaggedReaderException, InformException
	{
		switch (tag)
		{
			case TAG_WEB_CONTROL_VISIBLE:		visible = in.getBoolean(); break;
			case TAG_WEB_CONTROL_FONT:			font.load(in.getSubStreamReader()); break;
			case TAG_WEB_CONTROL_COLOR:			color = in.getInt(); break;
			case TAG_WEB_CONTROL_DATASOURCE:	datasourceName = in.getString(); break;
		}
	}

	/**
	 * Вызывается, когда загружен весь отчет: элемент находит набор данных, к которому привязан.
	 */
	public void afterLoad() throws InformException
	{
		dataset = Strings.isVoid(datasourceName) ? null : DataNode.findDataset(task, datasourceName);
	}

	/**
	 * Вывести элемент в HTML.
	 */
	public abstract void print(Writer out) throws IOException;

	/**
	 * Копия элемента для контейнера scope.
	 */
	public abstract WebControl createClone(Task task, Scriptable scope) throws InformException;

	/**
	 * Скопировать свойства элемента control.
	 */
	protected void assignProps(WebControl control)
	{
		visible = control.visible;
		font.assign(control.font);
		color = control.color;
		datasourceName = control.datasourceName;
		dataset = control.dataset;
	}

	/**
	 * Имя копии элемента, не занятое элементами контейнера parent: name_1, name_2 ...
	 */
	protected static String cloneName(WebControlContainer<?> parent, String name)
	{
		for (int n = 1; ; n++)
		{
			String candidate = name + "_" + n;
			if (parent.findControl(candidate) == null)
				return candidate;
		}
	}

	/**
	 * Элемент - часть другого элемента (строка таблицы, ячейка), а не самостоятельный элемент полосы.
	 */
	public boolean isSubControl()
	{
		return false;
	}

	/**
	 * Подготовка к выводу в документ: есть ли у элемента данные из набора.
	 */
	public void beforeGenerate()
	{
		hasBindedData = dataset != null;
	}

	/**
	 * Добавить в модель данных наборы, к которым привязан элемент.
	 */
	public void setupDatamodel(Datamodel datamodel)
	{
		if (dataset != null)
			datamodel.add(dataset);
	}

	/**
	 * Выводится ли элемент в документ: видим он и его родители.
	 */
	public boolean isGenerated()
	{
		if (!visible)
			return false;
		Scriptable parent = getParentScope();
		return !(parent instanceof WebControl) || ((WebControl)parent).isGenerated();
	}

	/**
	 * Документ, в который выводится отчет: его дает родитель.
	 */
	public Document getDocument()
	{
		Scriptable parent = getParentScope();
		return parent instanceof WebControl ? ((WebControl)parent).getDocument() : null;
	}

	public String getName()
	{
		return name;
	}

	public boolean getVisible()
	{
		return visible;
	}

	public Font getFont()
	{
		return font;
	}

	public int getColor()
	{
		return color;
	}

	public void setColor(int color)
	{
		this.color = color;
	}

	protected final Task task;
	private final int id;
	private final String name;
	private boolean visible = true;
	private final Font font = new Font();
	private int color = 0;
	private String datasourceName = null;
	private Dataset dataset = null;
	/** Элемент выводит данные набора (устанавливается в beforeGenerate). */
	protected boolean hasBindedData = false;

	public static final int TAG_WEB_CONTROL_VISIBLE =		3;
	public static final int TAG_WEB_CONTROL_FONT =			4;
	public static final int TAG_WEB_CONTROL_COLOR =			5;
	public static final int TAG_WEB_CONTROL_DATASOURCE =	6;
}
