/*
 * Represents the server node, whose binary content holds server-wide authentication, web,
 * replication and time-zone settings. The nested Descriptor reads that tagged content once into
 * final fields, merging it with Ini defaults and clamping out-of-range values. descriptor() parses
 * lazily and caches the result. setContent parses and checks new content before storing it, then
 * notifies the HTTP server and replaces the cache. Other code reads the settings through
 * MtdEngine.serverNode().descriptor(), as NodeHashTable does for useUsersTable.
 */
package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.Ini;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.UsersTable;
import inform.agent.web.HttpServer;

import java.io.IOException;
import java.sql.SQLException;

public class ServerNode extends SystemNode {
    /**
     * A snapshot of the settings: every field is final and is assigned once at the end of the
     * constructor from local working values.
     */
    public static class Descriptor {

        private static final int TAG_PASSWORD_LENGTH_LIMIT = 2;
        private static final int TAG_PASSWORD_PERIOD = 3;
        private static final int TAG_PASSWORD_OPTIONS = 4;
        private static final int TAG_PASSWORD_REQUIRE_CHANGE_IFEMPTY = 5;
        private static final int TAG_FAILED_LOGIN_COUNT = 6;
        private static final int TAG_USER_STARTUP_SCRIPT = 7;
        private static final int TAG_ALL_USER_SINGLE_LOGIN = 8;
        private static final int TAG_REALM = 9;
        private static final int TAG_WEB_USER = 10;
        private static final int TAG_WEB_SESSION_TIMEOUT = 11;
        private static final int TAG_USERS_TABLE = 12;
        private static final int TAG_WEB_DEFAULT_NODE = 13;
        private static final int TAG_WEB_EMPTY_PASSWORDS = 14;
        private static final int TAG_NTLM = 16;
        /**
         * Tags 1 to 4 here are read inside the users and roles table sub-streams, not the
         * top-level stream, so they reuse numbers of top-level tags.
         */
        public static final int TAG_SYSTEM_TABLE_ID = 1;
        public static final int TAG_SYSTEM_TABLE_FIELD = 2;
        public static final int TAG_SYSTEM_TABLE_FIELD_ID = 3;
        public static final int TAG_SYSTEM_TABLE_USE = 4;
        private static final int TAG_ADMIN_NOTIFY_MODULE = 17;
        private static final int TAG_REQUIRED_ROOT_NODE = 18;
        private static final int TAG_LICENCE = 24;
        private static final int TAG_SOAP_USER = 25;
        private static final int TAG_ROLES_TABLE = 26;
        private static final int TAG_LDAP_SETTING = 28;
        /**
         * LDAP sub-stream tags. Only the use flag is read in this class.
         */
        private static final int TAG_LDAP_SETTING_USE_LDAP = 1;
        public static final int TAG_LDAP_SETTING_USER_TEMPLATE = 2;
        public static final int TAG_LDAP_SETTING_MODULE = 3;
        public static final int TAG_LDAP_SETTING_MODULE_PARAM = 4;
        public static final int TAG_LDAP_SETTING_USER_ACTUAL_PERIOD = 5;
        private static final int TAG_RECV_NODES_TABLE = 29;
        private static final int TAG_REPLICATION_CHANNELS_TABLE = 30;
        private static final int TAG_TIME_ZONE_OFFSET_SEC = 31;
        private static final int TAG_TIME_ZONE_OFFSET_VALID = 32;
        private static final int TAG_DELAY_AFTER_FAILED_LOGIN_MINUTES = 33;
        private static final int TAG_PASSWORD_ADMIN_LENGTH = 34;
        private static final int TAG_PASSWORD_SERVICE_LENGTH = 35;
        private static final int TAG_PASSWORD_ADMIN_PERIOD = 36;


        public final int passwordPeriod;
        public final int adminPasswordPeriod;
        public final boolean requiredChangeEmptyPassword;
        public final boolean passwordDifferent;
        public final boolean passwordComplex;
        public final int passwordMinLength;
        public final int passwordAdminLength;
        public final int passwordServiceLength;
        public final int failedLoginCount;
        /**
         * In milliseconds, converted from the stored minutes.
         */
        public final long delayAfterFailedLoginTimeout;
        public final double userStartupScript;
        public final boolean allUserSingleLogin;
        public final String realm;
        public final boolean ntlm;
        public final double webUser;
        public final double soapUser;
        public final int webSessionTimeout;
        /**
         * The raw sub-stream bytes are kept as read and stay null when the tag is absent.
         */
        public final byte[] usersTable;
        public final byte[] rolesTable;
        public final byte[] channelTable;
        public final byte[] receivingTable;
        public final double webDefaultNode;
        public final boolean webAllowEmptyPasswords;
        public final boolean useUsersTable;
        public final boolean useRolesTable;
        public final double adminNotifyModule;
        public final boolean requiredRootNode;
        public final boolean useLDAP;
        public final byte[] ldap;
        public final boolean useTimeZone;
        public final int timeZoneOffsetSec;

