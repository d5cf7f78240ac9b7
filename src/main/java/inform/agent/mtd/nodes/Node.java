/*
 * Base class for metadata tree nodes held in the cache, carrying the common record fields and the
 * attribute tag stream. A node is built from a NodeRecord; load then splits its attributes into
 * the content attribute (tag 40) and an opaque buffer of all other tags, and afterLoad runs. Edits
 * go through ModifyNodeArg.modifyNode, which hands out one clone per node id with a non-null
 * status. The load*Tag and change* methods then mutate that clone and record what changed in a bit
 * mask. getNodeRecord and storeAttributes turn the clone back into a database record, and
 * applyChanges clears the status and the mask. Most child, ACL and content hooks are empty or
 * return empty results at this level.
 */
package inform.agent.mtd.nodes;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.Strings;
import inform.adt.TimeZoneHost;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleList;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ServerSideHost;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.AclEntry;
import inform.agent.mtd.MtdCache;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeLock;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.obj.attr.DAttributes;
import inform.agent.mtd.request.NodeStatus;
import inform.agent.net.Client;
import inform.agent.net.Security;
import inform.agent.scripts.SSContext;
import inform.common.Empty;

import java.io.IOException;
import java.sql.SQLException;
import java.util.BitSet;

/**
 * Узел дерева метаданных. Узлы кэша неизменяемы: изменение выполняется над копией (status != null),
 * полученной через ModifyNodeArg.modifyNode, которая после записи в БД заменяет узел в кэше.
 *
 * Атрибуты узла (колонка ATTRS_B64) - поток тэгов: 40 - атрибуты содержимого, остальные тэги
 * (оформление узла и т.п.) хранятся и записываются как есть; подклассы добавляют свои тэги.
 */
public abstract class Node implements DoubleHash.Entry, Cloneable {

    // Признаки изменений узла (isNodeAttrChanged)
    public static final int CHANGED_ATTRS = 0x100;
    /**
     * Set by setContentModified and kept apart from CHANGED_ATTRS, so isNodeAttrChanged can test
     * content edits and attribute edits separately.
     */
    public static final int CHANGED_CONTENT = 0x200;
    public static final int CHANGED_VISIBLE = 0x2000;     //изменения, о которых нужно уведомить клиентов
    /**
     * hasSignificantChanges tests only this bit, so a description or identifier edit, which is
     * visible but not security-related, does not count as significant.
     */
    public static final int CHANGED_SECURITY = 0x4000;    //изменения, затрагивающие права доступа

    /**
     * The tag held in contentAttr: load extracts it, storeAttributes writes it first, and
     * replication neither writes nor reads it as an attribute.
     */
    static final int TAG_CONTENT_ATTR = 40;
    /**
     * Id of the trash node. isInTrash excludes the trash node itself, while isInTrashRecursive
     * counts it.
     */
    static final double TRASH_NODE_ID = 1.0;
    /**
     * Default hop budget that the no-argument getRefNode and getRealNode pass to their overloads.
     */
    static final int MAX_REF_LOOPS = 16;

    /**
     * Copies every scalar field from the record; attributes are not read here and arrive later
     * through load. A non-null record status makes this object a modifiable node rather than a
     * cache node.
     */
    public Node(NodeRecord record) {
        status = record.getStatus();
        id = record.getId();
        parentId = record.getParentId();
        type = record.getType();
        name = record.getName();
        identName = record.getIdentName();
        description = record.getDescription();
        ownerId = record.getOwnerId();
        orderNo = record.getOrderNo();
        creationTime = record.getCreationTime();
        modificationAttributeTime = record.getModificationAttributeTime();
        modificationContentTime = record.getModificationContentTime();
        modificationUserId = record.getModificationUserId();
        sessionId = record.getSessionId();
        replId = record.getReplId();
    }

    /**
     * The hash key is the id, so a copy made by clone with a non-zero dependenciesId has a
     * different key from its source.
     */
    @Override
    public double key() {
        return id;
    }

    public double getId() {
        return id;
    }

