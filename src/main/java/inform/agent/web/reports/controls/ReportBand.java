package inform.agent.web.reports.controls;

import inform.agent.scripts.ComponentHeader;
import inform.agent.scripts.Task;

import org.mozilla.javascript.Scriptable;

/**
 * Полоса web-отчета: контейнер элементов (BandItem), выводимых в документ по порядку.
 * Какие элементы полоса создает из описания, определяет вид полосы (наследник).
 */
public abstract class ReportBand extends WebControlContainer<WebControl>
{
	public ReportBand(Task task, Scriptable scope, ComponentHeader componentHeader)
	{
		super(task, scope, componentHeader);
	}

	protected ReportBand(Task task, Scriptable scope, int id, String name)
	{
		super(task, scope, id, name);
	}
}
