/*
 * Makes the database table match a TableDescriptor, with every DDL statement built as text and
 * sent through execute, which logs it and then runs it. upcreateTable and updateTable both go
 * through restructure. restructure first creates the table or adds, renames and optionally drops
 * columns, and only then calls restructureIndices, so that the new indices can refer to columns
 * that already exist. The DbTable from the scheme holds column and index metadata that is marked
 * stale after column changes. tryDropAllIndices and the Progress reporter are separate entry
 * points for long rebuilds.
 */
package inform.agent.db.schema;

import inform.adt.InformException;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.IndexDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseType;
import inform.agent.db.connect.Statement;
import inform.agent.db.types.DataType;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

/**
 * Приведение структуры таблицы в БД к ее описателю: создание таблицы, добавление
 * и переименование колонок, перестройка индексов. Типы существующих колонок не меняются
 * (данные не трогаются): расхождение только пишется в журнал.
 */
public class Restructure
{
    /**
     * Журнал изменений структуры.
     */
    public static class RealLogger
    {
        public void log(TableDescriptor context, String line)
        {
            // The descriptor is printed with its toString, so each logged statement names the
            // table it belongs to.
            Core.logger.info("DDL {}: {}", context, line);
        }
    }

    /** журнал DDL в лог сервера */
    public static final RealLogger DDL_LOGGER = new RealLogger();

    /**
     * Стратегия перестройки индексов.
     */
    public enum Strategy
    {
        /** изменить только индексы, не совпадающие с описателем */
        UPDATE,
        /** пересоздать все индексы описателя */
        RECREATE
    }

    /**
     * Ход длительной перестройки.
     */
    public interface Progress
    {
        /** очередной шаг; здесь же работа может быть отменена */
        void step(String text);

        /**
         * Ход работы сообщается хосту как состояние запроса.
         */
        class FromSSHost implements Progress
        {
            private final ServerSideHost ssHost;

            public FromSSHost(ServerSideHost ssHost)
            {
                this.ssHost = ssHost;
            }

            @Override
            public void step(String text)
            {
                // idle() is called before the text is reported on each step; an IOException from
                // reporting is rethrown unchecked through InformException.wrap, because step
                // declares no checked exceptions.
                ssHost.idle();
                try
                {
                    ssHost.putRequestStateText(text);
                }
                catch (IOException e)
                {
                    throw InformException.wrap(e);
                }
            }
        }
    }

    /**
     * @return таблица описателя есть в схеме
     */
    public static boolean isTableExists(SSContext ssContext, DbScheme scheme, TableDescriptor table) throws SQLException
    {
        // The lookup uses the raw (database) name of the table, not its display name.
        return scheme.getTable(ssContext, table.getRawName()) != null;
    }

    /**
     * Создает таблицу, если ее нет, иначе добавляет недостающие колонки; затем приводит индексы.
     *
     * @param dropObsoleteColumns - удалять колонки, которых нет в описателе
     */
    public static void upcreateTable(SSContext ssContext, DbScheme scheme, Statement statement, TableDescriptor table,
                                     RealLogger logger, boolean dropObsoleteColumns) throws SQLException
    {
        // Passing null as the old descriptor means no column is renamed; missing columns are
        // simply added.
        restructure(ssContext, scheme, statement, null, table, logger, Strategy.UPDATE, dropObsoleteColumns);
    }

    /**
     * Приводит таблицу к описателю newTable. Поле, которое в oldTable имело другое имя колонки,
     * переименовывается.
     */
    public static void updateTable(SSContext ssContext, DbScheme scheme, Statement statement, TableDescriptor oldTable,
                                   TableDescriptor newTable, RealLogger logger, Strategy strategy) throws SQLException
    {
        // Columns not present in the new descriptor are never dropped here.
        restructure(ssContext, scheme, statement, oldTable, newTable, logger, strategy, false);
    }

