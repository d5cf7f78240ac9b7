/*
 * Handles a client request to create a metadata node. It rejects the call in read-only mode, reads
 * the tagged parameters into AddNodeParams, checks the add-child permission on the parent, then
 * builds a NodeRecord, instantiates the node and persists it. For type 16 from clients newer than
 * 5.1.0 it instead creates a ConfNode directly over a metabase connection. checkParams must run
 * before addNodeImpl, because it fills in the node id and parent id defaults that addNodeImpl
 * resolves. Both static helpers take a ServerSideHost rather than this request, and addNodeImpl
 * writes nothing when given a null result.
 */
package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.ServerSideHost;
import inform.agent.VersionInfo;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdCache;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.net.Client;

import java.sql.SQLException;

public class AddNode extends Request {
    public AddNode(RequestHeader rq) {
        super(rq, RequestDuration.SHORT);
    }

    public void execute() throws Throwable {
        if (Ini.ReadonlyMode) {
            sendError("Агент запущен в режиме только для чтения!", "");
            return;
        }
        TaggedReader in = createRequestContentReader();
        AddNodeParams params = new AddNodeParams();
        // Tags not listed in the switch are skipped, so any field without a tag keeps its default
        // from AddNodeParams.
        while (in.getNextTag() != 0) {
            switch (in.getCurrentTag()) {
                case 1: params.nodeId = in.getDouble(); break;
                case 2: params.typeId = in.getInt(); break;
                case 3: params.parentId = in.getDouble(); break;
                case 4: params.name = in.getAnsi(); break;
                case 7: params.refNodeId = in.getDouble(); break;
                case 12: params.description = in.getAnsi(); break;
                case 13: params.identifier = in.getAnsi(); break;
                case 29: params.replicaId = in.getDouble(); break;
            }
        }
        RequestResult result = new RequestResult(this);
        // Both sides are packed version numbers and the comparison is strict, so a client at
        // exactly 5.1.0 takes the general path below.
        if (params.typeId == 16 &&
            VersionInfo.toNumber(5, 1, 0) < client().getVersion().toNumber())
        {   // Для клиентов новее 5.1.0 узел типа 16 создается через ConfNode
            // With a zero parent id the access check is skipped and ConfNode receives 0 as its
            // parent.
            if (params.parentId != 0) {
                BasicNode confParentNode = MtdEngine.getValidTranslatedNode(params.parentId);
                checkNodeAccess(confParentNode,
                    268435456,
                    "Недостаточно прав для добавления узла");
            }
            MetadataNodeReader.ConfNode conf = new MetadataNodeReader.ConfNode(params.parentId, params.name);
            Connector.Metabase connector = new Connector.Metabase();
            try {
                conf.create(connector.connection());
                TaggedWriter out = result.getWriter();
                out.putDouble(1, conf.id);
                result.sendResult();
            }
            finally {
                // The connection is closed even when create or sendResult throws, and the result
                // is sent before it is closed.
                connector.close();
            }
            // Returning here keeps the ConfNode path out of checkParams and addNodeImpl.
            return;
        }
        // This must come before the parent lookup, because checkParams replaces a zero parentId
        // with the root node id.
        checkParams(params, this);
        BasicNode parentNode = MtdEngine.getValidTranslatedNode(params.parentId);
        checkNodeAccess(parentNode,
            268435456,
            "Недостаточно прав для добавления узла");
        addNodeImpl(params, this, result);
    }

    /**
     * A zero id means the client sent no value for it, and a typeId of -1 means no type tag
     * arrived.
     */
    public static class AddNodeParams {
        public double nodeId = 0;
        public double parentId = 0;
        public double refNodeId = 0;
        public double replicaId = 0;
        public String name = "";
        public String identifier = "";
        public String description = "";
        public int typeId = -1;
    }

    /**
     * If nodeId is 0, a fresh id is generated and then checked against existing nodes, so an id
     * supplied by the client that is already taken raises an error. A zero parent is taken from
     * the request's root node, or else from the client's root node. With no client, the parent
     * stays 0.
     */
    public static void checkParams(AddNodeParams params, ServerSideHost host) {
        if (params.nodeId == 0) {
            params.nodeId = Core.generateId();
        }
        if (params.nodeId != 0 && MtdEngine.getNode(params.nodeId) != null) {
            throw new InformException("Узел с таким id уже существует");
        }
        if (params.parentId == 0) {
            if (host instanceof Request) {
                params.parentId = ((Request)host).getRootNodeID();
            }
            else {
                Client client = host.client();
                if (client != null) {
                    params.parentId = host.client().getRootNodeId();
                }
            }
        }
    }

    public static void addNodeImpl(AddNodeParams params, ServerSideHost host,
                                   RequestResult result) throws Exception
    {
        BasicNode parentNode = MtdEngine.getValidTranslatedNode(params.parentId);
        Connector.Metabase connector = new Connector.Metabase();
        try {
            // The stored name is whatever getNewChildName returns for the requested name, which
            // need not equal the requested one.
            params.name = parentNode.getNewChildName(connector, params.name);
            // The record takes the id of the node actually resolved, which may differ from the id
            // that was requested; the reference node below gets the same treatment.
            params.parentId = parentNode.getId();
            if (params.refNodeId != 0) {
                BasicNode refNode = MtdEngine.getValidTranslatedNode(params.refNodeId);
                params.refNodeId = refNode.getId();
            }
            // The owner and the last modifier are both the calling user, and the creation time is
            // in milliseconds.
            NodeRecord record = new NodeRecord(NodeStatus.MODIFIED);
            record.setId(params.nodeId);
            record.setParentId(params.parentId);
            record.setType(params.typeId);
            record.setDescription(params.description);
            record.setOwnerId(host.getUserID());
            record.setModificationUserId(host.getUserID());
            record.setSessionId(host.getSessionID());
            record.setCreationTime(System.currentTimeMillis());
            // The order number comes from the parent over the same connection, so the new node is
            // placed among its siblings.
            record.setOrderNo(parentNode.getNewOrderNo(connector));
            record.setReplId(params.replicaId);
            Node node = MtdCache.createNodeInstance(record);
            assert(node != null);
            Node.CreationArg arg = new Node.CreationArg();
            arg.name = params.name;
            arg.identifier = params.identifier;
            arg.refNodeId = params.refNodeId;
            // The name, identifier and reference id reach the node only through CreationArg, not
            // through the record.
            node.afterCreateNew(arg);
            node.setModificationAttributeTime(System.currentTimeMillis());
            // Подготовка результата для клиента
            if (result != null) {
                // The result is filled before createNewNode. If that call throws, the exception
                // skips sendResult, so nothing is sent.
                TaggedWriter out = result.getWriter();
                out.putDouble(1, node.getId());
                // If an identifier was requested but the node ends up with an empty ident name, an
                // empty tag 13 flags the difference to the client.
                if (!params.identifier.isEmpty() && node.getIdentName().isEmpty()) {
                    out.putEmpty(13);
                }
            }
            // Создание узла
            try {
                MtdEngine.createNewNode(null, connector, node, null);
            }
            catch(SQLException ex) {
                // Only SQLException is wrapped with this message; other exceptions propagate
                // unchanged.
                throw InformException.wrap(ex, "Ошибка создания узла");
            }
        }
        finally {
            connector.close();
        }
        // Отправка результата
        if (result != null) {
            // The result is sent after the connection has already been closed.
            result.sendResult();
        }
    }
}
