/*
 * A node of the metadata tree that keeps its own access list, an access list for its children, a
 * pinned version id, a state byte, raw child-type bytes and a per-version content cache. It is
 * built from a NodeRecord, filled tag by tag through loadTag, and then finished by initNode and
 * afterLoad, which check stored content attributes against the cache time and read the pin from
 * MtdEngine. Child ids are loaded lazily from the database and kept under synchronized accessors.
 * The filtered child queries walk the subtree with a visited set, so a node is not walked twice in
 * one query. Changes arrive through loadModifyTag, loadReplicationTag and setContent on nodes
 * whose status is non-null, and they stay pending until applyChanges clears the modified content.
 */
package inform.agent.mtd.nodes;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.Memory;
import inform.adt.Strings;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.Acl;
import inform.agent.mtd.AclEntry;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdCache;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeContentProvider;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.obj.DslRuntime;
import inform.agent.mtd.obj.attr.DAttributes;
import inform.agent.mtd.obj.attr.DBasicAttributes;
import inform.agent.mtd.request.NodeStatus;
import inform.agent.net.Client;
import inform.agent.net.Security;
import inform.common.Empty;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.BitSet;

/**
 * When assemblyContent is non-null and the node is not pinned (pinId 0), the content comes from
 * the assembly provider instead of the ContentCache.
 */
public class BasicNode extends Node {

    //Конструктор обычного узла
    public BasicNode(NodeRecord nodeRecord) {
        super(nodeRecord);
        // Kept final: it is assigned once here and later consulted wherever pinId is 0.
        assemblyContent = nodeRecord.getAssemblyContent();
        // The time is kept inside the ContentCache, not in a field of this class. Field
        // initializers have already run once super returns, so content is non-null at this point.
        setModificationContentTime(nodeRecord.getModificationContentTime());
    }
    
    //Сбросить кэш содержимого, если время изменения контента в записи отличается от закэшированного
    @Override
    public final boolean dropContentIfNeed(NodeRecord record) {
        // Any difference in either direction drops every cached version. For example, a record
        // time of 1000 against a cached 900 invalidates the cache and returns true, while equal
        // times leave the cache alone.
        if(record.getModificationContentTime() != content.modContentTime()) {
            content.invalidate();
            return true;   //Контент был сброшен
        }
        return false;
    }    

    @Override
    public void invalidateContent() {
        // Runs the base invalidation first, then discards this node's cached versions, so neither
        // layer keeps stale data.
        super.invalidateContent();
        this.content.invalidate();
    }

    //Вернуть true, если узел ссылается на списки доступа своего родителя
    public boolean isInheritedAcl() {
        // Only null means inherited. An empty Acl object is a node's own list that happens to have
        // no entries, and storeAttributes writes it with tag 18 set to false.
        return acl == null;
    }


    @Override
    public void getNodeInfo(NodeInfoArg arg) throws InformException, IOException, SQLException, InterruptedException {
        // The children flag (tag 10) is written only for nodes outside the trash. The flags at
        // tags 20 and 65 are true exactly when the own or the children access list is null.
        super.getNodeInfo(arg);
        if(!isInTrash()) {
            if(arg.nodeTypeFilter == null) {                                //Если фильтр на типы не включен
                if(hasChilldren(arg.connector))
                    arg.out.putEmpty(10);    //Есть дочерние	
            }
            else {
                // A new visited set for each call keeps nodes seen in earlier queries from being
                // skipped, and it stops the walk from looping if a node is reached twice.
                DoubleSet processedNodes = new DoubleSet();
                if(hasFilteredChildren(arg.connector, arg.nodeTypeFilter, processedNodes))
                    arg.out.putEmpty(10);    //Есть дочерние	
            }
        }
        if(isInTrashRecursive())    //Мусорка или в ней находится
            arg.out.putEmpty(66);    
        arg.out.putBool(20, acl == null);
        arg.out.putBool(65, childrenAcl == null);
        arg.out.putDouble(53, pinId);
        arg.out.putInt32(57, nodeState);
        arg.out.putRaw(63, childrenTypes);
    }


    

    //Вернуть id виртуальной вьюхи к этому узлу. Если нулевая, то узел не пришпилен к виртуальной вьюхе
    public double getPinId() {
        return pinId;
    }
    

    @Override
    protected BasicNode getRefNode(int loops) throws InformException {
        // The loop counter is not used, because a basic node resolves to itself.
        return this;
    }


    @Override
    public BasicNode getRealNode(int loops) throws InformException {
        return this;
    }

    //Содержимое узла: бинарное или текстовое (DSL)
    public static class GenericNodeContent {
        public final byte[] content;
        public final String dslContent;
        
        public GenericNodeContent(byte[] content, String dslContent) {
            // At most one representation is kept: a non-null DSL string drops the binary. For
            // example, (bytes, "x") stores content null and dslContent "x", and (bytes, null)
            // keeps the bytes.
            this.content = dslContent == null ? content : null;
            this.dslContent = dslContent;
        }
    }    
    
    //Содержимое узла вместе со временем его последнего изменения
    public static class NodeContent extends GenericNodeContent implements NodeContentProvider {
        /**
         * The base version's modification time. getNodeContent fills it from entry 0 even when the
         * content comes from a pinned version.
         */
        public final long lastContentTime;
                
