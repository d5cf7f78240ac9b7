/*
 * Keeps the in-memory metadata tree: a node table, a cache of symlink targets and the set of ids
 * that came from assemblies. Before loading completes, newly synchronized and modified nodes are
 * queued instead of applied. afterLoad creates any missing system nodes and, if asked, an admin
 * account. It then builds the children cache, sets the loaded flag and replays the queues,
 * skipping assembly ids. Nodes written through putSourceNode or putAssemblyNode also update the
 * symlink cache and invalidate table directory dependencies. Assembly nodes are guarded against
 * being overwritten by ordinary source writes.
 */
package inform.agent.mtd;

import inform.adt.InformException;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleSet;
import inform.agent.Core;
import inform.agent.LogContext;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.AssembliesNode;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.ConstantsNode;
import inform.agent.mtd.nodes.DatabaseNode;
import inform.agent.mtd.nodes.ExtFilesNode;
import inform.agent.mtd.nodes.FindNode;
import inform.agent.mtd.nodes.GenericNodeHashTable;
import inform.agent.mtd.nodes.GroupNode;
import inform.agent.mtd.nodes.JobNode;
import inform.agent.mtd.nodes.LostFoundNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.NodeHashTable;
import inform.agent.mtd.nodes.RoleNode;
import inform.agent.mtd.nodes.ServerNode;
import inform.agent.mtd.nodes.SqlScriptNode;
import inform.agent.mtd.nodes.SymLinkNode;
import inform.agent.mtd.nodes.SymLinkNodeCache;
import inform.agent.mtd.nodes.TableNode;
import inform.agent.mtd.nodes.TrashNode;
import inform.agent.mtd.nodes.UserNode;
import inform.agent.mtd.nodes.WebFormNode;
import inform.agent.mtd.request.NodeStatus;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Часто запрашиваемые данные МТД.
 */
public class MtdCache {
    public MtdCache() {
        nodes = new NodeHashTable( this );
        symlinkCache = new SymLinkNodeCache();
    }
    
    public GenericNodeHashTable getNodes() {
        // A context-local node table, when one is set, replaces the shared one for callers of
        // getNodes. This applies only after MtdEngine has flagged that overriding happened. Most
        // other methods here use the shared table directly.
        if( MtdEngine.wasOverriddenNodes ) {
            GenericNodeHashTable overriddenNodes = LogContext.OVERRIDDEN_NODES.get();
            if( overriddenNodes != null )
                return overriddenNodes;
        }
        return nodes;
    }
    
    /**
     * Always the shared table, ignoring any context override.
     */
    public GenericNodeHashTable getSourceNodes() {
        return nodes;
    }
    
    /**
     * Ищет узел по published name.
     * @param name имя узла
     * @return узел или null, если такой не найден.
     */
    public Node getNodeByIdent( String name ) {
        return getNodes().getByIdent( name );
    }
    
    /**
     * Возвращает id указанной учетной записи (или ноль, если такой записи нет).
     * @param name учетная запись.
     * @return id учетной записи.
     */
    public double getUserIdByName( String name ) throws InformException {
        // Looks up only non-external users (false) in the shared table; 0 stands for "no such
        // account".
        UserNode n = nodes.getUserNodeByName( name, false );
        if( n == null )
            return 0;
        return n.getId();
    }
    
    /**
     * Ищет учетную запись по id.
     * @param id ИД учетной записи.
     * @return учетная запись; null, если такой записи нет.
     */
    public AccountNode getAccount( double id ) {
        return nodes.getAccount( id );
    }
    
    /**
     * @return массив id заблудившихся узлов
     */
    public double[] getLostNodes() {
        return nodes.getLostNodes();
    }
    
    public SymLinkNodeCache getSymlinkCache() {
        return symlinkCache;
    }
    
