package inform.agent.db;

import inform.adt.collections.DoubleSet;

import java.util.Iterator;

/**
 * Запись набора данных: значения полей по их номерам (FieldDescriptor.getIndex()),
 * признаки пустых и измененных значений, состояние записи для сохранения в БД.
 * Числовые значения (числа, даты, ссылки) хранятся как double, остальные - объектами.
 */
public abstract class Row
{
    /** идентификатор (первичный ключ) записи */
    protected double id;

    public double getId()
    {
        return id;
    }

    /** @return значения записи прочитаны из БД (или запись новая) */
    public abstract boolean isRowLoaded();

    public abstract double getNumeric(int index);

    /** @return значение изменилось */
    public abstract boolean setNumeric(int index, double value);

    /** @return размер большого объекта или строки в поле */
    public abstract long getBlobLength(int index);

    public abstract Object getComplex(int index);

    /** @return значение изменилось */
    public abstract boolean setComplex(int index, Object value);

    /** @return значение поля пусто (NULL) */
    public abstract boolean getNullFlag(int index);

    /** Делает значение пустым; @return значение изменилось */
    public abstract boolean setNullFlag(int index);

    /** @return значение поля изменено после чтения/сохранения */
    public abstract boolean getModFlag(int index);

    public abstract TableDescriptor getTableDescriptor();

    /** Помечает запись к удалению */
    public abstract void markDelete();

    public abstract boolean isMarkDelete();

    /** @return при сохранении запись нужно удалить из БД (помечена к удалению и уже есть в БД) */
    public abstract boolean isToBeDeleted();

    /** @return записи еще нет в БД */
    public abstract boolean isNew();

    /** @return у записи есть несохраненные изменения */
    public abstract boolean isModified();

    /** @return поля с измененными значениями */
    public abstract Iterator<FieldDescriptor> getChangedFieldsIterator();

    /** @return множество идентификаторов измененных полей совпадает с changedFields */
    public abstract boolean isChangedFieldsEquals(DoubleSet changedFields);

    /** Запись сохранена в БД: изменения зафиксированы */
    public abstract void saved();

    /** Переносит запись в другой набор данных */
    public abstract void internalTransferTo(Rowset rowset);

    /** Повторно использует запись для описателя таблицы: значения сбрасываются */
    public abstract void reuse(TableDescriptor tableDescriptor);
}