        public Descriptor(TaggedReader in) throws IOException, TaggedReaderException {
            // Ini values seed the working copies. For most numeric settings a positive Ini value
            // wins, and the stored tag is read only when the Ini value is zero or negative.
            int loadedPeriodValidity = Ini.authPeriodValidity;
            int loadedAuthAdminPeriodValidity = Ini.authAdminPeriodValidity;
            int loadedFailedLoginCount = Ini.authFailCount;
            int loadedDelayAfterFailedLoginMinute = Ini.authDelayAfterFailedLoginMinutes;
            // Bit 1 and bit 2 of this options word become passwordDifferent and passwordComplex;
            // other bits are not used.
            long loadedOptions = 0;
            int loadedPasswordMinLength = Ini.authPasswordMinLength;
            int loadedPasswordAdminLength = Ini.authPasswordAdminLength;
            int loadedPasswordServiceLength = Ini.authPasswordServiceLength;
            int loadedWebSessionTimeout = 0;
            boolean loadedRequiredChangeEmptyPassword = Ini.authPasswordNotEmpty;
            boolean loadedAllUserSingleLogin = false;
            boolean loadedWebAllowEmptyPasswords = false;
            boolean loadedNtlm = false;

            double loadedUserStartupScript = 0d;
            double loadedWebUser = 0d;
            double loadedSoapUser = 0d;
            double loadedWebDefaultNode = 0d;
            String loadedRealm = null;
            byte[] loadedUsersTable = null;
            byte[] loadedRolesTable = null;
            byte[] loadedChannelTable = null;
            byte[] loadedReceivingTable = null;
            boolean loadedUseUsersTable = false;
            boolean loadedUseRolesTable = false;
            double loadedAdminNotifyModule = 0d;
            boolean loadedRequiredRootNode = false;
            boolean loadedUseLDAP = false;
            byte[] loadedLdap = null;
            boolean loadedUseTimeZone = false;
            int loadedTimeZoneOffsetSec = 10800;

            TaggedReader stream = null;

            // Unlisted tags are ignored, and a repeated tag overwrites the earlier value. The
            // exception is the guarded settings: once one of them holds a positive value, later
            // tags for it are skipped.
            while (in.next()) {
                switch (in.getCurrentTag()) {
                    case TAG_PASSWORD_PERIOD:
                        // Example: with Ini.authPeriodValidity 90 the result stays 90 whatever the
                        // stream holds; with 0 the stored value is taken.
                        if (loadedPeriodValidity <= 0)
                            loadedPeriodValidity = in.getInt();
                        break;
                    case TAG_PASSWORD_ADMIN_PERIOD:
                        // Unlike the general period, the admin period from the stream always
                        // replaces the Ini value.
                        loadedAuthAdminPeriodValidity = in.getInt();
                        break;
                    case TAG_DELAY_AFTER_FAILED_LOGIN_MINUTES:
                        if (loadedDelayAfterFailedLoginMinute <= 0)
                            loadedDelayAfterFailedLoginMinute = in.getInt();
                        break;
                    case TAG_FAILED_LOGIN_COUNT:
                        if (loadedFailedLoginCount <= 0)
                            loadedFailedLoginCount = in.getInt();
                        break;
                    case TAG_PASSWORD_REQUIRE_CHANGE_IFEMPTY:
                        // For presence-only flags, the tag turning up switches the setting on and
                        // no value is read; without the tag, this one keeps its Ini default.
                        loadedRequiredChangeEmptyPassword = true;
                        break;
                    case TAG_ALL_USER_SINGLE_LOGIN:
                        loadedAllUserSingleLogin = true;
                        break;
                    case TAG_PASSWORD_LENGTH_LIMIT:
                        if (loadedPasswordMinLength <= 0)
                            loadedPasswordMinLength = in.getInt();
                        break;
                    case TAG_PASSWORD_ADMIN_LENGTH:
                        if (loadedPasswordAdminLength <= 0)
                            loadedPasswordAdminLength = in.getInt();
                        break;
                    case TAG_PASSWORD_SERVICE_LENGTH:
                        if (loadedPasswordServiceLength <= 0)
                            loadedPasswordServiceLength = in.getInt();
                        break;
                    case TAG_PASSWORD_OPTIONS:
                        loadedOptions = in.getUnsignedInt();
                        break;
                    case TAG_USER_STARTUP_SCRIPT:
                        // in.skip() runs before the read, so the id comes from the item after the
                        // skipped one; the web user, SOAP user and default node follow the same
                        // pattern.
                        in.skip();
                        loadedUserStartupScript = in.getDouble(151);
                        break;
                    case TAG_REALM:
                        loadedRealm = in.getAnsi();
                        break;
                    case TAG_WEB_USER:
                        in.skip();
                        loadedWebUser = in.getDouble(151);
                        break;
                    case TAG_SOAP_USER:
                        in.skip();
                        loadedSoapUser = in.getDouble(151);
                        break;
                    case TAG_WEB_SESSION_TIMEOUT:
                        loadedWebSessionTimeout = in.getInt();
                        break;
                    case TAG_WEB_EMPTY_PASSWORDS:
                        loadedWebAllowEmptyPasswords = true;
                        break;
                    case TAG_USERS_TABLE:
                        loadedUsersTable = in.getSubStreamData();
                        // The flag is reset first, so a later table tag without a use entry turns
                        // it off. The sub-stream is scanned only until its first use entry.
                        loadedUseUsersTable = false;
                        stream = new TaggedReader(loadedUsersTable);
                        while (stream.next()) {
                            if (stream.getCurrentTag() == TAG_SYSTEM_TABLE_USE) {
                                loadedUseUsersTable = stream.getBoolean();
                                break;
                            }
                        }
                        break;
                    case TAG_ROLES_TABLE:
                        loadedRolesTable = in.getSubStreamData();
                        loadedUseRolesTable = false;
                        stream = new TaggedReader(loadedRolesTable);
                        while (stream.next()) {
                            if (stream.getCurrentTag() == TAG_SYSTEM_TABLE_USE) {
                                loadedUseRolesTable = stream.getBoolean();
                                break;
                            }
                        }
                        break;
                    case TAG_RECV_NODES_TABLE:
                        loadedReceivingTable = in.getSubStreamData();
                        break;
                    case TAG_REPLICATION_CHANNELS_TABLE:
                        loadedChannelTable = in.getSubStreamData();
                        break;
                    case TAG_WEB_DEFAULT_NODE:
                        in.skip();
                        loadedWebDefaultNode = in.getDouble(151);
                        break;
                    case TAG_NTLM:
                        loadedNtlm = true;
                        break;
                    case TAG_ADMIN_NOTIFY_MODULE:
                        // Read with getNodeID instead of the skip-then-getDouble pattern used for
                        // the other node ids.
                        loadedAdminNotifyModule = in.getNodeID();
                        break;
                    case TAG_REQUIRED_ROOT_NODE:
                        loadedRequiredRootNode = true;
                        break;
                    case TAG_LDAP_SETTING:
                        loadedLdap = in.getSubStreamData();
                        // For LDAP, the presence of the use entry alone enables it; its value is
                        // not read.
                        loadedUseLDAP = false;
                        stream = new TaggedReader(loadedLdap);
                        while (stream.next()) {
                            if (stream.getCurrentTag() == TAG_LDAP_SETTING_USE_LDAP) {
                                loadedUseLDAP = true;
                                break;
                            }
                        }
                        break;
                    case TAG_TIME_ZONE_OFFSET_SEC:
                        loadedTimeZoneOffsetSec = in.getInt();
                        break;
                    case TAG_TIME_ZONE_OFFSET_VALID:
                        loadedUseTimeZone = true;
                        break;
                }
            }

            // the ini setting overrides the stored NTLM flag
            switch (Ini.httpAuth) {
                case 1:
                    loadedNtlm = true;
                    break;
                case 2:
                    loadedNtlm = false;
                    break;
            }

            // Clamping runs after the merge. A negative delay, period or minimum length becomes 0,
            // and a negative admin period falls back to the general period after that has been
            // clamped.
            if (loadedDelayAfterFailedLoginMinute < 0)
                loadedDelayAfterFailedLoginMinute = 0;
            if (loadedPeriodValidity < 0)
                loadedPeriodValidity = 0;
            if (loadedAuthAdminPeriodValidity < 0)
                loadedAuthAdminPeriodValidity = loadedPeriodValidity;
            if (loadedPasswordMinLength < 0)
                loadedPasswordMinLength = 0;
            // Admin and service minimums are raised to at least the general minimum; for example,
            // a minimum of 8 with admin 6 gives admin 8, while admin 12 stays 12.
            if (loadedPasswordAdminLength < loadedPasswordMinLength)
                loadedPasswordAdminLength = loadedPasswordMinLength;
            if (loadedPasswordServiceLength < loadedPasswordMinLength)
                loadedPasswordServiceLength = loadedPasswordMinLength;

            passwordPeriod = loadedPeriodValidity;
            requiredChangeEmptyPassword = loadedRequiredChangeEmptyPassword;
            // Either the Ini flag or the option bit enables each rule; options 3 sets both, and
            // options 2 sets only passwordComplex.
            passwordDifferent = Ini.authPasswordDifferent || (loadedOptions & 1L) != 0;
            passwordComplex = Ini.authPasswordComplex || (loadedOptions & 2L) != 0;
            failedLoginCount = loadedFailedLoginCount;
            // Minutes are converted to milliseconds: 5 gives 5 * 60 * 1000 = 300000.
            delayAfterFailedLoginTimeout = loadedDelayAfterFailedLoginMinute * 60 * 1000L;
            userStartupScript = loadedUserStartupScript;
            allUserSingleLogin = loadedAllUserSingleLogin;
            realm = loadedRealm;
            ntlm = loadedNtlm;
            webUser = loadedWebUser;
            soapUser = loadedSoapUser;
            webSessionTimeout = loadedWebSessionTimeout;
            webDefaultNode = loadedWebDefaultNode;
            usersTable = loadedUsersTable;
            rolesTable = loadedRolesTable;
            channelTable = loadedChannelTable;
            receivingTable = loadedReceivingTable;
            useUsersTable = loadedUseUsersTable;
            useRolesTable = loadedUseRolesTable;
            webAllowEmptyPasswords = loadedWebAllowEmptyPasswords;
            adminNotifyModule = loadedAdminNotifyModule;
            requiredRootNode = loadedRequiredRootNode;
            useLDAP = loadedUseLDAP;
            ldap = loadedLdap;
            useTimeZone = loadedUseTimeZone;
            timeZoneOffsetSec = loadedTimeZoneOffsetSec;
            adminPasswordPeriod = loadedAuthAdminPeriodValidity;
            passwordMinLength = loadedPasswordMinLength;
            passwordAdminLength = loadedPasswordAdminLength;
            passwordServiceLength = loadedPasswordServiceLength;
        }
    }