    public double getParentId() {
        return parentId;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getIdentName() {
        return identName;
    }

    public String getDescription() {
        return description;
    }

    public double getOwnerId() {
        return ownerId;
    }

    public int getOrderNo() {
        return orderNo;
    }

    /**
     * Only a real change marks the attributes as modified, and only with CHANGED_ATTRS, not
     * CHANGED_VISIBLE; assigning the same number leaves the mask untouched.
     */
    public void setOrderNo(int orderNo) {
        if (this.orderNo != orderNo) {
            this.orderNo = orderNo;
            setAttrModified();
        }
    }

    public long getModificationAttributeTime() {
        return modificationAttributeTime;
    }

    /**
     * Plain setter that does not touch the change mask; the same holds for the content time setter
     * below.
     */
    public void setModificationAttributeTime(long time) {
        modificationAttributeTime = time;
    }

    public long getModificationContentTime() {
        return modificationContentTime;
    }

    public void setModificationContentTime(long time) {
        modificationContentTime = time;
    }

    public void setLoadNodeTime(long time) {
        loadNodeTime = time;
    }

    public NodeStatus status() {
        return status;
    }

    //Id узла, на который ссылается данный (для обычных узлов - свой id)
    public double getRefNodeId() {
        return id;
    }

    //Узел, на который указывает ссылка, или null, если ссылка сорвана
    public BasicNode getRefNode() throws InformException {
        // Starts the reference chain with the default hop budget; the protected overload receives
        // the remaining count.
        return getRefNode(MAX_REF_LOOPS);
    }

    /**
     * loops is the number of reference hops the implementation may still follow.
     */
    protected abstract BasicNode getRefNode(int loops) throws InformException;

    //Реальный узел с содержимым; для сорванной ссылки - ошибка
    public BasicNode getRealNode() throws InformException {
        return getRealNode(MAX_REF_LOOPS);
    }

    public abstract BasicNode getRealNode(int loops) throws InformException;

    public boolean isAssembly() {
        return false;
    }

    //Узел непосредственно в корзине
    public boolean isInTrash() {
        // Example: parentId 1.0 and id 42 gives true; the trash node itself (id 1.0) gives false.
        return parentId == TRASH_NODE_ID && id != TRASH_NODE_ID;
    }

    //Узел - корзина или находится в ней на любом уровне
    public boolean isInTrashRecursive() throws InformException {
        return isInTrashRecursive(MtdEngine.getMtdCache().getNodes());
    }

    /**
     * Walks up the parent links in the given table. It returns true on reaching id 1.0. It returns
     * false on reaching the root id 0.0, on a parent missing from the table, or after
     * MtdEngine.MAX_PATH_SIZE steps, so a parent cycle cannot loop forever.
     */
    public boolean isInTrashRecursive(GenericNodeHashTable nodes) {
        Node node = this;
        for (int depth = 0; node != null && depth < MtdEngine.MAX_PATH_SIZE; depth++) {
            if (node.id == TRASH_NODE_ID)
                return true;
            if (node.id == 0.0)
                return false;
            node = nodes.get(node.parentId);
        }
        return false;
    }

    public String toLogString() {
        // The id is formatted through NumberConverter; this string goes into the error details
        // raised elsewhere in this class.
        return "[" + NumberConverter.doubleToString(id) + "] " + name + " (тип " + type + ")";
    }

    /************************************ Загрузка ***********************************************/

    //Загрузить атрибуты узла из потока тэгов и завершить загрузку
    public void load(MtdCache cache, TaggedReader attrs) throws InformException {
        // While loadTag runs, unknown tags are copied into this buffer through extraWriter.
        // extraWriter is non-null only during load, so loadTag called at any other time drops
        // unknown tags.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        extraWriter = new TaggedWriter(buffer);
        try {
            while (attrs.next())
                loadTag(cache, attrs);
            extraWriter.flush();
            // An empty buffer becomes null, so getNodeInfo, storeAttributes and replication skip
            // the extra tags entirely.
            extraAttributes = buffer.size() == 0 ? null : buffer.toByteArray();
        } catch (IOException | InterruptedException e) {
            throw InformException.wrap(e);
        } finally {
            // Cleared in finally, so a failed load does not leave a writer attached to a discarded
            // buffer.
            extraWriter = null;
        }
        // afterLoad runs only after a successful parse; an exception above skips it.
        afterLoad();
    }

    //Загрузить тэг атрибутов; неизвестные тэги сохраняются как есть
    protected void loadTag(MtdCache cache, TaggedReader in) throws InformException, IOException, InterruptedException {
        // Tag 40 replaces contentAttr with the raw tag bytes, so a repeated tag 40 keeps the last
        // one; every other tag is copied as it is.
        if (in.getCurrentTag() == TAG_CONTENT_ATTR)
            contentAttr = in.getRaw();
        else if (extraWriter != null)
            in.transferTag(extraWriter);
    }

    //Действие после загрузки атрибутов
    protected void afterLoad() throws InformException {
    }

    //Привязка узла к загруженному кэшу
    public void initNode(MtdCache mtdCache) throws InterruptedException, InformException {
    }

    //Догрузить данные, которые узел разбирает из содержимого (учётные записи)
    public void checkLoaded() throws InformException {
    }

    //Атрибуты не менялись с момента загрузки узла
    public boolean isSameTime(NodeRecord record) {
        // Only the attribute modification time is compared; the content time is ignored.
        return modificationAttributeTime == record.getModificationAttributeTime();
    }

    public boolean dropContentIfNeed(NodeRecord record) {
        // Base nodes hold no droppable content, so this always reports false.
        return false;
    }

    public void invalidateContent() {
        // Only the content attribute is cleared; the extra attributes remain.
        contentAttr = null;
    }

    public boolean needCreateContentAttr() {
        return false;
    }

    public byte[] createContentAttr() {
        // Returns the loaded tag 40 bytes as they are, possibly null.
        return contentAttr;
    }

    //Системный узел создан сервером при загрузке
    public void afterCreateSystem() throws InformException {
        // System nodes get the same post-load processing as nodes read from the database.
        afterLoad();
    }

    //Узел создан клиентом (или скопирован)
    public void afterCreateNew(CreationArg arg) throws InformException {
        // A null name becomes an empty string. The identifier is taken only if it is non-empty and
        // no node already uses it; otherwise identName stays empty without the error that
        // loadModifyTag raises.
        name = arg.name == null ? "" : arg.name;
        identName = "";
        if (!Strings.isVoid(arg.identifier) && MtdEngine.getNodeByIdent(arg.identifier) == null)
            identName = arg.identifier;
        // A content time that is already set is kept; only zero is replaced by the current time.
        if (modificationContentTime == 0)
            setModificationContentTime(System.currentTimeMillis());
        setAttrModified();
    }

    /************************************ Дочерние узлы ******************************************/

    public double[] getChildren(Connector connector) throws InformException {
        // Leaf default: returns the shared empty array.
        return Empty.doubleArray;
    }

    public double[] getChildren(Connector connector, BitSet nodeTypeFilter) throws InformException, SQLException {
        // A null filter means no filtering and falls back to the unfiltered child list.
        if (nodeTypeFilter == null)
            return getChildren(connector);
        return getFilteredChildren(connector, nodeTypeFilter);
    }

    public void setChildrenCache(double[] children) {
    }

    public void dropChildrenCache() {
    }

    public String getNewChildName(Connector connector, String nodeName) throws InformException {
        return nodeName;
    }

    public boolean hasChilldren(Connector connector) throws InformException {
        // Relies on getChildren, so a subclass that overrides getChildren also changes this
        // answer.
        return getChildren(connector).length != 0;
    }

    protected boolean hasFilteredChildren(Connector connector, BitSet nodeTypeFilter, DoubleSet processedNodes) throws InformException, SQLException {
        return false;
    }

    protected boolean hasFilteredChildren(Connector connector, BitSet nodeTypeFilter, int filterPerMask, Security security, DoubleSet processedNodes) throws InformException, SQLException {
        return false;
    }

    protected double[] getFilteredChildren(Connector connector, BitSet nodeTypeFilter) throws InformException, SQLException {
        return Empty.doubleArray;
    }

    protected double[] getFilteredChildren(Connector connector, BitSet nodeTypeFilter, int filterPerMask, Security security) throws InformException, SQLException {
        return Empty.doubleArray;
    }

    //Собрать id всех потомков (в глубину); security != null - только доступные на чтение
    public void enumerateChildren(Connector connector, BitSet nodeTypeFilter, DoubleSet processedNodes, Security security, DoubleList result) throws InformException, SQLException {
        // processedNodes prevents visiting any node twice, which also stops cycles; a node already
        // in the set contributes nothing.
        if (!processedNodes.add(id))
            return;
        for (double childId : getChildren(connector)) {
            Node child = MtdEngine.getNode(childId);
            // Child ids that no longer resolve to a node are skipped.
            if (child == null)
                continue;
            // Integer.MIN_VALUE is passed as the requested access to AccessMask.accessDenied; a
            // denied child is skipped together with its whole subtree.
            if (security != null && AccessMask.accessDenied(Integer.MIN_VALUE, security.accessMask(child)))
                continue;
            // The type filter only decides whether the child itself is listed. Its descendants are
            // still visited, so a child that is filtered out can still yield matching
            // grandchildren.
            if (nodeTypeFilter == null || nodeTypeFilter.get(child.getType()))
                result.add(childId);
            child.enumerateChildren(connector, nodeTypeFilter, processedNodes, security, result);
        }
    }

    //Информация о дочернем узле в составе списка детей данного узла
    public void getChildInfo(Node child, NodeInfoArg arg) throws InformException, IOException, SQLException, InterruptedException {
        // Default ignores the parent and asks the child for its own info.
        child.getNodeInfo(arg);
    }

    /**
     * Информация об узле для клиента: 1 id, 2 тип, 3 родитель, 4 имя, 13 идентификатор, 12 описание, 6 владелец,
     * 11 порядковый номер, 8/9 время изменения атрибутов/содержимого (DateTime), 7 id узла ссылки,
     * 60 номер изображения, 22 атрибуты узла (поток тэгов).
     */
    public void getNodeInfo(NodeInfoArg arg) throws InformException, IOException, SQLException, InterruptedException {
        // Tags 1, 2, 3, 4, 6, 11, 8 and 9 are always written, and 13 and 12 go through
        // putStringIf. Tag 7 is written only when the node refers elsewhere, 60 only for a
        // non-zero image and 22 only when extra attributes exist.
        TaggedWriter out = arg.out;
        out.putDouble(1, id);
        out.putInt32(2, type);
        out.putDouble(3, parentId);
        out.putString(4, name);
        out.putStringIf(13, identName);
        out.putStringIf(12, description);
        out.putDouble(6, ownerId);
        out.putInt32(11, orderNo);
        // Times are kept in milliseconds, as produced by System.currentTimeMillis, and converted
        // to DateTime for the client.
        out.putDouble(8, DateTime.fromUnixTime(modificationAttributeTime));
        // Uses the getter rather than the field, so an override of getModificationContentTime is
        // what gets reported.
        out.putDouble(9, DateTime.fromUnixTime(getModificationContentTime()));
        // For ordinary nodes getRefNodeId returns the node's own id, so tag 7 is omitted.
        if (getRefNodeId() != id)
            out.putDouble(7, getRefNodeId());
        if (uiImageId != 0)
            out.putInt32(60, uiImageId);
        if (extraAttributes != null)
            out.putRaw(22, extraAttributes);
    }

    /************************************ Изменение **********************************************/

    //Подготовка к разбору тэгов изменения
    public void beforeLoad() throws InformException {
        // Makes sure data parsed from content is present before modify tags are applied.
        checkLoaded();
    }

    //Тэг изменения от клиента: 6 владелец, 12 описание, 13 идентификатор, 22 атрибуты узла
    public void loadModifyTag(int tag, ModifyNodeArg arg) throws IOException, InformException, SQLException {
        // Only a modifiable copy (status != null) may be changed; cache nodes are shared.
        assert (status != null);
        TaggedReader in = arg.in;
        switch (tag) {
            case 6:
                // The owner change passes true, so it also sets CHANGED_SECURITY and counts for
                // hasSignificantChanges.
                ownerId = in.getDouble();
                setSignificantAttrModified(true);
                break;
            case 12:
                // A zero-length tag means an empty description and no string is read.
                description = in.getCurrentTagSize() == 0 ? "" : in.getString();
                setSignificantAttrModified(false);
                break;
            case 13:
                String ident = in.getCurrentTagSize() == 0 ? "" : in.getString();
                // Uniqueness is checked only for non-empty identifiers. Keeping the node's own
                // identifier is allowed; another node holding it raises an error.
                if (!ident.isEmpty()) {
                    Node other = MtdEngine.getNodeByIdent(ident);
                    if (other != null && other.getId() != id)
                        throw new InformException("Идентификатор \"" + ident + "\" уже используется").detail(other.toLogString());
                }
                identName = ident;
                setSignificantAttrModified(false);
                break;
            case 22:
                // A zero-length tag clears the extra attributes; otherwise the whole block is
                // replaced, not merged.
                extraAttributes = in.getCurrentTagSize() == 0 ? null : in.getRaw();
                setSignificantAttrModified(false);
                break;
            // Unknown tags are ignored here.
            default:
                break;
        }
    }

    //Тэг атрибутов при загрузке реплики (тэги хранимых атрибутов)
    public void loadReplicationTag(int tag, ModifyNodeArg arg, int dataTypes) throws IOException, InformException, SQLException {
        // Replication tag numbers are mapped onto the modify tags: 5 to 13, 6 to 6, and 9 to 12.
        // Here 22 is the parent id, not the extra attributes as in loadModifyTag.
        assert (status != null);
        TaggedReader in = arg.in;
        switch (tag) {
            case 4:
                String newName = in.getString();
                // The name is marked changed only when it differs; unlike in changeNameAndParent,
                // an empty name is accepted.
                if (!newName.equals(name)) {
                    name = newName;
                    setSignificantAttrModified(false);
                }
                break;
            case 5:
                loadModifyTag(13, arg);
                break;
            case 6:
                loadModifyTag(6, arg);
                break;
            case 7:
                // setOrderNo marks a change only when the number differs.
                setOrderNo(in.getInt());
                break;
            case 9:
                loadModifyTag(12, arg);
                break;
            case 22:
                changeParent(in.getDouble(), arg);
                break;
            case 30:                    //id дочерних узлов источника
            // Tag 30 and the content attribute are not stored as attributes.
            case TAG_CONTENT_ATTR:
                break;
            // Any other tag replaces same-numbered tags in extraAttributes. Old tags with that
            // number are dropped, the others are copied in order, and the incoming tag is appended
            // last. Example: old tags 50, 51, 50 plus incoming 50 give 51 followed by the new 50.
            default:
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                TaggedWriter out = new TaggedWriter(buffer);
                if (extraAttributes != null) {
                    TaggedReader old = new TaggedReader(extraAttributes);
                    while (old.next())
                        if (old.getCurrentTag() != tag)
                            old.transferTag(out);
                }
                in.transferTag(out);
                out.flush();
                extraAttributes = buffer.toByteArray();
                // Recorded as a stored but non-visible change.
                setAttrModified();
        }
    }

    //Перенести узел в другой родительский узел (в конец списка детей)
    public void changeParent(double parentId, ModifyNodeArg arg) throws InformException, SQLException {
        assert (status != null);
        // Moving to the current parent does nothing and leaves orderNo unchanged.
        if (parentId == this.parentId)
            return;
        // The target is resolved through references and pending modifications, so naming a
        // reference node moves this node into the node it points to.
        BasicNode parent = arg.getTranslatedNode(parentId);
        if (parent == null)
            MtdEngine.throwError(parentId, MtdEngine.NOT_FOUND);
        // Walks from the new parent up to the root (id 0.0) through any modified copies; meeting
        // this node's own id means the move would create a cycle. Example: moving node 5 into its
        // child 7 meets id 5 on the way up and fails.
        for (Node node = parent; node != null && node.getId() != 0.0; node = arg.getNode(node.getParentId())) {
            if (node.getId() == id)
                throw new InformException("Невозможно перенести узел внутрь самого себя").detail(toLogString());
        }
        // Both the old and the new parent ids are recorded in the modification context.
        arg.modifiedParents.add(this.parentId);
        arg.modifiedParents.add(parent.getId());
        // The node goes to the end of the new parent's ordering by taking a fresh order number
        // from that parent.
        orderNo = parent.getNewOrderNo(arg.connector);
        this.parentId = parent.getId();
        // A move counts as security-relevant and sets CHANGED_SECURITY.
        setSignificantAttrModified(true);
    }

    public void changeNameAndParent(String name, double parentId, ModifyNodeArg arg) throws InformException, SQLException {
        // The parent is changed first, so an empty-name error comes after the move has already
        // been applied to this copy.
        changeParent(parentId, arg);
        if (!name.equals(this.name)) {
            if (name.isEmpty())
                throw new InformException("Имя узла не может быть пустым");
            this.name = name;
            setSignificantAttrModified(false);
        }
    }

    public void setAttrModified() {
        changes |= CHANGED_ATTRS;
    }

    //Изменение, видимое клиентам; security - затрагивает права доступа
    public void setSignificantAttrModified(boolean security) {
        // Visible changes always include CHANGED_ATTRS, so they are also stored.
        changes |= CHANGED_ATTRS | CHANGED_VISIBLE;
        if (security)
            changes |= CHANGED_SECURITY;
    }

    protected void setContentModified() {
        changes |= CHANGED_CONTENT;
    }

    public boolean hasSignificantChanges() {
        // Only CHANGED_SECURITY counts; CHANGED_VISIBLE alone gives false.
        return (changes & CHANGED_SECURITY) != 0;
    }

    /**
     * True if any bit of mask is set; for example CHANGED_ATTRS | CHANGED_CONTENT (0x300) is true
     * for either kind of change.
     */
    public boolean isNodeAttrChanged(int mask) {
        return (changes & mask) != 0;
    }

    public void setContentModificationUser(double userId) {
        modificationUserId = userId;
    }

    //Перенести в узел сведения о сеансе изменения
    public void setNodeChangingProps(ModifyNodeArg arg) {
        // Session and replication ids always come from arg. The user comes from arg only when none
        // is set yet, so an earlier setContentModificationUser call takes precedence.
        sessionId = arg.sessionId;
        replId = arg.replId;
        if (modificationUserId == 0)
            modificationUserId = arg.userId;
    }

    //Записать изменения, накопленные в arg
    public void applyUpdates(SSContext context, ModifyNodeArg arg) throws InformException, SQLException {
        // Delegates the write to MtdEngine with the whole modification context.
        MtdEngine.updateNodes(context, arg);
    }

    //Изменения записаны: узел снова становится узлом кэша
    public void applyChanges() {
        // Clearing status makes modifyNode treat this object as a cache node again, so a later
        // edit clones it instead of mutating it.
        status = null;
        changes = 0;
    }

    public byte[] getModifiedContent() throws InformException {
        // Base nodes report no modified content.
        return null;
    }

    public String getModifiedDslContent() {
        return null;
    }

    public boolean isModifiedDslContent() {
        return false;
    }

    //Ошибка, если узел заблокирован на редактирование другим сеансом
    public void lockBarrier(double sessionId) throws InformException {
        // A lock held by any session other than the given one blocks the change; the caller's own
        // locks are allowed.
        for (NodeLock lock : MtdEngine.getUsersSchemeEdit(id)) {
            if (lock.lockId != sessionId)
                throw new InformException("Узел редактируется другим пользователем").detail(toLogString());
        }
    }

    //Можно ли установить узлу содержимое
    public boolean isContentApplicable() {
        // Only BasicNode instances that are not assemblies accept content.
        return this instanceof BasicNode && !isAssembly();
    }

    //Копия узла для изменения; dependenciesId != 0 - новый id копии
    public Node clone(double dependenciesId, NodeStatus status) throws InformException {
        try {
            // Object.clone makes a shallow copy: arrays such as contentAttr and extraAttributes
            // are shared with the cache node, and the methods here replace them rather than
            // editing them in place.
            Node node = (Node) super.clone();
            node.status = status;
            // The copy starts with an empty change mask, whatever the source held.
            node.changes = 0;
            // Zero keeps the original id; any other value gives the copy a new id and therefore a
            // new hash key.
            if (dependenciesId != 0)
                node.id = dependenciesId;
            return node;
        } catch (CloneNotSupportedException e) {
            throw InformException.wrap(e);
        }
    }

    //Заполнить запись узла для сохранения в БД
    public void getNodeRecord(NodeRecord record) throws InformException {
        // The record is cleared first, so values from an earlier use of the same record are not
        // carried over.
        record.clear();
        record.setId(id);
        record.setParentId(parentId);
        record.setType(type);
        record.setName(name);
        record.setIdentName(identName);
        record.setDescription(description);
        record.setOwnerId(ownerId);
        record.setOrderNo(orderNo);
        record.setCreationTime(creationTime);
        record.setModificationAttributeTime(modificationAttributeTime);
        record.setModificationContentTime(getModificationContentTime());
        record.setModificationUserId(modificationUserId);
        record.setSessionId(sessionId);
        record.setReplId(replId);
        try {
            // Attributes are serialized through storeAttributes, so tags that subclasses add there
            // end up in the record too.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            TaggedWriter out = new TaggedWriter(buffer);
            storeAttributes(out);
            out.flush();
            record.setRawAttributes(buffer.toByteArray());
        } catch (IOException e) {
            throw InformException.wrap(e);
        }
    }

    /************************************ Права и сериализация ***********************************/

    public void getAclContent(TaggedWriter out) throws InformException {
    }

    protected void dropChildrenAcl(ModifyNodeArg arg) throws InformException {
    }

    public void redistributeAcl(AclEntry aclEntry, ModifyNodeArg arg) throws InformException {
    }

    public void storeAttributes(TaggedWriter out) throws InformException, IOException {
        // The content attribute goes first, then the extra tags are re-emitted one by one from
        // their stored stream.
        if (contentAttr != null)
            out.putRaw(TAG_CONTENT_ATTR, contentAttr);
        if (extraAttributes != null) {
            TaggedReader in = new TaggedReader(extraAttributes);
            while (in.next())
                in.transferTag(out);
        }
    }

    //Атрибуты для реплики: 22 родитель, 4 имя, 5 идентификатор, 6 владелец, 7 порядок, затем хранимые атрибуты
    protected void replicationStoreAttributes(int dataTypes, TaggedWriter out, Connector connector, Client client) throws InformException, IOException {
        // Parent, name, identifier, owner and order use the replication tag numbers that
        // loadReplicationTag reads back; tag 40 is not written, which matches the skip on load.
        out.putDouble(22, parentId);
        out.putString(4, name);
        out.putStringIf(5, identName);
        out.putDouble(6, ownerId);
        out.putInt32(7, orderNo);
        if (extraAttributes != null) {
            TaggedReader in = new TaggedReader(extraAttributes);
            while (in.next())
                in.transferTag(out);
        }
    }

    //Содержимое для реплики; возвращает pinId выгруженной версии
    protected double replicationStoreContent(TaggedWriter out, Connector connector, Client client) throws InformException, IOException {
        // Zero means no content version was written.
        return 0;
    }

    public BasicNode.GenericNodeContent replaceDependencies(Correlations dependencies, ServerSideHost host, byte[] content, String dsl) throws InformException {
        // Base behaviour returns the content and DSL unchanged.
        return new BasicNode.GenericNodeContent(content, dsl);
    }

    //Атрибуты узла в виде объекта (для DSL-представления)
    public DAttributes getAttributesObjectPresentation() throws InformException {
        // The object is first filled from the stored tag stream; the core fields are then set
        // explicitly, so they override anything loaded from tags.
        DAttributes attrs = createAttributesObjectPresentation();
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            TaggedWriter out = new TaggedWriter(buffer);
            storeAttributes(out);
            out.flush();
            attrs.loadTaggedContent(new TaggedReader(buffer.toByteArray()));
        } catch (IOException e) {
            throw InformException.wrap(e);
        }
        attrs.id.setValue(id);
        attrs.scriptName.setValue(identName);
        attrs.description.setValue(description);
        attrs.orderNo.setValue(orderNo);
        attrs.caption.setValue(name);
        attrs.type.setValue(getType());
        attrs.parentId.setValue(parentId);
        return attrs;
    }