        public NodeContent(byte[] content, String dslContent, long lastContentTime) {
            super(content, dslContent);
            this.lastContentTime = lastContentTime;
        }

        public NodeContent(byte[] content, long lastContentTime) {
            super(content, null);
            this.lastContentTime = lastContentTime;
        }

        public NodeContent(String dslContent, long lastContentTime) {
            super(null, dslContent);
            this.lastContentTime = lastContentTime;
        }

        @Override
        public NodeContent getNodeContent() {
            return this;
        }

        
        @Override
        public long getLastContentTime() {
            return lastContentTime;
        }

        @Override
        public byte[] getBinaryContent() {
            return content;            
        }        

        @Override
        public String getDslContent() {
            return dslContent;
        }
        
        @Override
        public int getContentSize() {
            // A DSL string counts its length in chars, not in encoded bytes. When neither
            // representation is set, the result is 0.
            if(dslContent != null)
                return dslContent.length();
            else if(content != null)
                return content.length;
            else
                return 0;
        }

        @Override
        public String getSource() {
            // A constant label that every NodeContent built here returns, whatever its version.
            return "MTD_TREE";
        }
    }

    public NodeContent getNodeContent(double pinId, boolean current) {
        // With current set, the pinId argument is ignored and the node's own pin is used instead.
        if(current)
            pinId = getPinId();
        // Only the unpinned version is served from the assembly provider. Any pinned version still
        // goes through a ContentCache.
        if(pinId == 0 && assemblyContent != null)
            return assemblyContent.getNodeContent();
        // The node's own cache is used only for its own pin. Any other version is read through a
        // temporary cache, so browsing other versions does not fill or change this node's cache.
        ContentCache content = pinId == this.pinId ? this.content : new ContentCache(this);
        ContentCache.Entry timeEntry = content.content(0);
        // The time always comes from entry 0 and the bytes from the requested version. For
        // example, with pinId 5 and this.pinId 0, a temporary cache supplies content(0) for the
        // time and content(5) for the data.
        ContentCache.Entry contentEntry = pinId == 0 ? timeEntry : content.content(pinId);
        return new NodeContent(contentEntry.content(), contentEntry.dslContent(), timeEntry.modContentTime);
    }
    
    //Получить содержимое текущей пришпиленной версии
    public byte[] getContent() throws InformException {
        return getContent(getPinId());
    }

    //Вернуть содержимое версии с нужным pinId
    public byte[] getContent(double pinId) throws InformException {
        // Unlike getNodeContent, any pinId here goes through the node's own cache.
        if(pinId == 0 && assemblyContent != null)
            return assemblyContent.getBinaryContent();
        return content.content(pinId).content();    
    }

    //Получить размер версии содержимого текущей пришпиленной версии
    public int getContentSize() throws InformException {
        if(getPinId() == 0 && assemblyContent != null)
            return assemblyContent.getContentSize();
        // Expects a node whose status is null, the opposite of what the modification methods such
        // as loadModifyTag assert.
        assert(status == null);
        return content.size(getPinId()).size();
    }



    //Закэшировать содержимое версии 
    public void cacheContent(long contentModTime, byte[] content, String dsl) {
        this.content.cacheContent(contentModTime, content, dsl);
    }
        
    //Попытаться получить актуальный набор ссылок по времени изменения содержимого
    public double[] tryGetFreshCachedRefs(long contentModTime) throws IOException {
        // Delegates to the cache, which decides from contentModTime whether its stored references
        // are still current.
        return content.tryGetFreshRefs(contentModTime);
    }
    
    //Вычислить наборы ссылок и закэшировать их
    public double[] findAndCacheRefs(long contentModTime, byte[] content, String dsl) throws IOException {
        // Computes the references from the given content or DSL and stores them under
        // contentModTime in the cache.
        return this.content.findAndCacheRefs(contentModTime, content, dsl);
    }


    //Общение с кэшем дочерних узлов
    protected synchronized double[] getChildrenCache() {
        // Synchronized so that readers and setChildrenCache see a complete array reference.
        // getChildren reads and writes through separate calls, so the lock is not held across the
        // database query.
        return childrenCache;
    }

    @Override
    public synchronized void setChildrenCache(double[] childrenCache) {
        this.childrenCache = childrenCache;
    }    

    @Override
    public String getNewChildName(Connector connector, String nodeName) throws InformException {
        // Sibling names are looked up lazily and remembered in names. A child that MtdEngine does
        // not have cached keeps a null name and never conflicts. After each clash the scan starts
        // again with the next suffix. For example, with siblings "A" and "A(1)", asking for "A"
        // tries "A", then "A(1)", and returns "A(2)".
        double[] children = getChildren(connector);
        String[] names = new String[children.length];
        String newName = nodeName;
        int no = 0;
        boolean retry = true;
        while(retry) {
            retry = false;
            for(int i = 0; i < children.length; i++) {
                if(names[i] == null) {
                    Node node = MtdEngine.getNode(children[i]);    //Получить кэшированный узел
                    if(node != null)
                        names[i] = node.getName();
                }
                if(newName.equals(names[i])) {
                    retry = true;
                    no++;
                    newName = nodeName + "(" + no + ")";
                    break;
                }
            }
        }
        return newName;
    }  
    
    @Override
    public synchronized void dropChildrenCache() {
        // The next getChildren call queries the database again.
        childrenCache = null;
    }

