package inform.adt.taggedio;

/**
 * Tag codes are single bytes written by TaggedWriter.writeTagHeader. TAG_LONG (0xFF) is written as
 * the escape byte before the real tag in a long header, so it cannot serve as an ordinary tag
 * code. SIGNATURE_SIZE 6 is "tio" (3 bytes), a zero byte, then the major and minor version bytes,
 * as written by putSignature.
 */
public class CoreTags {
    //коды тэгов

    /**
     * Тэг конца файла
     */
    public static final int TAG_EOF = 0x00;

    /**
     * Тэг расширенного содержимого
     */
    public static final int TAG_LONG = 0xFF;

    //дополнительные тэги для работы с файлами
    /**
     * Тэг подписи потока для контейнеров
     */
    public static final int TAG_SIGNATURE = 0xC9;

    /**
     * Тэг именнованного потока данных для контейнеров
     */
    public static final int TAG_STREAM = 0xCA;

    /**
     * Signature TAG for Tagged IO files.
     */
    public static final int TAG_PHENIX_MTD_SIGNATURE = 0x96;

    /**
     * Ссылка на узел дерева в рамках МТД
     */
    public static final int TAG_NODE_REF = 0x97;

    /**
     * Описание модели данных
     */
    public static final int TAG_DATAMODEL = 0x98;

    /**
     * Печатаемые формы и порядок ввода ключевых параметров
     */
    public static final int TAG_INPUT_PARAMETERS = 0x99;

    /**
     * Ссылка на объект и пользователя, для которого у же прочитан ACL
     */
    public static final int TAG_OBJECT_ACL = 0x9A;

    /**
     * Права доступа из МТД ко всем объектам
     */
    public static final int TAG_NODE_BASED_ACL = 0x9B;

    /**
     * Права текущего пользоваеля на данный объект
     */
    public static final int TAG_OBJECT_ACCESS = 0x9C;

    /**
     * Правила контроля ключевых параметров отчета
     */
    public static final int TAG_CONTROL_PARAMETER = 0x9D;

    /**
     * Описание источника данных
     */
    public static final int TAG_DATASOURCE_DEFINITION = 0x9E;

    /**
     * Поле в источнике данных из таблицы/коллекции
     */
    public static final int TAG_DATASOURCE_FIELD_REF = 0x9F;

    /**
     * Константа в МТД
     */
    public static final int TAG_CONST_REF = 0xA0;

    /**
     * Пространство имен полей таблицы
     */
    public static final int TAG_TABLE_FIELD_NAMESPACE = 0xA1;

    /**
     * Пространство имен полей для источника данных
     */
    public static final int TAG_DATASOURCE_FIELD_NAMESPACE = 0xA2;

    /**
     * Ссылка на поле в текущем контексте
     */
    public static final int TAG_FIELD_REF = 0xA3;

    /**
     * Ссылка на модель данных
     */
    public static final int TAG_DATAMODEL_REF =  0xA4;

    /**
     * Дополнительные тэги, ссылаются на расширенные таблицы
     */
    public static final int TAG_EXTENDED_TAGS = 0xA6;

    /**
     * Размер данных сигнатуры в байтах, без заголовка тега
     */
    public static final int SIGNATURE_SIZE = 6;

}