    /**
     * Factory used by getAttributesObjectPresentation; overriding it changes the type of object
     * produced.
     */
    protected DAttributes createAttributesObjectPresentation() {
        return new DAttributes();
    }

    /************************************ Аргументы **********************************************/

    //Контекст изменения узлов: копии изменяемых узлов и затронутые родители
    public static class ModifyNodeArg {
        /**
         * Current stream of modify or replication tags, read by loadModifyTag and
         * loadReplicationTag.
         */
        public TaggedReader in;
        public double userId;
        public double sessionId;
        public double replId;
        public SSContext ssContext;
        public final ServerSideHost ssHost;
        public final Connector connector;
        public final Security security;
        /**
         * Status given to every copy made by modifyNode.
         */
        public final NodeStatus status;
        public long contentStamp;
        /**
         * Captured once when the context is created, so the whole modification shares one
         * timestamp.
         */
        public long contentModificationTime = System.currentTimeMillis();
        public boolean needReloadMetadata;
        public String auditComment;
        public TimeZoneHost timeZoneHost;
        /**
         * Copies keyed by node id; getNode and getTranslatedNode look here before the cache.
         */
        public final DoubleHash<Node> modifiedNodes = new DoubleHash<>();
        /**
         * Parent ids affected by moves, filled by changeParent with both the old and the new
         * parent.
         */
        public final DoubleSet modifiedParents = new DoubleSet();

