/*
 * Holds one metadata node's column values as a mutable record. MetadataNodeReader fills it through
 * setters when reading and reads it back to bind statement parameters when writing. Only the
 * status is fixed at construction, and clear resets every other field so one instance can be
 * reused across rows. Text fields are never null, times are Unix milliseconds with 0 meaning none,
 * and content comes either from the raw and DSL fields or from an assembly content provider.
 */
package inform.agent.mtd;

import inform.adt.taggedio.TaggedReader;
import inform.agent.mtd.request.NodeStatus;

/**
 * Запись узла дерева метаданных (строка MTD_TREE или записи сборки). Времена - в миллисекундах Unix.
 */
public class NodeRecord {

    public NodeRecord() {
        this.status = null;
    }

    //Запись для нового (MODIFIED) или копируемого (COPIED) узла
    public NodeRecord(NodeStatus status) {
        this.status = status;
    }

    /**
     * A shallow copy: the attribute and content arrays and the content provider are shared with
     * source, so changing an array's bytes through one record shows in the other.
     */
    public NodeRecord(NodeRecord source) {
        this.status = source.status;
        id = source.id;
        parentId = source.parentId;
        type = source.type;
        name = source.name;
        identName = source.identName;
        description = source.description;
        ownerId = source.ownerId;
        orderNo = source.orderNo;
        creationTime = source.creationTime;
        modificationAttributeTime = source.modificationAttributeTime;
        modificationContentTime = source.modificationContentTime;
        modificationUserId = source.modificationUserId;
        sessionId = source.sessionId;
        replId = source.replId;
        rawAttributes = source.rawAttributes;
        rawContent = source.rawContent;
        dslContent = source.dslContent;
        assemblyContent = source.assemblyContent;
    }

    //Очистить все поля кроме статуса
    public void clear() {
        // Text fields go back to empty strings, not null, which keeps the setters' rule; status is
        // final and stays as it is.
        id = 0;
        parentId = 0;
        type = 0;
        name = "";
        identName = "";
        description = "";
        ownerId = 0;
        orderNo = 0;
        creationTime = 0;
        modificationAttributeTime = 0;
        modificationContentTime = 0;
        modificationUserId = 0;
        sessionId = 0;
        replId = 0;
        rawAttributes = null;
        rawContent = null;
        dslContent = null;
        assemblyContent = null;
    }

    public NodeStatus getStatus() {
        return status;
    }

    public double getId() {
        return id;
    }

    public void setId(double id) {
        this.id = id;
    }

    public double getParentId() {
        return parentId;
    }

    public void setParentId(double parentId) {
        this.parentId = parentId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Null becomes an empty string, so getName never returns null; setIdentName and
        // setDescription follow the same rule.
        this.name = name == null ? "" : name;
    }

    public String getIdentName() {
        return identName;
    }

    public void setIdentName(String identName) {
        this.identName = identName == null ? "" : identName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description == null ? "" : description;
    }

    public double getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(double ownerId) {
        this.ownerId = ownerId;
    }

    public int getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(int orderNo) {
        this.orderNo = orderNo;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public long getModificationAttributeTime() {
        return modificationAttributeTime;
    }

    public void setModificationAttributeTime(long time) {
        this.modificationAttributeTime = time;
    }

    public long getModificationContentTime() {
        return modificationContentTime;
    }

    public void setModificationContentTime(long time) {
        this.modificationContentTime = time;
    }

    public double getModificationUserId() {
        return modificationUserId;
    }

    public void setModificationUserId(double userId) {
        this.modificationUserId = userId;
    }

    public double getSessionId() {
        return sessionId;
    }

    public void setSessionId(double sessionId) {
        this.sessionId = sessionId;
    }

    public double getReplId() {
        return replId;
    }

    public void setReplId(double replId) {
        this.replId = replId;
    }

    public byte[] getRawAttributes() {
        return rawAttributes;
    }

    public void setRawAttributes(byte[] rawAttributes) {
        this.rawAttributes = rawAttributes;
    }

    /**
     * Null and zero-length arrays count alike; setRecordExceptId stores either one as NULL.
     */
    public boolean isAttributesEmpty() {
        return rawAttributes == null || rawAttributes.length == 0;
    }

    public TaggedReader createAttributesReader() {
        return new TaggedReader(rawAttributes);
    }

    /**
     * Raw and DSL content are always set together; assemblyContent is a separate field that this
     * call leaves unchanged.
     */
    public void setContent(byte[] rawContent, String dslContent) {
        this.rawContent = rawContent;
        this.dslContent = dslContent;
    }

    public byte[] getRawContent() {
        return rawContent;
    }

    public String getDslContent() {
        return dslContent;
    }

    public NodeContentProvider getAssemblyContent() {
        return assemblyContent;
    }

    public void setAssemblyContent(NodeContentProvider assemblyContent) {
        this.assemblyContent = assemblyContent;
    }

    /**
     * Final, so only the constructors can set it, and clear keeps it.
     */
    private final NodeStatus status;
    private double id;
    private double parentId;
    private int type;
    /**
     * Starts as an empty string to match what the setters enforce.
     */
    private String name = "";
    private String identName = "";
    private String description = "";
    private double ownerId;
    private int orderNo;
    /**
     * This and the two modification times are Unix milliseconds, with 0 meaning unset, as
     * MetadataNodeReader.time produces for a null column.
     */
    private long creationTime;
    private long modificationAttributeTime;
    private long modificationContentTime;
    private double modificationUserId;
    private double sessionId;
    private double replId;
    private byte[] rawAttributes;
    private byte[] rawContent;
    private String dslContent;
    private NodeContentProvider assemblyContent;
}
