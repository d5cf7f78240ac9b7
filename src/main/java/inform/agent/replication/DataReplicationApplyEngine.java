/*
 * Writes uploaded rows into one database table through update, insert and delete statements that
 * are prepared on first use and then reused, counting each kind of change. applyRow tries an
 * UPDATE by record id and falls back to an INSERT when no row matched, unless params.insertData
 * sends it straight to INSERT. setColumns drops the statements so their SQL is rebuilt. The caller
 * finishes with commit or rollback and then close.
 */
package inform.agent.replication;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.nodes.TableNode;
import inform.agent.net.Security;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Применение загружаемых записей к таблице БД в одной транзакции: запись с известным id обновляется,
 * иначе добавляется (после очистки таблицы - сразу добавляется); удаление по id.
 */
public class DataReplicationApplyEngine {
    /** маска права на изменение узла */
    static final int MODIFY_ACCESS = 0x40000000;

    private final SSContext context;
    private final DatabaseConnection connection;
    /**
     * When false the connection belongs to the caller and close leaves it open.
     */
    private final boolean ownConnection;
    private final TableDescriptor table;
    private final String tableName;
    final UploadParams params;
    /**
     * Column order fixes both the placeholder positions and the order of the tag 2 values expected
     * in each row.
     */
    private FieldDescriptor[] columns;
    private PreparedStatement update;
    private PreparedStatement insert;
    private PreparedStatement delete;
    int updated;
    int inserted;
    int deleted;

    DataReplicationApplyEngine(SSContext context, DatabaseConnection connection, boolean ownConnection, TableDescriptor table,
                               UploadParams params, FieldDescriptor[] columns) {
        this.context = context;
        this.connection = connection;
        this.ownConnection = ownConnection;
        this.table = table;
        this.tableName = table.getDatabaseDescriptor().getTableRawName(table.getRawName());
        this.params = params;
        this.columns = columns;
    }

    /**
     * Удалить все записи таблицы узла (перед загрузкой с заменой данных).
     */
    public static void truncateTableRecords(SSContext context, DatabaseConnection connection, TableNode node,
                                            double userId, double receivingId, double replicaId,
                                            double sessionId, Security security) throws SQLException {
        // Checked before any SQL runs, so a refused user gets an exception and the table is
        // untouched.
        if (AccessMask.accessDenied(MODIFY_ACCESS, security.accessMask(node)))
            throw new InformException("Недостаточно прав для изменения данных таблицы");
        TableDescriptor table = node.getDescriptor();
        // No WHERE clause, so every row of the table is removed.
        PreparedStatement statement = connection.prepareStatement("UploadNode.truncate",
            "DELETE FROM " + table.getDatabaseDescriptor().getTableRawName(table.getRawName()));
        try {
            int count = statement.executeUpdate(context);
            Core.logger.info("Очищена таблица {} ({} записей): пользователь {}, сессия {}, приём {}, реплика {}",
                Core.idstr(node.getId()), count, Core.idstr(userId), Core.idstr(sessionId),
                Core.idstr(receivingId), Core.idstr(replicaId));
        }
        finally {
            // Closed in finally so the statement is released even when the DELETE fails.
            statement.close();
        }
    }

    /** Задать поля последующих записей. */
    void setColumns(FieldDescriptor[] columns) throws SQLException {
        this.columns = columns;
        // The open statements were built for the old column list; closing and nulling them makes
        // the next applyRow or deleteRow prepare SQL for the new one.
        closeStatements();
    }

