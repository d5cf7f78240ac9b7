package inform.agent.schemes.converters.vsdx;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Фигура Visio: атрибуты элемента Shape, значения ячеек (свои и унаследованные от фигуры мастера),
 * разделы (Geometry, Character, ...) в виде строк ячеек, текст, внедрённые данные и вложенные фигуры.
 */
public class VsdxShape {
	public final Vsdx vsdx;
	/** Группа, в которую входит фигура, или null. */
	public final VsdxShape parent;
	public VsdxMaster vsdxMaster;
	public String MasterName;
	public String MasterNameU;
	public String ID;
	public String Name;
	public String NameU;
	public String Type;
	/** Фигура мастера, а не листа. */
	public boolean isMasterShape;
	/** Значения ячеек (атрибут V) по именам (атрибут N). */
	public final Map<String, String> cells = new LinkedHashMap<>();
	/** Разделы по именам: строки раздела, у каждой - значения ячеек по именам. */
	public final Map<String, List<Map<String, String>>> sections = new LinkedHashMap<>();
	public String Text;
	/** Тип внедрённых данных (ForeignType: Bitmap, EnhMetaFile, ...) или null. */
	public String ForeignType;
	/** Внедрённые данные (картинка) или null. */
	public byte[] ForeignData;
	public final List<VsdxShape> shapes = new ArrayList<>();

	public VsdxShape(Vsdx vsdx, VsdxShape parent) {
		this.vsdx = vsdx;
		this.parent = parent;
	}
}
