/*
 * Holds the settings of one database connection. The constructor passes the section name and
 * itself to Core.loadDBConf, which fills the public fields.
 */
package inform.agent;

import inform.adt.InformException;

/**
 * Настройки подключения к БД из секции [DBConf.имя] ini-файла (Core.loadDBConf).
 */
public class DBConf {
    /** DatabaseType.ordinal */
    public int dbType;
    public String login;
    public String password;
    public String server;
    public String firebirdDatapath;
    public boolean auditEnabled;
    public String scheme;
    public String oracleInstance;
    public String jdbcDriver;
    public String jdbcUrl;
    public String detailAuditScheme;

    public DBConf(String name) {
        Core.loadDBConf(name, this);
    }

    /**
     * Configuration error that keeps both the message and the underlying cause.
     */
    public static class DBConfException extends InformException {
        public DBConfException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
