package inform.agent.replication;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.TableNode;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Загрузка данных таблицы. Поток данных (теги TaggedWriter):
 * <ul>
 * <li>1 - поля последующих строк: int32[] id полей (иначе - поля, заданные при начале загрузки,
 * а если их нет - все хранимые поля таблицы, кроме id записи);</li>
 * <li>2 - строка: вложенные теги, 1 - id записи (double), затем тег 2 на каждое поле (пустой - NULL;
 * число - double, целое - int32, логическое - int8, дата - double, строка - как putString, blob - байты);</li>
 * <li>3 - удалить запись: id (double).</li>
 * </ul>
 */
public class TableDataIO {
    private static final int TAG_FIELDS = 1;
    private static final int TAG_ROW = 2;
    private static final int TAG_DELETE = 3;
    private static final int PROGRESS_ROWS = 1000;

    private final SSContext context;
    private final ServerSideHost host;
    private final ServerSideHost stateHost;

    /**
     * @param host      от чьего имени загружаются данные (права, соединение с БД, отмена)
     * @param stateHost куда сообщать о ходе загрузки
     */
    public TableDataIO(SSContext context, ServerSideHost host, ServerSideHost stateHost) {
        this.context = context;
        this.host = host;
        this.stateHost = stateHost;
    }

    /** Загрузка в одну таблицу. */
    public static class Upload {
        public final DataReplicationApplyEngine applyEngine;
        public String detailing;
        final TableDescriptor table;
        int rows;

        Upload(DataReplicationApplyEngine applyEngine, TableDescriptor table) {
            this.applyEngine = applyEngine;
            this.table = table;
        }

        /** Узел - таблица, хранимая в БД. */
        public boolean isRealCurrentTable() {
            return applyEngine != null;
        }
    }

    public Upload beginUpload(BasicNode node, UploadParams params, IntegerSet fields, Connector metabase) throws SQLException {
        if (!(node instanceof TableNode) || !((TableNode) node).getDescriptor().isRealTable())
            return new Upload(null, null);
        if (AccessMask.accessDenied(DataReplicationApplyEngine.MODIFY_ACCESS, host.security().accessMask(node)))
            throw new InformException("Недостаточно прав для изменения данных таблицы");
        TableDescriptor table = ((TableNode) node).getDescriptor();
        FieldDescriptor[] columns = columns(table, fields.toArray());
        boolean mtdConnection = table.getDbId() == 2.0;
        return new Upload(new DataReplicationApplyEngine(context, mtdConnection ? metabase.connection()
            : table.getDatabaseDescriptor().connect(host, "UploadNode"), !mtdConnection, table, params, columns), table);
    }

    public void processUpload(Upload upload, TaggedReader in) throws IOException, SQLException {
        DataReplicationApplyEngine engine = upload.applyEngine;
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case TAG_FIELDS:
                    engine.setColumns(columns(upload.table, LittleEndian.toIntArray(in.getRaw())));
                    break;
                case TAG_ROW:
                    engine.applyRow(in.getRaw());
                    if (++upload.rows % PROGRESS_ROWS == 0) {
                        host.idle();
                        stateHost.putRequestStateText("Загрузка " + upload.detailing + ": " + upload.rows + " записей");
                    }
                    break;
                case TAG_DELETE:
                    engine.deleteRow(in.getDouble());
                    break;
            }
        }
    }

    /** Зафиксировать загруженное. */
    public void finalizeUpload(Upload upload) throws SQLException {
        DataReplicationApplyEngine engine = upload.applyEngine;
        engine.commit();
        if (engine.params.verbose)
            Core.logger.info("Загрузка {}{}: изменено {}, добавлено {}, удалено {}", upload.detailing,
                engine.params.comment == null ? "" : " (" + engine.params.comment + ")",
                engine.updated, engine.inserted, engine.deleted);
    }

    /** Освободить соединение загрузки. */
    public void closeUpload(Upload upload) throws SQLException {
        if (upload.applyEngine != null)
            upload.applyEngine.close();
    }

    // поля строк: заданные по id или все хранимые поля, кроме id записи
    private static FieldDescriptor[] columns(TableDescriptor table, int[] ids) {
        ArrayList<FieldDescriptor> result = new ArrayList<>();
        if (ids.length != 0) {
            for (int id : ids)
                result.add(table.getExistingFieldDescriptor(id));
        }
        else {
            FieldDescriptor recordId = table.getRecordIdField();
            for (FieldDescriptor field : table.getFields())
                if (!field.isVirtual() && field != recordId)
                    result.add(field);
        }
        return result.toArray(new FieldDescriptor[0]);
    }
}
