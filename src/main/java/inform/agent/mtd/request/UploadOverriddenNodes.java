/*
 * Receives a chunked upload of content files and node records, builds node instances from them and
 * installs them as the client's overridden node set. execute drives processInputChunk, which reads
 * tags in stream order. File tags fill the shared OverriddenContentCache keyed by hash, and node
 * tags fill the pending record until END_NODE turns it into a node. The fields carry this state
 * across chunks, and reply data (paths of missing files) is written through result.
 */
package inform.agent.mtd.request;

import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.collections.DoubleHash;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.mtd.MtdCache;
import inform.agent.mtd.NodeContentProvider;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.OverriddenContentCache;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.OverriddenNodeHashTable;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DslRuntime;
import inform.agent.mtd.obj.attr.DAttributes;

public class UploadOverriddenNodes extends Request
{
	
	/**
	 * 8 * 1024 = 8192 is used both as the result buffer size and as the argument of every
	 * sendChunk call.
	 */
	public final static int CHUNK_SIZE							= 8 * 1024;

	public final static int TAG_ASSEMBLY_SYNC_CACHE_FILE_HASH	= 1;
	public final static int TAG_ASSEMBLY_SYNC_CACHE_FILE_PATH	= 2;
	public final static int TAG_ASSEMBLY_SYNC_CACHE_FILE_CHECK_MISSING	= 3;
	public final static int TAG_ASSEMBLY_SYNC_CACHE_FILE_BIN	= 4;
	public final static int TAG_ASSEMBLY_SYNC_CACHE_FILE_DSL	= 5;
	public final static int TAG_ASSEMBLY_SYNC_CACHE_NODE_ID		= 6;
	public final static int TAG_ASSEMBLY_SYNC_CACHE_NODE_TYPE	= 7;
	public final static int TAG_ASSEMBLY_SYNC_CACHE_NODE_PARENT_ID	= 8;
	public final static int TAG_ASSEMBLY_SYNC_CACHE_NODE_ATTR	= 9;
	public final static int TAG_ASSEMBLY_SYNC_CACHE_NODE_CONTENT	= 10;
	public final static int TAG_ASSEMBLY_SYNC_CACHE_NODE_TITLE	= 11;
	public final static int TAG_ASSEMBLY_SYNC_CACHE_NODE_ORDER_NO	= 12;
	public final static int TAG_ASSEMBLY_SYNC_CACHE_END_NODE	= 49;
	public final static int TAG_ASSEMBLY_SYNC_CACHE_END			= 99;

	public UploadOverriddenNodes(RequestHeader rq)
	{
		super(rq, RequestDuration.COMPLEX);
		// Marks the input as chunked; execute then reads it with processChunkedInput.
		setChunkedInput();
	}

	@Override
	public void execute() throws Throwable
	{
		processChunkedInput();
		
		// Nodes are applied only if at least one END_NODE produced a node; the pending chunk is
		// sent before the table is handed over.
		if(overriddenNodes != null)
		{
			result.sendChunk();
			applyNodes();
		}
		
		result.sendResult();
	}

	@Override
	protected void processInputChunk(byte[] chunk) throws Throwable
	{
		TaggedReader in = new TaggedReader(chunk);
		while(in.next())
		{
			switch(in.getCurrentTag())
			{
			case TAG_ASSEMBLY_SYNC_CACHE_FILE_HASH:
			{
				// Hash and path are held until CHECK_MISSING, BIN or DSL consumes them.
				fileHash = in.getRaw();
				break;
			}
			case TAG_ASSEMBLY_SYNC_CACHE_FILE_PATH:
			{
				filePath = in.getRaw();
				break;
			}
			case TAG_ASSEMBLY_SYNC_CACHE_FILE_CHECK_MISSING:
			{
				// The path is echoed back only when its hash is not cached, so the client uploads
				// just the missing files; both fields are cleared even when one was absent.
				if(filePath != null && fileHash != null)
					if(!OverriddenContentCache.contains(fileHash))
						result.getWriter().putRaw(TAG_ASSEMBLY_SYNC_CACHE_FILE_PATH, filePath);
				filePath = null;
				fileHash = null;
				break;
			}
			case TAG_ASSEMBLY_SYNC_CACHE_FILE_BIN:
			{
				if(fileHash != null)
				{
					// The stamp is taken once, at the first stored file, and reused for every
					// later file and as the fallback creation time of nodes.
					if(fileStamp == 0)
						fileStamp = System.currentTimeMillis();
					OverriddenContentCache.put(fileHash, in.getRaw(), fileStamp);
					fileHash = null;
				}
				break;
			}
			case TAG_ASSEMBLY_SYNC_CACHE_FILE_DSL:
			{
				if(fileHash != null)
				{
					if(fileStamp == 0)
						fileStamp = System.currentTimeMillis();
					// DSL bytes are decoded as UTF-8 and cached as a string, which
					// createAttributes later finds in dslContent.
					OverriddenContentCache.put(fileHash, new String(in.getRaw(), TaggedWriter.UTF8), fileStamp);
					fileHash = null;
				}
				break;
			}
			case TAG_ASSEMBLY_SYNC_CACHE_NODE_ID:
			{
				// Each NODE_ID starts a fresh record, and every later node tag writes into it, so
				// NODE_ID must precede them.
				record = new NodeRecord();
				record.setId(in.getDouble());
				break;
			}
			case TAG_ASSEMBLY_SYNC_CACHE_NODE_TYPE:
			{
				record.setType(in.getInt());
				break;
			}
			case TAG_ASSEMBLY_SYNC_CACHE_NODE_PARENT_ID:
			{
				record.setParentId(in.getDouble());
				break;
			}
			case TAG_ASSEMBLY_SYNC_CACHE_NODE_ATTR:
			{
				// Attribute building reads the record's id, type and name, so those tags need to
				// arrive before ATTR.
				createAttributes(in.getRaw());
				break;
			}
			case TAG_ASSEMBLY_SYNC_CACHE_NODE_CONTENT:
			{
				createNodeContent(in.getRaw());
				break;
			}
			case TAG_ASSEMBLY_SYNC_CACHE_NODE_TITLE:
			{
				record.setName(in.getString());
				break;
			}
			case TAG_ASSEMBLY_SYNC_CACHE_NODE_ORDER_NO:
			{
				record.setOrderNo(in.getInt());
				break;
			}
			case TAG_ASSEMBLY_SYNC_CACHE_END_NODE:
			{
				createNode();
				break;
			}
			case TAG_ASSEMBLY_SYNC_CACHE_END:
			{
				// END stops reading this chunk; any tags after it in the same chunk are ignored.
				endInputChunk();
				return;
			}
			}
			
			result.sendChunk(CHUNK_SIZE);
		}
	}

