/*
 * Compiles assemblies that a client streams as chunked tagged input, and streams back one result
 * per node. processInputChunk parses each chunk: tag 1 opens a new NodeRecord, later tags fill it,
 * and DSL scripts are held back. Tag 59 calls returnNode, which evaluates the DSL through
 * DslRuntime, hashes the final content, writes the node and sends a result chunk. Tag 99 ends the
 * input, after which execute sends the closing result. The record, DSL strings and stamp persist
 * across chunks, so tag 1 must precede a node's other tags and the stamp must precede the tags
 * whose times it sets.
 */
package inform.agent.mtd.request;

import inform.adt.DateTime;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DslRuntime;
import inform.agent.mtd.obj.attr.DAttributes;
import inform.common.Empty;

import java.io.IOException;
import java.security.MessageDigest;

/**
 * Компилирует сборку, переданную с клиента по файлу выпуска.
 *
 * <p>Формат запроса:</p>
 * <pre>
 *  Общая часть (обычный формат Request):
 * TAG_TYPE 											4	 				Type
 * TAG_ATTR1 	     									4					Integer64 or Double
 * TAG_ATTR2 			    							4					Integer64 or Double
 * TAG_DATA                                             N1                Данные
 * 	Тела запроса (TAG_DATA):
 * TAG_ASSEMBLY_COMPILE_NODE_ID							8					Double
 * TAG_ASSEMBLY_COMPILE_NODE_TYPE						4					Integer
 * TAG_ASSEMBLY_COMPILE_NODE_PARENT_ID					8					Double
 * TAG_ASSEMBLY_COMPILE_NODE_TITLE						N1					String
 * TAG_ASSEMBLY_COMPILE_NODE_ORDER_NO					4					Integer
 * TAG_ASSEMBLY_COMPILE_CONTENT_BIN         			N2          		Бинарные данные редактируемой сборки
 * TAG_ASSEMBLY_COMPILE_CONTENT_DSL            			N2                  DSL-скрипт редактируемой сборки
 * TAG_ASSEMBLY_COMPILE_ATTR_BIN              		    N3                  Бинарные данные атрибутов сборки
 * TAG_ASSEMBLY_COMPILE_ATTR_DSL            		    N2                  DSL-скрипт сборки - атрибуты
 * ...																		Другие тела запросов
 * TAG_ASSEMBLY_COMPILE_STAMP                 		    8                   double с временем создания файла выпуска
 * ...
 * TAG_ASSEMBLY_COMPILE_END_NODE                        N3                  Признак завершения всей транзакции по данной сборке
 *
 * ...
 * TAG_ASSEMBLY_COMPILE_END                           	4                 	Признак завершения передачи блока данных
 * </pre>
 *
 */
public class CompileAssembly extends Request {

    // Тело запроса (TAG_DATA):
    public static final int TAG_ASSEMBLY_COMPILE_NODE_ID = 1;                   //  8  Double
    public static final int TAG_ASSEMBLY_COMPILE_NODE_TYPE = 2;                 //  4  Integer
    public static final int TAG_ASSEMBLY_COMPILE_NODE_PARENT_ID = 3;            //  8  Double
    public static final int TAG_ASSEMBLY_COMPILE_NODE_TITLE = 4;                //  N1  String
    public static final int TAG_ASSEMBLY_COMPILE_NODE_ORDER_NO = 5;             //  4  Integer
    public static final int TAG_ASSEMBLY_COMPILE_CONTENT_BIN = 6;               //  N2
    public static final int TAG_ASSEMBLY_COMPILE_CONTENT_DSL = 7;               //  N2
    public static final int TAG_ASSEMBLY_COMPILE_ATTR_BIN = 8;                  //  N3
    public static final int TAG_ASSEMBLY_COMPILE_ATTR_DSL = 9;                  //  N2
    public static final int TAG_ASSEMBLY_COMPILE_STAMP = 10;                    //  8
    /**
     * This tag and tag 99 are markers; their payload is never read, only their position in the
     * stream counts.
     */
    public static final int TAG_ASSEMBLY_COMPILE_END_NODE = 59;
    /**
     * Tags 61–63 are written in the response only, once per completed node.
     */
    public static final int TAG_ASSEMBLY_COMPILE_RESULT_NODE = 61;              //  N2 данные
    public static final int TAG_ASSEMBLY_COMPILE_CONTENT_HASH = 62;             //  хеш контента
    public static final int TAG_ASSEMBLY_COMPILE_RESULT_CONTENT = 63;           //  N2 данные
    public static final int TAG_ASSEMBLY_COMPILE_END = 99;

