package inform.agent.web.reports.controls;

import inform.adt.taggedio.TaggedReader;

import java.io.IOException;

import org.mozilla.javascript.Scriptable;

/**
 * Защита листа отчета: включена ли, пароль и маска защищаемых объектов
 * (как в DReportPageBreak.PROTECTION_OBJECT_SET: object, scenario, formatCells ...).
 * Теги: 1 включена, 2 пароль, 3 маска объектов.
 */
public class SheetProtection
{
	public SheetProtection(Scriptable parentScope){}

	public void assign(SheetProtection p)
	{
		enabled = p.enabled;
		password = p.password;
		objects = p.objects;
	}

	public void load(TaggedReader in) throws IOException
	{
		while (in.next())
		{
			switch (in.getCurrentTag())
			{
				case TAG_ENABLED:	enabled = in.getBoolean(); break;
				case TAG_PASSWORD:	password = in.getString(); break;
				case TAG_OBJECTS:	objects = in.getInt(); break;
			}
		}
	}

	public boolean getEnabled()
	{
		return enabled;
	}

	private boolean enabled = false;
	private String password = "";
	private int objects = 0;

	private static final int TAG_ENABLED = 1;
	private static final int TAG_PASSWORD = 2;
	private static final int TAG_OBJECTS = 3;
}
