/*
 * Keeps a table node's content and a parsed table descriptor in step. getDescriptor caches a
 * TableDescriptor built from the node content and rebuilds it when the content modification time
 * changes, while setContent drops the cache outright. setContentEx captures the descriptor before
 * the content changes, applies the new content, and for a real table alters the database table
 * from the old structure to the new one. The connection used is either the caller's metadata
 * connection or one opened from the table's database descriptor.
 */
package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.Statement;
import inform.agent.db.schema.Restructure;
import inform.agent.mtd.NodeRecord;

import java.sql.SQLException;

/**
 * Узел таблицы; содержимое - описание структуры таблицы.
 */
public class TableNode extends BasicNode {

    public TableNode(NodeRecord record) {
        super(record);
    }

    //Описание таблицы по текущему содержимому узла (кэшируется до изменения содержимого)
    public TableDescriptor getDescriptor() throws InformException {
        long time = getModificationContentTime();
        // The field is read once into a local, so the method still returns a non-null descriptor
        // even if setContent clears the field meanwhile.
        TableDescriptor result = descriptor;
        // A rebuild happens on the first call and whenever the content time differs from the time
        // the cached descriptor was built at.
        if (result == null || descriptorTime != time) {
            NodeContent content = getNodeContent(0.0, true);
            result = new TableDescriptor(getId(), getName(), content.content, content.dslContent);
            descriptor = result;
            descriptorTime = time;
        }
        return result;
    }

    @Override
    public void setContent(byte[] content, String dslContent, ModifyNodeArg arg) throws InformException, SQLException {
        super.setContent(content, dslContent, arg);
        // Clearing the cache forces the next getDescriptor to rebuild, even when the modification
        // time has not moved.
        descriptor = null;
    }

    /**
     * Установить содержимое (при загрузке реплики) и привести к нему структуру таблицы в БД.
     * recreateIndexes - индексы удалены и будут построены заново после загрузки данных.
     */
    public void setContentEx(byte[] content, String dslContent, ModifyNodeArg arg, boolean recreateIndexes) throws InformException, SQLException {
        // The old descriptor must be taken before setContent, because Restructure compares it with
        // the new one to work out the changes.
        TableDescriptor old = getDescriptor();
        setContent(content, dslContent, arg);
        // Built straight from the new bytes, and used only to decide whether a real table exists
        // and how to alter it.
        TableDescriptor updated = new TableDescriptor(getId(), getName(), content, dslContent);
        if (!updated.isRealTable())
            return;
        // Database id 2.0 selects the connector's own connection; it belongs to the caller, so it
        // is neither committed nor closed here.
        boolean mtdConnection = updated.getDbId() == 2.0;
        DatabaseConnection connection = mtdConnection ? arg.connector.connection()
            : updated.getDatabaseDescriptor().connect(arg.ssHost, "TableNode.setContentEx");
        try {
            Statement statement = connection.createStatement();
            try {
                Restructure.updateTable(arg.ssContext, connection.openScheme(), statement, old, updated, Restructure.DDL_LOGGER,
                    Restructure.Strategy.UPDATE);
            } finally {
                statement.close();
            }
            // Only a connection opened here is committed, and the finally block closes it even
            // when the restructure fails.
            if (!mtdConnection)
                connection.commit();
        } finally {
            if (!mtdConnection)
                connection.close();
        }
    }

    private TableDescriptor descriptor;
    private long descriptorTime;
}
