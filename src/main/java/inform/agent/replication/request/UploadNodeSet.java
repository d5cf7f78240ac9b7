/*
 * Applies one upload request to a single metadata node: attribute blocks, table data chunks
 * (plain, compressed or proxied), field ids, and flags for replacing data, auditing and the
 * replica id. uploadNode is the entry point. It fills an UploadNodeSet with a ModifyNodeArg,
 * UploadParams and TableDataIO, then walks the request's tags. Raw attributes are held in
 * `attributes` and applied by applyAttribute before every data tag and once at the end, so
 * attribute changes reach the node before any data that follows them. Data goes through upload,
 * which opens one TableDataIO.Upload lazily, truncating first when replacement was requested.
 * After the loop the upload is finalized, dropped indexes are rebuilt and a change notification is
 * sent; on failure the upload's apply engine is rolled back.
 */
package inform.agent.replication.request;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.NumberConverter;
import inform.adt.TimeZoneOffsetHost;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Request;
import inform.agent.ServerSideHost;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.Statement;
import inform.agent.db.schema.Restructure;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.UsersTable;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.TableNode;
import inform.agent.mtd.request.NodeStatus;
import inform.agent.net.AlertingEngine;
import inform.agent.replication.DataReplicationApplyEngine;
import inform.agent.replication.TableDataIO;
import inform.agent.replication.UploadParams;
import inform.agent.scripts.SSContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.zip.InflaterInputStream;

public class UploadNodeSet
{
    private SSContext _ssContext;
    private ServerSideHost _host;
    /**
     * Created on the first upload call and kept; only used to tell whether the target node is the
     * users table.
     */
    private UsersTable usersTable = null;
    private Node node;
    private TableDataIO tableData;
    /**
     * Null until the first data chunk opens a real upload; while set, uploadNode must finalize or
     * roll it back, and it closes it in its finally block.
     */
    private TableDataIO.Upload upload = null;
    private Node.ModifyNodeArg arg;
    private UploadParams params;
    /**
     * Filled from tag 16 and stamped into arg.replId by apply, so nodes updated from a replica
     * carry its id.
     */
    private double replicaId = 0;
    /**
     * Raw attribute block waiting to be applied; applyAttribute resets it to null, so each block
     * is applied exactly once.
     */
    private byte[] attributes = null;
    /**
     * Set to true by uploadNode and cleared by tag 18; while false, tag 22 in attribute blocks is
     * skipped, so the node's parent is neither changed nor added to modifiedParents.
     */
    private boolean moveNodes;
    /**
     * Column ids gathered from tag 7 and handed to beginUpload, so the upload knows which fields
     * the data rows carry.
     */
    private final IntegerSet fields = new IntegerSet();
    /**
     * Latched once data is uploaded into the enabled users table; uploadNode then invalidates
     * cached security after the connector is closed.
     */
    private boolean securityChanged;

    
    public UploadNodeSet(SSContext ssContext, ServerSideHost host)
    {
    	_ssContext = ssContext;
    	_host = host;
        securityChanged = false;
    }
    
    /**
     * Runs its work at most once per request, because replaceData is switched off and insertData
     * on before anything else, so later calls from apply or upload return at once. Only for a
     * table node backed by a real table does it drop all indices, set recreateIndexes for
     * uploadNode to rebuild them, and truncate existing records. It reads the field node, not the
     * node a caller may hold locally.
     */
    private void truncateData(Node.ModifyNodeArg arg)
    throws SQLException
    {
        if(!params.replaceData)
            return;
        params.replaceData = false;
        params.insertData = true;
        // 12 - table node type
        if(node!= null && node.getType() == 12)
        {
            TableDescriptor tableDescriptor = ((TableNode) node).getDescriptor();
            if(! tableDescriptor.isRealTable())
                return;
            params.recreateIndexes = true;
            // A database id of 2.0 reuses the metabase connector's own connection, which must stay
            // open for the rest of the request; every other database gets a fresh connection that
            // is closed at the end.
            boolean mtdConnection = tableDescriptor.getDbId() == 2.0;
            DatabaseConnection connection = mtdConnection
            ? arg.connector.connection() : tableDescriptor.getDatabaseDescriptor().connect(_host, "UploadNode");
            try
            {
                Statement statement = connection.createStatement();
                try {
                    Restructure.tryDropAllIndices(_ssContext, connection.openScheme(), statement, tableDescriptor, Restructure.DDL_LOGGER);
                } finally{
                    statement.close();
                }
                //если в базе нет таблицы, то и пытаться не нужно
                if(Restructure.isTableExists(_ssContext, connection.openScheme(), tableDescriptor))
                DataReplicationApplyEngine.truncateTableRecords(_ssContext, connection,(TableNode)node,
                        arg.userId, params.receivingId, params.replicaId,
                        arg.sessionId, _host.security());
            } finally {
                if(!mtdConnection)
                    connection.close();
            }
        }            
    }


