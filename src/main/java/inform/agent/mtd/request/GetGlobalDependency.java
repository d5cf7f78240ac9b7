/*
 * Builds, for every metadata tree node whose type is in an optional requested list, the set of
 * node ids it depends on, and sends them back as one tagged stream. A count query first sets the
 * progress maximum. One pass over the tree rows then resolves each node from its attributes and,
 * where possible, from fresh references cached on the node. Nodes that need their stored content
 * are deferred and fetched later in batches by processNext. The progress counter is shared by both
 * phases, and every written part pairs a node id with its dependency array.
 */
package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.collections.DoubleHash;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderSizeOverflowException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.GenericNodeHashTable;
import inform.agent.mtd.nodes.Node;
import inform.common.Base64BinString;
import inform.common.Empty;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

public class GetGlobalDependency extends Request {

    /**
     * Maximum number of deferred node ids sent in one content query, which is also the number of
     * placeholders in its IN list; for example 2,500 deferred nodes are read in batches of 1,000,
     * 1,000 and 500.
     */
    private static final int CONTENT_RECORDS_PREFETCH = 1000;

    /**
     * Count of nodes written so far. Both execute and processNext increment it before each
     * writeResultPart, so it moves toward the maximum taken from the count query.
     */
    private int progress = 0;

    public GetGlobalDependency(RequestHeader rq) {
        super(rq, RequestDuration.COMPLEX);
    }


