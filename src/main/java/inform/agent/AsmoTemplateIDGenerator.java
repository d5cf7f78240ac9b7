package inform.agent;

import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.MetadataNodeReader;
import inform.common.IdGenerator;

import java.sql.SQLException;

/**
 * Готовность генератора идентификаторов узлов ({@link IdGenerator}) к работе с базой метаданных.
 * Идентификаторы растут со временем, поэтому новые не должны оказаться меньше уже записанных в дерево метаданных
 * и его историю (их могли выдать другие агенты или этот же агент до перевода часов назад).
 */
public final class AsmoTemplateIDGenerator {
    // сколько ждать, пока генератор обгонит записанные идентификаторы, мс
    private static final long MAX_WAIT = 10000;

    private AsmoTemplateIDGenerator() {
    }

    /** Вызывается до первого чтения базы метаданных: первый идентификатор этого запуска - в журнал. */
    public static void init() {
        Core.logger.info("id generator: first id {}", Core.idstr(IdGenerator.genId()));
    }

    /**
     * Вызывается после загрузки дерева метаданных. Если записанные идентификаторы больше выдаваемых, ждет до MAX_WAIT,
     * пока генератор их обгонит, иначе пишет ошибку в журнал: новые узлы могут получить занятые идентификаторы.
     */
    public static void checkReady() throws SQLException, InterruptedException {
        double maxId;
        DatabaseConnection connection = DatabaseDescriptor.getMetabase().connectPrivileged("AsmoTemplateIDGenerator.checkReady");
        try {
            maxId = Math.max(maxId(connection, MetadataNodeReader.mtdTreeTableName),
                    maxId(connection, MetadataNodeReader.mtdTreeLogTableName));
        } finally {
            connection.close();
        }
        long deadline = System.currentTimeMillis() + MAX_WAIT;
        double id;
        while ((id = IdGenerator.genId()) <= maxId && System.currentTimeMillis() < deadline)
            Thread.sleep(100);
        if (id <= maxId)
            Core.logger.error("id generator is behind the metabase: new id {} <= stored id {} (check the system clock)",
                    Core.idstr(id), Core.idstr(maxId));
    }

    private static double maxId(DatabaseConnection connection, String table) throws SQLException {
        PreparedStatement ps = connection.prepareStatement("AsmoTemplateIDGenerator", "select max(ID) from " + table);
        try {
            ResultSet rs = ps.executeQuery(null);
            try {
                return rs.next() ? rs.getDouble(1) : 0;
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
    }
}
