package inform.agent.db;

import inform.adt.InformException;
import inform.adt.Memory;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.agent.ServerSideHost;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.types.DataType;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.TableDirectoryDependencis;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.TableNode;
import inform.agent.mtd.obj.DslRuntime;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Описатель таблицы: где она лежит (БД, имя), ее поля и индексы.
 * <p>
 * Содержимое узла таблицы (тип 12) - теговый поток:
 * <pre>
 *  1  double  идентификатор узла подключения к БД (нет или 0 - БД метаданных 2.0)
 *  2  string  имя таблицы в БД
 *  3  int     вид таблицы: 0 - таблица, 1 - представление (view), 2 - виртуальная (в БД ее нет)
 *  4  bool    проверять ссылочную целостность при удалении записей
 *  5  bool    периодическое хранение (значения на дату актуальности)
 *  10 пусто   поле; за ним тег 0xCA с вложенным потоком поля (теги - в FieldDescriptor)
 *  11 пусто   индекс; за ним тег 0xCA с вложенным потоком индекса (теги - в IndexDescriptor)
 * </pre>
 * Системные таблицы БД метаданных описаны в коде (getSystemMtd*()).
 */
public class TableDescriptor
{
    public enum Kind
    {
        TABLE, VIEW, VIRTUAL
    }

    private static final int TAG_DATABASE = 1;
    private static final int TAG_RAW_NAME = 2;
    private static final int TAG_KIND = 3;
    private static final int TAG_CHECK_REFERRING_INTEGRITY = 4;
    private static final int TAG_PERIODIC_STORAGE = 5;
    private static final int TAG_FIELD = 10;
    private static final int TAG_INDEX = 11;

    private final double nodeId;
    private String name;
    private double dbId = DatabaseDescriptor.METADATA_DB;
    private String rawName;
    private Kind kind = Kind.TABLE;
    private boolean checkReferringIntegrity;
    private boolean periodicStorage;
    private final List<FieldDescriptor> fields = new ArrayList<>();
    private final List<IndexDescriptor> indices = new ArrayList<>();
    private FieldDescriptor recordIdField;

    /**
     * Описатель таблицы по содержимому ее узла.
     *
     * @param id      - идентификатор узла таблицы
     * @param name    - имя узла
     * @param content - теговое содержимое узла
     * @param dsl     - текстовое (DSL) представление содержимого; описатель строится по теговому,
     *                  а у узла с текстовым содержимым - по теговому, скомпилированному из DSL
     */
    public TableDescriptor(double id, String name, byte[] content, String dsl)
    {
        this.nodeId = id;
        this.name = name;
        if (Memory.isVoid(content) && !Strings.isVoid(dsl))
        {
            try
            {
                content = DslRuntime.getContent(null, id, 12, name, dsl);
            }
            catch (Exception e)
            {
                throw InformException.wrap(e, "Ошибка чтения описания таблицы " + name);
            }
        }
        load(content);
    }

    /**
     * @param id   - идентификатор узла таблицы
     * @param load - прочитать описание из узла; иначе описатель знает только идентификатор
     */
    public TableDescriptor(double id, boolean load)
    {
        this.nodeId = id;
        if (load)
        {
            this.name = MtdEngine.getValidNode(id).getName();
            load(MtdEngine.getNodeContent(id));
        }
    }

    /**
     * Системная таблица БД метаданных.
     */
    private TableDescriptor(String rawName)
    {
        this.nodeId = 0.0;
        this.name = rawName;
        this.rawName = rawName;
    }

