package inform.agent.web.reports.document;

import inform.agent.web.utils.Font;

/**
 * Строка таблицы документа со шрифтом и цветом фона.
 */
public class DocRow
{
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

	private Font font;
	/**
	 * Background color as a plain int, 0 until setColor is called.
	 */
	private int color;
}
