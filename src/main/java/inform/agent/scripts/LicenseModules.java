package inform.agent.scripts;

import inform.adt.collections.DoubleHash;

import java.util.HashSet;
import java.util.Objects;

/**
 * Хранение лицензируемых функций.
 */
public class LicenseModules implements DoubleHash.Entry {

    /**
     * Value key for one licensed function. Two calls are equal only if both module id and name
     * match.
     */
    public static class Call {
        public final double moduleId;
        public final String functionName;

        public Call(double moduleId, String functionName) {
            this.moduleId = moduleId;
            this.functionName = functionName;
        }

        @Override
        public boolean equals(Object o) {
            // The getClass check means a subclass instance is never equal to a Call.
            if (o == null || getClass() != o.getClass()) return false;
            Call call = (Call) o;
            // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0. This
            // agrees with hashing the boxed Double in hashCode.
            return Double.compare(moduleId, call.moduleId) == 0 && Objects.equals(functionName, call.functionName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(moduleId, functionName);
        }
    }

    /**
     * Конструктор класса.
     * @param tableId ID таблицы.
     * @param moduleId ID модуля.
     * @param functionName Имя лицензируемой функции.
     */
    public LicenseModules(double tableId, double moduleId, String functionName) {
        this.tableId = tableId;
        // Each table starts with the call it was created for, so the set is never empty.
        modules.add(new Call(moduleId, functionName));
    }

    /**
     * Ключ для хэширования.
     * @return Ключ для хэширования.
     */
    @Override
    public double key() {
        // DoubleHash files entries by table id. Calls for the same table are added here, not as
        // new entries.
        return tableId;
    }

    /**
     * Свойство - ID таблицы.
     * @return ID таблицы.
     */
    public double getTableId() {
        return tableId;
    }

    private final double tableId;

    /**
     * Добавление лицензируемого модуля.
     * @param moduleId ID модуля.
     * @param functionName Имя лицензируемой функции.
     */
    public synchronized void addModule(double moduleId, String functionName) {
        modules.add(new Call(moduleId, functionName));
    }

    /**
     * Собрать все лицензируемые функции таблицы.
     * @param modules Множество, в которое добавляются лицензируемые функции.
     */
    public synchronized void getModules(HashSet<Call> modules) {
        modules.addAll(this.modules);
    }

    /**
     * Guarded by this object's lock. Every access after construction is synchronized.
     */
    private final HashSet<Call> modules = new HashSet<>();
}
