/*
 * Wraps one master's DOM element and its separate shapes document, and reads page-sheet cells,
 * layer rows and shapes from them. The constructor indexes everything once: the page sheet, its
 * layer rows by IX, and the shape elements. The accessors then only read these fields, and
 * page-sheet and layer accessors assume the constructor found exactly one PageSheet. getVsdxMaster
 * ties these together: it builds a VsdxMaster from the master attributes and the page-sheet cells,
 * then parses each shape through a fresh VsdxShapeParser.
 */
package inform.agent.schemes.converters.vsdx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Provides access to the data of a vsdx master: its attributes, page sheet, layers and shapes.
 */
public class VsdxMasterParser {
	
	private final VsdxParser vsdxParser;
	
	private final Element masterNode;
	
	private final Map<String, String> rels;
	
	private Element pageSheet;
	
	/**
	 * Layer rows in document order; this stays null when no single PageSheet was found.
	 */
	private List<Element> pageLayers;
	
	/**
	 * Maps each row's IX attribute to its position in pageLayers, so lookups by id resolve to an
	 * index.
	 */
	private Map<String, Integer> pageLayersIdx;
	
	/**
	 * Shape elements under the shapes document's Shapes element; this stays null when the document
	 * or that element is absent.
	 */
	private List<Element> shapes;
	
	
		VsdxMasterParser(VsdxParser parser, Element firstNode, Document doc, Map<String, String> rels) {
		this.vsdxParser = parser;
		this.masterNode = firstNode;
		this.rels = rels;
		
		if (firstNode != null) {
			List<Element> nodes = VsdxParser.getElementsByLocalName(firstNode, "PageSheet");
			// Zero or several PageSheet elements leave pageSheet and the layer fields null, so the
			// later asserts fail when assertions are enabled.
			if (nodes.size() == 1) {
				pageLayers = new ArrayList<Element>();
				pageLayersIdx = new HashMap<String, Integer>();
				pageSheet = nodes.get(0);
				List<Element> sections = VsdxParser.getElementsByLocalName(pageSheet, "Section");
				for (int i = 0, cnt = sections.size(); i < cnt; ++i) {
					Element e = sections.get(i);
					if ("Layer".equals(e.getAttribute("N"))) {
						List<Element> rows = VsdxParser.getElementsByLocalName(e, "Row");
						for (int j = 0, cntRows = rows.size(); j < cntRows; ++j) {
							Element row = rows.get(j);
							String idx = row.getAttribute("IX");
							// The row is mapped to its position before it is added, so rows with
							// IX "0" and "1" map to 0 and 1. A repeated IX overwrites its earlier
							// entry, which leaves the map smaller than the list.
							pageLayersIdx.put(idx, pageLayers.size());
							pageLayers.add(row);
						}
						// Only the first Section named Layer is read.
						break;
					}
				}
			}
		}
		
		if (doc != null) {
			List<Element> shapesList = VsdxParser.getElementsByLocalName(doc.getDocumentElement(), "Shapes");
			if (!shapesList.isEmpty()) {
				assert shapesList.size() == 1;
				this.shapes = VsdxParser.getElementsByLocalName(shapesList.get(0), "Shape");
			}
		}
	}
	

	public boolean hasMasterAttribute(String attribute) {
		assert masterNode != null;
		return masterNode.hasAttribute(attribute);
	}
	
	public String getMasterAttribute(String attribute) {
		assert masterNode != null;
		return masterNode.getAttribute(attribute);
	}
	
	public boolean hasPageSheetAttribute(String attribute) {
		assert pageSheet != null;
		return pageSheet.hasAttribute(attribute);
	}

	public String getPageSheetAttribute(String attribute) {
		assert pageSheet != null;
		return pageSheet.getAttribute(attribute);
	}
	
	public boolean hasPageSheetCell(String attribute) {
		assert pageSheet != null;
		return vsdxParser.hasCellAttribute(pageSheet, attribute);
	}
	
	public String getPageSheetCellValue(String attribute) {
		assert pageSheet != null;
		return vsdxParser.getCellValue(pageSheet, attribute);
	}
	