    /**
     * Создает экземпляр узла.
     * 
     * @param nodeRecord запись узла, считанная из БД
     * @return экземпляр узла
     */
    public static Node createNodeInstance( NodeRecord nodeRecord ) {
        // Id 9 is checked before the type, so that record becomes a LostFoundNode whatever its
        // type code; unknown types fall back to BasicNode.
        if( nodeRecord.getId() == 9.0 )
            return new LostFoundNode( nodeRecord );
        switch( nodeRecord.getType() ) {
            case 2:
                return new SymLinkNode( nodeRecord );
            case 3:
                return new UserNode( nodeRecord );
            case 4:
                return new GroupNode( nodeRecord );
            case 51:
                return new JobNode( nodeRecord );
            case 57:
                return new RoleNode( nodeRecord );
            case 61:
                return new AssembliesNode( nodeRecord );
            case 6:
                return new ServerNode( nodeRecord );
            case 7:
                return new ConstantsNode( nodeRecord );
            case 12:
                return new TableNode( nodeRecord );
            case 10:
                return new DatabaseNode( nodeRecord );
            case 43:
                return new SqlScriptNode( nodeRecord );
            case 45:
                return new WebFormNode( nodeRecord );
            case 1:
                return new TrashNode( nodeRecord );
            case 19:
                return new FindNode( nodeRecord );
            case 25:
                return new ExtFilesNode( nodeRecord );
            default:
                return new BasicNode( nodeRecord );
        }
    }
    
    /**
     * Возвращает из исходного дерева узел с указанным ИД.
     * @param id ИД узла
     * @return узел или null, если такого нет.
     */
    protected Node getSourceNode( double id ) {
        return nodes.get( id );
    }
    
    /**
     * @param node синхронизируемый узел
     * @throws InformException
     * @throws InterruptedException
     */
    protected void syncSourceNode( Node node ) throws InformException, InterruptedException {
        // The node is stored before initNode runs, so initialization can already find it in the
        // table.
        putSourceNode( node );
        node.initNode( this );
        node.createContentAttr();
    }
    
    /**
     * Добавляет новый узел, если узла с таким id еще нет. До завершения загрузки узел откладывается и добавляется
     * после нее.
     * 
     * @param node
     * @throws InformException
     */
    protected void syncNewSourceNode( Node node ) throws InformException {
        // Before loading completes, the node is only queued; afterLoad replays the queue once
        // loaded is true.
        synchronized( this ) {
            if( !loaded ) {
                if( syncNewNodes == null )
                    syncNewNodes = new ArrayList<>();
                syncNewNodes.add( node );
                return;
            }
        }
        // An existing node with the same id wins; the new node is dropped, not merged.
        if( getSourceNode( node.getId() ) != null )
            return;
        putSourceNode( node );
        // Dropping the parent's children cache makes the parent rebuild its children later, so the
        // new node is included.
        Node parent = getSourceNode( node.getParentId() );
        if( parent != null )
            parent.dropChildrenCache();
    }
    
    /**
     * Вносит узел из сборки и запоминает его id в assemblyIds.
     * 
     * @param node
     */
    protected void putAssemblyNode( Node node ) {
        // The id set is created lazily on the first assembly node and is then used by
        // putSourceNode and putModifiedSourceNode to refuse overrides.
        if( assemblyIds == null )
            assemblyIds = new DoubleSet();
        assemblyIds.add( node.getId() );
        nodes.put( node );
        if( node.getType() == 2 ) {
            SymLinkNode symLinkNode = (SymLinkNode)node;
            putSourceSymlink( symLinkNode.getId(), symLinkNode.getRefNodeId() );
        }
        if( node instanceof TableNode )
            TableDirectoryDependencis.invalidate( node.getId() );
    }
    
    /**
     * Вносит новый узел с заменой узла по id, если последний есть. Узел не должен попадать в assemblyIds.
     * 
     * @param node
     */
    protected void putSourceNode( Node node ) {
        // Only the assembly-id check runs under the lock; the table write and side effects below
        // run outside it.
        synchronized( this ) {
            if( assemblyIds != null && assemblyIds.contains( node.getId() ) )
                MtdEngine.throwDetailError( "Попытка переопределить узел из сборки", node.getId() );
        }
        nodes.put( node );
        if( node.getType() == 2 ) {
            SymLinkNode symLinkNode = (SymLinkNode)node;
            putSourceSymlink( symLinkNode.getId(), symLinkNode.getRefNodeId() );
        }
        if( node instanceof TableNode )
            TableDirectoryDependencis.invalidate( node.getId() );
    }
    