    @Override
    public void execute() throws Throwable {
        int[] types = null;
        TaggedReader in = createRequestContentReader();
        // Reads tags until tag 0. Only tag 3 is used: its raw bytes are read as little-endian ints
        // giving the node types to include. Without it types stays null and every node is
        // included.
        while (in.getNextTag() != 0)
            switch (in.getCurrentTag()) {
                case 3:
                    types = LittleEndian.toIntArray(in.getRaw());
            }
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(result);
        // Reusable set for nodes written immediately; it is cleared per row and replaced whenever
        // its contents are handed to a deferred entry.
        DoubleSet set = new DoubleSet();
        // The connection is closed in the finally below before the result is sent, so both phases
        // must finish while it is open.
        DatabaseConnection connection = DatabaseDescriptor.getMetabase().connect(this, "rq:GetGlobalDependency");
        try {
            putRequestStateInstruction("Поиск взаимосвязей...");
            putRequestStateProgressMin(0);
            putRequestStateProgressMax(100);

            // Stays 0 when the count query returns no row.
            int count = 0;
            StringBuilder sql = new StringBuilder();
            sql.append("select count(*) from ").append(MetadataNodeReader.mtdTreeTableName);
            appendWhere(sql, types);
            PreparedStatement ps = connection.prepareStatement("rqGetGlobalDependency.count", sql.toString());
            try {
                setWhereParams(sql, types, ps);
                ResultSet rs = ps.executeQuery(ssContext);
                try {
                    if (rs.next())
                        count = rs.getInt(1);
                } finally {
                    rs.close();
                }
            } finally {
                ps.close();
            }
            // The maximum becomes the number of matching nodes, replacing the provisional range of
            // 100 set above.
            putRequestStateProgressMax(count);

            // Node cache consulted for cached references; nodes missing from it, or not BasicNode,
            // are deferred to the content phase.
            GenericNodeHashTable cache = MtdEngine.getMtdCache().getNodes();
            Collection<NodeRefsSet> next = new ArrayList<>();
            // The builder is reused for the second query, so it is emptied before the select is
            // built with the same where clause.
            sql.setLength(0);
            sql.append("select ").append("ID")
                    .append(',').append("NODE_TYPE")
                    .append(',').append("MOD_CONTENT_TIME")
                    .append(',').append("ATTRS_B64")
                    .append(" from ").append(MetadataNodeReader.mtdTreeTableName);
            appendWhere(sql, types);
            ps = connection.prepareStatement("rqGetGlobalDependency.meta", sql.toString());
            try {
                setWhereParams(sql, types, ps);
                ResultSet rs = ps.executeQuery(ssContext);
                try {
                    int colId = rs.findColumn("ID");
                    int colType = rs.findColumn("NODE_TYPE");
                    int colModTime = rs.findColumn("MOD_CONTENT_TIME");
                    int colAttrs64 = rs.findColumn("ATTRS_B64");
                    while (rs.next()) {
                        idle();
                        double id = rs.getDouble(colId);
                        try {
                            double typeId = rs.getInt(colType);
                            Timestamp time = rs.getTimestamp(colModTime);
                            // A null modification time is passed on as 0.
                            long mtime = time == null ? 0 : time.getTime();
                            byte[] attrs = Base64BinString.Decode(rs.getString(colAttrs64));
                            // Cleared because the set may still hold the previous row's entries
                            // when that row was written immediately.
                            set.clear();
                            // node type 2: dependencies are taken from the referenced node
                            if (typeId == 2) {
                                // A ref id of 0 is treated as no referenced node, and the node is
                                // then written with an empty dependency array.
                                double refNodeId = MetadataNodeReader.extractRefNode(attrs);
                                if (refNodeId != 0)
                                    NodeDependeceEngine.getNodeDependencies(refNodeId, set);
                                putRequestStateProgressPosition(++progress);
                                writeResultPart(out, id, set);
                            } else {
                                // Dependencies named in the attributes are collected first; cached
                                // or content references are later added to the same set.
                                NodeDependeceEngine.parseAttributeForDependencies(new TaggedReader(attrs), set);
                                Node n = cache.get(id);
                                if (!(n instanceof BasicNode)) {
                                    if (n != null)
                                        Core.logger.warn("Unexpected {}", n.getClass().getName());
                                    // The set now belongs to the deferred entry, so a fresh one is
                                    // taken; otherwise clearing the shared set on the next row
                                    // would empty this entry.
                                    next.add(new NodeRefsSet(id, set));
                                    set = new DoubleSet();
                                    continue;
                                }
                                double[] refs = null;
                                try {
                                    // A null result defers the node to the content phase. A
                                    // malformed tagged stream is logged and also leaves refs null,
                                    // so such a node is deferred instead of failing the request.
                                    refs = ((BasicNode) n).tryGetFreshCachedRefs(mtime);
                                } catch (TaggedReaderSizeOverflowException ex) {
                                    String msg = ex.getMessage() + ":\nузел с ошибочным теговым потоком " + id;
                                    Core.logger.error(msg);
                                }
                                if (refs == null) {
                                    next.add(new NodeRefsSet(id, set));
                                    set = new DoubleSet();
                                } else {
                                    for (double r : refs)
                                        set.add(r);
                                    putRequestStateProgressPosition(++progress);
                                    writeResultPart(out, id, set);
                                }
                            }
                        } catch (Throwable ex) {
                            // Any failure aborts the whole request, wrapped with the id of the
                            // node being read.
                            throw InformException.detail(InformException.wrap(ex, "Ошибка построения взаимосвязей узов"),
                                    "узел: " + (long) id);
                        }
                    }
                } finally {
                    rs.close();
                }
            } finally {
                ps.close();
            }
            // Deferred entries are keyed by node id so that rows of each batch query can be
            // matched back to them.
            DoubleHash<NodeRefsSet> current = new DoubleHash<>();
            for (NodeRefsSet n : next) {
                try {
                    current.add(n);
                    // A full batch is processed and cleared; the remainder under the limit is
                    // handled after the loop.
                    if (current.size() == CONTENT_RECORDS_PREFETCH) {
                        processNext(current, connection, cache, out);
                        current.clear();
                    }
                } catch (Throwable ex) {
                    throw InformException.detail(InformException.wrap(ex, "Ошибка построения взаимосвязей узов"),
                            "узел: " + (long) n.nodeId);
                }
            }
            if (!current.empty())
                processNext(current, connection, cache, out);
        } finally {
            connection.close();
        }
        // Flushed so the buffer holds every written part before it is sent.
        out.flush();
        sendResult(result.internalBuffer(), result.size());
    }

    /**
     * Appends an IN filter with one placeholder per type; a null or empty array adds nothing, so
     * every node type is selected.
     */
    private static void appendWhere(StringBuilder sql, int[] types) {
        if (types == null)
            return;
        if (types.length == 0)
            return;
        sql.append(" where ").append("NODE_TYPE").append(" in (");
        for (int i = 0, l = types.length; i != l; i++) {
            if (i != 0)
                sql.append(',');
            sql.append('?');
        }
        sql.append(')');
    }

    /**
     * Binds the types to placeholders 1..n in the order appendWhere created them; for an empty
     * array nothing is bound, matching the absent where clause. The sql argument is not read.
     */
    private static void setWhereParams(StringBuilder sql, int[] types, PreparedStatement ps) throws SQLException {
        if (types == null)
            return;
        for (int i = 0, l = types.length; i != l; i++)
            ps.setInt(i + 1, types[i]);
    }

