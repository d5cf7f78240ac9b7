package inform.agent.schemes;

import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Схема: упорядоченный список объектов (объекты свойств с отрицательными идентификаторами,
 * страницы, слои, фигуры) и библиотеки примитивов.
 * Двоичная форма (saveAll): тег 1 - флаги вставки примитивов, затем по тегу 2 на каждый объект.
 */
public class Scheme {
    private static final int TAG_PRIM_INS_FLAGS = 1;
    private static final int TAG_OBJECT = 2;

    public int primInsFlags = 0;
    public final List<PrimLibrary> PrimLibraries = new ArrayList<>();
    private final List<SchemeObject> objects = new ArrayList<>();

    /** Объект свойства схемы: идентификатор и тип равны коду свойства (отрицательному). */
    public SchemeObject createPropObject(int propType) {
        return new SchemeObject(propType, propType);
    }

    public void placeLast(SchemeObject object) {
        objects.add(object);
    }

    /**
     * Пишет схему в поток.
     *
     * @param out        поток
     * @param ids        идентификаторы сохраняемых объектов; null - все объекты
     * @param withParams писать параметры объектов
     * @param propsOnly  писать только объекты свойств
     * @param shapesOnly писать только объекты, не являющиеся свойствами
     */
    public void saveAll(OutputStream out, Set<Double> ids, boolean withParams, boolean propsOnly, boolean shapesOnly)
            throws IOException {
        TaggedWriter writer = new TaggedWriter(out);
        writer.putInt32(TAG_PRIM_INS_FLAGS, primInsFlags);
        for (SchemeObject object : objects) {
            boolean isProp = object.getId() < 0;
            if ((propsOnly && !isProp) || (shapesOnly && isProp)) {
                continue;
            }
            if (ids != null && !ids.contains(object.getId())) {
                continue;
            }
            writer.putRaw(TAG_OBJECT, object.asBinary(withParams));
        }
        writer.flush();
    }
}
