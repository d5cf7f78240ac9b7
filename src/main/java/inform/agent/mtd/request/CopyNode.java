/*
 * Copies a metadata node, and optionally its whole subtree, under a chosen parent. execute reads
 * the target parent, name, history entry and options, and checks read-only mode and access.
 * copyNode and copyChildren then build each copy in memory from a history entry of its source,
 * reusing one NodeRecord and registering each copy in a Dependencies map keyed by source id. Only
 * after the whole tree is built does execute create every node in the metabase, letting
 * replaceDependencies map references between copied nodes to the new ids. It then replies with the
 * new id of the root copy.
 */
package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.Memory;
import inform.adt.Strings;
import inform.adt.collections.DoubleHash;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.ClosableResult;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdCache;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Correlations;
import inform.agent.mtd.nodes.Node;

import java.sql.SQLException;
import java.util.Iterator;

public class CopyNode extends Request {
    public CopyNode(RequestHeader rq) {
        super(rq, RequestDuration.NORMAL);
    }

    @Override
    public void execute() throws Throwable {
        // Checked before anything is read; an error is sent and no result follows.
        if (Ini.ReadonlyMode) {
            sendError("Агент запущен в режиме только для чтения!", "");
            return;
        }

        Node sourceNode = MtdEngine.getValidNode(getTranslatedNodeID());

        checkRequestAccess(sourceNode, Integer.MIN_VALUE);

        // Defaults when a tag is absent: history entry 0, the same value copyChildren uses for
        // every child, and no subtree copy.
        double parentNodeId = -1;
        String name = null;
        double historyId = 0;
        boolean propagateChildren = false;

        TaggedReader in = createRequestContentReader();

        while (in.next()) {
            switch (in.getCurrentTag()) {
                // Tags: 3 is the parent id, 4 the new name, 26 the history entry id and 22 the
                // option bits; others are skipped.
                case 3:
                    parentNodeId = in.getDouble();
                    break;

                case 4:
                    name = in.getString();
                    break;

                case 26:
                    historyId = in.getDouble();
                    break;

                case 22: {
                    int options = in.getInt();
                    // 0x20: copy the children as well
                    propagateChildren = (options & 0x20) != 0;
                }
                break;
            }
        }

        if (name == null) throw new InformException("Не задано имя узла");

        // A parent id of 0 selects the root node.
        if (parentNodeId == 0) {
            parentNodeId = getRootNodeID();
        }

        BasicNode parentNode = MtdEngine.getValidTranslatedNode(parentNodeId);

        checkNodeAccess(parentNode, 268435456, "Недостаточно прав для копирования узла");

        RequestResult result = new RequestResult(this);
        Connector.Metabase connector = new Connector.Metabase();

        try {
            // One timestamp is shared by every copy as its creation and modification time.
            time = System.currentTimeMillis();
            copyNode(sourceNode, connector, parentNode, historyId, name, propagateChildren);

            if (dependencies != null) {
                Iterator<NodeCopy> it = dependencies.iterator();
                while (it.hasNext()) {
                    NodeCopy nodeCopy = it.next();
                    // Through getCorrelation, the map lets each copy look up the new id of any
                    // copied source; the returned content is what gets stored.
                    BasicNode.GenericNodeContent content = nodeCopy.node.replaceDependencies(dependencies, this, nodeCopy.content, nodeCopy.dslContent);
                    // The node is created first, and its content is then stored under its new id,
                    // but only when the binary or DSL part is non-empty.
                    MtdEngine.createNewNode(null, connector, nodeCopy.node, null);

                    if (content != null && (!Memory.isVoid(content.content) || !Strings.isVoid(content.dslContent))) {
                        MtdEngine.setNodeContent(ssContext, this, nodeCopy.node.getId(), 0L, content.content, content.dslContent, getUserID(), getSessionID(), security());
                    }
                }
            }

            // Tag 1 carries the root copy's id, found by mapping the source id through the map.
            result.getWriter().putDouble(1, dependencies == null ? record.getId() : dependencies.getCorrelation(sourceNode.getId()));
        } finally {
            // The connector is closed on every path; the result is sent only if copying succeeded.
            connector.close();
        }

        result.sendResult();
    }

