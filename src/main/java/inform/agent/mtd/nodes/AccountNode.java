/*
 * Keeps an account node's block flag and explicit group ids parsed lazily from the node's tagged
 * content, carrying unrecognised tags as raw bytes so they are written back. checkLoaded parses
 * once, double-checked under the node's monitor with a volatile flag, and setContent,
 * invalidateContent and afterCreateNew reset or set that flag. Client edits arrive through
 * loadModifyTag and mark the content modified, and getModifiedContent then rebuilds bytes through
 * storeContent when no raw content was supplied. Effective groups are a cached transitive set of
 * tree ancestors and explicit groups, invalidated for all accounts by bumping a shared version.
 */
package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.LogContext;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.MtdCache;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.request.NodeStatus;
import inform.common.Empty;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Учётная запись (пользователь, группа, роль). Свойства хранятся в содержимом узла потоком тэгов:
 * 0x04 состояние (бит 1 - заблокирована), 0x22 явные группы (массив double); прочие тэги сохраняются как есть.
 * Тэги изменения от клиента: 0x04 состояние, 0x22 явные группы, 52 заблокирована.
 */
public abstract class AccountNode extends BasicNode {
    static final int TAG_STATE = 0x04;
    static final int TAG_GROUPS = 0x22;
    static final int TAG_BLOCKED = 52;
    /**
     * Only this bit of the state is kept: storeContent writes the state as 0 or STATE_BLOCKED, so
     * other bits read from content are not written back.
     */
    static final int STATE_BLOCKED = 0x01;

    protected AccountNode(NodeRecord record) {
        super(record);
    }

    //Сбросить вычисленные группы всех учётных записей (после изменений прав)
    public static void invalidateSecurity() {
        // Each cached effective-group list computed under an older version is recomputed on its
        // next request.
        securityVersion++;
    }

    //Группы, заданные учётной записи явно
    public double[] explicitGroups() throws InformException {
        checkLoaded();
        // Callers receive the stored array itself.
        return groups;
    }

    //Группы, в которых учётная запись находится в дереве
    public double[] parentGroups() throws InformException {
        DoubleSet result = new DoubleSet();
        Node node = MtdEngine.getNode(getParentId());
        // Walks up from the parent, stopping at a missing node, id 0.0 or after MAX_PATH_SIZE
        // steps, which bounds the walk if the parent chain loops.
        for (int depth = 0; node != null && depth < MtdEngine.MAX_PATH_SIZE && node.getId() != 0.0; depth++) {
            if (node instanceof GroupNode)
                result.add(node.getId());
            node = MtdEngine.getNode(node.getParentId());
        }
        return result.toArray();
    }

    //Все группы: явные и родительские вместе с их группами (вычисляются один раз до invalidateSecurity)
    public double[] effectiveGroups() throws InformException {
        double[] result = effective;
        if (result != null && effectiveVersion == securityVersion)
            return result;
        // The version is captured before computing, so if invalidateSecurity runs meanwhile the
        // stored version is already stale and the next call recomputes.
        long version = securityVersion;
        DoubleSet set = new DoubleSet();
        DoubleSet processed = new DoubleSet();
        // Seeding with the account's own id stops it from being counted as its own group.
        processed.add(getId());
        collectGroups(this, set, processed);
        result = set.toArray();
        effective = result;
        effectiveVersion = version;
        return result;
    }

    private static void collectGroups(AccountNode account, DoubleSet result, DoubleSet processed) throws InformException {
        MtdCache cache = MtdEngine.getMtdCache();
        for (double[] groups : new double[][]{account.parentGroups(), account.explicitGroups()}) {
            for (double g : groups) {
                // Each group id is expanded at most once, which ends cycles such as A in B and B
                // in A. Ids that are not GroupNode accounts or are in the trash are marked
                // processed but not added, and their groups are not followed.
                if (!processed.add(g))
                    continue;
                AccountNode group = cache.getAccount(g);
                if (group instanceof GroupNode && !group.isInTrashRecursive()) {
                    result.add(g);
                    collectGroups(group, result, processed);
                }
            }
        }
    }

    public boolean isBlocked() throws InformException {
        return isBlockedImpl(null);
    }

    //Причина блокировки добавляется в cause (если не null)
    protected boolean isBlockedImpl(LogContext.Builder cause) {
        checkLoaded();
        if (blocked) {
            if (cause != null)
                cause.append("blocked", getId());
            return true;
        }
        return false;
    }

    //Установить или снять блокировку учётной записи с записью в БД
    public void trySetLock(MtdCache cache, boolean lock) throws InformException, SQLException {
        checkLoaded();
        // No database write happens when the flag already matches.
        if (blocked == lock)
            return;
        try (Connector.Metabase connector = new Connector.Metabase()) {
            ModifyNodeArg arg = new ModifyNodeArg(null, connector, NodeStatus.MODIFIED, null);
            // The change is made on the node returned by arg.modifyNode, not on this one, and is
            // saved through updateNodes before the connector closes.
            AccountNode node = arg.modifyNode(this);
            node.blocked = lock;
            node.setContentModified();
            node.setModificationAttributeTime(System.currentTimeMillis());
            MtdEngine.updateNodes(null, arg);
        }
    }

    //Разобрать содержимое узла (один раз)
    @Override
    public void checkLoaded() throws InformException {
        if (loaded)
            return;
        synchronized (this) {
            if (loaded)
                return;
            // When content was changed in the current modification, parse gets null: current field
            // values stay as they are and no unknown tags are kept.
            parse(status == null || !isNodeAttrChanged(CHANGED_CONTENT) ? getContent() : null);
        }
    }

