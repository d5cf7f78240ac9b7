package inform.agent.web.reports.controls;

import inform.adt.InformException;
import inform.agent.scripts.ComponentHeader;
import inform.agent.scripts.Task;
import inform.agent.web.reports.document.DocSection;
import inform.agent.web.reports.document.DocTable;
import inform.agent.web.reports.document.Document;

import java.io.IOException;
import java.io.Writer;

import org.mozilla.javascript.Scriptable;

/**
 * Таблица web-отчета: строки (ReportRow) со ячейками. При выводе создает таблицу в разделе документа
 * (docTable), в которую выводят себя ее строки.
 */
public class ReportTable extends WebControlContainer<ReportRow>
{
	public ReportTable(Task task, Scriptable scope, ComponentHeader componentHeader)
	{
		super(task, scope, componentHeader);
	}

	protected ReportTable(Task task, Scriptable scope, int id, String name)
	{
		super(task, scope, id, name);
	}

	/**
	 * Вывести таблицу в раздел section документа.
	 */
	public void generate(Document document, DocSection section) throws Exception
	{
		if (!isGenerated())
			return;
		docTable = section.appendTable();
		this.document = document;
		try
		{
			for (ReportRow row : controls)
				row.beforeGenerate();
			for (ReportRow row : controls)
				row.beginGenerate(document, docTable);
			for (ReportRow row : controls)
				if (!row.isDependent())
					row.doGenerate(document, docTable, 0);
			for (ReportRow row : controls)
				row.endGenerate(document, docTable);
		}
		finally
		{
			this.document = null;
		}
	}

	@Override
	public Document getDocument()
	{
		return document != null ? document : super.getDocument();
	}

	@Override
	protected ReportRow createElementControl(ComponentHeader componentHeader)
	{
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
		ReportTable t = new ReportTable(task, null, task.generateId(), cloneName((ReportBand)scope, getName()));
		t.assignProps(this);
		for (ReportRow row : controls)
		{
			ReportRow r = row.createRowClone(task, t, true);
			r.setParentScope(t);
			t.controls.add(r);
		}
		return t;
	}

	/** Таблица документа, в которую выводится таблица отчета. */
	DocTable docTable = null;
	private Document document = null;
}
