package inform.agent.schemes.converters.vsdx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Пакет vsdx (zip с частями XML): его части и разборы мастеров; доступ к элементам по локальным именам
 * и к ячейкам (Cell N=... V=...).
 */
public class VsdxParser {
	private static final String RELATIONSHIPS_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

	private final Map<String, byte[]> parts = new HashMap<>();
	private final Map<String, VsdxMasterParser> masterParsers = new LinkedHashMap<>();

	/** Разбор мастера по его идентификатору (атрибут ID элемента Master) или null. */
	public VsdxMasterParser getMasterParser(String id) {
		return masterParsers.get(id);
	}

	/** Содержимое части пакета по её полному имени или null. */
	byte[] getPart(String name) {
		return parts.get(name);
	}

	/**
	 * Дочерние элементы с данным локальным именем (без учёта префикса пространства имён).
	 */
	public static List<Element> getElementsByLocalName(Element parent, String localName) {
		List<Element> result = new ArrayList<>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element element && localName.equals(localName(element))) {
				result.add(element);
			}
		}
		return result;
	}

	private static String localName(Element element) {
		String name = element.getLocalName();
		if (name == null) {
			name = element.getNodeName();
			name = name.substring(name.indexOf(':') + 1);
		}
		return name;
	}

	/** Есть ли у элемента ячейка с данным именем. */
	public boolean hasCellAttribute(Element element, String name) {
		return findCell(element, name) != null;
	}

	/** Значение (атрибут V) ячейки элемента с данным именем; "" - нет такой ячейки. */
	public String getCellValue(Element element, String name) {
		Element cell = findCell(element, name);
		return cell != null ? cell.getAttribute("V") : "";
	}

	/** Числовое значение ячейки; 0 - нет ячейки или значение не число. */
	public double getCellNumberValue(Element element, String name) {
		String value = getCellValue(element, name);
		if (value.isEmpty()) {
			return 0.0D;
		}
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException ex) {
			return 0.0D;
		}
	}

	private static Element findCell(Element element, String name) {
		for (Element cell : getElementsByLocalName(element, "Cell")) {
			if (name.equals(cell.getAttribute("N"))) {
				return cell;
			}
		}
		return null;
	}

	/** Идентификатор связи (r:id) элемента Rel. */
	static String getRelId(Element rel) {
		String id = rel.getAttributeNS(RELATIONSHIPS_NS, "id");
		return id.isEmpty() ? rel.getAttribute("r:id") : id;
	}
}
