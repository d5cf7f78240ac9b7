package inform.agent.schemes.converters.vsdx;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Разбирает элемент Shape документа Visio в {@link VsdxShape}. Чего нет у самой фигуры (ячеек, разделов, текста),
 * она наследует от своей фигуры мастера: указанной атрибутом MasterShape или, у фигуры с атрибутом Master,
 * единственной фигуры мастера.
 */
public class VsdxShapeParser {
	private final VsdxParser vsdxParser;
	private final Element shape;
	private final Map<String, String> rels;

	/**
	 * @param parser разбор пакета
	 * @param shape  элемент Shape
	 * @param rels   связи части, в которой лежит фигура: идентификатор - полное имя части
	 */
	public VsdxShapeParser(VsdxParser parser, Element shape, Map<String, String> rels) {
		this.vsdxParser = parser;
		this.shape = shape;
		this.rels = rels;
	}

	/** Разбор мастера, указанного атрибутом Master фигуры, или null. */
	public VsdxMasterParser getMasterParser() {
		String masterId = shape.getAttribute("Master");
		return masterId.isEmpty() ? null : vsdxParser.getMasterParser(masterId);
	}

	/**
	 * Заполняет фигуру: атрибуты, ячейки, разделы, текст, внедрённые данные и вложенные фигуры.
	 *
	 * @param vsdxShape    заполняемая фигура
	 * @param isMaster     фигура принадлежит мастеру, а не листу
	 * @param masterParser мастер, от фигур которого наследуются недостающие данные, или null
	 */
	public void parseShape(VsdxShape vsdxShape, boolean isMaster, VsdxMasterParser masterParser) {
		vsdxShape.isMasterShape = isMaster;
		vsdxShape.ID = shape.getAttribute("ID");
		vsdxShape.Name = shape.getAttribute("Name");
		vsdxShape.NameU = shape.getAttribute("NameU");
		vsdxShape.Type = shape.getAttribute("Type");
		readCells(shape, vsdxShape.cells);
		readSections(shape, vsdxShape.sections);
		vsdxShape.Text = readText(shape);
		readForeignData(vsdxShape);

		Element masterShape = masterParser != null ? findMasterShape(masterParser) : null;
		if (masterShape != null) {
			Map<String, String> masterCells = new LinkedHashMap<>();
			readCells(masterShape, masterCells);
			masterCells.forEach(vsdxShape.cells::putIfAbsent);
			Map<String, List<Map<String, String>>> masterSections = new LinkedHashMap<>();
			readSections(masterShape, masterSections);
			masterSections.forEach(vsdxShape.sections::putIfAbsent);
			if (vsdxShape.Text == null) {
				vsdxShape.Text = readText(masterShape);
			}
		}

		for (Element shapes : VsdxParser.getElementsByLocalName(shape, "Shapes")) {
			for (Element child : VsdxParser.getElementsByLocalName(shapes, "Shape")) {
				VsdxShape subShape = new VsdxShape(vsdxShape.vsdx, vsdxShape);
				VsdxShapeParser subParser = new VsdxShapeParser(vsdxParser, child, rels);
				VsdxMasterParser subMaster = subParser.getMasterParser();
				subParser.parseShape(subShape, isMaster, subMaster != null ? subMaster : masterParser);
				vsdxShape.shapes.add(subShape);
			}
		}
	}

	private Element findMasterShape(VsdxMasterParser masterParser) {
		String masterShapeId = shape.getAttribute("MasterShape");
		int count = masterParser.countShapes();
		if (masterShapeId.isEmpty()) {
			return !shape.getAttribute("Master").isEmpty() && count == 1 ? masterParser.getShape(0).shape : null;
		}
		for (int i = 0; i < count; i++) {
			Element found = findShapeById(masterParser.getShape(i).shape, masterShapeId);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static Element findShapeById(Element element, String id) {
		if (id.equals(element.getAttribute("ID"))) {
			return element;
		}
		for (Element shapes : VsdxParser.getElementsByLocalName(element, "Shapes")) {
			for (Element child : VsdxParser.getElementsByLocalName(shapes, "Shape")) {
				Element found = findShapeById(child, id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void readCells(Element element, Map<String, String> cells) {
		for (Element cell : VsdxParser.getElementsByLocalName(element, "Cell")) {
			cells.put(cell.getAttribute("N"), cell.getAttribute("V"));
		}
	}

	/**
	 * Разделы фигуры; раздел с индексом (Geometry) получает имя с индексом: Geometry0, Geometry1...
	 * У строки кроме ячеек записываются её тип (T), индекс (IX) и имя (N), если они есть.
	 */
	private static void readSections(Element element, Map<String, List<Map<String, String>>> sections) {
		for (Element section : VsdxParser.getElementsByLocalName(element, "Section")) {
			List<Map<String, String>> rows = new ArrayList<>();
			for (Element row : VsdxParser.getElementsByLocalName(section, "Row")) {
				Map<String, String> values = new LinkedHashMap<>();
				for (String attribute : new String[] { "T", "IX", "N" }) {
					if (row.hasAttribute(attribute)) {
						values.put(attribute, row.getAttribute(attribute));
					}
				}
				readCells(row, values);
				rows.add(values);
			}
			sections.put(section.getAttribute("N") + section.getAttribute("IX"), rows);
		}
	}

	private static String readText(Element element) {
		List<Element> texts = VsdxParser.getElementsByLocalName(element, "Text");
		return texts.isEmpty() ? null : texts.get(0).getTextContent();
	}

	/**
	 * Внедрённые данные: по связи Rel из части пакета или текстом в base64.
	 */
	private void readForeignData(VsdxShape vsdxShape) {
		List<Element> foreign = VsdxParser.getElementsByLocalName(shape, "ForeignData");
		if (foreign.isEmpty()) {
			return;
		}
		Element data = foreign.get(0);
		vsdxShape.ForeignType = data.getAttribute("ForeignType");
		List<Element> relNodes = VsdxParser.getElementsByLocalName(data, "Rel");
		if (!relNodes.isEmpty()) {
			String partName = rels.get(VsdxParser.getRelId(relNodes.get(0)));
			vsdxShape.ForeignData = partName != null ? vsdxParser.getPart(partName) : null;
		} else {
			String text = data.getTextContent().replaceAll("\\s", "");
			vsdxShape.ForeignData = text.isEmpty() ? null : Base64.getDecoder().decode(text);
		}
	}
}
