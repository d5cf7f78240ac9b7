package inform.agent.web.reports.controls;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.scripts.ComponentHeader;
import inform.agent.scripts.Task;
import inform.agent.web.data.Datamodel;

import java.io.IOException;
import java.util.ArrayList;

import org.mozilla.javascript.Scriptable;

/**
 * Элемент web-отчета, содержащий другие элементы. Вложенный элемент описан тегом TAG_WEB_CONTROL_ITEM,
 * данные которого - заголовок (тип и id, LittleEndian int, затем имя строкой), и следующим за ним
 * вложенным потоком со свойствами элемента. Элемент создает наследник (createElementControl).
 */
public abstract class WebControlContainer<T extends WebControl> extends WebControl
{
	public WebControlContainer(Task task, Scriptable scope, ComponentHeader componentHeader)
	{
		super(task, scope, componentHeader);
	}

	protected WebControlContainer(Task task, Scriptable scope, int id, String name)
	{
		super(task, scope, id, name);
	}

	protected abstract T createElementControl(ComponentHeader componentHeader) throws IOException, TaggedReaderException, InformException;

	@Override
	public void readTag(int tag, TaggedReader in) throws IOException, TaggedReaderException, InformException
	{
		if (tag != TAG_WEB_CONTROL_ITEM)
		{
			super.readTag(tag, in);
			return;
		}
		byte[] header = in.getRaw();
		if (header.length < HEADER_SIZE)
			throw new TaggedReaderException("Короткий заголовок элемента отчета: " + header.length + " байт");
		T control = createElementControl(new ComponentHeader(LittleEndian.getInt(header, 0), LittleEndian.getInt(header, 4), headerName(header)));
		control.setParentScope(this);
		control.load(in.getSubStreamReader());
		controls.add(control);
	}

	@Override
	public void afterLoad() throws InformException
	{
		super.afterLoad();
		for (T control : controls)
			control.afterLoad();
	}

	@Override
	public void setupDatamodel(Datamodel datamodel)
	{
		super.setupDatamodel(datamodel);
		for (T control : controls)
			if (control.isGenerated())
				control.setupDatamodel(datamodel);
	}

	/**
	 * Вложенный элемент с именем name или null.
	 */
	public T findControl(String name)
	{
		for (T control : controls)
			if (control.getName().equals(name))
				return control;
		return null;
	}

	// имя после типа и id: строка в Cp1251 или, с меткой 07 0B, в UTF-8
	private static String headerName(byte[] header)
	{
		int offset = HEADER_SIZE;
		if (header.length >= offset + 2 && header[offset] == 0x07 && header[offset + 1] == 0x0B)
			return new String(header, offset + 2, header.length - offset - 2, TaggedWriter.UTF8);
		return new String(header, offset, header.length - offset, TaggedWriter.ANSI);
	}

	protected final ArrayList<T> controls = new ArrayList<T>();

	public static final int TAG_WEB_CONTROL_ITEM = 2;
	private static final int HEADER_SIZE = 8;
}