    //Разобрать свойства из содержимого (null - нет); прочие тэги сохраняются как есть
    private void parse(byte[] content) throws InformException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // otherWriter exists only during parsing, so afterLoadTag copies unknown tags only then.
        otherWriter = new TaggedWriter(buffer);
        try {
            if (content != null) {
                TaggedReader in = new TaggedReader(content);
                while (in.next())
                    afterLoadTag(in);
            }
            otherWriter.flush();
            // An empty buffer is stored as null so storeContent skips it.
            otherContent = buffer.size() == 0 ? null : buffer.toByteArray();
        } catch (Throwable e) {
            // On failure loaded stays false, so the next checkLoaded parses again.
            throw InformException.wrap(e);
        } finally {
            otherWriter = null;
        }
        loaded = true;
    }

    //Тэг содержимого учётной записи
    protected void afterLoadTag(TaggedReader in) throws Throwable {
        switch (in.getCurrentTag()) {
            case TAG_STATE:
                blocked = (in.getInt() & STATE_BLOCKED) != 0;
                break;
            case TAG_GROUPS:
                groups = LittleEndian.toDoubleArray(in.getRaw());
                break;
            default:
                if (otherWriter != null)
                    in.transferTag(otherWriter);
        }
    }

    //Записать содержимое учётной записи
    protected void storeContent(TaggedWriter out) throws IOException {
        // The state tag is always written and groups only when non-empty; known tags come first,
        // then the kept unknown tags.
        out.putInt32(TAG_STATE, blocked ? STATE_BLOCKED : 0);
        if (groups.length != 0)
            out.putRaw(TAG_GROUPS, LittleEndian.doubleArrayToBinary(groups));
        if (otherContent != null) {
            TaggedReader in = new TaggedReader(otherContent);
            while (in.next())
                in.transferTag(out);
        }
    }

    //Сведения об учётной записи для клиента: 1 id, 2 тип, 4 имя, 52 заблокирована, 34 явные группы
    public void getAccountInfo(TaggedWriter out, boolean needHash) throws IOException, InformException {
        out.putDouble(1, getId());
        out.putInt32(2, getType());
        out.putString(4, getName());
        out.putBool(TAG_BLOCKED, isBlocked());
        double[] groups = explicitGroups();
        if (groups.length != 0)
            out.putRaw(TAG_GROUPS, LittleEndian.doubleArrayToBinary(groups));
    }

    @Override
    public void loadModifyTag(int tag, ModifyNodeArg arg) throws IOException, InformException, SQLException {
        switch (tag) {
            case TAG_STATE:
                blocked = (arg.in.getInt() & STATE_BLOCKED) != 0;
                setContentModified();
                break;
            case TAG_BLOCKED:
                blocked = arg.in.getBoolean();
                setContentModified();
                break;
            case TAG_GROUPS:
                // A zero-size groups tag clears the groups.
                groups = arg.in.getCurrentTagSize() == 0 ? Empty.doubleArray : LittleEndian.toDoubleArray(arg.in.getRaw());
                setContentModified();
                break;
            default:
                super.loadModifyTag(tag, arg);
        }
    }

    //Изменение свойств учётной записи меняет её содержимое и права доступа
    @Override
    protected void setContentModified() {
        // Parsing first matters: once CHANGED_CONTENT is set, checkLoaded would parse null and the
        // stored unknown tags would be lost.
        checkLoaded();
        super.setContentModified();
        setSignificantAttrModified(true);
        setModificationContentTime(System.currentTimeMillis());
    }

    //Содержимое для записи в БД: переданное клиентом или собранное из свойств
    @Override
    public byte[] getModifiedContent() throws InformException {
        byte[] content = super.getModifiedContent();
        // Raw content supplied by the client takes precedence; when content is unchanged the
        // result is null.
        if (content != null || !isNodeAttrChanged(CHANGED_CONTENT))
            return content;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            TaggedWriter out = new TaggedWriter(buffer);
            storeContent(out);
            out.flush();
            return buffer.toByteArray();
        } catch (IOException e) {
            throw InformException.wrap(e);
        }
    }

    //Содержимое установлено целиком: свойства будут разобраны из него заново
    @Override
    public void setContent(byte[] content, String dslContent, ModifyNodeArg arg) throws InformException, SQLException {
        super.setContent(content, dslContent, arg);
        // Fields are reset before parsing so values missing from the new content do not survive
        // from the old one.
        loaded = false;
        blocked = false;
        groups = Empty.doubleArray;
        parse(content);
    }

    //Новая учётная запись: содержимого ещё нет, свойства по умолчанию
    @Override
    public void afterCreateNew(CreationArg arg) throws InformException {
        super.afterCreateNew(arg);
        // A new account has no content, so the default fields are already its state.
        loaded = true;
    }

    @Override
    public void invalidateContent() {
        super.invalidateContent();
        // The next property access parses the content again.
        loaded = false;
    }

    /**
     * Shared by all accounts; compared with each account's effectiveVersion.
     */
    private static volatile long securityVersion = 0;

    protected boolean blocked;
    private double[] groups = Empty.doubleArray;
    private byte[] otherContent;
    private TaggedWriter otherWriter;
    /**
     * Volatile so the unsynchronized first check in checkLoaded sees a completed parse.
     */
    volatile boolean loaded;
    private double[] effective;
    private long effectiveVersion;
}
