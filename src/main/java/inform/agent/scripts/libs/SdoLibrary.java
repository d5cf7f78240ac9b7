package inform.agent.scripts.libs;

import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.sql.Array;
import java.sql.SQLException;
import java.sql.Struct;

/**
 * Геометрия (Oracle SDO_GEOMETRY) в скриптах: объект драйвера, полученный из выходного параметра,
 * оборачивается в GeoObject; он же передаётся обратно во входной параметр.
 */
public class SdoLibrary {

    /** GeoObject для объекта геометрии драйвера; null - для null. */
    public static Object createGeometryObject(Object geometry) throws SQLException, IOException {
        return geometry == null ? null : new GeoObject(geometry);
    }

    /**
     * Геометрия для скрипта. Для SDO_GEOMETRY (java.sql.Struct) доступны её атрибуты:
     * gtype, srid, elemInfo и ordinates.
     */
    public static class GeoObject extends SmartScriptableObject {
        private final Object geometry;

        GeoObject(Object geometry) {
            this.geometry = geometry;
        }

        @Override
        public String getClassName() {
            return "GeoObject";
        }

        /** Объект драйвера для параметра запроса. */
        public Object toGeometry() throws SQLException, IOException {
            return geometry;
        }

        private Object attribute(int index) throws SQLException {
            if (!(geometry instanceof Struct))
                return null;
            Object[] attributes = ((Struct) geometry).getAttributes();
            return index < attributes.length ? attributes[index] : null;
        }

        private static double[] numbers(Object value) throws SQLException {
            if (!(value instanceof Array))
                return null;
            Object[] items = (Object[]) ((Array) value).getArray();
            double[] result = new double[items.length];
            for (int i = 0; i < items.length; i++)
                result[i] = items[i] == null ? 0 : ((Number) items[i]).doubleValue();
            return result;
        }

        @PropertyTag
        public double getGtype() throws SQLException {
            Object value = attribute(0);
            return value == null ? 0 : ((Number) value).doubleValue();
        }

        @PropertyTag
        public double getSrid() throws SQLException {
            Object value = attribute(1);
            return value == null ? 0 : ((Number) value).doubleValue();
        }

        @PropertyTag
        public double[] getElemInfo() throws SQLException {
            return numbers(attribute(3));
        }

        @PropertyTag
        public double[] getOrdinates() throws SQLException {
            return numbers(attribute(4));
        }
    }
}