    //Загрузить тэг атрибутов узла
    protected void loadTag(MtdCache cache, TaggedReader in) throws InformException, IOException, InterruptedException {
        // Tag 18 refines tag 2. A true value drops any loaded list. A false value keeps the list
        // loaded by tag 2, or creates an empty one, which is how storeAttributes lets an empty own
        // list survive a round trip without writing tag 2.
        switch(in.getCurrentTag()) {
            case 2:
                acl = new Acl();
                acl.load(in);
                break;
            case 18:
                if(in.getBoolean())
                   acl = null;
                else if(acl == null)
                    acl = new Acl();
                break;
            case 34:
                nodeState = in.getByte();
                break;                
            case 36:
                childrenTypes = in.getRaw();
                break;                     
            case 37:
                childrenAcl = new Acl();
                childrenAcl.load(in);
                break;        
            case 38:
                if(in.getBoolean())
                    childrenAcl = null;
                else if(childrenAcl == null)
                    childrenAcl = new Acl();
                break;    
            default: 
              // Passes null for the cache to the base class rather than forwarding the cache
              // argument.
              super.loadTag(null, in);
        } 
    }

    //Привязка к кэшу
    @Override
    public void initNode(MtdCache mtdCache) throws InterruptedException, InformException {
        // Stored content attributes are kept only when they carry tag 1, are at least 10 bytes
        // long, and their time, converted to Unix time, equals the cache's content time. Otherwise
        // they are dropped so that stale attributes are not served.
        super.initNode(mtdCache);
        if(contentAttr != null) {
            if(!TaggedReader.containsTag(1, contentAttr) || contentAttr.length < 10)    //Нет тэга со временем или данных слишком мало
                contentAttr = null;
            else {
                TaggedReader in = new TaggedReader(contentAttr);
                try {
                    // Reads the time that createContentAttr writes first, as DateTime.fromUnixTime
                    // of the cache time.
                    double contentCreateTime = in.getDouble();              //Считать время полученное вместе с атрибутами
                    if(DateTime.toUnixTime(contentCreateTime) != content.modContentTime())    //Время не совпадает - атрибуты контента устарели
                        contentAttr = null;
                }
                catch(IOException e) {
                    throw InformException.wrap(e);
                }
           }
        }
    }

    //Действие после удачного получения атрибутов с сервера
    @Override
    protected void afterLoad() throws InformException {
        // Runs the base processing before the root default and the pin lookup.
        super.afterLoad();

    //Если корень без установленных прав доступа устанавливаем стандартные права   
        if(getId() == 0 && acl == null) {
            acl = new Acl();
            acl.setAllUserFullControl();
        }
    //Присвоение значения pinId        
        pinId = MtdEngine.getPin(getId());
    }

    //Получить id дочернего рядом с данным (предшествующий ему) 
    public double getPrecedingChildId(double childId, Connector connector) throws InformException {
        // Treats the array order as the sibling order. The result is 0 both for the first child
        // and for an id that is not found. For example, with children [7, 9, 12], asking for 9
        // gives 7 and asking for 7 gives 0.
        double[] children = getChildren(connector);
        double preceding = 0;
        for(double child: children) {
            if(child == childId)
                return preceding;
            preceding = child;
        }
        return 0;
    } 
    
    //Получить ids дочерних узлов
    @Override
    public double[] getChildren(Connector connector) throws InformException {
        try {
            double[] childrenCache = getChildrenCache();
            if(childrenCache == null) {
                // Loads lazily on first use. Callers get the shared cached array itself, so
                // writing into it would change what later callers see.
                childrenCache = MetadataNodeReader.getNodeChildrenIds(null, connector.connection(), getId());
                setChildrenCache(childrenCache);
            }
            return childrenCache;            
        }
        catch(SQLException ex) {
            throw InformException.wrap(ex);
        }
    }

    @Override
    protected boolean hasFilteredChildren(Connector connector, BitSet nodeTypeFilter, DoubleSet processedNodes) throws InformException, SQLException {
        // add serves as the visited check: a false result means this node was already walked in
        // the current query.
        if(!processedNodes.add(getId()))
            return false;
        double[] children = getChildren(connector);
        for(double id: children) {
            Node node = MtdEngine.getNode(id);
            // Children that MtdEngine has not cached are skipped and count as non-matching.
            if(node == null)
                continue;
            // A child matches when its type bit is set in the filter, or when any node below it
            // matches. The search stops at the first match.
            if(nodeTypeFilter.get(node.getType()) || node.hasFilteredChildren(connector, nodeTypeFilter, processedNodes))
                return true;
        }
        return false;
    }

    @Override
    protected boolean hasFilteredChildren(Connector connector, BitSet nodeTypeFilter, int filterPerMask, Security security, DoubleSet processedNodes) throws InformException, SQLException {
        if(!processedNodes.add(getId()))
            return false;
        double[] children = getChildren(connector);
        for(double id: children) {
            Node node = MtdEngine.getNode(id);
            if(node == null)                    //Таких быть не должно
               continue;
            // The mask is computed for every child, even one whose type is not in the filter.
            int mask = security.accessMask(node);
            // && binds tighter than ||, so a matching child whose access is denied still counts if
            // some allowed descendant matches. For example, a denied folder of the right type that
            // holds an allowed match returns true.
            if(nodeTypeFilter.get(node.getType()) && !AccessMask.accessDenied(filterPerMask, mask) || node.hasFilteredChildren(connector, nodeTypeFilter, filterPerMask, security, processedNodes))
                return true;
        }
        return false;
    }   