    public CompileAssembly(RequestHeader rq) {
        super(rq, RequestDuration.COMPLEX);
        // Chunked input is enabled in the constructor, before execute starts reading.
        setChunkedInput();
    }

    public void execute() throws Throwable {
        // Every chunk passes through processInputChunk, and each node's result has already been
        // sent as a chunk by the time the final result goes out.
        processChunkedInput();
        result.sendResult();
    }

    @Override
    protected void processInputChunk(byte[] chunk) throws Throwable {
        TaggedReader in = new TaggedReader(chunk);
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case TAG_ASSEMBLY_COMPILE_NODE_ID: {
                    // Each tag 1 replaces any record still open, so a node without tag 59 produces
                    // no result.
                    record = new NodeRecord();
                    record.setId(in.getDouble());
                    // Even with no content tag, the record counts as content-modified and its hash
                    // is computed over zero bytes.
                    record.setContent(Empty.byteArray, null); // отметка модификации записи!
                    break;
                }
                case TAG_ASSEMBLY_COMPILE_NODE_TYPE: {
                    // This and the other node tags assume an earlier tag 1 has created the record.
                    record.setType(in.getInt());
                    break;
                }
                case TAG_ASSEMBLY_COMPILE_NODE_PARENT_ID: {
                    record.setParentId(in.getDouble());
                    break;
                }
                case TAG_ASSEMBLY_COMPILE_NODE_TITLE: {
                    record.setName(in.getString());
                    break;
                }
                case TAG_ASSEMBLY_COMPILE_NODE_ORDER_NO: {
                    record.setOrderNo(in.getInt());
                    break;
                }
                case TAG_ASSEMBLY_COMPILE_END_NODE: {
                    returnNode();
                    break;
                }
                case TAG_ASSEMBLY_COMPILE_STAMP: {
                    // Stored as Unix time and never reset by returnNode, so the last stamp
                    // received also applies to later nodes.
                    assemblyStamp = DateTime.toUnixTime(in.getDouble());
                    break;
                }
                case TAG_ASSEMBLY_COMPILE_CONTENT_BIN: {
                    // Takes the stamp current at this point; a stamp arriving afterwards does not
                    // change this time.
                    record.setContent(in.getRaw(), null); // отметка модификации контента!
                    record.setModificationContentTime(assemblyStamp);
                    break;
                }
                case TAG_ASSEMBLY_COMPILE_CONTENT_DSL: {
                    // The script is only evaluated in returnNode, so its output replaces any
                    // binary content given for the same node.
                    dslContent = in.getString();
                    break;
                }
                case TAG_ASSEMBLY_COMPILE_ATTR_BIN: {
                    record.setRawAttributes(in.getRaw());
                    record.setModificationAttributeTime(assemblyStamp);
                    break;
                }
                case TAG_ASSEMBLY_COMPILE_ATTR_DSL: {
                    dslAttributes = in.getString();
                    break;
                }
                case TAG_ASSEMBLY_COMPILE_END: {
                    // Parsing stops here, and any tags after the end marker in this chunk are
                    // ignored.
                    endInputChunk();
                    return;
                }
            }
        }
    }

    /**
     * If DslRuntime returns null, the attributes become an empty byte array. The script name and
     * description are copied only from a DAttributes result, and only when non-empty.
     */
    private void createAttributes(String dslContent) throws Exception {
        DItem attributesObj = DslRuntime.getAttributes(this, record.getId(), record.getType(), record.getName(), dslContent);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        if (attributesObj != null) {
            TaggedWriter out = new TaggedWriter(data);
            attributesObj.storeTaggedContent(out);
            out.flush();
        }
        if (attributesObj instanceof DAttributes) {
            DAttributes attributes = (DAttributes) attributesObj;
            if (!attributes.scriptName.isEmpty()) {
                record.setIdentName(attributes.scriptName.getValue());
            }
            if (!attributes.description.isEmpty()) {
                record.setDescription(attributes.description.getValue());
            }
        }
        // Raw attributes are overwritten unconditionally, so DSL attributes replace any binary
        // ones received for the node.
        record.setRawAttributes(data.toByteArray());
        record.setModificationAttributeTime(assemblyStamp);
    }

    /**
     * Output tags 5–11 differ in meaning from the input tags with the same numbers; for example, 5
     * here is the ident name, not the order number. Times are converted back from Unix time.
     */
    private byte[] createAssemblyNode(String hash) throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(content);
        out.putDouble(TAG_ASSEMBLY_COMPILE_NODE_ID, record.getId());
        out.putInt32(TAG_ASSEMBLY_COMPILE_NODE_TYPE, record.getType());
        out.putDouble(TAG_ASSEMBLY_COMPILE_NODE_PARENT_ID, record.getParentId());
        out.putString(TAG_ASSEMBLY_COMPILE_NODE_TITLE, record.getName());
        out.putStringIf(5, record.getIdentName());
        out.putStringIf(6, record.getDescription());
        out.putInt32(7, record.getOrderNo());
        out.putDouble(8, DateTime.fromUnixTime(record.getModificationAttributeTime()));
        out.putDouble(9, DateTime.fromUnixTime(record.getModificationContentTime()));
        out.putRaw(10, record.getRawAttributes());
        out.putString(11, hash);
        out.flush();
        return content.toByteArray();
    }

    /**
     * The order matters: attributes and content are finalized first, then hashed, then written
     * together, so the hash matches the content that is sent.
     */
    private void returnNode() throws Exception {
        if (dslAttributes != null) {
            createAttributes(dslAttributes);
        }
        if (dslContent != null) {
            record.setContent(DslRuntime.getContent(this,
                record.getId(), record.getType(), record.getName(), dslContent), null);
            record.setModificationContentTime(assemblyStamp);
        }
        // The hex SHA-256 of the final raw content goes both inside the node data and into tag 62.
        String hash = Strings.bytes2hex(MessageDigest.getInstance("SHA-256").digest(record.getRawContent()));
        // create result content --------------------------------------------
        TaggedWriter out = result.getWriter();
        out.putRaw(TAG_ASSEMBLY_COMPILE_RESULT_NODE, createAssemblyNode(hash));
        out.putAnsi(TAG_ASSEMBLY_COMPILE_CONTENT_HASH, hash);
        out.putRaw(TAG_ASSEMBLY_COMPILE_RESULT_CONTENT, record.getRawContent());
        // The per-node state is cleared so the next tag 1 starts clean; assemblyStamp is kept.
        record = null;
        dslAttributes = null;
        dslContent = null;
        result.sendChunk(8192);
    }

    // data -------------------------------------------------------------------
    private final RequestResult result = new RequestResult(this, 8192);
    /**
     * Null between nodes; non-null from tag 1 until returnNode finishes.
     */
    private NodeRecord record = null;
    private String dslAttributes = null;
    private String dslContent = null;
    /**
     * Unix time from the last stamp tag, 0 if none has arrived yet.
     */
    private long assemblyStamp = 0;
}
