/*
 * Maps a server-side datasource to and from the tagged binary form. readTag is called once per
 * incoming tag and fills the matching property, while storeAsBinary writes the properties back in
 * a fixed order. Several values travel as a pair: an empty marker tag followed either by the value
 * under 0x97 or by a raw 202 block holding a nested tagged stream, and readTag skips the marker
 * before reading the value. Nested datasources are read through createComponentFromStream and
 * written recursively by storeAsBinary, and each child gets a back link to its parent in
 * parentDatasource. Tags with no case of their own are kept through addUnhandled.
 */
package inform.agent.mtd.obj;

import inform.adt.LittleEndian;
import inform.adt.collections.IntegerList;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DServerSideDatasource extends DServerSideComponent
{
	/**
	 * Set by the parent's readTag when this datasource is read as a nested child under tag 0x33;
	 * it stays null for a top-level datasource.
	 */
	protected DServerSideDatasource parentDatasource;

	@Override
	protected void readTag(final int tag,TaggedReader in) throws IOException
	{
		switch(tag)
		{
		// The marker carries no value, so skip moves past it and getDouble reads the 0x97 value
		// that storeAsBinary writes right after 0x28.
		case 0x28:
			in.skip();
			tableNode.setValue(in.getDouble());
			break;
		case 0x29:
			in.skip();
			searchNode.setValue(in.getDouble());
			break;
		case 0x2A:
			in.skip();
			parameters.loadTaggedContent(in.getStreamReader());
			break;
		// Each 0x2B adds one sort field, and the tag right after it is consumed here. Only 0x2C or
		// 0x2D sets the direction (0 or 1); any other tag leaves the field with its default
		// direction.
		case 0x2B:
				DDatasourceSortField sortField=new DDatasourceSortField(this);
				sorting.add(sortField);
				sortField.fieldId.loadTaggedContent(in);
				switch(in.getNextTag()) {
					case 0x2C:
						sortField.direction.setValue(0);
						return;
					case 0x2D:
						sortField.direction.setValue(1);
						return;
					default:
						return;
				}
		// 0x2E has no payload and only sets kind to 1; storeAsBinary writes it back whenever kind
		// is 1, next to the explicit 0x2F value.
		case 0x2E:
			kind.setValue(1);
			break;
		case 0x2F:
			kind.loadTaggedContent(in);
			break;
		case 0x30:
			blobReceiving.loadTaggedContent(in);
			break;
		case 0x31:
			lockRecords.loadTaggedContent(in);
			break;
		case 0x32:
			in.skip();
			relation.loadTaggedContent(in.getStreamReader());
			break;
		case 0x33:
			{
				// Children of any other type are read and then dropped, so components only ever
				// receives datasources.
				DServerSideComponent child=DServerSideComponent.createComponentFromStream(51,in);
				if (child instanceof DServerSideDatasource) {
					components.add(child);
					((DServerSideDatasource)child).parentDatasource=this;
				}
			}
			break;
		case 0x34:
			{
				// Sorting stored as a nested stream. load begins with clear(), and storeAs writes
				// the flat 0x2B tags before this block, so on a reload the block's entries replace
				// those added from the flat tags.
				TaggedReader stream=in.getSubStreamReader();
				sorting.load(stream, customSort);
			}
			break;
		case 0x35:
			dataLinkId.loadTaggedContent(in);
			break;
		// bindType 2 goes with a date value and 3 with a field id; these are the only two kinds
		// that storeAsBinary writes back.
		case 0x36:
			actualPoint.bindType.setValue(2);
			actualPoint.date.setValue(in.getDouble());
			break;
		case 0x37:
			actualPoint.bindType.setValue(3);
			actualPoint.fieldId.setValue(in.getInt());
			break;
		case 0x39:
			nullSortType.loadTaggedContent(in);
			break;
		case 0x3A:
			skipLockedRecords.loadTaggedContent(in);
			break;
		case 0x3B:
			{
				// The list is cleared first, so a repeated 0x3B replaces it instead of appending.
				// The payload is packed little-endian 32-bit ints: a 12-byte payload yields 3
				// fields, and a 14-byte one also yields 3, with the trailing 2 bytes ignored.
				returnedFields.clear();
				byte[] fieldsData=new byte[in.getCurrentTagSize()];
				in.getRaw(fieldsData, fieldsData.length);
				final int cnt=fieldsData.length/4;
				for (int i=0; i<cnt; i++)
				{
					DPropertyInt field=new DPropertyInt(this,null,32); // TODO decide about the flags
					field.setValue(LittleEndian.getInt(fieldsData,4*i));
					returnedFields.add(field);
				}
			}
			break;
		// Unknown tags are kept through addUnhandled instead of being dropped.
		default:
			addUnhandled().loadTaggedContent(in);
			break;
		}
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException
	{
		// Tagged storing and binary storing share one path.
		storeAsBinary(out);
	}

	@Override
	protected void storeAsBinary(final TaggedWriter out) throws IOException
	{
		// Optional values are written only when set: scriptName when non-empty, and tableNode when
		// non-zero.
		if (!scriptName.isEmpty())
			scriptName.storeTaggedContentAs(0x14, out);
		title.storeTaggedContentAs(0x15, out);
		if (kind.getValue()==1)
			out.putEmpty(0x2E);
		kind.storeTaggedContentAs(0x2F, out);
		if (tableNode.getValue()!=0)
		{
			out.putEmpty(0x28);
			out.putDouble(0x97, tableNode.getValue());
		}
		// searchNode is written only when it is non-zero and differs from tableNode; for example,
		// tableNode 5.0 with searchNode 5.0 writes no 0x29. Parameters sit inside the same branch,
		// so they are stored only when searchNode is.
		if (tableNode.getValue()!=searchNode.getValue() && searchNode.getValue()!=0)
		{
			out.putEmpty(0x29);
			out.putDouble(0x97, searchNode.getValue());
			// Parameters are serialized into their own buffer first and then emitted as the 0x2A
			// marker plus a raw 202 block, which is the shape readTag reads back through
			// getStreamReader.
			final ByteArrayOutputStream data=new ByteArrayOutputStream();
			{
				final TaggedWriter stream=new TaggedWriter(data);
				parameters.storeTaggedContent(stream);
				stream.flush();
			}
			out.putEmpty(0x2A);
			out.putRaw(202,data);
		}
		dataLinkId.storeTaggedContentAs(0x35, out);
		nullSortType.storeTaggedContentAs(0x39, out);
		sorting.storeAs(0x34,out,customSort);
		blobReceiving.storeTaggedContentAs(0x30, out);
		lockRecords.storeTaggedContentAs(0x31, out);
		skipLockedRecords.storeTaggedContentAs(0x3A, out);
		// Only bindTypes 2 and 3 carry data; 0, 1 and any other value write nothing.
		switch (actualPoint.bindType.getValue())
		{
		case 2:
			out.putDouble(0x36,actualPoint.date.getValue());
			break;
		case 3:
			out.putInt32(0x37,actualPoint.fieldId.getValue());
			break;
		case 1:
		case 0:
		default:
			break;
		}
		// Only DPropertyInt entries are collected, and if there are none, no 0x3B tag is written.
		if (!returnedFields.getProperties().isEmpty())
		{
			final IntegerList list=new IntegerList(2);
			for (final DProperty property : returnedFields.getProperties())
				if (property instanceof DPropertyInt)
					list.add(((DPropertyInt)property).getValue());
			if (!list.empty())
				out.putIntArray(0x3B,list.toArray());
		}
		if (!relation.getProperties().isEmpty())
		{
			final ByteArrayOutputStream data=new ByteArrayOutputStream();
			{
				final TaggedWriter stream=new TaggedWriter(data);
				relation.storeTaggedContent(stream);
				stream.flush();
			}
			// The 0x32 pair is left out when the relation serializes to zero bytes.
			if (data.size()>0)
			{
				out.putEmpty(0x32);
				out.putRaw(202,data);
			}
		}
		if (!components.getProperties().isEmpty())
		{
			// Each datasource child is written as a header under tag 51 (0x33) followed by its
			// recursively stored body under 202, the pair that readTag's 0x33 case reads back. A
			// child whose body is empty is skipped.
			for (final DProperty property : components.getProperties())
				if (property instanceof DServerSideDatasource)
				{
					final ByteArrayOutputStream data=new ByteArrayOutputStream();
					final DServerSideDatasource ds=(DServerSideDatasource)property;
					{
						final TaggedWriter stream=new TaggedWriter(data);
						ds.storeAsBinary(stream);
						stream.flush();
					}
					if (data.size()>0)
					{
						out.putRaw(51,ds.createHeaderData());
						out.putRaw(202,data);
					}
				}
		}
		out.flush();
	}

	/**
	 * True only when a script name is set, which matches storeTextName; that method otherwise
	 * falls back to the inherited name.
	 */
	@Override
	public boolean isTextNameStorable()
	{
		return !scriptName.isEmpty();
	}

	@Override
	public StringBuilder storeTextName(final StringBuilder out)
	{
		if (scriptName.isEmpty())
			return super.storeTextName(out);
		return out.append(scriptName.value);
	}

	@Override
	public int storeTextContent(final int textOptions,StringBuilder out,int level,boolean needComma)
	{
		return super.storeTextContent(textOptions,out,level,needComma);
	}

	@Override
	public int getComponentType()
	{
		return 1102;
	}

	public DServerSideDatasource()
	{
		dsl="MtdServer.datasource";
	}

	// non-subcomponent properties
	protected final DPropertyMetadataNode tableNode=new DPropertyMetadataNode(this,"tableNode",0);
	protected final DPropertyNodeRef searchNode=new DPropertyNodeRef(this,"searchNode",2);
	protected final DParametersMap parameters=new DParametersMap(this,"MtdServer");
	protected final DServerSideDatasourceSorting sorting=new DServerSideDatasourceSorting(this,"sorting");

	// whether special sorting is used
	protected final DPropertyBool customSort=new DPropertyBool(this,"customSort",0x200,false);

	// the null sorting determinig whether the nulls accumulated on one side or separated on top or bottom
	protected final DPropertyEnum nullSortType=new DPropertyEnum(this,"nullSortType",32770,DATAMODEL_NULL_SORT_KIND_NAMES);
	/**
	 * Set from 0x2F, or set directly to 1 by the 0x2E marker.
	 */
	protected final DPropertyEnum kind=new DPropertyEnum(this,"kind",32770,DATASOURCE_SCLOLLABLE_KIND_NAMES);
	protected final DPropertyInt blobReceiving=new DPropertyInt(this,"blobReceiving",32770);
	protected final DPropertyBool lockRecords=new DPropertyBool(this,"lockRecords",4098);
	protected final DPropertyBool skipLockedRecords=new DPropertyBool(this,"skipLockedRecords",4098);

	// subcomponents
	protected final DRelationMap relation=new DRelationMap(this,"relation",2);
	/**
	 * Holds only nested DServerSideDatasource objects, because readTag discards every other child
	 * type.
	 */
	protected final DServerSideComponents components=new DServerSideComponents(this,"children");

	protected final DPropertyInt dataLinkId=new DPropertyInt(this,"dataLinkId",32770);
	protected final DActualPoint actualPoint=new DActualPoint(this,"actualPoint");
	/**
	 * Filled with DPropertyInt entries from the packed 0x3B payload; storeAsBinary writes back
	 * only entries of that type.
	 */
	protected final DArray returnedFields=new DArray(this,"returnedFields",2);
}
