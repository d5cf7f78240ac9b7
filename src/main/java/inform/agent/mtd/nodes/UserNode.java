/*
 * Holds a user account's role, password hashes and Active Directory flag on top of AccountNode.
 * Content tags are read in afterLoadTag and written in storeContent, and client changes arrive
 * through loadModifyTag, where a new password always replaces any stored hash with a fresh SHA-256
 * salt and hash. checkPassword prefers the SHA-256 pair, then MD5, and otherwise accepts only the
 * empty password. Static factories build users that exist only in memory, plus a default
 * administrator whose record is marked modified. Most getters call checkLoaded first.
 */
package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.LogContext;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.Security;
import inform.agent.mtd.request.NodeStatus;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Пользователь. Содержимое (кроме тэгов AccountNode): 0x26 роль, 0x30/0x31 соль и хэш MD5,
 * 0x32/0x33 соль и хэш SHA-256, 0x52 вход через Active Directory. Хэш пароля H1 = hash(соль + пароль UTF-8).
 * Тэги изменения: 38 роль, 55 новый пароль (строка), 82 вход через Active Directory.
 */
public class UserNode extends AccountNode {
    static final int TAG_ROLE = 0x26;
    static final int TAG_MD5_SALT = 0x30;
    static final int TAG_MD5_HASH = 0x31;
    static final int TAG_SHA256_SALT = 0x32;
    static final int TAG_SHA256_HASH = 0x33;
    static final int TAG_AD = 0x52;
    /**
     * Modify tag carrying a new password as a string; the password is only hashed, never kept.
     */
    static final int TAG_PASSWORD = 55;

    public UserNode(NodeRecord record) {
        super(record);
    }

    //Пользователи, существующие только в памяти агента
    public static class SystemUsersHelper {
        /**
         * Built when the nested class is first used, since it is a static field of
         * SystemUsersHelper.
         */
        public static final UserNode SERVER_USER = createMemoryUser(2.0, "Сервер", UserRole.ADMIN);
    }

    //Администратор по умолчанию с пустым паролем (создаётся, если нет ни одного действующего администратора)
    public static UserNode createAdminNode(double id) {
        // Unlike createMemoryUser, the record has MODIFIED status and sets creation, attribute and
        // content times to the same current time.
        NodeRecord record = new NodeRecord(NodeStatus.MODIFIED);
        record.setId(id);
        record.setType(3);
        record.setParentId(0.0);
        record.setName("admin");
        long time = System.currentTimeMillis();
        record.setCreationTime(time);
        record.setModificationAttributeTime(time);
        record.setModificationContentTime(time);
        UserNode node = new UserNode(record);
        // There is no stored content to read, so the node is marked loaded by hand.
        node.loaded = true;
        node.role = UserRole.ADMIN;
        // An empty password stores the SHA-256 digest of the new salt alone, so checkPassword
        // accepts exactly the empty string.
        node.setPassword("");
        node.setContentModified();
        return node;
    }

    //Администратор безопасного режима (в памяти, пароль пустой)
    public static UserNode createSafeModeUser() {
        UserNode node = createMemoryUser(-1.0, "safemode", UserRole.ADMIN);
        node.setPassword("");
        return node;
    }

    //Встроенный служебный пользователь (в памяти, без пароля для входа)
    public static UserNode createBuiltInServiceUser() {
        return createMemoryUser(-3.0, "service", UserRole.SERVICE);
    }

    /**
     * Memory users get a plain NodeRecord with no timestamps and no password hash.
     */
    private static UserNode createMemoryUser(double id, String name, UserRole role) {
        NodeRecord record = new NodeRecord();
        record.setId(id);
        record.setType(3);
        record.setParentId(0.0);
        record.setName(name);
        UserNode node = new UserNode(record);
        node.loaded = true;
        node.role = role;
        return node;
    }

    public UserRole getRole() throws InformException {
        checkLoaded();
        return role;
    }

    public boolean isActiveDirectoryAuthorization() throws InformException {
        checkLoaded();
        return activeDirectory;
    }

    //Проверить пароль по хранимому хэшу; без хэша верен только пустой пароль
    public boolean checkPassword(String password) throws InformException {
        checkLoaded();
        // When both pairs are present, SHA-256 wins; the candidate is hashed with the matching
        // stored salt and the two digests are compared.
        if (sha256Hash != null)
            return Security.isHashEquals(sha256Hash, hash("SHA-256", sha256Salt, password));
        if (securityHash != null)
            return Security.isHashEquals(securityHash, hash("MD5", securitySalt, password));
        // With neither hash stored, only the empty string matches.
        return password.isEmpty();
    }

    //Заблокирован явно, в корзине или из-за неудачных попыток входа
    public boolean isAccountBlocked(LogContext.Builder cause) throws InformException {
        // Being anywhere under the trash blocks the account before the other checks run; when
        // cause is given, it records the reason.
        if (isInTrashRecursive()) {
            if (cause != null)
                cause.append("in-trash", getId());
            return true;
        }
        // isBlockedImpl comes first, so the failed-login limit is consulted only when the account
        // is not blocked by its own state.
        return isBlockedImpl(cause) || MtdEngine.isFailedLoginCountExceed(getId(), cause);
    }

    public boolean isSha256() throws InformException {
        checkLoaded();
        return sha256Hash != null;
    }

    public byte[] getSha256Salt() throws InformException {
        checkLoaded();
        return sha256Salt;
    }

