/*
 * Exports one node as a sequence of tagged chunks: its order number, then attributes, content or
 * DSL text, and shared attributes, chosen by node type. Type 0 sends only attributes. Types with
 * an unsupported DSL presentation send attributes and stored content. Other BasicNode types send
 * DSL text, preceded by attributes only when some are unshared, and any remaining nodes send
 * attributes. Every non-zero type ends with a separate shared-attributes section.
 */
package inform.agent.mtd.request;

import inform.adt.Memory;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DslRuntime;
import inform.agent.mtd.obj.attr.DAttributes;

@SuppressWarnings({"UnusedReturnValue", "RedundantSuppression", "DanglingJavadoc"})
public class ExportAssembly extends Request {
    public ExportAssembly(RequestHeader rq) {
        super(rq, RequestDuration.COMPLEX);
    }

    // Tag numbers of the output sections.
    public final int TAG_ASSEMBLY_ATTRIBUTES = 1;
    public final int TAG_ASSEMBLY_DSL_CONTENT = 2;
    public final int TAG_ASSEMBLY_BIN_CONTENT = 3;
    public final int TAG_ASSEMBLY_SHARED_ATTRIBUTES = 4;
    public final int TAG_ASSEMBLY_ORDER_NO = 5;

    @Override
    public void execute() throws Throwable {
        double nodeId = getNodeID();
        Node node = MtdEngine.getValidNode(nodeId);

        RequestResult result = new RequestResult(this, 8*1024);

        // Written first, so it leaves with the first chunk sent.
        result.getWriter().putInt32(TAG_ASSEMBLY_ORDER_NO, node.getOrderNo());

        DAttributes attrs = node.getAttributesObjectPresentation();

        if (node.getType() == 0) {
            sendAttributes(attrs, result);
        } else {
            if (DslRuntime.isUnsupportedDslPresentation(node.getType())) {
                sendAttributes(attrs, result);
                sendNodeContent(node, result);
            } else if (node instanceof BasicNode) {
                // Shared attributes already go into the DSL text and the tag 4 section, so tag 1
                // is added only when unshared ones exist.
                if (attrs.containsUnsharedAttr())
                    sendAttributes(attrs, result);
                sendDslContent((BasicNode)node, attrs, result);
            } else {
                sendAttributes(attrs, result);
            }

            sendSharedAttributes(attrs, result);
        }

        result.sendResult();
    }

    private void sendAttributes(DAttributes attrs, RequestResult result) throws Exception {
        StringBuilder sb = new StringBuilder();

        attrs.storeTextContent(0, sb, 0, false);
        // Attributes go out as UTF-8 text in their own chunk.
        result.getWriter().putRaw(TAG_ASSEMBLY_ATTRIBUTES, sb.toString().getBytes(TaggedWriter.UTF8));
        result.sendChunk();
    }

    private void sendSharedAttributes(DAttributes attrs, RequestResult result) throws Exception {
        StringBuilder sb = new StringBuilder();

        attrs.storeSharedAttributes(sb);
        result.getWriter().putRaw(TAG_ASSEMBLY_SHARED_ATTRIBUTES, sb.toString().getBytes(TaggedWriter.UTF8));
        result.sendChunk();
    }

    private void sendNodeContent(Node node, RequestResult result) throws Exception {
        // Other node kinds send nothing here.
        if (node instanceof BasicNode) {
            BasicNode.NodeContent content = ((BasicNode)node).getNodeContent(0, true);

            // Stored DSL text takes precedence; binary content is sent only when non-empty, and
            // the chunk is sent in every case.
            if (content.dslContent == null) {
                if (!Memory.isVoid(content.content))
                    result.getWriter().putRaw(TAG_ASSEMBLY_BIN_CONTENT, content.content);
            } else
                result.getWriter().putRaw(TAG_ASSEMBLY_DSL_CONTENT, content.dslContent.getBytes(TaggedWriter.UTF8));

            result.sendChunk();
        }
    }

    // Builds one text with the shared attributes first, then the node's DSL. With no stored DSL
    // text, the binary content is converted using the node type and id. Otherwise the stored text
    // follows, after a newline when addNewLineIfNeed adds one.
    private void sendDslContent(BasicNode node, DAttributes attrs, RequestResult result) throws Exception {
        StringBuilder sb = new StringBuilder();

        attrs.storeSharedAttributes(sb);

        BasicNode.NodeContent content = node.getNodeContent(0, true);

        if (content.dslContent == null) {
            DslRuntime.convertToDslPresentation(this, node.getType(), node.getId(), content.content, sb);
        } else {
            DItem.addNewLineIfNeed(0, sb).append(content.dslContent);
        }

        result.getWriter().putRaw(TAG_ASSEMBLY_DSL_CONTENT, sb.toString().getBytes(TaggedWriter.UTF8));
        result.sendChunk();
    }
}