    @Override
    protected double[] getFilteredChildren(Connector connector, BitSet nodeTypeFilter) throws InformException, SQLException {
        // Keeps the direct children that match or have a matching descendant. One visited set
        // serves all children of this call, so a descendant already walked under an earlier child
        // returns false when it is reached again.
        double[] childrenArr = getChildren(connector);
        if(childrenArr.length == 0)
            return Empty.doubleArray;
        // Grows in steps of 32: the 33rd match copies the buffer to length 64.
        double[] filtredChildren = new double[32];
        int filtredChildrenCount = 0;
        DoubleSet processedNodes = new DoubleSet();
        for(double id: childrenArr) {
            Node node = MtdEngine.getNode(id);
            if(node == null)                    //Таких быть не должно
               continue;
            if(nodeTypeFilter.get(node.getType()) || node.hasFilteredChildren(connector, nodeTypeFilter, processedNodes)) {
                if(filtredChildrenCount >=  filtredChildren.length)
                    filtredChildren = Arrays.copyOf(filtredChildren, filtredChildren.length + 32);
                filtredChildren[filtredChildrenCount++] = node.getId();
            }
        }
        if(filtredChildrenCount == 0)
            return Empty.doubleArray;
        // Trims to the match count unless the buffer is exactly full. For example, 3 matches
        // return a copy of length 3, and 32 matches return the buffer as it is.
        return filtredChildrenCount == filtredChildren.length ? filtredChildren : Arrays.copyOf(filtredChildren, filtredChildrenCount);      
    } 

    @Override
    protected double[] getFilteredChildren(Connector connector, BitSet nodeTypeFilter, int filterPerMask, Security security) throws InformException, SQLException {
        // Same collection as the overload above, but a child of a filtered type counts directly
        // only when filterPerMask is not denied by the child's access mask.
        double[] childrenArr = getChildren(connector);
        if(childrenArr.length == 0)
            return Empty.doubleArray;
        double[] filtredChildren = new double[32];
        int filtredChildrenCount = 0;
        DoubleSet processedNodes = new DoubleSet();
        for(double id: childrenArr) {
            Node node = MtdEngine.getNode(id);
            if(node == null)                    //Таких быть не должно
               continue;
            int mask = security.accessMask(node);
            if(nodeTypeFilter.get(node.getType()) && !AccessMask.accessDenied(filterPerMask, mask)|| node.hasFilteredChildren(connector, nodeTypeFilter, filterPerMask, security, processedNodes)) {
                if(filtredChildrenCount >=  filtredChildren.length)
                    filtredChildren = Arrays.copyOf(filtredChildren, filtredChildren.length + 32);
                filtredChildren[filtredChildrenCount++] = node.getId();
            }
        } 
        if(filtredChildrenCount == 0)
            return Empty.doubleArray;
        return filtredChildrenCount == filtredChildren.length ? filtredChildren : Arrays.copyOf(filtredChildren, filtredChildrenCount);      
    }  
     
    @Override
    public void getAclContent(TaggedWriter out) throws InformException {
        try {
            // Tag 5 carries the own list, tag 17 the list inherited from an ancestor, and tag 64
            // the children list. An empty or absent list is omitted.
            if(acl != null && !acl.isEmpty())
                out.putRaw(5, acl.getContent());
            byte[] inheritedAcl = getInheritedAclContent();
            if(inheritedAcl != null && inheritedAcl.length != 0)
                out.putRaw(17, inheritedAcl);       
            if(childrenAcl != null && !childrenAcl.isEmpty())
                out.putRaw(64, childrenAcl.getContent());
        }
        catch(IOException ex) {
            throw InformException.wrap(ex);
        }
    }
    
    /**
     * Returns null when the node has its own list. Otherwise it walks up through cached ancestors.
     * At each BasicNode, a children list takes priority over the ancestor's own list, even when
     * the children list is empty. Ancestors that are not BasicNode are passed over, and the walk
     * ends with null at the root or at an ancestor that is not cached.
     */
    private byte[] getInheritedAclContent() throws InformException, IOException {
        if(acl != null)
            return null;
        Node node = MtdEngine.getNode(getParentId());
        while(node != null) {
            if(node instanceof BasicNode) {
                BasicNode parent = (BasicNode)node;
                if(parent.childrenAcl != null)
                    return parent.childrenAcl.getContent();
                if(parent.acl != null)
                    return parent.acl.getContent();
                // The root check comes after both list checks, so a root that has a list still
                // supplies it.
                if(node.getId() == 0)
                    return null;
            }
            node = MtdEngine.getNode(node.getParentId());
        }
        return null;
    }

    
    public byte getNodeState() {
        return nodeState;
    }
    