        public ModifyNodeArg(ServerSideHost ssHost, Connector connector, NodeStatus status, Security security) {
            this.ssHost = ssHost;
            this.connector = connector;
            this.status = status;
            this.security = security;
            // Without a host, ssContext stays null until it is assigned directly.
            if (ssHost != null)
                ssContext = ssHost.getSSContext();
        }

        //Изменяемая копия узла (одна на узел в пределах изменения)
        @SuppressWarnings("unchecked")
        public <T extends Node> T modifyNode(T node) throws InformException {
            // A node that already has a status is already a modifiable copy and is returned
            // unchanged.
            if (node.status != null)
                return node;
            Node modified = modifiedNodes.get(node.getId());
            // The first request for an id clones the node and registers the copy; later requests
            // return that same copy, so all edits accumulate on one object.
            if (modified == null) {
                modified = node.clone(0, status);
                modifiedNodes.add(modified);
            }
            // The cast relies on the stored copy having the class of the first node registered
            // under this id.
            return (T) modified;
        }

        //Узел с учётом сделанных изменений
        public Node getNode(double id) throws InformException {
            Node node = modifiedNodes.get(id);
            // Pending copies shadow the cached nodes.
            return node != null ? node : MtdEngine.getNode(id);
        }

        //Узел, на который указывает узел id, с учётом сделанных изменений
        public BasicNode getTranslatedNode(double id) throws InformException {
            Node node = getNode(id);
            if (node == null)
                return null;
            // A broken reference yields null here rather than an error.
            BasicNode ref = node.getRefNode();
            if (ref == null)
                return null;
            Node modified = modifiedNodes.get(ref.getId());
            // If the target was already modified, its copy is returned, so further changes go to
            // the same object.
            return modified instanceof BasicNode ? (BasicNode) modified : ref;
        }
    }

