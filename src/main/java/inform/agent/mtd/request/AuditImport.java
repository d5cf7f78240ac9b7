/*
 * Records a replication audit entry for an imported file. It reads the tagged fields into
 * AuditJournal.ReplicationParams, moves the operation time window onto the server clock, and
 * builds a success or failure message around the file name. The entry is then registered in the
 * REPLICATION journal. serverTime is captured when the request is constructed and is used both as
 * the limit for the minimum-time tag and as the end of the window. In read-only mode an error is
 * sent and nothing is recorded.
 */
package inform.agent.mtd.request;

import inform.adt.DateTime;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.AuditJournal;

public class AuditImport extends Request {
    /**
     * Captured once in the constructor, so every adjusted time refers to when this object was
     * built, not when execute runs.
     */
    private final double serverTime;
    /**
     * Stays 0 unless tag 7 supplies a value earlier than serverTime.
     */
    private double minServerTime;

    public AuditImport(RequestHeader rq) {
        super(rq, RequestDuration.NORMAL);
        this.minServerTime = 0.0D;
        this.serverTime = DateTime.currentDateTime();
    }

    public void execute() throws Throwable {
        if (Ini.ReadonlyMode) {
            this.sendError("Агент запущен в режиме только для чтения!", "");
        } else {
            AuditJournal.ReplicationParams params = new AuditJournal.ReplicationParams();
            TaggedReader in = this.createRequestContentReader();
            String file_name = null;
            String comment = null;

            while(in.next()) {
                switch (in.getCurrentTag()) {
                    // Tag 1 carries no value that is read; its presence alone marks the import as
                    // successful.
                    case 1:
                        params.successfullyResult = true;
                        break;
                    case 2:
                        params.timeBeginOperation = DateTime.toServerTime(in.getDouble(), this);
                        break;
                    case 3:
                        params.timeEndOperation = DateTime.toServerTime(in.getDouble(), this);
                        break;
                    case 4:
                        file_name = in.getString();
                        break;
                    case 5:
                        params.replicaId = in.getDouble();
                        break;
                    case 6:
                        comment = in.getString();
                        break;
                    case 7:
                        // A minimum time at or after serverTime is ignored and leaves
                        // minServerTime at 0.
                        double min_time = in.getDouble();
                        if (min_time >= this.serverTime) {
                            break;
                        }

                        this.minServerTime = min_time;
                        break;
                    case 8:
                        params.replicaSize = in.getLong();
                        break;
                    case 9:
                        params.fileName = in.getString();
                        break;
                    case 10:
                        params.note = in.getString();
                }
            }

            // With a valid minimum time the window becomes [minServerTime, serverTime] and any
            // begin and end tags are ignored. If only one of begin and end was given, both stay
            // unchanged.
            if (this.minServerTime != 0.0D) {
                params.timeBeginOperation = this.minServerTime;
                params.timeEndOperation = this.serverTime;
            } else if (params.timeBeginOperation != 0.0D && params.timeEndOperation != 0.0D) {
                // Shifts the window so that it ends at serverTime, and subtracts a small fixed
                // constant from the shift. For example, serverTime 100.0, begin 99.0 and end 99.5
                // give delta = 0.5 − c, so begin becomes 99.5 − c and end becomes 100.0.
                double delta = this.serverTime - params.timeEndOperation - 5.787037037037037E-6D;
                params.timeBeginOperation += delta;
                params.timeEndOperation = this.serverTime;
            }

            // These two values are fixed for every entry this request records.
            params.opCode = 3;
            params.replNodeId = 2.0D;
            StringBuilder msg = new StringBuilder();
            if (params.successfullyResult) {
                msg.append("Загрузка файла ");
            } else {
                msg.append("Ошибка загрузки файла ");
            }

            // Tag 4 only feeds this message, while tag 9 is stored separately in params.fileName.
            msg.append(file_name);
            // The comment is added on its own line only when it is present and non-empty.
            if (comment != null && !comment.isEmpty()) {
                msg.append("\n").append(comment);
            }

            params.resultMessage = msg.toString();
            params.userNodeId = this.getUserID();
            AuditJournal journal = new AuditJournal(AuditJournal.Journal.REPLICATION);
            journal.registerReplication(this.ssContext, params);
        }
    }

    /**
     * These tag numbers match the literal cases of the switch in execute.
     */
    private static final int TAG_IMPORT_AUDIT_SUCCESSFUL = 1;
    private static final int TAG_IMPORT_AUDIT_BEGIN_TIME = 2;
    private static final int TAG_IMPORT_AUDIT_END_TIME = 3;
    private static final int TAG_IMPORT_AUDIT_FILENAME = 4;
    private static final int TAG_IMPORT_AUDIT_FILEID = 5;
    private static final int TAG_IMPORT_AUDIT_FILECOMMENT = 6;
    private static final int TAG_IMPORT_AUDIT_MIN_SERVER_TIME = 7;
    private static final int TAG_IMPORT_AUDIT_FILE_SIZE = 8;
    private static final int TAG_IMPORT_AUDIT_FILE_NAME = 9;
    private static final int TAG_IMPORT_AUDIT_NOTE = 10;
}