    /**
     * null means this node inherits from its ancestors, and an empty Acl means it has its own list
     * with no entries.
     */
    private Acl acl = null;
    /**
     * The list that inheriting descendants receive. getInheritedAclContent consults it before the
     * ancestor's own list.
     */
    private Acl childrenAcl = null;
    /**
     * 0 means unpinned. It is set in afterLoad from MtdEngine and changed by modify tag 53 or by
     * unpin.
     */
    private double pinId;
    /**
     * Bit 0x01 is managed separately from the other bits in loadModifyTag tag 57.
     */
    private byte nodeState;
    /**
     * Replaced by a copy in clone, and invalidated whenever the content is marked modified by
     * something other than setContent.
     */
    private ContentCache content = new ContentCache(this);   //Кэш содержимого версий
    /**
     * At most one of this and modifiedDslContent is non-null. setContent fills them and
     * applyChanges clears both.
     */
    private byte[] modifiedContent = null;
    private String modifiedDslContent = null;
    /**
     * Opaque bytes that are stored and passed on unchanged through tags 36 and 63.
     */
    private byte[] childrenTypes = null;
    final NodeContentProvider assemblyContent;
    

    //Кэш дочерних узлов
    private double[] childrenCache = null;

    public Acl acl() {
        // Like getContentSize, expects a node whose status is null.
        assert(status == null);
        return acl;
    }

    public Acl childrenAcl() {
        assert(status == null);
        return childrenAcl;
    }

    //Сохранить атрибуты узла
    @Override
    public void storeAttributes(TaggedWriter out) throws InformException, IOException {
        // Tags 2 and 18 are written as a pair. For example, an empty own list writes no tag 2 but
        // writes 18 as false, so loadTag rebuilds an empty Acl. The state is written only when it
        // is non-zero, while tag 36 is always written.
        super.storeAttributes(out);
        if(acl != null && !acl.isEmpty())               //Если не унаследован
            out.putRaw(2, acl.getContent());
        out.putBool(18, acl == null);
        if(childrenAcl != null && !childrenAcl.isEmpty())               //Если не унаследован
            out.putRaw(37, childrenAcl.getContent());
        out.putBool(38, childrenAcl == null);
        byte nodeState = getNodeState();
        if(nodeState != 0)
            out.putInt08(34, nodeState);
        out.putRaw(36, childrenTypes);
    }

    //Сохранить атрибуты для реплики
    @Override
    protected void replicationStoreAttributes(int dataTypes, TaggedWriter out, Connector connector, Client client) throws InformException, IOException {
        // Bit 4 of dataTypes adds the access list tags and bit 0x100 adds the child ids as
        // little-endian doubles. For example, a dataTypes of 0x104 writes both. The description is
        // written only when it is non-empty.
        super.replicationStoreAttributes(dataTypes, out, connector, client);
        if(getDescription() != null && !getDescription().isEmpty())            //Если непустое
            out.putString(9, getDescription());
        out.putRaw(36, childrenTypes); 
        if((dataTypes & 4) != 0) {                                             //Списки доступа
            if(acl != null && !acl.isEmpty())               //Если не унаследован
                out.putRaw(2, acl.getContent());
            out.putBool(18, acl == null);
            if(childrenAcl != null && !childrenAcl.isEmpty())           //Если не унаследован
                out.putRaw(37, childrenAcl.getContent());
            out.putBool(38, childrenAcl == null);
        }
        if((dataTypes & 0x100) != 0) {                                         //Идентификаторы дочерних узлов
            double[] children = getChildren(connector);
            out.putRaw(30, LittleEndian.doubleArrayToBinary(children));
        }
        byte nodeState = getNodeState();
        if(nodeState != 0)
            out.putInt08(34, nodeState);
    }  
    
    //Сохранить содержимое для реплики
    @Override
    protected double replicationStoreContent(TaggedWriter out, Connector connector, Client client) throws InformException, IOException {
        double pinId = getPinId();
        // Passes false so the pin just read is used as given, and the version exported matches the
        // pinId returned.
        NodeContent nodeContent = getNodeContent(pinId, false);
        // DSL takes priority over binary and needs a client at level 4. It is sent as UTF-8 bytes
        // under tag 124. Binary that Memory.isVoid reports as void is not written at all.
        if(nodeContent.dslContent != null) {
            if(!client.isClientLevel(4))
                throw new InformException("Используйте клиент с версией не менее 5.2.1192 для выгрузки узлов с текстовыми представлениями контентов");
            out.putRaw(124, nodeContent.dslContent.getBytes(TaggedWriter.UTF8));
        }
        else if(!Memory.isVoid(nodeContent.content))
            out.putRaw(14, nodeContent.content);
        return pinId;
    }  
    

    //Загрузить тэг в репликационном режиме
    @Override
    public void loadReplicationTag(int tag, ModifyNodeArg arg, int dataTypes) throws IOException, InformException, SQLException {
        // Expects a working node with non-null status. Replication tags 2, 18, 37 and 38 are
        // translated to modify tags 5, 20, 64 and 65 and applied only when bit 4 of dataTypes is
        // set; otherwise they are ignored.
        assert(status != null);
        TaggedReader in = arg.in;
        switch(tag) {
            case 2:
                if((dataTypes & 4) != 0)
                    loadModifyTag(5, arg);
                break;  
            case 18:
                if((dataTypes & 4) != 0) 
                    loadModifyTag(20, arg);
                break;   
            case 34:
                // The state byte is taken as it stands here, unlike modify tag 57, which merges
                // bit 0x01.
                nodeState = in.getByte();
                setAttrModified();
                break;                 
            case 36:
                childrenTypes = in.getRaw();
                setAttrModified();
                break;                  
            case 37:
                if((dataTypes & 4) != 0) 
                    loadModifyTag(64, arg);
                break;   
            case 38:
                if((dataTypes & 4) != 0)
                    loadModifyTag(65, arg);
                break;   
            default:
                super.loadReplicationTag(tag, arg, dataTypes);
        }
    }    
    