	/**
	 * Resolves cached content by hash and returns quietly when the hash is null or not cached. DSL
	 * content is evaluated into an attribute object and serialized with storeTaggedContent. For
	 * DAttributes, the order number always replaces the record's, while the name and description
	 * change only when non-empty. For example, an empty scriptName keeps the TITLE name. Binary
	 * content is stored as the raw attributes unchanged.
	 */
	private void createAttributes(byte[] hash) throws Exception
	{
		if(hash == null)
			return;
		
		BasicNode.NodeContent content = OverriddenContentCache.get(hash);
		if(content == null)
			return;
		
		if(content.dslContent != null)
		{
			DItem attributesObj = DslRuntime.getAttributes(this, record.getId(), record.getType(), record.getName(), content.dslContent);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			// When getAttributes returns null, data stays empty and the record gets an empty
			// attribute array.
			if(attributesObj != null)
			{
				TaggedWriter out = new TaggedWriter(data );
				attributesObj.storeTaggedContent( out );
				out.flush();
			}
		
			if(attributesObj instanceof DAttributes)
			{
				final DAttributes attributes = (DAttributes) attributesObj;
				record.setOrderNo(attributes.orderNo.getValue());
				if(!attributes.scriptName.isEmpty())
					record.setName(attributes.scriptName.getValue());
				if(!attributes.description.isEmpty())
					record.setDescription(attributes.description.getValue());
			}
			record.setRawAttributes(data.toByteArray());
		}
		else
		{
			record.setRawAttributes(content.content);
		}
	}
	
	/**
	 * When the hash is missing or uncached, no assembly content is set, so createNode falls back
	 * to fileStamp for the creation time.
	 */
	private void createNodeContent(byte[] hash) throws Exception
	{
		if(hash == null)
			return;
		
		BasicNode.NodeContent content = OverriddenContentCache.get(hash);
		if(content == null)
			return;

		record.setAssemblyContent(content);
	}
	
	/**
	 * Turns the pending record into a node: an END_NODE without a record is skipped, and a
	 * repeated node id throws InformException. The finally block clears the record so the next
	 * node starts fresh even after that failure.
	 */
	private void createNode()
	{
		if(record == null)
			return;
		try
		{
			final NodeContentProvider assemblyContent = record.getAssemblyContent();
			record.setCreationTime((assemblyContent != null) ? assemblyContent.getLastContentTime() : fileStamp);
			if(overriddenNodes != null && overriddenNodes.isNodeOverridden(record.getId()))
				throw new InformException("Повторяющийся идентификатор узла " + NumberConverter.doubleToString(record.getId()));
			// The table is created lazily, so it stays null when no node was ever completed.
			final Node node = MtdCache.createNodeInstance(record);
			if(overriddenNodes == null)
				overriddenNodes = new OverriddenNodeHashTable();
			overriddenNodes.put(node);
		}
		finally
		{
			record = null;
		}
	}
	
	private void applyNodes()
	{
		final DoubleHash<Node> lostNodes = new DoubleHash<>();
		// The children cache is built over the whole table before the table is handed to the
		// client.
		overriddenNodes.buildChildrenCache(lostNodes);
		client().setOverriddenNodes(overriddenNodes);
	}

	private final RequestResult result										= new RequestResult(this, CHUNK_SIZE);
	/**
	 * fileStamp is 0 until the first file arrives.
	 */
	private long fileStamp													= 0;
	private byte[] filePath													= null;
	private byte[] fileHash													= null;
	private NodeRecord record												= null;
	private OverriddenNodeHashTable overriddenNodes							= null;
}