    private void load(byte[] content)
    {
        if (content == null)
            return;
        try
        {
            TaggedReader in = new TaggedReader(content);
            List<TaggedReader> indexStreams = new ArrayList<>();
            while (in.next())
                switch (in.getCurrentTag())
                {
                    case TAG_DATABASE:
                        double db = in.getDouble();
                        dbId = db == 0.0 ? DatabaseDescriptor.METADATA_DB : db;
                        break;
                    case TAG_RAW_NAME: rawName = in.getString(); break;
                    case TAG_KIND: kind = Kind.values()[in.getInt()]; break;
                    case TAG_CHECK_REFERRING_INTEGRITY: checkReferringIntegrity = in.getBoolean(); break;
                    case TAG_PERIODIC_STORAGE: periodicStorage = in.getBoolean(); break;
                    case TAG_FIELD:
                        addField(new FieldDescriptor(fields.size(), in.getSubStreamReader()));
                        break;
                    case TAG_INDEX:
                        indexStreams.add(in.getSubStreamReader());
                        break;
                }
            // индексы ссылаются на поля, поэтому читаются после них
            for (TaggedReader s : indexStreams)
                indices.add(new IndexDescriptor(this, s));
        }
        catch (IOException e)
        {
            throw InformException.wrap(e, "Ошибка чтения описания таблицы " + this);
        }
    }

    private void addField(FieldDescriptor f)
    {
        fields.add(f);
        if (f.isPrimaryKey() && recordIdField == null)
            recordIdField = f;
    }

    /**
     * @return описатель таблицы узла id
     * @throws InformException - узла нет или это не таблица
     */
    public static TableDescriptor get(double id)
    {
        Node node = MtdEngine.getValidNode(id);
        if (!(node instanceof TableNode))
            throw new InformException("Узел [" + (long)id + "] не является таблицей");
        return ((TableNode)node).getDescriptor();
    }

    /**
     * @return описатель таблицы узла id или null, если такой таблицы нет
     */
    public static TableDescriptor getIfExists(double id)
    {
        Node node = MtdEngine.getNode(id);
        return node instanceof TableNode ? ((TableNode)node).getDescriptor() : null;
    }

    public double getNodeId()
    {
        return nodeId;
    }

    /**
     * @return идентификатор узла подключения к БД, в которой лежит таблица
     */
    public double getDbId()
    {
        return dbId;
    }

    public DatabaseDescriptor getDatabaseDescriptor()
    {
        return DatabaseDescriptor.getDatabase(dbId);
    }

    /**
     * @return имя таблицы в БД (без схемы)
     */
    public String getRawName()
    {
        return rawName;
    }

    public Kind getKind()
    {
        return kind;
    }

    public FieldDescriptor[] getFields()
    {
        return fields.toArray(new FieldDescriptor[0]);
    }

    public List<IndexDescriptor> getIndices()
    {
        return indices;
    }

    /**
     * @return поле с идентификатором id или null
     */
    public FieldDescriptor getFieldDescriptor(int id)
    {
        for (FieldDescriptor f : fields)
            if (f.getId() == id)
                return f;
        return null;
    }

    /**
     * @return поле с идентификатором id, имеющее колонку в БД (не виртуальное), или null
     */
    public FieldDescriptor getExistingFieldDescriptor(int id)
    {
        FieldDescriptor f = getFieldDescriptor(id);
        return f == null || f.isVirtual() ? null : f;
    }

    /**
     * @return поле первичного ключа (идентификатор записи) или null
     */
    public FieldDescriptor getRecordIdField()
    {
        return recordIdField;
    }

    /**
     * @return идентификаторы таблиц, поля-ссылки которых указывают на эту таблицу
     */
    public double[] getReferences(ServerSideHost ssHost) throws SQLException, IOException
    {
        return TableDirectoryDependencis.getReferencesToTable(nodeId, ssHost);
    }

    public boolean isCheckReferringIntegrity()
    {
        return checkReferringIntegrity;
    }

    /**
     * @return с данными таблицы можно работать (она есть в БД: таблица или представление)
     */
    public boolean isOperableTable()
    {
        return kind != Kind.VIRTUAL;
    }

    /**
     * @return таблица физически создается в БД (не представление и не виртуальная)
     */
    public boolean isRealTable()
    {
        return kind == Kind.TABLE;
    }

