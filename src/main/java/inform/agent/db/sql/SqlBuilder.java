package inform.agent.db.sql;

/**
 * Общие параметры генерации SQL источниками запроса.
 */
public class SqlBuilder {

    /**
     * Параметры генерации источника.
     */
    public static class GenerateParams {
        // идентификатор поля, которое выбирает источник (0 - все поля)
        public int subjectFieldId;
    }
}
