package inform.agent.web.utils;

import inform.adt.taggedio.TaggedReader;

import java.io.IOException;

import org.mozilla.javascript.Scriptable;

/**
 * Границы элемента отчета: стиль и цвет линии каждой стороны.
 * Теги: 1..4 стиль левой, верхней, правой, нижней линии; 5..8 их цвета.
 */
public class Borders
{
	public Borders(Scriptable parentScope){}

	public void load(TaggedReader in) throws IOException
	{
		while (in.next())
		{
			int tag = in.getCurrentTag();
			if (tag >= TAG_STYLE && tag < TAG_STYLE + SIDES)
				styles[tag - TAG_STYLE] = in.getInt();
			else if (tag >= TAG_COLOR && tag < TAG_COLOR + SIDES)
				colors[tag - TAG_COLOR] = in.getInt();
		}
	}

	private static final int SIDES = 4;
	private static final int TAG_STYLE = 1;
	private static final int TAG_COLOR = 5;

	/** Стили линий сторон: левая, верхняя, правая, нижняя; 0 - нет линии. */
	private final int[] styles = new int[SIDES];
	private final int[] colors = new int[SIDES];
}
