/*
 * A table control whose elements are rows. Tagged element items become ReportRow instances, and
 * print wraps the rows' output in a single table element. Cloning produces a table with its own
 * copy of every row. docTable is left for the rows to use during document output.
 */
package inform.agent.web.reports.controls;

import inform.adt.InformException;
import inform.agent.scripts.ComponentHeader;
import inform.agent.scripts.Task;
import inform.agent.web.reports.document.DocTable;

import java.io.IOException;
import java.io.Writer;

import org.mozilla.javascript.Scriptable;

/**
 * Таблица web-отчета: строки (ReportRow) со ячейками; docTable - таблица документа, в которую выводят себя ее строки.
 */
public class ReportTable extends WebControlContainer<ReportRow>
{
	public ReportTable(Task task, Scriptable scope, ComponentHeader componentHeader)
	{
		super(task, scope, componentHeader);
	}

	@Override
	protected ReportRow createElementControl(ComponentHeader componentHeader)
	{
		// Every nested item becomes a row, whatever type its header carries.
		return new ReportRow(task, this, componentHeader);
	}

	@Override
	public void print(Writer out) throws IOException
	{
		out.append("<table>");
		for (ReportRow r : controls)
			r.print(out);
		out.append("</table>");
	}

	@Override
	public WebControl createClone(Task task, Scriptable scope) throws InformException
	{
		assert scope instanceof ReportBand;
		// The clone is built with a null scope, and its name is chosen to be free among the
		// elements of the target band.
		ReportTable t = new ReportTable(task, null, new ComponentHeader(0, task.generateId(), cloneName((ReportBand)scope, getName())));
		t.assignProps(this);
		for (ReportRow row : controls)
		{
			ReportRow r = row.createRowClone(task, t, true);
			// Each row copy is re-parented to the new table, so its parent chain leads to the
			// clone and not to the original.
			r.setParentScope(t);
			t.controls.add(r);
		}
		return t;
	}

	/** Таблица документа, в которую выводится таблица отчета. */
	DocTable docTable = null;
}
