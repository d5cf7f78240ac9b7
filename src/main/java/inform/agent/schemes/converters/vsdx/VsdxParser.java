package inform.agent.schemes.converters.vsdx;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Читает пакет vsdx (zip с частями XML): мастера из visio/masters/masters.xml, содержимое каждого мастера и
 * связи (rels) его части; даёт доступ к элементам по локальным именам и к ячейкам (Cell N=... V=...).
 */
public class VsdxParser {
	private static final String MASTERS_PART = "visio/masters/masters.xml";
	private static final String RELATIONSHIPS_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

	private final Map<String, byte[]> parts = new HashMap<>();
	private final Map<String, VsdxMasterParser> masterParsers = new LinkedHashMap<>();

	/**
	 * @param content байты файла vsdx
	 */
	public VsdxParser(byte[] content) throws Exception {
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				if (!entry.isDirectory()) {
					parts.put(entry.getName(), zip.readAllBytes());
				}
			}
		}
		byte[] masters = parts.get(MASTERS_PART);
		if (masters == null) {
			return;
		}
		Map<String, String> mastersRels = readRels(MASTERS_PART);
		for (Element master : getElementsByLocalName(parseXml(masters).getDocumentElement(), "Master")) {
			List<Element> relNodes = getElementsByLocalName(master, "Rel");
			String partName = relNodes.isEmpty() ? null : mastersRels.get(getRelId(relNodes.get(0)));
			byte[] part = partName != null ? parts.get(partName) : null;
			Document doc = part != null ? parseXml(part) : null;
			Map<String, String> rels = part != null ? readRels(partName) : new HashMap<>();
			masterParsers.put(master.getAttribute("ID"), new VsdxMasterParser(this, master, doc, rels));
		}
	}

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

	/**
	 * Связи части: идентификатор связи - полное имя части, на которую она указывает (внешние связи пропускаются).
	 */
	private Map<String, String> readRels(String partName) throws Exception {
		Map<String, String> rels = new HashMap<>();
		int slash = partName.lastIndexOf('/');
		String relsName = partName.substring(0, slash + 1) + "_rels/" + partName.substring(slash + 1) + ".rels";
		byte[] data = parts.get(relsName);
		if (data == null) {
			return rels;
		}
		for (Element rel : getElementsByLocalName(parseXml(data).getDocumentElement(), "Relationship")) {
			if (!"External".equals(rel.getAttribute("TargetMode"))) {
				rels.put(rel.getAttribute("Id"), resolve(partName, rel.getAttribute("Target")));
			}
		}
		return rels;
	}

	private static String resolve(String base, String target) {
		String path = target.startsWith("/") ? target : URI.create(base).resolve(target).getPath();
		return path.startsWith("/") ? path.substring(1) : path;
	}

	private static Document parseXml(byte[] data) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.parse(new ByteArrayInputStream(data));
	}
}
