package inform.agent.db;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.agent.db.types.DataType;

import java.io.IOException;

/**
 * Описатель поля таблицы: идентификатор, имена, тип и свойства колонки в БД.
 * Читается из вложенного потока поля содержимого узла таблицы (см. TableDescriptor).
 */
public class FieldDescriptor
{
    /**
     * Способ хранения большого объекта в БД.
     */
    public enum BlobRawType
    {
        BINARY, TEXT
    }

    // теги вложенного потока поля
    static final int TAG_ID = 1;
    static final int TAG_IDENT = 2;
    static final int TAG_CAPTION = 3;
    static final int TAG_RAW_NAME = 4;
    static final int TAG_TYPE = 5;
    static final int TAG_SIZE = 6;
    static final int TAG_REFERENCE = 7;
    static final int TAG_VIRTUAL = 8;
    static final int TAG_DONT_CHECK_REFS = 9;
    static final int TAG_NOT_NULL = 10;
    static final int TAG_FORMAT = 11;
    static final int TAG_BLOB_TEXT = 12;
    static final int TAG_BLOB_SIZE_FIELDS = 13;
    static final int TAG_PRIMARY_KEY = 14;

    private int id;
    private int index;
    private String ident;
    private String caption;
    private String rawName;
    private DataType type = DataType.NONE;
    private int size;
    private Double referenceId;
    private boolean virtual;
    private boolean dontCheckRefs;
    private boolean nullable = true;
    private String format;
    private BlobRawType blobRawType = BlobRawType.BINARY;
    private int[] blobSizeFields;
    private boolean primaryKey;

    /**
     * Поле, заданное в коде (системные таблицы).
     */
    FieldDescriptor(int id, int index, String rawName, DataType type, int size, boolean nullable, boolean primaryKey)
    {
        this.id = id;
        this.index = index;
        this.ident = rawName;
        this.caption = rawName;
        this.rawName = rawName;
        this.type = type;
        this.size = size;
        this.nullable = nullable;
        this.primaryKey = primaryKey;
    }

    /**
     * Поле из вложенного потока содержимого узла таблицы.
     */
    FieldDescriptor(int index, TaggedReader in) throws IOException
    {
        this.index = index;
        while (in.next())
            switch (in.getCurrentTag())
            {
                case TAG_ID: id = in.getInt(); break;
                case TAG_IDENT: ident = in.getString(); break;
                case TAG_CAPTION: caption = in.getString(); break;
                case TAG_RAW_NAME: rawName = in.getString(); break;
                case TAG_TYPE: type = DataType.getDataTypeById(in.getInt()); break;
                case TAG_SIZE: size = in.getInt(); break;
                case TAG_REFERENCE: referenceId = in.getDouble(); break;
                case TAG_VIRTUAL: virtual = in.getBoolean(); break;
                case TAG_DONT_CHECK_REFS: dontCheckRefs = in.getBoolean(); break;
                case TAG_NOT_NULL: nullable = !in.getBoolean(); break;
                case TAG_FORMAT: format = in.getString(); break;
                case TAG_BLOB_TEXT: blobRawType = in.getBoolean() ? BlobRawType.TEXT : BlobRawType.BINARY; break;
                case TAG_BLOB_SIZE_FIELDS: blobSizeFields = LittleEndian.toIntArray(in.getRaw()); break;
                case TAG_PRIMARY_KEY: primaryKey = in.getBoolean(); break;
            }
        if (ident == null)
            ident = rawName;
        if (caption == null)
            caption = ident;
        if (rawName == null)
            rawName = ident;
        if (type == DataType.PRIMARY_KEY)
            primaryKey = true;
        if (primaryKey)
            nullable = false;
    }

    public int getId()
    {
        return id;
    }

    /**
     * @return номер поля в записи (позиция среди полей таблицы)
     */
    public int getIndex()
    {
        return index;
    }

    /**
     * @return идентификатор поля для скриптов
     */
    public String getIdent()
    {
        return ident;
    }

    public String getCaption()
    {
        return caption;
    }

    /**
     * @return имя колонки в БД
     */
    public String getRawName()
    {
        return rawName;
    }

    public DataType getType()
    {
        return type;
    }

    /**
     * @return размер строкового поля (0 - не ограничен)
     */
    public int getSize()
    {
        return size;
    }

    /**
     * @return идентификатор таблицы-справочника для поля-ссылки, иначе null
     */
    public Double getReferenceId()
    {
        return referenceId;
    }

    /**
     * @return поле вычисляемое, колонки в БД нет
     */
    public boolean isVirtual()
    {
        return virtual;
    }

    /**
     * @return не проверять ссылочную целостность по этому полю
     */
    public boolean isDontCheckRefs()
    {
        return dontCheckRefs;
    }

    public boolean isNullable()
    {
        return nullable;
    }

    public boolean isPrimaryKey()
    {
        return primaryKey;
    }

    /**
     * @return формат отображения значения
     */
    public String getFormat()
    {
        return format;
    }

    public BlobRawType getBlobRawType()
    {
        return blobRawType;
    }

    void setBlobRawType(BlobRawType blobRawType)
    {
        this.blobRawType = blobRawType;
    }

    void setNotNull()
    {
        nullable = false;
    }

    /**
     * @return у поля есть поля, в которые пишется размер большого объекта
     */
    public boolean hasBlobSizeFields()
    {
        return blobSizeFields != null && blobSizeFields.length != 0;
    }

    /**
     * @return идентификаторы полей, в которые пишется размер большого объекта
     */
    public int[] getBlobSizeFields()
    {
        return blobSizeFields;
    }

    /**
     * @return значение поля хранится в записи как число (иначе - как объект)
     */
    public boolean isNumeric()
    {
        return isNumeric(type);
    }

    static boolean isNumeric(DataType type)
    {
        switch (type)
        {
            case FLOAT:
            case INTEGER:
            case BOOLEAN:
            case INTERVAL:
            case DATE_TIME:
            case DIRECTORY:
            case METATREE_NODE:
            case PRIMARY_KEY:
            case BIG_NUMBER:
                return true;
            default:
                return false;
        }
    }

    @Override
    public String toString()
    {
        return caption + "[" + rawName + "]";
    }
}