    /**
     * Lets arg.modifyNode produce the node to change, then reads its tags. Tag 32 picks the user
     * credited with content, 123 sets the time zone offset, 22 moves the node only when moveNodes
     * is set, and any other tag goes to loadReplicationTag. Content tags 14 and 124 are kept only
     * when mask has bit 8 set; applyAttribute always passes 8.
     */
    private void apply(Node.ModifyNodeArg arg, Node node, TaggedReader in, int mask)
    throws IOException, InformException,SQLException
    {
        arg.in = in;
        node = arg.modifyNode(node);
        byte[] content = null;
        String dslContent = null;
        double contentUserId = arg.userId;
        while(in.next())
        {
            final int tag = in.getCurrentTag();
            switch(tag)
            {
            case 20:
                break;
            case 32:
                contentUserId = in.getDouble();
                break;
            case 14:
                if((mask & 8) != 0)
                    content = in.getRaw();
                break;
            case 124:
                if((mask & 8) != 0)
                    dslContent = new String(in.getRaw(), TaggedWriter.UTF8);
                break;
            case 123:
                final int offset = in.getInt();
                // The host is rebuilt only when time zone conversion is on and the offset changed,
                // so repeated blocks with the same offset keep one TimeZoneOffsetHost.
                if(Core.isTimeZoneConversionUsed())
                {
                    if(arg.timeZoneHost == null ||
                       arg.timeZoneHost.getTimeZoneOffset() != offset)
                        arg.timeZoneHost = new TimeZoneOffsetHost(offset);
                }
                break;
            case 22:
                if(moveNodes)
                {
                    node.loadReplicationTag(tag, arg, 13);
                    arg.modifiedParents.add(node.getParentId());
                }
                break;
            default:
                node.loadReplicationTag(tag, arg, 13);
            }
        }
        node.setModificationAttributeTime(System.currentTimeMillis());
        arg.contentModificationTime = node.getModificationContentTime();
        // Content is written only if the node accepts content. truncateData runs first, so a
        // replace request clears old rows before the new content lands.
        if((content != null) || (dslContent != null))
        {
            if(node.isContentApplicable())
            {
                node.lockBarrier(0);
                truncateData(arg);
                double userId = arg.userId;
                // The content is written under the tag-32 user; the finally block restores the
                // request user so the following node updates are attributed to it.
                arg.userId = contentUserId;
                try
                {
                    if(node instanceof TableNode)
                        ((TableNode) node).setContentEx(content, dslContent, arg, params.recreateIndexes);
                    else ((BasicNode) node).setContent(content, dslContent, arg);
                }
                finally { arg.userId = userId; }
            }
        }
        // Every node touched while applying gets its changing properties, including this replica
        // id, before MtdEngine.updateNodes persists them in one call.
        arg.replId = replicaId;
        for(Node n : arg.modifiedNodes)
            n.setNodeChangingProps(arg);
        MtdEngine.updateNodes(_ssContext, arg);
    }