    //Открепить узел версии от виртуальной
    public void unpin() {
        // Always clears the engine's pin for the referenced node. The node is marked modified only
        // if it actually had a pin.
        assert(status != null);
        MtdEngine.setPin(getRefNodeId(), 0);
        if(pinId != 0) {
            pinId = 0;
            setSignificantAttrModified(false);
        }
    }

    //Загрузить тэг обновления
    @Override
    public void loadModifyTag(int tag, ModifyNodeArg arg) throws IOException, InformException, SQLException {
        // Each list change is marked as a significant attribute change, while state and child-type
        // changes use setAttrModified.
        assert(status != null);
        TaggedReader in = arg.in;
        switch(tag) {
            case 5:
                acl = new Acl();
                acl.load(in);
                setSignificantAttrModified(true);
                break;    
            case 20:
                // Unlike loadTag's tag 18, a false value leaves the current list untouched and
                // does not create an empty one.
                boolean inherited = in.getBoolean();
                if(inherited)
                   acl = null;
                setSignificantAttrModified(true);
                break;
            case 57:
                // 0x200 sets and 0x400 clears bit 0x01, and with neither the bit is kept. The
                // other low-byte bits are replaced from state. For example, state 0x205 with a
                // node state of 0 gives 0x05, and state 0x401 with a node state of 0x01 gives 0.
                int state = in.getInt();
                if((state & 0x200) != 0)     //Установить наследуемый признак состояния
                    nodeState |= 0x01;
                else if((state & 0x400) != 0)
                    nodeState &= ~0x01;
                state &= 0xFF;
                nodeState = (byte)((nodeState & 0x01) | (state & ~0x01));
                setAttrModified();
                break;                 
            case 63:
                childrenTypes = in.getRaw();
                setAttrModified();
                break;                       
            case 64:
                childrenAcl = new Acl();
                childrenAcl.load(in);
                setSignificantAttrModified(true);
                break;                 
            case 65:
                inherited = in.getBoolean();
                if(inherited)
                   childrenAcl = null;
                setSignificantAttrModified(true);
                break;    
            case 53:
                pinId = in.getDouble();
                // The pin is recorded both on the node and in MtdEngine's table under the
                // referenced node id, which afterLoad reads back.
                MtdEngine.setPin(getRefNodeId(), pinId);
                setSignificantAttrModified(false);
                break;
            case 24:
                // Reads no value. It makes every subtree under this node inherit, but this node's
                // own list is left as it is.
                double[] children = getChildren(arg.connector);
                for(double childId: children) {
                    Node child = arg.getNode(childId);
                    if(child != null) 
                        child.dropChildrenAcl(arg);
                }
                break;    
            default:
                super.loadModifyTag(tag, arg);                  //Дальнейший разбор
        }
    }
  
    //Перейти к такой ситуации, что узел и всё дерево под ним наследует все свои права от родительского
    @Override
    protected void dropChildrenAcl(ModifyNodeArg arg) throws InformException {
        // Only the own list is cleared, on the modifiable copy obtained from arg, while
        // childrenAcl stays unchanged. The recursion always walks this node's children, whether or
        // not the node had a list.
        if(acl != null) {
            BasicNode node = arg.modifyNode(this);
            node.acl = null;
            node.setAttrModified();
        }
        double[] children = getChildren(arg.connector);
        for(double childId : children) {
            Node child = arg.getNode(childId);
            if(child != null)
                child.dropChildrenAcl(arg);
        }
    }

    //Перераспределить все наследуемые списки доступа в поддереве
    @Override
    public void redistributeAcl(AclEntry aclEntry, ModifyNodeArg arg) throws InformException {
        // Only children with their own list get the entry replaced, on a modifiable copy stamped
        // with the current time. Inheriting children are still descended into, so lists deeper in
        // the tree are reached.
        double[] children = getChildren(arg.connector);
        for(double childId : children) {
            BasicNode child = arg.getTranslatedNode(childId);
            if(child != null) {
                if(child.acl != null) {
                    child = arg.modifyNode(child);
                    child.acl.replace(aclEntry);
                    child.setModificationAttributeTime(System.currentTimeMillis());
                }
                child.redistributeAcl(aclEntry, arg);        
            }
        }
    }
    
    /**
     * Order numbers are spaced by 100. For example, 3 children whose last has order 250 give 350.
     * If the last child is not cached, the result is 300, and with no children it is 0.
     */
    public int getNewOrderNo(Connector connector) throws InformException {
        double[] children = getChildren(connector);
        if(children.length == 0)
            return 0;
        Node lastChild = MtdEngine.getNode(children[children.length - 1]);
        if(lastChild == null)
            return children.length*100;
        return lastChild.getOrderNo() + 100;
    }    

