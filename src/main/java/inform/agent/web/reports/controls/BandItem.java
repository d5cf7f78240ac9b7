package inform.agent.web.reports.controls;

import inform.agent.web.reports.document.DocSection;
import inform.agent.web.reports.document.Document;

/**
 * Элемент полосы отчета, выводимый в документ.
 */
public interface BandItem
{
	/**
	 * Вывести элемент в раздел section документа.
	 * @return раздел, в который выводятся следующие элементы
	 */
	DocSection generate(Document document, DocSection section) throws Exception;

	int getOutputRegion();

	int getOutputRegionPages();
}
