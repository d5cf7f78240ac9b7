/*
 * Collects the children of a node through enumerateChildren and returns their ids, each written as
 * a double under tag 1.
 */
package inform.agent.mtd.request;

import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleList;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;

public class EnumerateNodeChildren extends Request {
    public EnumerateNodeChildren(RequestHeader rq) {
        super(rq, RequestDuration.NORMAL);
    }

    @Override
    public void execute() throws Throwable {
        BasicNode node = MtdEngine.getValidTranslatedNode(getNodeID());

        // childrenSet is passed alongside the ordered list given to enumerateChildren; only the
        // list is read afterwards.
        DoubleSet childrenSet = new DoubleSet();
        DoubleList children = new DoubleList(32);

        // The metabase connection is closed before any output is written.
        try (Connector.Metabase con = new Connector.Metabase()) {
            node.enumerateChildren(con, null, childrenSet, null, children);
        }

        RequestResult rs = new RequestResult(this, 8 * 1024);
        TaggedWriter out = rs.getWriter();

        for (Cursor.Double cursor : children) {
            out.putDouble(1, cursor.value);
            // Called after every id with a 4 KB argument; sendResult finishes the reply after the
            // last id.
            rs.sendChunk(4 * 1024);
        }

        rs.sendResult();
    }
}