    /**
     * Fetches stored content for one batch of deferred nodes and completes each of them. Ids are
     * bound in the hash's iteration order, and rows are matched back by id rather than by
     * position.
     */
    private void processNext(DoubleHash<NodeRefsSet> nodes,
            DatabaseConnection connection, GenericNodeHashTable cache, TaggedWriter out)
            throws SQLException, IOException {
        StringBuilder sql = new StringBuilder();
        sql.append("select ").append("ID")
                .append(',').append("MOD_CONTENT_TIME")
                .append(',').append("RAW_CONTENT")
                .append(',').append("DSL_CONTENT")
                .append(" from ").append(MetadataNodeReader.mtdTreeTableName)
                .append(" where ").append("ID").append(" in (");
        for (int i = 0, l = nodes.size(); i != l; i++) {
            if (i != 0)
                sql.append(',');
            sql.append('?');
        }
        sql.append(')');
        PreparedStatement ps = connection.prepareStatement("rqGetGlobalDependency.next", sql.toString());
        try {
            int idx = 0;
            for (NodeRefsSet n : nodes)
                ps.setDouble(++idx, n.nodeId);
            ResultSet rs = ps.executeQuery(ssContext);
            try {
                int colId = rs.findColumn("ID");
                int colModTime = rs.findColumn("MOD_CONTENT_TIME");
                int colContent = rs.findColumn("RAW_CONTENT");
                int colDslContent = rs.findColumn("DSL_CONTENT");
                while (rs.next()) {
                    idle();
                    double id = rs.getDouble(colId);
                    try {
                        Timestamp time = rs.getTimestamp(colModTime);
                        long mtime = time == null ? 0 : time.getTime();
                        byte[] content = rs.getBlobBytes(colContent);
                        String dslContent = rs.getString(colDslContent);
                        // Rows whose id is not in the batch are skipped; a batch node for which no
                        // row comes back is never written.
                        NodeRefsSet n = nodes.get(id);
                        if (n == null)
                            continue;
                        // A node without stored content is written with only the dependencies
                        // already gathered from its attributes.
                        if (content == null || content.length == 0) {
                            putRequestStateProgressPosition(++progress);
                            writeResultPart(out, id, n.set);
                            continue;
                        }
                        Node node = cache.get(id);
                        // Cached BasicNode instances derive references from both raw and DSL
                        // content; for other nodes only the raw tagged content is parsed.
                        if (node instanceof BasicNode) {
                            double[] deps = Empty.doubleArray;
                            try {
                                // On a malformed tagged stream the error is logged and deps stays
                                // empty, so the node is still written with its attribute
                                // dependencies.
                                deps = ((BasicNode) node).findAndCacheRefs(mtime, content, dslContent);
                            } catch (TaggedReaderSizeOverflowException ex) {
                                String msg = ex.getMessage() + ":\nузел с ошибочным теговым потоком " + id;
                                Core.logger.error(msg);
                            }
                            for (double d : deps)
                                n.set.add(d);
                        } else
                            try {
                                NodeDependeceEngine.parseContentForDependencies(new TaggedReader(content), n.set);
                            } catch (TaggedReaderSizeOverflowException ex) {
                                String msg = ex.getMessage() + ":\nузел с ошибочным теговым потоком " + id;
                                Core.logger.error(msg);
                            }
                        putRequestStateProgressPosition(++progress);
                        writeResultPart(out, id, n.set);
                    } catch (Throwable ex) {
                        throw InformException.detail(InformException.wrap(ex, "Ошибка построения взаимосвязей узов"),
                                "узел: " + (long) id);
                    }
                }
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
    }

    /**
     * Writes one node as tag 5 holding its id, followed by tag 2 holding its dependency ids as
     * little-endian doubles; readers must pair each tag 5 with the tag 2 after it.
     */
    private static void writeResultPart(TaggedWriter out, double nodeId, DoubleSet set) throws IOException {
        out.putDouble(5, nodeId);
        out.putRaw(2, LittleEndian.doubleArrayToBinary(set.toArray()));
    }

    /**
     * Deferred node together with the dependency set gathered so far; its key for DoubleHash is
     * the node id.
     */
    private static class NodeRefsSet implements DoubleHash.Entry {
        final double nodeId;
        final DoubleSet set;

        NodeRefsSet(double nodeId, DoubleSet set) {
            this.nodeId = nodeId;
            this.set = set;
        }

        @Override
        public double key() {
            return nodeId;
        }
    }
}
