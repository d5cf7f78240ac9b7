/*
 * Holds four margins (left, top, right, bottom) as doubles that start at 0. load fills them from
 * tagged doubles, assign copies them from another instance, and the setters change them one at a
 * time. updateTop and updateBottom only raise a value, so applying several rows' margins leaves
 * the largest.
 */
package inform.agent.web.utils;

import inform.adt.taggedio.TaggedReader;

import java.io.IOException;

import org.mozilla.javascript.Scriptable;

/**
 * Поля страницы или ячейки таблицы отчета, мм. Теги: 1 левое, 2 верхнее, 3 правое, 4 нижнее.
 */
public class TableMargins
{
	public TableMargins(Scriptable parentScope){}

	public void assign(TableMargins m)
	{
		left = m.left;
		top = m.top;
		right = m.right;
		bottom = m.bottom;
	}

	/**
	 * Unknown tags are skipped, and a margin whose tag is absent keeps its previous value rather
	 * than being reset to 0.
	 */
	public void load(TaggedReader in) throws IOException
	{
		while (in.next())
		{
			switch (in.getCurrentTag())
			{
				case TAG_LEFT:		left = in.getDouble(); break;
				case TAG_TOP:		top = in.getDouble(); break;
				case TAG_RIGHT:		right = in.getDouble(); break;
				case TAG_BOTTOM:	bottom = in.getDouble(); break;
			}
		}
	}

	public double getTop()
	{
		return top;
	}

	public void setTop(double top)
	{
		this.top = top;
	}

	public double getBottom()
	{
		return bottom;
	}

	public void setBottom(double bottom)
	{
		this.bottom = bottom;
	}

	public void setLeft(double left)
	{
		this.left = left;
	}

	public void setRight(double right)
	{
		this.right = right;
	}

	/**
	 * Верхнее поле не меньше top (поля строки распространяются на ее ячейки).
	 */
	public void updateTop(double top)
	{
		// Raises top only when the new value is larger: with top 2.0, updateTop(3.5) gives 3.5,
		// and a later updateTop(1.0) leaves 3.5.
		if (this.top < top)
			this.top = top;
	}

	/**
	 * Нижнее поле не меньше bottom.
	 */
	public void updateBottom(double bottom)
	{
		// Same rule as updateTop: bottom 1.0 followed by updateBottom(0.5) stays 1.0.
		if (this.bottom < bottom)
			this.bottom = bottom;
	}

	private double left = 0;
	private double top = 0;
	private double right = 0;
	private double bottom = 0;

	private static final int TAG_LEFT = 1;
	private static final int TAG_TOP = 2;
	private static final int TAG_RIGHT = 3;
	private static final int TAG_BOTTOM = 4;
}
