/*
 * Applies a tagged modification stream to a node. It checks that the caller may write the node and
 * lets the node's modify argument load the stream. It then handles the parent, name, ordering and
 * replication tags itself and passes every other tag to the node. All modified nodes get the
 * change user, properties and time before applyUpdates writes them through a metabase connector
 * that is closed at the end. Afterwards the result is optionally sent, and a change notification
 * goes to the caller or to all clients.
 */
package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.ServerSideHost;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.SymLinkNode;
import inform.agent.mtd.nodes.VirtualUser;
import inform.agent.net.AlertingEngine;
import inform.agent.net.Security;
import inform.agent.scripts.SSContext;

import java.io.ByteArrayInputStream;

public class ModifyNode extends Request {

    public ModifyNode(RequestHeader rq) {
        super(rq, RequestDuration.SHORT);
    }

    /**
     * Resolves the id to a valid node and delegates; execute passes the request's translated node
     * id.
     */
    public static void modifyNode(SSContext context, ServerSideHost host, byte[] requestContent, boolean needSendResult, double _nodeId)
            throws Exception {
        Node node = MtdEngine.getValidNode(_nodeId);
        modifyNode(context, host, requestContent, needSendResult, node);
    }

    public static void modifyNode(SSContext context, ServerSideHost host, byte[] requestContent, boolean needSendResult, Node node) throws Exception {
        final double userId = host.getUserID();
        final Security security = host.security();
        final double nodeId = node.getId();
        // Проверка Разрешения только на запись
        int accessMask = security.accessMask(node);
        // The owner passes even without the mask bit; anyone else needs it, or the change is
        // refused before the stream is read.
        if (node.getOwnerId() != userId && AccessMask.accessDenied(1073741824, accessMask))
            throw new InformException("Недостаточно прав для изменения атрибутов узла");
        // если нужно разблокировать пользователя
        if (node.getType() == 3)
            MtdEngine.registerFailedLoginCount(nodeId, true);

        // изменяет запись указанного узла в базе данных
        TaggedReader in = new TaggedReader(new ByteArrayInputStream(requestContent));
        boolean needNotifyClient = false;
        boolean needNotifyAllClient = false;
        Connector.Metabase connector = new Connector.Metabase();
        try {
            // The argument carries the host, connector, status and security shared by every node
            // changed in this request, and collects those nodes in modifiedNodes.
            Node.ModifyNodeArg arg = new Node.ModifyNodeArg(host, connector, NodeStatus.MODIFIED, security);
            arg.in = in;
            arg.userId = userId;
            arg.sessionId = host.getSessionID();

            // The returned node is the one used from here on.
            node = arg.modifyNode(node);

            // изменяем Узел-Ссылку (если нужно)
            if (node instanceof SymLinkNode) {
                final BasicNode refNode = node.getRefNode();
                // The reference is modified only when its status is null. The result is kept on
                // the link for the tag loop below and reset to null after it.
                if (refNode != null && refNode.status() == null)
                    ((SymLinkNode) node).setModifiedRefNode(arg.modifyNode(refNode));
            }

            double newParentId = node.getParentId();
            String name = node.getName(), newName = name;
            boolean needChangeParent = false;
            boolean needMoveLast = false;
            node.beforeLoad();
            int tag;
            // Tag 3 only records the new parent, while tag 4 applies the name together with the
            // parent known so far and clears the pending move. So tags 3 then 4 give one
            // changeNameAndParent call, whereas 4 then 3 rename under the old parent and move
            // later through changeParent.
            while (in.next())
                switch (tag = in.getCurrentTag()) {
                    case 3:
                        newParentId = in.getDouble();
                        needChangeParent = true;
                        break;
                    case 4:
                        newName = in.getString();
                        node.changeNameAndParent(newName, newParentId, arg);
                        needChangeParent = false;
                        break;
                    case 25:
                        // Virtual users are never moved to the end of their parent's children.
                        needMoveLast = !(node instanceof VirtualUser);
                        break;
                    case 29:
                        arg.replId = in.getDouble();
                        break;
                    default:
                        node.loadModifyTag(tag, arg);
                }
            // изменения после определения узла ссылки
            if (node instanceof SymLinkNode)
                ((SymLinkNode) node).setModifiedRefNode(null);

            if (needChangeParent)
                node.changeParent(newParentId, arg);

            if (needMoveLast) {
                // The parent is looked up through arg, and nothing is moved when it is not found.
                BasicNode parent = arg.getTranslatedNode(newParentId);
                if (parent != null)
                    parent.moveNodeLast(node, arg);
            }
            node.setModificationAttributeTime(System.currentTimeMillis());
            // Every node changed by the request gets its change properties and modification time.
            // A change flagged 8704 marks this client for notice, and any changed node of type 2
            // marks all clients.
            for (Node modifiedNode : arg.modifiedNodes) {
                if (node.isNodeAttrChanged(512))
                    modifiedNode.setContentModificationUser(userId);
                modifiedNode.setNodeChangingProps(arg);
                if (modifiedNode.isNodeAttrChanged(8704))
                    needNotifyClient = true;
                if (modifiedNode.getType() == 2)
                    needNotifyAllClient = true;
                modifiedNode.setModificationAttributeTime(System.currentTimeMillis());
            }
            node.applyUpdates(context, arg);
        } finally {
            connector.close();
        }
        // The result is sent only after the connector is closed and all updates are applied.
        if (needSendResult)
            host.sendResult();
        if (needNotifyClient || needNotifyAllClient) {
            ByteArrayOutputStream notification = new ByteArrayOutputStream();
            TaggedWriter stream = new TaggedWriter(notification);
            // The notification carries the host's node id under tag 3; the broadcast call below
            // passes a null client.
            stream.putDouble(3, host.getNodeID());
            stream.flush();
            if (needNotifyAllClient)
                AlertingEngine.sendChangeNotification(null, notification.internalBuffer(), notification.size(), 0L);
            else AlertingEngine.sendChangeNotification(host.client(), notification.internalBuffer(), notification.size(), 0L);
        }
    }

    @Override
    public void execute() throws Throwable {
        // In read-only mode an error is returned and nothing is modified.
        if (Ini.ReadonlyMode) {
            sendError("Агент запущен в режиме только для чтения!", "");
            return;
        }
        modifyNode(null, this, getRequestContent(), true, getTranslatedNodeID());
    }
}
