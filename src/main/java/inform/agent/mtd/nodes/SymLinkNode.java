/*
 * Represents a node that points at another node by its id, kept in refNodeId. Loading reads that
 * id when tag 24 appears, and both ordinary and replication storage write it back as an empty tag
 * 24 followed by the node-ref tag. Resolution walks a chain of links through getRefNode, spending
 * one unit of a loop budget per step, and getRealNode turns a null result into an error. During
 * modification, an optional modifiable copy of the target receives every tag that does not belong
 * to the link itself.
 */
package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.adt.taggedio.CoreTags;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.MtdCache;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.obj.attr.DAttributes;
import inform.agent.mtd.obj.attr.DSymLinkAttributes;
import inform.agent.net.Client;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Символическая ссылка на другой узел. Узел-цель хранится в атрибутах: тэг 24 и за ним тэг 151 с id.
 */
public class SymLinkNode extends Node {
    static final int TAG_REF_NODE = 24;

    public SymLinkNode(NodeRecord record) {
        super(record);
    }

    @Override
    public double getRefNodeId() {
        return refNodeId;
    }

    @Override
    protected BasicNode getRefNode(int loops) throws InformException {
        // A non-positive budget stops the walk, so a cycle of links ends in null instead of
        // endless recursion; e.g. links A->B->A with loops = 2: A asks B with 1, B asks A with 0,
        // and A returns null.
        if (loops <= 0)
            return null;
        // The modified copy is used only while its id still equals refNodeId; after tag 7
        // retargets the link, a copy of the old target no longer matches and the engine's node is
        // used.
        Node node = modifiedRefNode != null && modifiedRefNode.getId() == refNodeId ? modifiedRefNode : MtdEngine.getNode(refNodeId);
        return node == null ? null : node.getRefNode(loops - 1);
    }

    @Override
    public BasicNode getRealNode(int loops) throws InformException {
        BasicNode node = getRefNode(loops);
        // Null covers both a missing target and an exhausted loop budget, and both are reported as
        // a link to a nonexistent node.
        if (node == null)
            MtdEngine.throwDetailError("Ссылка указывает на несуществующий узел [" + (long) refNodeId + "]", getId());
        return node;
    }

    //Изменяемая копия узла-цели: тэги, не относящиеся к самой ссылке, применяются к ней
    public void setModifiedRefNode(BasicNode node) {
        modifiedRefNode = node;
    }

    @Override
    protected void loadTag(MtdCache cache, TaggedReader in) throws InformException, IOException, InterruptedException {
        if (in.getCurrentTag() == TAG_REF_NODE)
            refNodeId = in.getNodeID();
        else
            super.loadTag(cache, in);
    }

    @Override
    public void storeAttributes(TaggedWriter out) throws InformException, IOException {
        super.storeAttributes(out);
        // The empty marker tag comes first and the id follows it, which is the order loadTag
        // relies on when it sees tag 24.
        out.putEmpty(TAG_REF_NODE);
        out.putDouble(CoreTags.TAG_NODE_REF, refNodeId);
    }

    @Override
    protected void replicationStoreAttributes(int dataTypes, TaggedWriter out, Connector connector, Client client) throws InformException, IOException {
        super.replicationStoreAttributes(dataTypes, out, connector, client);
        // Replication writes the same pair, so loadReplicationTag can recognise tag 24 and read
        // the id back.
        out.putEmpty(TAG_REF_NODE);
        out.putDouble(CoreTags.TAG_NODE_REF, refNodeId);
    }

    @Override
    public void afterCreateNew(CreationArg arg) throws InformException {
        super.afterCreateNew(arg);
        // The target id is taken from the creation argument only after the base class has finished
        // its own setup.
        refNodeId = arg.refNodeId;
    }

    //7 - новый узел-цель; тэги описания и имени - самой ссылки, остальные - узла-цели
    @Override
    public void loadModifyTag(int tag, ModifyNodeArg arg) throws IOException, InformException, SQLException {
        switch (tag) {
            // Tag 7 retargets the link: the incoming id is translated to a node, a missing node
            // fails the whole modification, and the significant-attribute flag is then cleared.
            case 7:
                BasicNode target = arg.getTranslatedNode(arg.in.getDouble());
                if (target == null)
                    throw new InformException("Узел-цель ссылки не найден").detail(toLogString());
                refNodeId = target.getId();
                setSignificantAttrModified(false);
                break;
            // Tags 6, 12, 13 and 22 always change the link itself, even when a modifiable target
            // copy is set.
            case 6:
            case 12:
            case 13:
            case 22:
                super.loadModifyTag(tag, arg);
                break;
            default:
                // Any other tag goes to the target copy when one is set, and falls back to the
                // link otherwise.
                if (modifiedRefNode != null)
                    modifiedRefNode.loadModifyTag(tag, arg);
                else
                    super.loadModifyTag(tag, arg);
        }
    }

    @Override
    public void loadReplicationTag(int tag, ModifyNodeArg arg, int dataTypes) throws IOException, InformException, SQLException {
        if (tag == TAG_REF_NODE)
            refNodeId = arg.in.getNodeID();
        else
            super.loadReplicationTag(tag, arg, dataTypes);
    }

    @Override
    protected DAttributes createAttributesObjectPresentation() {
        return new DSymLinkAttributes();
    }

    /**
     * Target id; it stays 0.0 until a load, a creation or tag 7 sets it.
     */
    private double refNodeId;
    private BasicNode modifiedRefNode;
}