    /**
     * Cached parse of the node content, null until descriptor() or setContent fills it.
     */
    private Descriptor descriptor;

    public ServerNode(NodeRecord rec) {
        super(rec);
        // Checked only when assertions are enabled: the server node must have type 6 and id 2.0.
        assert rec.getType() == 6;
        assert rec.getId() == 2.0;
    }

    public Descriptor descriptor() {
        // The content is parsed on first use and the result is reused afterwards. An IOException
        // from parsing is rethrown as InformException.
        if (descriptor == null) {
            try {
                descriptor = new Descriptor(new TaggedReader(getContent()));
            } catch (IOException e) {
                throw InformException.wrap(e);
            }
        }
        return descriptor;
    }

    @Override
    public void setContent(byte[] binContent, String dslContent, Node.ModifyNodeArg arg) throws SQLException {
        final Descriptor d;
        try {
            // New content is parsed, and a UsersTable is built from it, before anything is stored.
            // Content that fails either step is rejected as InformException and the node keeps its
            // old content.
            d = new Descriptor(new TaggedReader(binContent));
            new UsersTable(d);
        } catch (Throwable t) {
            throw InformException.wrap(t);
        }
        // The cache is replaced only after the store succeeds and HttpServer has been given the
        // new settings; if either step throws, the old descriptor stays.
        super.setContent(binContent, dslContent, arg);
        HttpServer.serverNodeUpdated(d);
        descriptor = d;
    }
}