    /**
     * Assembly nodes are refused here too. Otherwise, before loading the node is queued for replay
     * through putSourceNode in afterLoad. Once loaded, nothing is queued.
     */
    protected synchronized void putModifiedSourceNode( Node node ) {
        synchronized( this ) {
            if( assemblyIds != null && assemblyIds.contains( node.getId() ) )
                MtdEngine.throwDetailError( "Попытка изменить узел из сборки", node.getId() );
            if( loaded )
                return;
            if( modifiedNodes == null )
                modifiedNodes = new ArrayList<>();
            modifiedNodes.add( node );
        }
    }
    
    protected DoubleHash<AccountNode> getAccountsWithName( String name ) {
        return nodes.getAccountsWithName( name );
    }
    
    protected UserNode getUserNodeByName( String user, boolean external ) throws InformException {
        return nodes.getUserNodeByName( user, external );
    }
    
    protected UserNode getActiveDirectoryUserNodes( String userName ) throws InformException {
        // Matches ignoring case; null means no match. A single match is returned without further
        // checks. With several matches, trashed, blocked and non-Active-Directory accounts are
        // skipped. Two survivors raise a conflict error, and if none survive the result is null.
        UserNode[] nodes = this.nodes.findUsersIgnoreCase( userName );
        if( nodes == null )
            return null;
        if( nodes.length == 1 )
            return nodes[0];
        UserNode user = null;
        for( UserNode u: nodes ) {
            if( MtdEngine.isNodeInTrash( u.getId() ) || u.isBlocked() || !u.isActiveDirectoryAuthorization() )
                continue;
            if( user != null )
                throw new InformException(
                    "Конфликт учетных записей: найдено более одного пользователя с таким именем:\n" + u.toLogString()
                    + "\n" + user.toLogString() );
            user = u;
        }
        return user;
    }
    
    private void putSourceSymlink( double id, double refId ) {
        symlinkCache.put( id, refId );
    }
    
    protected AccountNode[] getAccounts() throws InformException {
        return nodes.getAccounts();
    }
    
    protected void checkSourceNodeRecord( NodeRecord record ) {
        // Clears a published name already held by another node, so a second node cannot claim the
        // same ident.
        String identName = record.getIdentName();
        if( identName != null && !identName.isEmpty() && nodes.getByIdent( identName ) != null )
            record.setIdentName( "" );
    }
    
    protected Node createTypedNode( NodeRecord record ) throws InformException {
        // Same mapping as createNodeInstance for these three types, but without the id 9 check: a
        // record with id 9 and type 3 yields a UserNode here.
        switch( record.getType() ) {
            case 3:
                return new UserNode( record );
            case 4:
                return new GroupNode( record );
            case 57:
                return new RoleNode( record );
            default:
                return createNodeInstance( record );
        }
    }
    
    private boolean checkNodeCreated( Connector connector,
        double id,
        double parentId,
        int type,
        String name )
        throws InformException, SQLException {
        // Returns false without touching an existing node. Otherwise it builds a MODIFIED record
        // with creation and both modification times set to now, runs the system-creation hooks and
        // stores the node. It then writes it through MetadataNodeReader and applies the changes,
        // returning true.
        Node node = getSourceNode( id );
        if( node != null )
            return false;
        NodeRecord record = new NodeRecord( NodeStatus.MODIFIED );
        record.setId( id );
        record.setType( type );
        record.setParentId( parentId );
        record.setName( name );
        long time = System.currentTimeMillis();
        record.setCreationTime( time );
        record.setModificationContentTime( time );
        record.setModificationAttributeTime( time );
        node = createNodeInstance( record );
        node.checkLoaded();
        node.afterCreateSystem();
        putSourceNode( node );
        MetadataNodeReader.createNode( null, connector, node, null );
        node.applyChanges();
        return true;
    }
    