    public boolean isHasPeriodicStorage()
    {
        return periodicStorage;
    }

    @Override
    public String toString()
    {
        return (name == null ? "" : name) + "[id:" + (long)nodeId + (rawName == null ? "" : ", " + rawName) + "]";
    }

    // ---------- системные таблицы БД метаданных ----------

    private static final int STR_NAME = 255;

    private FieldDescriptor field(String rawName, DataType type, int size, boolean nullable)
    {
        FieldDescriptor f = new FieldDescriptor(fields.size() + 1, fields.size(), rawName, type, size, nullable,
            type == DataType.PRIMARY_KEY);
        addField(f);
        return f;
    }

    private TableDescriptor pk()
    {
        field("ID", DataType.PRIMARY_KEY, 0, false);
        return this;
    }

    private TableDescriptor dbl(String rawName)
    {
        field(rawName, DataType.FLOAT, 0, true);
        return this;
    }

    private TableDescriptor integer(String rawName)
    {
        field(rawName, DataType.INTEGER, 0, true);
        return this;
    }

    private TableDescriptor str(String rawName, int size)
    {
        field(rawName, DataType.STRING, size, true);
        return this;
    }

    private TableDescriptor time(String rawName)
    {
        field(rawName, DataType.DATE_TIME, 0, true);
        return this;
    }

    private TableDescriptor bool(String rawName)
    {
        field(rawName, DataType.BOOLEAN, 0, true);
        return this;
    }

    private TableDescriptor blob(String rawName, FieldDescriptor.BlobRawType brt)
    {
        field(rawName, DataType.BLOB, 0, true).setBlobRawType(brt);
        return this;
    }

    private TableDescriptor notNull(String rawName)
    {
        for (FieldDescriptor f : fields)
            if (f.getRawName().equals(rawName))
                f.setNotNull();
        return this;
    }

    private TableDescriptor index(String suffix, boolean unique, String... columns)
    {
        List<FieldDescriptor> list = new ArrayList<>();
        for (String c : columns)
            for (FieldDescriptor f : fields)
                if (f.getRawName().equals(c))
                    list.add(f);
        indices.add(new IndexDescriptor(rawName + "_" + suffix, list, unique));
        return this;
    }

    /** колонки узла дерева метаданных после ID (общие для MTD_TREE и MTD_TREE_LOG) */
    private TableDescriptor nodeColumns()
    {
        return dbl("PARENT_ID").integer("NODE_TYPE").str("NODE_NAME", STR_NAME).str("IDENT_NAME", STR_NAME)
            .str("NODE_DESCRIPTION", 2000).dbl("OWNER_ID").integer("ORDER_NO").time("CREATION_TIME")
            .time("MOD_ATTRS_TIME").time("MOD_CONTENT_TIME").blob("ATTRS_B64", FieldDescriptor.BlobRawType.TEXT)
            .dbl("MOD_USER_ID").dbl("REPL_ID").dbl("REPL_NODE_ID")
            .blob("RAW_CONTENT", FieldDescriptor.BlobRawType.BINARY).blob("DSL_CONTENT", FieldDescriptor.BlobRawType.TEXT);
    }

    private static final TableDescriptor MTD_TREE = new TableDescriptor("MTD_TREE").pk().nodeColumns()
        .notNull("PARENT_ID").notNull("NODE_TYPE")
        .index("PARENT", false, "PARENT_ID").index("TYPE", false, "NODE_TYPE")
        .index("MTIME", false, "MOD_ATTRS_TIME", "MOD_CONTENT_TIME");

    private static final TableDescriptor MTD_TREE_LOG = new TableDescriptor("MTD_TREE_LOG").pk()
        .integer("OP_CODE").time("OP_TIME").dbl("USER_ID").dbl("SESSION_ID").dbl("NODE_ID").nodeColumns()
        .str("ENTRY_COMMENT", 512).notNull("OP_CODE").notNull("NODE_ID")
        .index("NODE", false, "NODE_ID");

