package inform.agent.db.schema;

import inform.agent.db.FieldDescriptor;
import inform.agent.db.types.DataType;

/**
 * Колонка таблицы, прочитанная из БД.
 */
public class DbColumn
{
    protected final DbColumnable owner;
    protected final String name;
    protected final DataType type;
    protected final FieldDescriptor.BlobRawType blobRawType;
    protected final int size;
    protected final boolean nullable;
    protected String defValue;
    protected String foreignKeyName;
    protected String foreignKeyTable;

    /**
     * @param owner       - таблица колонки
     * @param name        - имя колонки в БД
     * @param type        - тип, к которому приводится тип колонки (NONE - неизвестный)
     * @param blobRawType - вид большого объекта для типа BLOB
     * @param size        - длина строковой колонки
     * @param nullable    - колонка допускает NULL
     */
    public DbColumn(DbColumnable owner, String name, DataType type, FieldDescriptor.BlobRawType blobRawType, int size, boolean nullable)
    {
        this.owner = owner;
        this.name = name;
        this.type = type;
        this.blobRawType = blobRawType;
        this.size = size;
        this.nullable = nullable;
    }

    public String name()
    {
        return name;
    }

    public DataType getType()
    {
        return type;
    }

    public boolean isNullable()
    {
        return nullable;
    }

    /** @param defValue - выражение значения по умолчанию из БД */
    public void setDefValue(String defValue)
    {
        this.defValue = defValue;
    }

    /**
     * @param constraintName - имя ограничения внешнего ключа на колонке
     * @param refTable       - таблица, на которую ссылается ключ
     */
    public void setForeignKey(String constraintName, String refTable)
    {
        this.foreignKeyName = constraintName;
        this.foreignKeyTable = refTable;
    }

    /** @return имя ограничения внешнего ключа или null */
    public String getForeignKeyName()
    {
        return foreignKeyName;
    }

    @Override
    public String toString()
    {
        return owner.name() + "." + name + " " + type + (nullable ? "" : " not null")
            + (defValue == null ? "" : " default " + defValue)
            + (foreignKeyTable == null ? "" : " -> " + foreignKeyTable);
    }
}
