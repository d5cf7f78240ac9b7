package inform.agent.web.reports.controls;

/**
 * Ориентация страницы отчета; порядковый номер - значение в описании отчета.
 */
public enum ReportPageOrientation
{
	PORTRAIT,
	LANDSCAPE;

	/**
	 * Ориентация по значению из описания; неизвестное значение - книжная.
	 */
	public static ReportPageOrientation create(int value)
	{
		ReportPageOrientation[] values = values();
		return value >= 0 && value < values.length ? values[value] : PORTRAIT;
	}
}