    private static void restructure(SSContext ssContext, DbScheme scheme, Statement statement, TableDescriptor oldTable,
                                    TableDescriptor table, RealLogger logger, Strategy strategy, boolean dropObsoleteColumns)
        throws SQLException
    {
        // Descriptors that are not real tables get no DDL at all.
        if (!table.isRealTable())
            return;
        DbTable dbTable = scheme.getTable(ssContext, table.getRawName());
        if (dbTable == null)
        {
            createTable(ssContext, scheme, statement, table, logger);
            // The table is read again after creation so the index step gets fresh metadata; if it
            // is still not found, restructureIndices looks it up once more and throws
            // SQLException.
            dbTable = scheme.getTable(ssContext, table.getRawName());
        }
        else
            updateColumns(ssContext, scheme, statement, dbTable, oldTable, table, logger, dropObsoleteColumns);
        restructureIndices(ssContext, scheme, statement, oldTable, table, logger, strategy, dbTable, null);
    }

    private static void createTable(SSContext ssContext, DbScheme scheme, Statement statement, TableDescriptor table,
                                    RealLogger logger) throws SQLException
    {
        // For a record-id field ID and a nullable field NAME this yields "CREATE TABLE <full name>
        // (ID <type> NOT NULL, NAME <type>, PRIMARY KEY (ID))"; the SQL types come from ct2sql.
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(scheme.fullName(table.getRawName())).append(" (");
        String comma = "";
        // Virtual fields have no column, so they are skipped and do not move the comma.
        for (FieldDescriptor f : table.getFields())
            if (!f.isVirtual())
            {
                sql.append(comma).append(columnSql(scheme, table, f));
                comma = ", ";
            }
        FieldDescriptor rid = table.getRecordIdField();
        if (rid != null)
            sql.append(", PRIMARY KEY (").append(rid.getRawName()).append(')');
        sql.append(')');
        execute(ssContext, statement, table, logger, sql.toString());
    }

    private static String columnSql(DbScheme scheme, TableDescriptor table, FieldDescriptor f)
    {
        // The last argument to ct2sql tells it whether the column is the record id or belongs to
        // any index; NOT NULL is added only for non-nullable fields.
        return f.getRawName() + " " + scheme.ct2sql(f.getType(), f.getBlobRawType(), f.getSize(), isKeyable(table, f))
            + (f.isNullable() ? "" : " NOT NULL");
    }

    private static boolean isKeyable(TableDescriptor table, FieldDescriptor f)
    {
        // The record id is matched by reference, and index membership is checked with contains on
        // each index's field list.
        if (f == table.getRecordIdField())
            return true;
        for (IndexDescriptor id : table.getIndices())
            if (id.getFields().contains(f))
                return true;
        return false;
    }

    private static void updateColumns(SSContext ssContext, DbScheme scheme, Statement statement, DbTable dbTable,
                                      TableDescriptor oldTable, TableDescriptor table, RealLogger logger,
                                      boolean dropObsoleteColumns) throws SQLException
    {
        String tableName = scheme.fullName(dbTable.name());
        boolean changed = false;
        for (FieldDescriptor f : table.getFields())
        {
            if (f.isVirtual())
                continue;
            // An existing column is never altered; only its storage class is compared with the
            // field's.
            DbColumn column = dbTable.getColumn(ssContext, f.getRawName());
            if (column != null)
            {
                // A column whose type reads as NONE is not checked. Types in the same class, such
                // as INTEGER and FLOAT (both 0), pass. STRING against DATE_TIME (1 against 2) only
                // writes a log line.
                if (column.getType() != DataType.NONE && storage(column.getType()) != storage(f.getType()))
                    logger.log(table, "Тип колонки " + column + " не соответствует полю " + f + " (" + f.getType() + ")");
                continue;
            }
            // A rename is chosen by field id. For example, if field 5 was CODE in oldTable and is
            // CODE2 now, and the table still has CODE but no CODE2, the statement is RENAME COLUMN
            // CODE TO CODE2; otherwise the column is added.
            FieldDescriptor old = oldTable == null ? null : oldTable.getFieldDescriptor(f.getId());
            DbColumn oldColumn = old == null || old.isVirtual() ? null : dbTable.getColumn(ssContext, old.getRawName());
            if (oldColumn != null)
                execute(ssContext, statement, table, logger, "ALTER TABLE " + tableName + " RENAME COLUMN "
                    + oldColumn.name() + " TO " + f.getRawName());
            else if (scheme.getDatabaseType().isOracle())
                execute(ssContext, statement, table, logger, "ALTER TABLE " + tableName + " ADD ("
                    + columnSql(scheme, table, f) + ")");
            else
                execute(ssContext, statement, table, logger, "ALTER TABLE " + tableName + " ADD "
                    + columnSql(scheme, table, f));
            changed = true;
        }
        // A column is kept when any non-virtual field has the same raw name, compared without
        // case. Otherwise its foreign key constraint, if it has one, is dropped before the column
        // itself.
        if (dropObsoleteColumns)
            for (DbColumn column : dbTable.getColumns(ssContext).values())
            {
                boolean used = false;
                for (FieldDescriptor f : table.getFields())
                    used |= !f.isVirtual() && f.getRawName().equalsIgnoreCase(column.name());
                if (used)
                    continue;
                if (column.getForeignKeyName() != null)
                    execute(ssContext, statement, table, logger, "ALTER TABLE " + tableName + " DROP CONSTRAINT "
                        + column.getForeignKeyName());
                execute(ssContext, statement, table, logger, "ALTER TABLE " + tableName + " DROP COLUMN " + column.name());
                changed = true;
            }
        // The cached metadata is invalidated only when a column was actually added, renamed or
        // dropped.
        if (changed)
            dbTable.invalidate();
    }