    protected DoubleHash<Node> getUnsettedContentAttrNodes() {
        return nodes.getUnsettedContentAttrNodes();
    }
    
    protected void afterLoad( Connector connector, boolean create ) throws InformException, InterruptedException, SQLException {
        // The table is initialized before system nodes are checked, so the getSourceNode lookups
        // in checkNodeCreated see loaded data.
        nodes.init();
        checkNodeCreated( connector, 0.0, 0, 0, "/" );
        // The metadata database node under the server is created only when the server node itself
        // was just created.
        if( checkNodeCreated( connector, 2.0, 0, 6, "Сервер" ) )
            checkNodeCreated( connector,
                10.0,
                2.0,
                10,
                "БД Метаданных" );
        checkNodeCreated( connector,
            1.0,
            0,
            1,
            "Корзина" );
        checkNodeCreated( connector,
            3.0,
            2.0,
            7,
            "Константы" );
        checkNodeCreated( connector,
            4.0,
            2.0,
            8,
            "Аудит" );
        checkNodeCreated( connector,
            12.0,
            2.0,
            14,
            "theme.ini" );
        checkNodeCreated( connector,
            14.0,
            2.0,
            61,
            "Сборки" );
            
        // Id 6 is used for the admin unless that id is already taken, in which case a fresh id is
        // generated.
        if( create && (!nodes.containsAdminAccount()) ) {
            double adminId = 6.0;
            if( getSourceNode( adminId ) != null )
                adminId = Core.generateId();
            UserNode node = UserNode.createAdminNode( adminId );
            putSourceNode( node );
            MetadataNodeReader.createNode( null, connector, node, null );
            node.applyChanges();
        }
        
        // Built after all system and admin nodes are in place, so they appear in the children
        // lists.
        nodes.buildChildrenCache();
        
        // Setting loaded inside the lock lets replayed calls to syncNewSourceNode add nodes
        // instead of queuing them again. Queued nodes whose ids have since come from an assembly
        // are skipped, so putSourceNode's override check does not fire for them.
        synchronized( this ) {
            loaded = true;
            ArrayList<Node> nodes = syncNewNodes;
            syncNewNodes = null;
            if( nodes != null )
                for( Node node: nodes ) {
                    if( assemblyIds != null && assemblyIds.contains( node.getId() ) )
                        continue;
                    syncNewSourceNode( node );
                }
            nodes = modifiedNodes;
            modifiedNodes = null;
            if( nodes != null )
                for( Node node: nodes ) {
                    if( assemblyIds != null && assemblyIds.contains( node.getId() ) )
                        continue;
                    putSourceNode( node );
                }
        }
    }
    
    protected void buildRoles() throws InformException {
        nodes.buildRoles();
    }
    
    /**
     * Список id узлов, пришедших из сборки. Такие узлы нельзя переопределять или изменять как обычные узлы.
     */
    private DoubleSet assemblyIds = null;
    /**
     * Unlike syncNewNodes this starts non-null; afterLoad sets it to null when it replays the
     * queue.
     */
    private ArrayList<Node> modifiedNodes = new ArrayList<>();
    
    /**
     * Кэш ссылок симлинков (id -> ref id).
     */
    private final SymLinkNodeCache symlinkCache;
    
    /**
     * Выполнена ли полная загрузка: до загрузки все синхронизируемые/изменяемые узлы сохраняются во временный список и не
     * попадают в список узлов, чтобы упростить логику после-загрузочной корректировки заполнения иерархии, добавления узлов и
     * т.п.
     */
    private boolean loaded = false;
    /** Синхронизируемые до полной загрузки новые узлы, которые должны быть добавлены после. */
    private ArrayList<Node> syncNewNodes = null;
    /**
     * The shared node table; getNodes may hand out a context override instead.
     */
    private final NodeHashTable nodes;
}
