/*
 * Writes audit records for metabase operations, with replication as the only journal.
 * registerReplication() checks that audit is enabled, opens a privileged connection and inserts
 * one row built from a ReplicationParams into the journal's table in the audit schema, then
 * commits. The statement and the connection are closed in finally blocks even when the insert
 * fails.
 */
package inform.agent.mtd;

import inform.agent.Core;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.scripts.SSContext;

import java.sql.SQLException;

/**
 * Журналы аудита метабазы (в схеме аудита). Журнал репликации - таблица AUDIT_REPLICATION:
 * ID, OP_CODE, REPL_NODE_ID, REPLICA_ID, USER_ID, TIME_BEGIN, TIME_END, SUCCESS, REPLICA_SIZE, FILE_NAME, NOTE, RESULT_MESSAGE.
 * Записи делаются, только если для метабазы включён аудит.
 */
public class AuditJournal {

    public enum Journal {
        /**
         * Each constant carries the audit table name that registerReplication() writes into.
         */
        REPLICATION("AUDIT_REPLICATION");

        Journal(String tableName) {
            this.tableName = tableName;
        }

        final String tableName;
    }

    //Сведения об операции загрузки/выгрузки реплики (времена - DateTime)
    public static class ReplicationParams {
        public boolean successfullyResult;
        public double timeBeginOperation;
        public double timeEndOperation;
        public double replicaId;
        public long replicaSize;
        public String fileName;
        public String note;
        public int opCode;
        public double replNodeId;
        public String resultMessage;
        public double userNodeId;
    }

    public AuditJournal(Journal journal) {
        this.journal = journal;
    }

    public void registerReplication(SSContext ssContext, ReplicationParams params) throws SQLException {
        DatabaseDescriptor dd = DatabaseDescriptor.getMetabase();
        // With audit off, nothing is written and no connection is opened.
        if (!dd.isAuditEnabled())
            return;
        StringBuilder table = new StringBuilder();
        dd.appendAuditTableRawName(journal.tableName, table);
        DatabaseConnection connection = dd.connectPrivileged("AuditJournal.registerReplication");
        try {
            // The twelve placeholders follow the column list, so the setter indices 1 to 12 must
            // keep the same order.
            PreparedStatement ps = connection.prepareStatement("AuditJournal.registerReplication", "INSERT INTO " + table
                + " (ID,OP_CODE,REPL_NODE_ID,REPLICA_ID,USER_ID,TIME_BEGIN,TIME_END,SUCCESS,REPLICA_SIZE,FILE_NAME,NOTE,RESULT_MESSAGE)"
                + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?)");
            try {
                // A new id is generated on each call, so repeated calls add separate rows.
                ps.setDouble(1, Core.generateId());
                ps.setInt(2, params.opCode);
                ps.setDouble(3, params.replNodeId);
                ps.setDouble(4, params.replicaId);
                ps.setDouble(5, params.userNodeId);
                ps.setDateTime(6, params.timeBeginOperation);
                ps.setDateTime(7, params.timeEndOperation);
                // SUCCESS is stored as 1 or 0, and the long replica size is passed as a double.
                ps.setInt(8, params.successfullyResult ? 1 : 0);
                ps.setDouble(9, params.replicaSize);
                ps.setString(10, params.fileName);
                ps.setString(11, params.note);
                ps.setString(12, params.resultMessage);
                ps.executeUpdate(ssContext);
            } finally {
                ps.close();
            }
            // The commit runs only after the insert succeeded and the statement was closed. An
            // exception skips the commit, and the connection is still closed.
            connection.commit();
        } finally {
            connection.close();
        }
    }

    private final Journal journal;
}