    /** вид хранения значения: число, строка, дата, большой объект */
    private static int storage(DataType type)
    {
        // Groups field types into the storage classes used both for the type check and for
        // nullSubstitute; every type not listed falls into class 0.
        switch (type)
        {
            case STRING: case UNICODE: case FILE:
                return 1;
            case DATE_TIME:
                return 2;
            case BLOB:
                return 3;
            case GEOMETRY:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Приводит индексы таблицы к описателю newTable: при UPDATE пересоздаются индексы, которые
     * отличаются от описания, при RECREATE - все индексы описателя; индексы oldTable, которых нет
     * в newTable, удаляются.
     *
     * @param dbTable  - таблица в БД или null (будет найдена в схеме)
     * @param progress - ход работы или null
     */
    public static void restructureIndices(SSContext ssContext, DbScheme scheme, Statement statement,
                                          TableDescriptor oldTable, TableDescriptor newTable, RealLogger logger,
                                          Strategy strategy, DbTable dbTable, Progress progress) throws SQLException
    {
        // When the caller passes no table, it is looked up; a table that is still missing is an
        // error, not a silent return.
        if (dbTable == null)
            dbTable = scheme.getTable(ssContext, newTable.getRawName());
        if (dbTable == null)
            throw new SQLException("Таблица " + newTable + " не найдена в БД");
        // The index list is read once. Later drops and creates do not refresh it, so every name
        // lookup below uses this snapshot.
        List<DbIndex> existing = dbTable.getIndices(ssContext);
        // An index of oldTable whose name (without case) is absent from newTable is dropped, but
        // only if the database actually has it.
        if (oldTable != null)
            for (IndexDescriptor old : oldTable.getIndices())
                if (find(newTable.getIndices(), old.getName()) == null)
                {
                    DbIndex db = find(existing, old.getName());
                    if (db != null)
                        dropIndex(ssContext, scheme, statement, newTable, logger, db);
                }
        for (IndexDescriptor id : newTable.getIndices())
        {
            if (progress != null)
                progress.step("Индекс " + id.getName() + " таблицы " + newTable);
            DbIndex db = find(existing, id.getName());
            if (db != null)
            {
                // With UPDATE an existing index is kept only when equals with the descriptor
                // returns true. With RECREATE, or when they differ, it is dropped and created
                // again under the same name. An index missing from the database is just created.
                if (strategy == Strategy.UPDATE && db.equals(id))
                    continue;
                dropIndex(ssContext, scheme, statement, newTable, logger, db);
            }
            createIndex(ssContext, scheme, statement, newTable, logger, id);
        }
    }

    /**
     * Удаляет индексы таблицы (кроме первичного ключа), например перед загрузкой данных.
     * Ошибка удаления индекса пишется в журнал, и удаление продолжается.
     */
    public static void tryDropAllIndices(SSContext ssContext, DbScheme scheme, Statement statement, TableDescriptor table,
                                         RealLogger logger) throws SQLException
    {
        DbTable dbTable = scheme.getTable(ssContext, table.getRawName());
        if (dbTable == null)
            return;
        // A failed drop is only logged, and the loop goes on with the next index.
        for (DbIndex index : dbTable.getIndices(ssContext))
            try
            {
                dropIndex(ssContext, scheme, statement, table, logger, index);
            }
            catch (SQLException e)
            {
                logger.log(table, "Индекс " + index.name() + " не удален: " + e.getMessage());
            }
    }

    /**
     * Returns the first database index whose name matches without case, or null.
     */
    private static DbIndex find(List<DbIndex> indices, String name)
    {
        for (DbIndex i : indices)
            if (i.name().equalsIgnoreCase(name))
                return i;
        return null;
    }

    /**
     * The same case-insensitive search over descriptor indices, chosen by the argument's type.
     */
    private static IndexDescriptor find(Iterable<IndexDescriptor> indices, String name)
    {
        for (IndexDescriptor i : indices)
            if (i.getName().equalsIgnoreCase(name))
                return i;
        return null;
    }

    private static void dropIndex(SSContext ssContext, DbScheme scheme, Statement statement, TableDescriptor table,
                                  RealLogger logger, DbIndex index) throws SQLException
    {
        // The index is dropped by its own name passed through fullName; no table name is given.
        execute(ssContext, statement, table, logger, "DROP INDEX " + scheme.fullName(index.name()));
    }

    private static void createIndex(SSContext ssContext, DbScheme scheme, Statement statement, TableDescriptor table,
                                    RealLogger logger, IndexDescriptor id) throws SQLException
    {
        // The USING method, COALESCE wrapping and WHERE condition are emitted only for PostgreSQL;
        // other databases get a plain column list, and the method and condition are ignored.
        boolean pg = scheme.getDatabaseType() == DatabaseType.POSTGRESQL;
        StringBuilder sql = new StringBuilder("CREATE ");
        if (id.isUnique())
            sql.append("UNIQUE ");
        sql.append("INDEX ").append(id.getName()).append(" ON ").append(scheme.fullName(table.getRawName()));
        if (pg && id.getMethod() != IndexDescriptor.Method.DEFAULT)
            sql.append(" USING ").append(id.getMethod().name().toLowerCase());
        sql.append(" (");
        String comma = "";
        for (FieldDescriptor f : id.getFields())
        {
            sql.append(comma);
            // In a strong-unique index each nullable column is wrapped in COALESCE. With a unique
            // (A, B) and B nullable, two rows (1, NULL) would both be accepted by a plain unique
            // index; with COALESCE(B, '') they conflict, as does a row that really holds ''.
            if (pg && id.isStrongUnique() && f.isNullable())
                sql.append("COALESCE(").append(f.getRawName()).append(", ").append(nullSubstitute(f)).append(')');
            else
                sql.append(f.getRawName());
            comma = ", ";
        }
        sql.append(')');
        // The condition text is appended as is, making a partial index.
        if (pg && id.getCondition() != null)
            sql.append(" WHERE ").append(id.getCondition());
        execute(ssContext, statement, table, logger, sql.toString());
    }

    /** значение, заменяющее NULL в строго уникальном индексе PostgreSQL */
    private static String nullSubstitute(FieldDescriptor f)
    {
        // The substitute depends on the storage class: '' for text types, a fixed timestamp
        // literal for dates, false for BOOLEAN, and -1 for every other type, including BLOB and
        // GEOMETRY.
        switch (storage(f.getType()))
        {
            case 1:
                return "''";
            case 2:
                return "'1899-12-30'::timestamp";
            default:
                return f.getType() == DataType.BOOLEAN ? "false" : "-1";
        }
    }

    private static void execute(SSContext ssContext, Statement statement, TableDescriptor table, RealLogger logger,
                                String sql) throws SQLException
    {
        // The statement is logged before it runs, so a statement that fails still shows in the
        // log.
        logger.log(table, sql);
        statement.executeUpdate(ssContext, sql);
    }
}