    /**
     * Записать строку: тег 1 - id записи (double), затем по тегу 2 на каждое поле в порядке полей;
     * пустой тег 2 - NULL.
     */
    void applyRow(byte[] data) throws IOException, SQLException {
        TaggedReader row = new TaggedReader(data);
        double id = row.getDouble(1);
        if (!params.insertData) {
            if (update == null)
                update = connection.prepareStatement("UploadNode.update", updateSql());
            // SET values take placeholders 1 to n and the id takes n + 1; with three columns the
            // values go to 1, 2, 3 and the id to 4.
            setValues(update, row, 1);
            update.setDouble(columns.length + 1, id);
            // A nonzero count means a record with this id existed and is now updated.
            if (update.executeUpdate(context) != 0) {
                updated++;
                return;
            }
            // setValues has consumed the reader, so a fresh one is made and tag 1 is read again to
            // bring it back to the first value before the insert.
            row = new TaggedReader(data);
            row.getDouble(1);
        }
        if (insert == null)
            insert = connection.prepareStatement("UploadNode.insert", insertSql());
        // The id comes first here, so values start at placeholder 2; three columns use 2, 3 and 4.
        insert.setDouble(1, id);
        setValues(insert, row, 2);
        insert.executeUpdate(context);
        inserted++;
    }

    void deleteRow(double id) throws SQLException {
        if (delete == null)
            delete = connection.prepareStatement("UploadNode.delete",
                "DELETE FROM " + tableName + " WHERE " + table.getRecordIdField().getRawName() + "=?");
        delete.setDouble(1, id);
        // Adds the affected-row count, so an id absent from the table adds zero and raises no
        // error.
        deleted += delete.executeUpdate(context);
    }

    void commit() throws SQLException {
        connection.commit();
    }

    public void rollback() throws SQLException {
        connection.rollback();
    }

    void close() throws SQLException {
        closeStatements();
        if (ownConnection)
            connection.close();
    }

    private void closeStatements() throws SQLException {
        if (update != null)
            update.close();
        if (insert != null)
            insert.close();
        if (delete != null)
            delete.close();
        update = insert = delete = null;
    }

    private void setValues(PreparedStatement statement, TaggedReader row, int first) throws IOException, SQLException {
        for (int i = 0; i < columns.length; i++) {
            // Fewer values than columns throws; values after the last column are never read.
            if (!row.next())
                throw new InformException("В строке таблицы " + tableName + " меньше значений, чем полей");
            row.checkCurrentTag(2);
            FieldDescriptor field = columns[i];
            int index = first + i;
            // An empty tag stands for NULL, typed with the field's SQL type.
            if (row.getCurrentTagSize() == 0) {
                statement.setNull(index, field.getType().toSqlDataType());
                continue;
            }
            switch (field.getType().toSqlDataType()) {
                case INTEGER: statement.setInt(index, row.getInt()); break;
                case BOOLEAN: statement.setBoolean(index, row.getBoolean()); break;
                case DOUBLE: statement.setDouble(index, row.getDouble()); break;
                // Date-time values travel as doubles and are bound with setDateTime.
                case DATE_TIME: statement.setDateTime(index, row.getDouble()); break;
                case STRING: statement.setString(index, row.getString()); break;
                case NSTRING: statement.setNString(index, row.getString()); break;
                case BLOB: statement.setBlob(index, row.getRaw()); break;
                default:
                    throw new InformException("Загрузка значений поля " + field.getRawName() + " не поддерживается");
            }
        }
    }

    private String updateSql() {
        // For columns A and B on table T with id field ID this yields UPDATE T SET A=?,B=? WHERE
        // ID=?.
        StringBuilder sql = new StringBuilder("UPDATE ").append(tableName).append(" SET ");
        for (int i = 0; i < columns.length; i++) {
            if (i != 0)
                sql.append(',');
            sql.append(columns[i].getRawName()).append("=?");
        }
        return sql.append(" WHERE ").append(table.getRecordIdField().getRawName()).append("=?").toString();
    }

    private String insertSql() {
        // For the same columns this yields INSERT INTO T (ID,A,B) VALUES (?,?,?).
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(tableName).append(" (")
            .append(table.getRecordIdField().getRawName());
        for (FieldDescriptor column : columns)
            sql.append(',').append(column.getRawName());
        sql.append(") VALUES (?");
        for (int i = 0; i < columns.length; i++)
            sql.append(",?");
        return sql.append(')').toString();
    }
}