	public double getPageSheetCellNumberValue(String attribute) {
		assert pageSheet != null;
		return vsdxParser.getCellNumberValue(pageSheet, attribute);
	}
	
	public int countLayers() {
		assert pageLayers != null;
		return pageLayers.size();
	}
	
	public String getLayerCellValue(int idx, String attribute) {
		assert pageLayers != null;
		// An out-of-range index yields "" rather than an exception.
		if (idx < 0 || idx >= pageLayers.size()) {
			return "";
		}
		Element e = pageLayers.get(idx);
		return vsdxParser.getCellValue(e, attribute);
	}
	
	public double getLayerCellNumberValue(int idx, String attribute) {
		String val = getLayerCellValue(idx, attribute);
		// An empty or missing value reads as 0. Text that is not numeric makes parseDouble throw
		// NumberFormatException.
		if (val == null || val.isEmpty()) {
			return 0.0D;
		}
		
		return Double.parseDouble(val);
	}
	
	public String getLayerCellValue(String id, String attribute) {
		assert pageLayers != null;
		assert pageLayersIdx != null;
		assert pageLayers.size() == pageLayersIdx.size();
		
		// The id is the IX string; an unknown id yields "".
		Integer idx = pageLayersIdx.get(id);
		if (idx == null) {
			return "";
		}
		
		return getLayerCellValue(idx.intValue(), attribute);
	}
	
	public double getLayerCellNumberValue(String id, String attribute) {
		assert pageLayers != null;
		assert pageLayersIdx != null;
		assert pageLayers.size() == pageLayersIdx.size();
		
		Integer idx = pageLayersIdx.get(id);
		if (idx == null) {
			return 0.0D;
		}
		
		return getLayerCellNumberValue(idx.intValue(), attribute);
	}
	
	public int countShapes() {
		return shapes == null ? 0 : shapes.size();
	}
	
	public VsdxShapeParser getShape(int idx) {
		if (shapes != null && idx >= 0 && idx < shapes.size()) {
			// Each call builds a new parser for the shape, sharing the same rels map.
			return new VsdxShapeParser(vsdxParser, shapes.get(idx), rels);
		}
		
		return null;
	}
	
	public VsdxMaster getVsdxMaster(Vsdx vsdx) {
		assert vsdx != null;
		
		VsdxMaster vsdxMaster = new VsdxMaster(vsdx);
		vsdxMaster.ID = getMasterAttribute("ID");
		vsdxMaster.Name = getMasterAttribute("Name");
		vsdxMaster.NameU = getMasterAttribute("NameU");
		// The scale fields are set only when the cell exists, so otherwise VsdxMaster keeps its
		// own defaults.
		if (hasPageSheetCell("PageScale")) {
			vsdxMaster.PageScale = getPageSheetCellValue("PageScale");
		}
		if (hasPageSheetCell("DrawingScale")) {
			vsdxMaster.DrawingScale = getPageSheetCellValue("DrawingScale");
		}
		// Only the exact text "1" counts as true; a missing attribute does not.
		vsdxMaster.isHidden = "1".equals(getMasterAttribute("Hidden"));
		vsdxMaster.isPatternFlags = "1".equals(getMasterAttribute("PatternFlags"));
		
		for (int j = 0, cnt = countShapes(); j < cnt; ++j) {
		    VsdxShapeParser shapeParser = getShape(j);
		    if (shapeParser != null) {
		        VsdxShape vsdxShape = new VsdxShape(vsdx, null); // fake shape for master
		        VsdxMasterParser masterParser = shapeParser.getMasterParser();
		        // The shape is parsed with the master flag set before the master's names are
		        // copied onto it.
		        shapeParser.parseShape(vsdxShape, true, masterParser);
		        vsdxMaster.shapes.add(vsdxShape);
		        vsdxShape.vsdxMaster = vsdxMaster;
		        vsdxShape.MasterName = vsdxMaster.Name;
		        vsdxShape.MasterNameU = vsdxMaster.NameU;
		    }
		}
		
		return vsdxMaster;
	}

	
}