    public void moveNodeLast(Node child, ModifyNodeArg arg) throws InformException {
        double[] children = getChildren(arg.connector);
        // Nothing to do when there is at most one child or the child is already last.
        if(children.length < 2 || children[children.length - 1] == child.getId())
            return;
        Node lastChild = arg.getNode(children[children.length - 1]);
        if(lastChild == null)
            return;
        // Sets the order on the child object passed in, so the caller must pass a modifiable node.
        // The parent is recorded in modifiedParents.
        int orderNo = lastChild.getOrderNo() + 100;
        child.setOrderNo(orderNo);
        arg.modifiedParents.add(getId());
    }

    //Переместить узел в данном контексте после узла с id = precedinId
    void moveNodeAfter(Node child, double precedinId, ModifyNodeArg arg) throws InformException {
        // A precedinId of 0 means the child moves to the front. Otherwise it goes between the
        // preceding sibling and the next one, renumbering the siblings when there is no gap.
        double[] children = getChildren(arg.connector);
        if(children.length < 2)                                     //Переставлять нечего
            return;
        int newOrderNo;
        if(precedinId != 0) {
            int childIndex = -1;
            // Searches from the end. An id that is not found leaves the order unchanged.
            for(int i = children.length - 1; i >= 0; i--) {         //Найти нужный узел в списке детей
                if(children[i] == precedinId) {
                    childIndex = i;                                 //Индекс узла, после которого нужно переместить
                    break;
                }
            }
            if(childIndex < 0)                                      //Такой узел не найден - уходим
                return;
            Node preceding = arg.getNode(children[childIndex]);
            if(childIndex == children.length - 1)                   //и является последним
                newOrderNo = preceding.getOrderNo() + 100;
            else {
                double childId = child.getId();
                double nextId = children[childIndex + 1];           //Узел, следующий за предшествующим
                if(nextId == childId)                               //Узел уже стоит на нужном месте
                    return;
                Node next = arg.getNode(nextId);
                double precedingId = preceding.getId();
                int precedingOrderNo = preceding.getOrderNo();
                int nextOrderNo = next.getOrderNo();
                // Takes the midpoint of the two neighbours' orders. For example, 100 and 200 give
                // 150.
                newOrderNo = (nextOrderNo + precedingOrderNo)/2;    //Поставить посреди промежутка между соседями
                // For example, neighbours at 100 and 101 give 100, which leaves no room. Siblings
                // [p, n, x] are then renumbered p=0 and n=100, the counter moves past x to 300,
                // and x is placed at (100+0)/2 = 50.
                if(newOrderNo <= precedingOrderNo || nextOrderNo <= newOrderNo) {   //Места между соседями нет
                    newOrderNo = 0;                                 //Перенумеровать всех заново
                    for(double id : children) {
                        if(id != childId) {                         //Раскладывать будем всех кроме перемещаемого
                            Node node = arg.getNode(id);
                            if(node != null) {
                                node = arg.modifyNode(node);
                                node.setOrderNo(newOrderNo);
                            }
                            if(id == precedingId)
                                precedingOrderNo = newOrderNo;
                            else if(id == nextId)                   //Следующего тоже не забыть
                                nextOrderNo = newOrderNo;
                        }
                        // Advances even for the child being moved, which leaves a spare step of
                        // 100 at its old position.
                        newOrderNo += 100;
                    }
                    newOrderNo = (nextOrderNo + precedingOrderNo)/2;
                    
                }
            }
        }
        else {
            Node first = arg.getNode(children[0]);
            // Placing before the first child can give a negative order, for example -100 when the
            // first child has order 0.
            newOrderNo = first.getOrderNo() - 100;
        }
        child.setOrderNo(newOrderNo);
        arg.modifiedParents.add(getId());
    }   
    
   //Обработка тэга в теле узла: замена ссылок на узлы по таблице соответствий, вложенные потоки обрабатываются рекурсивно
    protected void replaceTagDependencies(TaggedReader tag, TaggedWriter out, Correlations dependencies) throws IOException, InformException {
        // Tag 151 values are mapped through dependencies, tag 202 holds a nested stream that is
        // rewritten recursively and written back as raw bytes, and every other tag is copied
        // unchanged.
        switch(tag.getCurrentTag()) {
            case 151:
                double nodeId = tag.getDouble();
                out.putDouble(151, dependencies.getCorrelation(nodeId));
                break;

            case 202:
                TaggedReader stream = tag.getStreamReader();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                TaggedWriter schemaTag = new TaggedWriter(buffer);
                while(stream.next())
                    replaceTagDependencies(stream, schemaTag, dependencies);
                schemaTag.flush();
                out.putRaw(202, buffer);
                break;

            default:
                tag.transferTag(out);
        }
    }
    