    private static final TableDescriptor MTD_CONF = new TableDescriptor("MTD_CONF").pk()
        .dbl("CONF_USER").dbl("NODE_ID").integer("CONF_TYPE").blob("CONF_CONTENT", FieldDescriptor.BlobRawType.BINARY)
        .index("KEY", false, "CONF_USER", "NODE_ID", "CONF_TYPE");

    private static final TableDescriptor MTD_CONF_NODES = new TableDescriptor("MTD_CONF_NODES").pk()
        .dbl("PARENT_ID").str("NODE_NAME", STR_NAME)
        .index("NAME", true, "PARENT_ID", "NODE_NAME");

    private static final TableDescriptor MTD_AGENTS = new TableDescriptor("MTD_AGENTS").pk()
        .time("ACTIVITY_TIME");

    private static final TableDescriptor MTD_LOCKS = new TableDescriptor("MTD_LOCKS").pk()
        .dbl("NODE_ID").dbl("USER_ID").dbl("SESSION_ID").dbl("APP_ID").time("LOCK_TIME")
        .index("NODE", false, "NODE_ID");

    private static final TableDescriptor MTD_TICKETS = new TableDescriptor("MTD_TICKETS").pk()
        .str("IP_ADDRESS", 64).integer("OP_CODE").dbl("NODE_ID").dbl("USER_ID").dbl("SESSION_ID")
        .str("KEY_VALUE", 64).time("CREATION_TIME")
        .index("KEY", false, "NODE_ID", "KEY_VALUE");

    private static final TableDescriptor MTD_PERSISTENT_SESSIONS = new TableDescriptor("MTD_PERSISTENT_SESSIONS").pk()
        .dbl("USER_ID").blob("HASH1", FieldDescriptor.BlobRawType.BINARY).time("CREATION_TIME")
        .time("LAST_LOGIN_TIME").str("LAST_USER_AGENT", 512);

    private static final TableDescriptor MTD_ASSEMBLY_STATE = new TableDescriptor("MTD_ASSEMBLY_STATE").pk()
        .str("ASSEMBLY_NAME", STR_NAME).str("ASSEMBLY_VERSION", 64).time("ENABLED_AT").time("APPLIED_AT")
        .time("VERIFIED_AT").bool("APPLIED").bool("VERIFIED").notNull("ASSEMBLY_NAME").notNull("ASSEMBLY_VERSION")
        .index("KEY", true, "ASSEMBLY_NAME", "ASSEMBLY_VERSION");

    /** дерево узлов метаданных */
    public static TableDescriptor getSystemMtdTree()
    {
        return MTD_TREE;
    }

    /** история изменений узлов (создается в схеме журнала) */
    public static TableDescriptor getSystemMtdTreeLog()
    {
        return MTD_TREE_LOG;
    }

    /** пользовательские конфигурации узлов */
    public static TableDescriptor getSystemMtdConf()
    {
        return MTD_CONF;
    }

    /** узлы конфигураций (тип 16) */
    public static TableDescriptor getSystemMtdConfNodes()
    {
        return MTD_CONF_NODES;
    }

    /** работающие экземпляры сервера */
    public static TableDescriptor getSystemMtdAgents()
    {
        return MTD_AGENTS;
    }

    /** блокировки узлов */
    public static TableDescriptor getSystemMtdLocks()
    {
        return MTD_LOCKS;
    }

    /** билеты на открытие узлов */
    public static TableDescriptor getSystemMtdTickets()
    {
        return MTD_TICKETS;
    }

    /** постоянные сессии пользователей */
    public static TableDescriptor getSystemMtdPersistentSessions()
    {
        return MTD_PERSISTENT_SESSIONS;
    }

    /** состояние сборок */
    public static TableDescriptor getSystemMtdAssemblyState()
    {
        return MTD_ASSEMBLY_STATE;
    }
}
