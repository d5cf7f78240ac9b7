package inform.agent.web.reports.document;

/**
 * Таблица раздела документа.
 */
public class DocTable
{
}
