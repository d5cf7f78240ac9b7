/*
 * An integer property that is printed and read from a script by name, with titles as an optional
 * comment. Each constructor ends in the seven-argument one. mapValue and stringToValue translate
 * in the two directions through the same name list and the optional value list. A value without a
 * name is printed as a plain integer.
 */
package inform.agent.mtd.obj;

import inform.adt.InformException;
import inform.agent.db.types.ValueCaster;

/*
 * Integer property whose values have names (the DSL form) and optionally titles.
 * Without a values array the value of a name is its index.
 */
public class DPropertyEnum extends DPropertyInt {

    public DPropertyEnum(DProperty object, String name, int propOptions, String[] mapNames) {
        this(object, name, propOptions, 0, null, mapNames, null);
    }

    public DPropertyEnum(DProperty object, String name, int propOptions, int defaultValue, String[] mapNames) {
        this(object, name, propOptions, defaultValue, null, mapNames, null);
    }

    public DPropertyEnum(DProperty object, String name, int propOptions, int[] mapValues, String[] mapNames) {
        this(object, name, propOptions, 0, mapValues, mapNames, null);
    }

    public DPropertyEnum(DProperty object, String name, int propOptions, int defaultValue, int[] mapValues, String[] mapNames) {
        this(object, name, propOptions, defaultValue, mapValues, mapNames, null);
    }

    public DPropertyEnum(DProperty object, String name, int propOptions, int defaultValue, int[] mapValues,
            String[] mapNames, String[] mapTitles) {
        super(object, name, propOptions, defaultValue);
        this.mapValues = mapValues;
        this.mapNames = mapNames;
        this.mapTitles = mapTitles;
    }

    /*
     * The entry of names (or titles) at the position of value in values, null when value is not there.
     */
    public static String mapValue(int value, int[] values, String[] names) {
        // Matching is bounded by the length of names, so values beyond the end of the names are
        // never found. With no values, three names and a value of 2, the result is names[2], while
        // a value of 5 gives null.
        int index = indexOf(value, values, names.length);
        return index < 0 ? null : names[index];
    }

    public String mapValue(int value) {
        return mapValue(value, mapValues, mapNames);
    }

    /**
     * Clearing the values and titles makes each name's position its value.
     */
    public void setMaps(String[] mapNames) {
        this.mapNames = mapNames;
        this.mapValues = null;
        this.mapTitles = null;
    }

    public void setValue(String value) {
        this.value = stringToValue(value);
    }

    /*
     * The value of a name; a number written as text (decimal or 0x hex) is taken as is.
     */
    public int stringToValue(String name) {
        // With names ["a", "b"] and values [10, 20], "b" gives 20, or 1 when there are no values.
        // "0x1F" gives 31, and "c" throws. Names are tried before decoding.
        for (int i = 0; i < mapNames.length; ++i)
            if (name.equals(mapNames[i]))
                return mapValues != null ? mapValues[i] : i;
        try {
            return Integer.decode(name);
        } catch (NumberFormatException e) {
            throw new InformException("Недопустимое значение \"" + name + "\" свойства " + this.name);
        }
    }

    @Override
    public void loadScriptValue(Object obj) {
        // Strings go through the names; any other object is cast to an integer.
        if (obj instanceof CharSequence)
            setValue(obj.toString());
        else
            value = ValueCaster.toInt(obj);
    }

    @Override
    public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma) {
        String v = mapValue(value);
        // A value with no name falls back to integer printing.
        if (v == null)
            return super.storeTextContent(textOptions, out, level, needComma);
        addComma(addComment(textContentAddString(addName(textOptions, addTextShiftLn(textOptions, out, level),
                name, COLON), v), getComment()), needComma);
        return 1;
    }

    @Override
    public int storeSpec(int textOptions, StringBuilder out, int level, boolean needComma) {
        addComma(textContentAddPropName(textOptions, out, level, this.name, "enum"), needComma);
        return 1;
    }

    // the title of the value, when the titles are known
    @Override
    protected String getComment() {
        return mapTitles == null ? null : mapValue(value, mapValues, mapTitles);
    }

    private static int indexOf(int value, int[] values, int count) {
        // Without a values array, the value itself is the index when it lies in 0 to count-1.
        if (values == null)
            return value >= 0 && value < count ? value : -1;
        // If a value appears twice, the first position wins.
        for (int i = 0; i < values.length && i < count; ++i)
            if (values[i] == value)
                return i;
        return -1;
    }

    protected String[] mapNames;
    protected int[] mapValues;
    protected String[] mapTitles;
}
