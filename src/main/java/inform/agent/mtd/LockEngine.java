package inform.agent.mtd;

import inform.adt.DateTime;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;

import java.sql.SQLException;

/**
 * Блокировки узлов в метабазе (MTD_LOCKS).
 */
public class LockEngine {
    private static final String mtdLocksTableName = "MTD_LOCKS";
    private static final String mtdAgentsTableName = "MTD_AGENTS";

    /**
     * Удалить устаревшие блокировки: поставленные раньше LOCK_OBSOLETE_INTERVAL назад экземплярами агента,
     * которых уже нет в MTD_AGENTS (агент остановлен или перестал отмечаться), и фиксировать.
     */
    public static void deleteObsoleteLocks(DatabaseConnection connection) throws SQLException {
        PreparedStatement ps = connection.prepareStatement("LockEngine.deleteObsoleteLocks",
            "DELETE FROM " + mtdLocksTableName + " WHERE LOCK_TIME<? AND (APP_ID IS NULL OR APP_ID NOT IN (SELECT ID FROM "
                + mtdAgentsTableName + "))");
        try {
            ps.setDateTime(1, DateTime.currentDateTime() - MtdEngine.LOCK_OBSOLETE_INTERVAL);
            ps.executeUpdate(null);
        } finally {
            ps.close();
        }
        connection.commit();
    }
}