    //Замена ссылок на узлы в содержимом по таблице соответствий
    @Override
    public GenericNodeContent replaceDependencies(Correlations dependencies, ServerSideHost host, byte[] content, String dsl) throws InformException {
        // DSL that Strings.isVoid does not report as void is first compiled to binary so that its
        // tags can be scanned. When tag 150 is absent, the original inputs are returned as they
        // came, and GenericNodeContent then keeps only the DSL if there was one.
        assert(status != null);
        if(!Strings.isVoid(dsl))
            try {
                content = DslRuntime.getContent(host, getId(), getType(), getName(), dsl);
            } catch (Exception ex) {
                throw InformException.wrap(ex);
            }
        if(!TaggedReader.containsTag(150, content))       //Ссылки на объекты отсутствуют
            return new GenericNodeContent(content, dsl);
        TaggedReader body = new TaggedReader(new ByteArrayInputStream(content), content.length);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(stream);
        try {
            while(body.next())
                replaceTagDependencies(body, out, dependencies);
            out.flush();
            byte[] replaced = stream.toByteArray();
            // Content that started as DSL is converted back to DSL after the rewrite, so the
            // result keeps the form it came in.
            if(Strings.isVoid(dsl))
               return new GenericNodeContent(replaced, null);
            else
                return new GenericNodeContent(null, DslRuntime.getDslPresentation(host, getId(), getName(), getType(), replaced));
        }
        catch(IOException e) {
             throw InformException.wrap(e);
         }
    }
    
    
    @Override
    protected void setContentModified() {
        // Any other path that marks the content modified also discards cached versions. setContent
        // calls super directly instead, because it fills the cache itself right afterwards.
        super.setContentModified();
        this.content.invalidate();
    }

    //Установить текстовое или бинарное содержимое вне сборки
    public void setContent(byte[] content, String dslContent, ModifyNodeArg arg) throws InformException, SQLException {
        // Nodes with assembly content refuse direct content changes.
        if(this.assemblyContent != null)
            MtdEngine.throwDetailError("Попытка установить контент узла сборки", getId());
        assert(status != null);
        super.setContentModified();
        setContentModificationUser(arg.userId);
        // Stores the new content in the cache under the modification time from arg, and keeps it
        // pending in exactly one of the two modified fields.
        this.content.set(content, dslContent, arg.contentModificationTime);
        if(dslContent != null) {
            modifiedContent =  null;
            modifiedDslContent = dslContent;
        }
        else {
            modifiedContent =  content;
            modifiedDslContent = null;
        }
    }

    /**Обнулить модифицированное содержимое*/
    @Override
    public void applyChanges() {
        // Clears the pending content after the base class applies its changes, so it is not
        // reported a second time.
        super.applyChanges();
        modifiedContent = null;
        modifiedDslContent = null;
    }

    
    //Вернуть обновлённое содержимое
    @Override
    public byte[] getModifiedContent() throws InformException {
        // null when no binary change is pending, which includes the case where DSL is pending.
        return modifiedContent;
    }

    @Override
    public String getModifiedDslContent() {
        return modifiedDslContent;
    }    

    @Override
    public boolean isModifiedDslContent() {
        return modifiedDslContent != null;
    }        
    
    //Установить время обновления контента
    @Override
    public void setModificationContentTime(long modificationContentTime) {
        // The time lives in the ContentCache, so invalidating or copying the cache also affects
        // this value.
        this.content.modContentTime(modificationContentTime);
    }

    //Вернуть время обновления контента
    @Override
    public long getModificationContentTime() {
        return this.content.modContentTime();
    }    

    //Это отдельный объект для копирования при клонировании
    @Override
    public Node clone(double dependenciesId, NodeStatus status) throws InformException {
        // Assigns the clone the result of content.copy(), instead of whatever reference
        // super.clone left in that field.
        BasicNode node = (BasicNode)super.clone(dependenciesId, status);
        node.content = this.content.copy();
        return node;
    }

    @Override
    public byte[] createContentAttr() {
        try {
            // When no rebuild is needed, the existing attributes are returned as they are.
            if(!needCreateContentAttr())
                return contentAttr;
            ByteArrayOutputStream buffers = new ByteArrayOutputStream();
            TaggedWriter out = new TaggedWriter(buffers);
            // The time goes first under tag 1, which is what initNode checks against the cache.
            out.putDouble(1, DateTime.fromUnixTime(content.modContentTime()));
            if(!writeContentAttr(out)) //Если прилагать нет смысла
                contentAttr = null;
            else {
                out.flush();
                contentAttr = buffers.toByteArray();
                // A result of 10 bytes or less is dropped.
                if(contentAttr.length <= 10)
                    contentAttr = null;
            }
            return contentAttr;
        }
        catch(IOException | InformException ex) {
            // On failure, logs the error and falls back to the base implementation.
            Core.logger.error(null, ex);
            return super.createContentAttr();
        }
    }

    //Записать атрибуты для контента для подкласса
    protected boolean writeContentAttr(TaggedWriter out) throws InformException, IOException {
        // The base node returns false, so createContentAttr gives null for a basic node unless a
        // subclass writes its own attributes.
        return false;
    }

    //Поменять родителя 
    @Override
    public void changeParent(double parentId, ModifyNodeArg arg) throws InformException, SQLException {
        // The root, id 0, can never be moved or deleted.
        if(getId() == 0)
            throw new InformException("Невозможно перенести/удалить корневой узел");
        super.changeParent(parentId, arg);
    }

    @Override
    protected DAttributes createAttributesObjectPresentation() {
        return new DBasicAttributes();
    }

    @Override
    public boolean isAssembly() {
        // Matches the rule in getNodeContent: assembly content applies only while the node is
        // unpinned.
        return pinId == 0 && assemblyContent != null;
    }

    @Override
    public void getNodeRecord(NodeRecord nodeRecord) throws InformException {
        super.getNodeRecord(nodeRecord);
        // The assembly content is handed to the record only when unpinned. For a pinned node the
        // record's assembly field is not set here.
        if(pinId == 0)
            nodeRecord.setAssemblyContent(assemblyContent);
    }
    
}
