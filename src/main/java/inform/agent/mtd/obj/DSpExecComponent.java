/*
 * Reads and writes a component whose type enum takes the names storedProc and delete.
 * loadTaggedContent dispatches tags until tag 0 and reads two nested streams through sub-stream
 * readers: 0x2D for search parameters and 0x32 for procedure parameters. storeTaggedContent fills
 * the header, writes the description and scalar properties, and then writes the two parameter sets
 * only when they are non-empty.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DSpExecComponent extends NonVisualComponent
{
	@Override
	public void loadTaggedContent(final TaggedReader in) throws IOException
	{
		while (true)
			switch (in.getNextTag())
			{
			case 0x28:
				storedProcName.loadTaggedContent(in);
				continue;
			case 0x29:
				obsoleteDatabase.loadTaggedContent(in);		// TODO obsolete
				continue;
			case 0x2A:
				super.description.loadTaggedContent(in);
				continue;

			case 0x2B:
				type.loadTaggedContent(in);
				continue;
			case 0x2C:
				searchNode.loadTaggedContent(in);
				continue;
			case 0x2D:
				searchParameters.loadTaggedContent(in.getSubStreamReader());
				continue;
			case 0x2E:
				resultDataType.loadTaggedContent(in);
				continue;
			case 0x2F:
				resultKind.loadTaggedContent(in);
				continue;
			case 0x30:
				resultTableNode.loadTaggedContent(in);
				continue;
			case 0x31:
				databaseNode.loadTaggedContent(in);
				continue;
			case 0x32:
				// The 0x32 block holds its own tag sequence, which loadParameters walks.
				loadParameters(in.getSubStreamReader());
				continue;

			case 0x00:
				return;
			default:
				super.loadTag(in);
				continue;
			}
	}

	/**
	 * Walks the nested 0x32 stream until tag 0. Each 0x01 tag holds a further nested stream that
	 * is loaded into spParameters, and every other tag is ignored; repeated 0x01 tags all load
	 * into the same spParameters.
	 */
	private void loadParameters(final TaggedReader reader) throws IOException
	{
		while (true)
			switch (reader.getNextTag())
			{
			case 0x01:
				spParameters.loadTaggedContent(reader.getSubStreamReader());
				break;
			case 0x00:
				return;
			default:
				break;
			}
	}

	@Override
	public void storeTaggedContent(final int[] header,final TaggedWriter writer) throws IOException
	{
		getHeader(header);
		super.description.storeTaggedContentAs(0x2A, writer);
		storedProcName.storeTaggedContentAs(0x28, writer);
		obsoleteDatabase.storeTaggedContentAs(0x29, writer);
		databaseNode.storeTaggedContentAs(0x31, writer);
		type.storeTaggedContentAs(0x2B, writer);
		searchNode.storeTaggedContentAs(0x2C, writer);
		resultDataType.storeTaggedContentAs(0x2E, writer);
		resultKind.storeTaggedContentAs(0x2F, writer);
		resultTableNode.storeTaggedContentAs(0x30, writer);
		// Empty parameter sets are left out entirely, so on a reload they keep their state from
		// construction.
		if (!spParameters.isEmpty())
			spParameters.storeTaggedContentAsNonEmptyStream(0x32,writer);
		if (!searchParameters.isEmpty())
			searchParameters.storeTaggedContentAsNonEmptyStream(0x2D,writer);
	}

	public DSpExecComponent(final int id,final int options,final String dslLib)
	{
		super(501,id,options,dslLib);
		// searchParameters needs the constructor's dslLib, so it is assigned here after the base
		// constructor instead of at its declaration like the other fields.
		searchParameters=new DParametersMap(this,dslLib);
	}

	protected final DPropertyNodeRef searchNode=new DPropertyNodeRef(this,"searchNode",2);
	protected final DPropertyNodeRef databaseNode=new DPropertyNodeRef(this,"databaseNode",2);
	protected final DPropertyEnum resultDataType=new DPropertyEnum(this,"resultDataType",32770,FORM_CONTROL_DATA_TYPES_NUM,FORM_CONTROL_DATA_TYPES);
	protected final DParametersSp spParameters=new DParametersSp(this);
	protected final DParametersMap searchParameters;

	/**
	 * types supplies the value names for the type property, and kinds supplies them for
	 * resultKind.
	 */
	public static final String[] types=new String[] { "storedProc","delete" };
	public static final String[] kinds=new String[] { "none","value","dataSet","parameters" };
	public static final String[] paramTypes=new String[] { "spptIn","spptInOut","spptOut" };
	protected final DPropertyEnum type=new DPropertyEnum(this,"type",32770,types);
	protected final DPropertyDouble obsoleteDatabase=new DPropertyDouble(this,"obsoleteDatabase",2);
	protected final DPropertyNodeRef resultTableNode=new DPropertyNodeRef(this,"resultTableNode",2);
	protected final DPropertyEnum resultKind=new DPropertyEnum(this,"resultKind",32770,kinds);
	protected final DPropertyString storedProcName=new DPropertyString(this,"storedProcName",2097154);
}