    public byte[] getSha256Hash() throws InformException {
        checkLoaded();
        return sha256Hash;
    }

    public byte[] getSecuritySalt() throws InformException {
        checkLoaded();
        // A missing MD5 salt is generated and kept on the first request, so repeated calls return
        // the same salt.
        if (securitySalt == null)
            securitySalt = Security.generateSalt();
        return securitySalt;
    }

    public byte[] getSecurityHash() throws InformException {
        checkLoaded();
        // With no stored MD5 hash, one is derived from the salt and an empty password and kept in
        // the field, so storeContent writes that pair from then on.
        if (securityHash == null)
            securityHash = hash("MD5", getSecuritySalt(), "");
        return securityHash;
    }

    //Коды решений групп пользователя
    public String[] getSolutionCodes() throws InformException {
        // Distinct, non-empty codes are collected in group order; accounts that are not GroupNode
        // are skipped.
        ArrayList<String> codes = new ArrayList<>();
        for (double g : effectiveGroups()) {
            AccountNode group = MtdEngine.getMtdCache().getAccount(g);
            if (group instanceof GroupNode) {
                String code = ((GroupNode) group).getSolutionCode();
                if (!Strings.isVoid(code) && !codes.contains(code))
                    codes.add(code);
            }
        }
        return codes.toArray(new String[0]);
    }

    @Override
    protected void afterLoadTag(TaggedReader in) throws Throwable {
        switch (in.getCurrentTag()) {
            case TAG_ROLE:
                role = UserRole.fromInt(in.getInt());
                break;
            case TAG_MD5_SALT:
                securitySalt = in.getRaw();
                break;
            case TAG_MD5_HASH:
                securityHash = in.getRaw();
                break;
            case TAG_SHA256_SALT:
                sha256Salt = in.getRaw();
                break;
            case TAG_SHA256_HASH:
                sha256Hash = in.getRaw();
                break;
            case TAG_AD:
                activeDirectory = in.getBoolean();
                break;
            default:
                // Tags this class does not know are left to AccountNode.
                super.afterLoadTag(in);
        }
    }

    @Override
    protected void storeContent(TaggedWriter out) throws IOException {
        super.storeContent(out);
        // The role is always written, but each salt/hash pair only when its hash exists, and the
        // AD flag only when true, so an absent tag loads as false.
        out.putInt32(TAG_ROLE, role.toInt());
        if (securityHash != null) {
            out.putRaw(TAG_MD5_SALT, securitySalt);
            out.putRaw(TAG_MD5_HASH, securityHash);
        }
        if (sha256Hash != null) {
            out.putRaw(TAG_SHA256_SALT, sha256Salt);
            out.putRaw(TAG_SHA256_HASH, sha256Hash);
        }
        if (activeDirectory)
            out.putBool(TAG_AD, true);
    }

    //Дополнительно: 38 роль, 82 вход через AD; needHash - 22 соль и 21 хэш пароля
    @Override
    public void getAccountInfo(TaggedWriter out, boolean needHash) throws IOException, InformException {
        super.getAccountInfo(out, needHash);
        // Codes 38 and 82 are the same numbers loadModifyTag accepts for role and AD.
        out.putInt32(38, getRole().toInt());
        out.putBool(82, isActiveDirectoryAuthorization());
        if (needHash) {
            // Salt and hash always come from the same algorithm: SHA-256 when stored, otherwise
            // MD5, where the getters fill in an empty-password pair if none exists.
            out.putRaw(22, isSha256() ? getSha256Salt() : getSecuritySalt());
            out.putRaw(21, isSha256() ? getSha256Hash() : getSecurityHash());
        }
    }

    @Override
    public void loadModifyTag(int tag, ModifyNodeArg arg) throws IOException, InformException, SQLException {
        switch (tag) {
            case 38:
                role = UserRole.fromInt(arg.in.getInt());
                setContentModified();
                break;
            case TAG_PASSWORD:
                // An empty tag is taken as an empty password without reading a string.
                setPassword(arg.in.getCurrentTagSize() == 0 ? "" : arg.in.getString());
                setContentModified();
                break;
            case 82:
                activeDirectory = arg.in.getBoolean();
                setContentModified();
                break;
            default:
                super.loadModifyTag(tag, arg);
        }
    }

    //Новый пароль хранится в виде SHA-256 с новой солью
    private void setPassword(String password) {
        // A fresh salt is made on every change, and clearing the MD5 pair makes checkPassword and
        // getAccountInfo see only the new SHA-256 hash.
        sha256Salt = Security.sha256GenerateSalt();
        sha256Hash = hash("SHA-256", sha256Salt, password);
        securitySalt = null;
        securityHash = null;
    }

    /**
     * The digest is taken over the salt bytes followed by the UTF-8 password; a null salt is
     * skipped, so e.g. (null, "") gives the digest of empty input.
     */
    private static byte[] hash(String algorithm, byte[] salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            if (salt != null)
                md.update(salt);
            md.update(password.getBytes(StandardCharsets.UTF_8));
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            // MD5 and SHA-256 are required of every Java platform, so this is not reached with the
            // two names used here.
            throw new IllegalStateException(e);
        }
    }

    /**
     * USER applies until a role tag is loaded or modified.
     */
    private UserRole role = UserRole.USER;
    private byte[] securitySalt;
    private byte[] securityHash;
    private byte[] sha256Salt;
    private byte[] sha256Hash;
    private boolean activeDirectory;
}