    /**
     * Reads the chosen history entry of the source into the shared record and stamps it with this
     * request's time, session and user. It then gives the record a new id, parent, name and order
     * number and builds the node instance without saving it. Throws when no such history entry
     * exists.
     */
    private void copyNode(Node sourceNode, Connector connector, BasicNode parentNode, double historyId, String name, boolean propagateChildren) throws InformException, SQLException {
        byte[] content;
        String dslContent = null;

        ClosableResult rs = MetadataNodeReader.getHistoryEntryResultSet(null, sourceNode.getId(), historyId, connector.connection());

        if (rs == null)
            throw new InformException("Не найдена запись истории узла");

        try {
            ResultSet resultSet = rs.getResultSet();

            MetadataNodeReader.loadNodeRecord(resultSet, record);
            record.setCreationTime(time);
            record.setModificationAttributeTime(time);
            record.setSessionId(getSessionID());
            record.setModificationUserId(getUserID());

            content = resultSet.getBlobBytes(resultSet.findColumn("RAW_CONTENT"));
            dslContent = resultSet.getString(resultSet.findColumn("DSL_CONTENT"));
        } finally {
            rs.close();
        }

        record.setId(Core.generateId());
        record.setParentId(parentNode.getId());
        // The requested name is passed through the parent's getNewChildName; children copied later
        // keep their stored names and order numbers.
        record.setName(parentNode.getNewChildName(connector, name));
        record.setOrderNo(parentNode.getNewOrderNo(connector));

        MtdEngine.checkSourceNodeRecord(record);

        Node node = MtdCache.createNodeInstance(record);

        if (!record.isAttributesEmpty()) {
            node.load(null, record.createAttributesReader());
        }

        Node.CreationArg arg = new Node.CreationArg();
        // Only the root copy sets clone; copyChildren leaves it at its default.
        arg.clone = true;
        arg.identifier = node.getIdentName();
        arg.name = node.getName();
        arg.refNodeId = node.getRefNodeId();

        node.afterCreateNew(arg);

        // A fresh map is created for the request, and the root entry is added to it first.
        dependencies = new Dependencies();

        dependencies.add(new NodeCopy(sourceNode.getId(), node, content, dslContent));

        // Set by option bit 0x20.
        if (propagateChildren) {
            copyChildren(node, sourceNode.getChildren(connector), connector);
        }
    }

    /**
     * Works depth-first: each child is copied under the copy of its parent and registered in the
     * map, then its own children follow. Ids for which MtdEngine.getNode returns null are skipped.
     * A missing history entry ends this call, so later siblings in that list are not copied.
     */
    @SuppressWarnings({"ConstAssignment", "unused", "DuplicateExpressions"})
    private void copyChildren(Node parentNode, double[] children, Connector connector) throws InformException, SQLException {
        for (double childId : children) {
            Node node = MtdEngine.getNode(childId);

            if (node != null) {
                // The record is shared, so it is cleared before each child is loaded into it.
                record.clear();

                ClosableResult rs = MetadataNodeReader.getHistoryEntryResultSet(null, childId, 0, connector.connection());
                String dslContent;
                byte[] content;

                try {

                    if (rs == null)
                        return;

                    ResultSet resultSet = rs.getResultSet();

                    MetadataNodeReader.loadNodeRecord(resultSet, record);
                    record.setCreationTime(time);
                    record.setModificationAttributeTime(time);
                    record.setSessionId(getSessionID());
                    record.setModificationUserId(getUserID());

                    content = resultSet.getBlobBytes(resultSet.findColumn("RAW_CONTENT"));
                    dslContent = resultSet.getString(resultSet.findColumn("DSL_CONTENT"));
                } finally {
                    if (rs != null)
                        rs.close();
                }

                record.setCreationTime(time);
                record.setModificationAttributeTime(time);
                record.setSessionId(getSessionID());
                record.setModificationUserId(getUserID());
                record.setId(Core.generateId());
                record.setParentId(parentNode.getId());

                MtdEngine.checkSourceNodeRecord(record);

                Node copyNode = MtdCache.createNodeInstance(record);

                if (!record.isAttributesEmpty()) {
                    copyNode.load(null, record.createAttributesReader());
                }

                Node.CreationArg arg = new Node.CreationArg();
                arg.identifier = copyNode.getIdentName();
                arg.name = copyNode.getName();
                arg.refNodeId = copyNode.getRefNodeId();

                copyNode.afterCreateNew(arg);

                // Keyed by the child's source id, so getCorrelation can map it to the copy.
                dependencies.add(new NodeCopy(childId, copyNode, content, dslContent));

                // Walks the source node's children but passes the new copy as their parent.
                copyChildren(copyNode, node.getChildren(connector), connector);
            }
        }
    }


    /**
     * Holds one copy and the content read for it until execute creates the node and stores the
     * content.
     */
    private static class NodeCopy implements DoubleHash.Entry {
        final double sourceId;
        Node node;
        String dslContent;
        byte[] content;

        public NodeCopy(double sourceId, Node node, byte[] content, String dslContent) {
            this.sourceId = sourceId;
            this.node = node;
            this.content = content;
            this.dslContent = dslContent;
        }

        @Override
        public double key() {
            return sourceId;
        }
    }

    /**
     * getCorrelation example: a source 42 copied as 1001 gives 1001; an id 7 that was not copied
     * gives 7.
     */
    private static class Dependencies extends DoubleHash<NodeCopy> implements Correlations {
        @Override
        public double getCorrelation(double key) {
            NodeCopy data = get(key);

            if (data == null)
                return key;

            return data.node.getId();
        }
    }


    /**
     * Shared by copyNode and copyChildren; each load overwrites it.
     */
    private NodeRecord record = new NodeRecord(NodeStatus.COPIED);
    private Dependencies dependencies = null;
    private long time;
}
