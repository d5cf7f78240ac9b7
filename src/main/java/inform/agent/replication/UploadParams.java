package inform.agent.replication;

/**
 * Параметры загрузки данных таблицы (приём реплики или pex-файла).
 */
public class UploadParams {
    /** id приёма (сеанса получения данных), 0 - вне приёма */
    public final double receivingId;
    /** пояснение к загрузке для журнала, или null */
    public final String comment;
    /** id реплики (pex-файла) */
    public double replicaId;
    /** сообщать в журнал итог загрузки */
    public boolean verbose;
    /** перед загрузкой удалить все записи таблицы */
    public boolean replaceData;
    /** записи только добавляются (таблица очищена) */
    public boolean insertData;
    /** после загрузки пересоздать индексы (были удалены при очистке) */
    public boolean recreateIndexes;
    /** вести аудит изменений */
    public boolean auditData;
    /** подробный аудит (значения полей) */
    public boolean detailedAuditData;

    public UploadParams(double receivingId, String comment) {
        this.receivingId = receivingId;
        this.comment = comment;
    }
}
