/*
 * Holds the connection settings shared by the SMTP and POP3 script connections: host with an
 * optional :port, credentials, authentication mechanisms, timeout, SSL protocols and whether
 * STARTTLS is required. Each setting is exposed to scripts through a tagged getter and a setter.
 */
package inform.agent.scripts.mail;

import inform.common.SmartScriptableObject;

public class ScriptableMailConnection extends SmartScriptableObject {

    /**
     * The constructor is package-private, so only connection classes in this package can extend
     * it.
     */
    ScriptableMailConnection(){
    }

    protected String authMechanizm = "";

    @PropertyTag
    public String getAuthMechanizm() {
        return authMechanizm;
    }
    public void setAuthMechanizm(String authMechanizm) {
        this.authMechanizm = authMechanizm;
    }

    protected String host = "";

    @PropertyTag
    public String getHost() {
        return host;
    }
    public void setHost(String host) {
        this.host = host;
    }

    protected String password = "";

    @PropertyTag
    public String getPassword() {
        return password;
    }
    public void setPassword(String password) {
        this.password = password;
    }

    protected String username = "";

    @PropertyTag
    public String getUsername() {
        return username;
    }
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * This is the read timeout in milliseconds, passed as mail.smtp.timeout; 6000000 ms is 100
     * minutes.
     */
    protected Integer timeout = 6000000;

    @PropertyTag
    public Integer getTimeout() {
        return timeout;
    }
    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    /**
     * The connect timeout, 10000 ms or 10 seconds, is static and has no setter, so scripts cannot
     * change it.
     */
    protected static final Integer connectionTimeout = 10000;

    protected String sslProtocols = "";
    @PropertyTag
    public String getSslProtocols() { return sslProtocols; }
    public void setSslProtocols(String value) { sslProtocols = value; }

    protected boolean requiredStartTls = false;
    @PropertyTag
    public boolean getRequiredStartTls() { return requiredStartTls; }
    public void setRequiredStartTls(boolean value) { requiredStartTls = value; }
}