    /**
     * Builds the request state on `up` and dispatches each tag in arrival order. Order matters:
     * tag 2 applies any pending block before storing the new one, and tags 3, 11 and 17 flush
     * attributes before data. Whichever of tags 20 and 16 comes last sets the audit comment.
     */
    public static void uploadNode(double requestNodeId, UploadNodeSet up, SSContext context, ServerSideHost host, TaggedReader in)
    throws SQLException, IOException, Throwable
    {
        up.moveNodes = true;
        up.node = MtdEngine.getValidNode(requestNodeId);
        // A node lying anywhere inside the trash is refused with a detailed error before any
        // connection is opened.
        if(up.node.isInTrashRecursive())
            MtdEngine.throwDetailError("Невозможно загрузить узел, так как он находится в корзине", up.node.getId());
        Connector.Metabase connector = new Connector.Metabase();
        try
        {
            up.arg = new Node.ModifyNodeArg(host, connector, NodeStatus.MODIFIED, host.security());
            up.arg.userId = host.getUserID();
            up.arg.sessionId = host.getSessionID();
            up.params = new UploadParams(0, null);
            up.params.verbose = true;
            up.tableData = new TableDataIO(null, host, host);
            try
            {
                while(in.next())
                {
                    switch(in.getCurrentTag())
                    {
                    case 2:
                        up.applyAttribute(up.arg);
                        up.attributes = in.getRaw();
                        break;
                    case 3:
                        up.applyAttribute(up.arg);
                        up.upload(in.getStreamReader());
                        break;
                    case 7:
                    {
                        byte[] tagContent = in.getRaw();
                        // Tag 7 carries packed little-endian ints; each becomes a field id, and
                        // duplicates collapse in the IntegerSet.
                        int[] ids = LittleEndian.toIntArray(tagContent);
                        for(int id : ids)
                            up.fields.add(id);
                        break;
                    }
                    case 8:
                        up.params.replaceData = true;
                        break;
                    case 11:
                        up.applyAttribute(up.arg);
                        // An UploadNode host forwards the raw compressed chunk to its proxy; any
                        // other host inflates the chunk here and parses it as a nested tagged
                        // stream.
                        if(host instanceof UploadNode)
                        {
                            UploadNode uh = (UploadNode) host;
                            uh.proxyProcessInputChunk(in.getRaw());
                        }
                        else
                        {
                            ByteArrayInputStream input = new ByteArrayInputStream(in.getRaw());
                            InflaterInputStream compression = new InflaterInputStream(input);
                            up.upload(new TaggedReader(compression));
                        }
                        break;
                    case 14:
                        up.params.auditData = true;
                        break;
                    case 20:
                        up.arg.auditComment = in.getString();
                        break;
                    case 16:
                        // The same id goes into params for the data upload and into the field for
                        // apply. The audit comment is replaced by a label holding the id as text.
                        up.replicaId = up.params.replicaId = in.getDouble();
                        up.arg.auditComment = "pex-файл " + NumberConverter.doubleToString(up.replicaId);
                        break;
                    case 21:
                        up.params.detailedAuditData = true;
                        break;
                    case 18:
                        up.moveNodes = false;
                        break;
                    case 17:
                    {
                        up.applyAttribute(up.arg);
                        if(host instanceof Request)
                            ((Request) host).setChunkedInput();
                        break;
                    }
                    }
                }
                // Applies an attribute block that no data tag followed; it must run before the
                // upload is finalized.
                up.applyAttribute(up.arg);
                if(host instanceof UploadNode)
                    ((UploadNode) host).proxyProcessChunkedInput();
                if(up.upload != null)
                {
                    up.tableData.finalizeUpload(up.upload);
                }
                // Set only when truncateData dropped the indices of a real table. The table
                // descriptor serves as both old and new structure under the UPDATE strategy, and
                // the index changes are committed before the connection is released.
                if(up.params.recreateIndexes)
                {
                    TableDescriptor td = ((TableNode)up.arg.getNode(requestNodeId)).getDescriptor();
                    boolean mtdConnection = td.getDbId() == 2.0;
                    DatabaseConnection connection = mtdConnection ? connector.connection()
                            : td.getDatabaseDescriptor().connect(host, "UploadNode");
                    try
                    {
                        Statement statement = connection.createStatement();
                        try {
                            Restructure.restructureIndices(context, connection.openScheme(),
                                statement, td, td, Restructure.DDL_LOGGER,
                                Restructure.Strategy.UPDATE, null, new Restructure.Progress.FromSSHost(host));
                            connection.commit();
                        } finally{
                            statement.close();
                        }

                    } finally {
                        if(!mtdConnection)
                            connection.close();
                    }
                }
            }
            catch(Throwable e)
            {
                // A rollback failure is only logged, so the caller receives the original
                // exception.
                if(up.upload != null)
                {
                    try
                    {
                    	up.upload.applyEngine.rollback();
                    }
                    catch(Throwable ex)
                    {
                        Core.logger.error(null, ex);
                    }
                }
                throw e;
            }
            finally
            {
                if(up.upload != null)
                {
                	up.tableData.closeUpload(up.upload);
                }
            }
        }
        finally
        {
            connector.close();
        }
        if(up.securityChanged)
            AccountNode.invalidateSecurity();
        // The notification carries the request node id under tag 3 and is sent only after
        // everything succeeded.
        ByteArrayOutputStream notification = new ByteArrayOutputStream();
        TaggedWriter stream = new TaggedWriter(notification);
        stream.putDouble(3, requestNodeId);
        stream.flush();
        AlertingEngine.sendChangeNotification(null, notification.internalBuffer(), notification.size(), 0L);
    }


   /**
    * Does nothing when no block is pending. After applying, it reloads the node by id, so the next
    * upload works on the node as just modified.
    */
   public void applyAttribute(Node.ModifyNodeArg arg)
       throws IOException, SQLException
       {
           if(attributes == null)
               return;
           apply(arg, node, new TaggedReader(attributes), 8);
           attributes = null;
           node = MtdEngine.getValidNode(node.getId());
       }

   void upload(TaggedReader in)
   throws InformException, SQLException, IOException, NoSuchAlgorithmException
   {
       // The users-table lookup is skipped once securityChanged is latched or no node is set.
       if(!securityChanged && node != null)
       {
           if(usersTable == null)
               usersTable = new UsersTable();
           if(usersTable.enabled() && usersTable.getTableID() == node.getId())
               securityChanged = true;
       }
       // The first chunk opens the upload, truncating first if asked. If the target is not a real
       // current table, the upload is closed and this chunk is dropped; the next chunk tries to
       // open again, but truncateData will not act a second time.
       if(upload == null)
       {
           truncateData(arg);
           upload = tableData.beginUpload((BasicNode) node, params, fields, arg.connector);
           if(!upload.isRealCurrentTable())
           {
               tableData.closeUpload(upload);
               upload = null;
               return;
           }

           // The label joins the node id and name, for example node 105 named Orders gives "[105]
           // Orders".
           upload.detailing = "[" + NumberConverter.doubleToString(node.getId()) + "] " + node.getName();
       }
       tableData.processUpload(upload, in);
   }
   
}