    //Параметры выдачи информации об узлах клиенту
    public static class NodeInfoArg {
        public final Connector connector;
        public final Security security;
        public final BitSet nodeTypeFilter;
        public final TaggedWriter out;
        public int options;

        public NodeInfoArg(Connector connector, Security security, BitSet nodeTypeFilter, TaggedWriter out) {
            this.connector = connector;
            this.security = security;
            this.nodeTypeFilter = nodeTypeFilter;
            this.out = out;
        }
    }

    //Параметры создания нового узла
    public static class CreationArg {
        /**
         * afterCreateNew turns a null name into an empty one.
         */
        public String name;
        /**
         * Applied only when non-empty and not already used by another node.
         */
        public String identifier;
        public double refNodeId;
        public boolean clone;
    }

    /**
     * Non-null only on modifiable nodes; modifyNode uses it to tell copies from cache nodes.
     */
    protected NodeStatus status;
    /**
     * Raw tag 40 bytes, or null when the tag is absent or has been invalidated.
     */
    protected byte[] contentAttr;
    /**
     * Sent to clients as tag 60 when non-zero; nothing in this class assigns it.
     */
    protected int uiImageId;

    /**
     * Not final because clone may assign a new id.
     */
    private double id;
    private double parentId;
    private final int type;
    private String name;
    private String identName;
    private String description;
    private double ownerId;
    private int orderNo;
    private final long creationTime;
    private long modificationAttributeTime;
    private long modificationContentTime;
    private double modificationUserId;
    private double sessionId;
    private double replId;
    private long loadNodeTime;
    /**
     * Bit mask of the CHANGED_* flags, reset by clone and by applyChanges.
     */
    private int changes;
    /**
     * All attribute tags other than 40, kept as one tag stream; null when there are none.
     */
    private byte[] extraAttributes;
    /**
     * Non-null only while load is running.
     */
    private TaggedWriter extraWriter;
}
