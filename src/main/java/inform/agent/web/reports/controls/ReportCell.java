/*
 * A report table cell that reads its text and margins from tagged data, prints its text as an HTML
 * td element and can be copied into another row. beginGenerate and endGenerate bracket output to a
 * document: the first resolves the cell's document font and passes the cell's margins to the
 * owning row, and the second drops the font. Unknown tags go to WebControl.readTag. Cloning copies
 * the inherited properties plus text and margins.
 */
package inform.agent.web.reports.controls;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.scripts.ComponentHeader;
import inform.agent.scripts.Task;
import inform.agent.web.reports.document.DocFont;
import inform.agent.web.reports.document.DocTable;
import inform.agent.web.reports.document.Document;
import inform.agent.web.utils.TableMargins;

import java.io.IOException;
import java.io.Writer;

import org.mozilla.javascript.Scriptable;

/**
 * Ячейка строки web-отчета: текст, поля ячейки. Теги: 40 текст, 41 поля (метка и вложенный поток).
 */
public class ReportCell extends WebControl
{
	private static final int TAG_WEB_TABLE_CELL_TEXT =		40;
	private static final int TAG_WEB_TABLE_CELL_MARGINS =	41;

	public ReportCell(Task task, ReportRow row, ComponentHeader componentHeader)
	{
		super(task, row, componentHeader);
		// The row is kept apart from the parent scope so beginGenerate can pass margins to it
		// without a cast.
		this.row = row;
	}

	@Override
	public void readTag(int tag, TaggedReader in) throws IOException, TaggedReaderException, InformException
	{
		switch (tag)
		{
			case TAG_WEB_TABLE_CELL_TEXT:		text = in.getString(); break;
			// The margins arrive as a nested stream, which TableMargins parses itself.
			case TAG_WEB_TABLE_CELL_MARGINS:	margins.load(in.getSubStreamReader()); break;
			default:
				super.readTag(tag, in);
		}
	}

	/**
	 * Подготовка к выводу в таблицу документа: шрифт ячейки в документе, поля строки.
	 */
	public void beginGenerate(Document document, DocTable table)
	{
		docFont = document.getDocFont(getFont());
		// The margins are handed to the owning row instead of being applied to the cell here.
		row.updateCellMargins(margins);
	}

	public void endGenerate(Document document, DocTable table)
	{
		docFont = null;
	}

	@Override
	public void print(Writer out) throws IOException
	{
		out.append("<td>");
		// The text is escaped so that markup characters in report data print literally.
		out.append(escape(text));
		out.append("</td>");
	}

	@Override
	public boolean isSubControl()
	{
		return true;
	}

	@Override
	public WebControl createClone(Task task, Scriptable scope) throws InformException
	{
		// The assert checks only when assertions are enabled. Otherwise a wrong scope fails at the
		// cast with ClassCastException.
		assert scope instanceof ReportRow;
		ReportRow r = (ReportRow)scope;
		// The clone gets a fresh id from the task and a name that is free in the target row. For
		// example, cell becomes cell_1, or cell_2 if cell_1 already exists.
		ReportCell c = new ReportCell(task, r, new ComponentHeader(0, task.generateId(), cloneName(r, getName())));
		c.assignProps(this);
		return c;
	}

	@Override
	protected void assignProps(WebControl control)
	{
		super.assignProps(control);
		// For a control that is not a cell, only the common WebControl properties are copied.
		if (!(control instanceof ReportCell))
			return;
		ReportCell c = (ReportCell)control;
		text = c.text;
		margins.assign(c.margins);
	}

	/**
	 * Replaces four characters, so a<b&c becomes a&lt;b&amp;c.
	 */
	private static String escape(String s)
	{
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);
			switch (ch)
			{
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '&': b.append("&amp;"); break;
				case '"': b.append("&quot;"); break;
				default: b.append(ch);
			}
		}
		return b.toString();
	}

	private final ReportRow row;
	private String text = "";
	private final TableMargins margins = new TableMargins(null);
	/**
	 * Set only between beginGenerate and endGenerate, and null otherwise.
	 */
	private DocFont docFont = null;
}
