/*
 * Holds the design settings of one report table column as typed properties and converts them to
 * and from a tagged binary stream. loadTag handles the current tag on each call and passes unknown
 * tags to the superclass, and storeTaggedContent writes the base content and then the column's
 * tags. The datasource and field IDs for caption, veer and data key share one nested stream that
 * follows the captions tag.
 */
package inform.agent.mtd.obj.report;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyDatasource;
import inform.agent.mtd.obj.DPropertyDouble;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyString;

import java.io.IOException;

/**
 * .report / ContentTableColumn
 *
 */
public class DReportTableColumn extends DReportControl 
{
	// ----- attributes -----
	
	protected final DPropertyBool suppressBlank = new DPropertyBool(this, "suppressBlank", 0x1002);	// SuppressBlank
	protected final DPropertyBool dontCalculate = new DPropertyBool(this, "dontCalculate", 0x1002);	// DontCalculate
	protected final DPropertyString caption = new DPropertyString(this, "caption", 0x00200002);			// Caption
	protected final DPropertyBool customizable = new DPropertyBool(this, "customizable", 2);				// Customizable
	protected final DPropertyDouble width = new DPropertyDouble(this, "width", 2);							// Width
	/**
	 * captionDsID is read from and written to nested tag 0x01 inside the captions block.
	 */
	protected final DPropertyDatasource captionDsID = new DPropertyDatasource(this, "captionDsID", 2);	
	protected final DPropertyDatasource veerDsID = new DPropertyDatasource(this, "veerDsID", 2);			// VeerDataSourceID
	protected final DPropertyDatasource dataKeyDsID = new DPropertyDatasource(this, "dataKeyDsID", 2);	// DataKeyDataSourceID
	protected final DPropertyInt veerFieldID = new DPropertyInt(this, "veerFieldID", 0x8002);				// VeerFieldID
	protected final DPropertyInt dataKeyFieldID = new DPropertyInt(this, "dataKeyFieldID", 0x8002);		// DataKeyFieldID
	protected final DReportFieldSet key = new DReportFieldSet(this, "key");									// Key
	protected final DPropertyEnum kind = new DPropertyEnum(this, "kind", 0x8000, 0, REPORT_COLUMN_KIND);	// Kind
	protected final DPropertyEnum sortKey = new DPropertyEnum(this, "sortKey", 0x8000, 0, REPORT_COLUMN_KEY_SORT);	// SortKey

	public DReportTableColumn()
	{
		this(0, 0);
	}
	
	public DReportTableColumn(int id, int options)
	{
		super(9, id, options);
	}

	/**
	 * Reads 1 tagged element from stream
	 * 
	 * @param in - tagged reader
	 * 
	 * @throws IOException if something is wrong
	 */
	@Override
	protected void loadTag(TaggedReader in) 
		throws IOException
	{
		switch (in.getCurrentTag())
		{
		// Both caption tags load the same property, which is saved only as 0x10.
		case 0x10: // Caption
		case 0x87: // CaptionProgressive
			caption.loadTaggedContent(in);
			break;
		case 0x5C: // Customizable
			// Only the lowest bit of the stored int decides the flag, so 1 and 3 both mean true,
			// and 0 and 2 both mean false.
			customizable.setValue((in.getInt()&1)!=0);
			break;
		case 0x11: // Width
			width.loadTaggedContent(in);
			break;
		case 0x82: // captions
		{
			// The captions tag itself is skipped, and its settings are read from the 0xCA stream
			// that follows it. Unknown nested tags are ignored.
			in.skip();
			TaggedReader reader = in.getStreamReader(0xCA);
			while (reader.next())
			{	
				switch (reader.getCurrentTag())
				{
				case 0x01: // CaptionDataSourceID
					
					captionDsID.loadTaggedContent(reader);
					break;
				
				case 0x03: // VeerDataSourceID
					veerDsID.loadTaggedContent(reader);
					break;

				case 0x04: // VeerFieldID
					veerFieldID.loadTaggedContent(reader);
					break;

				case 0x05: // DataKeyDataSourceID
					dataKeyDsID.loadTaggedContent(reader);
					break;
					
				case 0x06: // DataKeyFieldID
					dataKeyFieldID.loadTaggedContent(reader);
					break;
				}
			}
		}
		break;
		case 0x4E: // Key
		{
			key.loadTaggedContent(in.getSubStreamReader());
		}
		break;
		case 0x4D: // Kind
			kind.loadTaggedContent(in);
			break;
		case 0x2C: // SuppressBlank
			suppressBlank.loadTaggedContent(in);
			break;
		case 0x50: // DontCalculate
			dontCalculate.loadTaggedContent(in);
			break;
		case 0x62: // SortKey
			sortKey.loadTaggedContent(in);
			break;
		default:
			super.loadTag(in);
		}
	}
	
	@Override
	public void storeTaggedContent(int[] header, TaggedWriter out) 
		throws IOException
	{
		super.storeTaggedContent(header, out);
		width.storeTaggedContentAs(0x11, out);
		suppressBlank.storeTaggedContentAs(0x2C, out);
		kind.storeTaggedContentAs(0x4D, out);
		// Key is written only when it holds items.
		if (!key.isEmpty()) 
		{
			key.storeTaggedContentAsNonEmptyStream(0x4E, out);
		}
		dontCalculate.storeTaggedContentAs(0x50, out);
		caption.storeTaggedContentAs(0x10, out);
		// Customizable is written as int 1 only when true, so false is expressed by the absence of
		// the tag, which matches the bit test in loadTag.
		if (customizable.getValue()) 
		{
			out.putInt32(0x5C, 1);
		}
		sortKey.storeTaggedContentAs(0x62, out);
		suppressBlank.storeTaggedContentAs(0x2C, out);	// SuppressBlank
		dontCalculate.storeTaggedContentAs(0x50, out);	// DontCalculate
		caption.storeTaggedContentAs(0x10, out);		// Caption
		if (customizable.getValue())
		{
			out.putInt32(0x5C, 1);	// Customizable
		}
		
		// The ID sub-properties are buffered into a nested stream. The empty captions marker and
		// that stream are then written unconditionally, even when the buffer holds no bytes.
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter writer = new TaggedWriter(data);
		captionDsID.storeTaggedContentAs(0x01, writer);		// DataSourceID
		veerDsID.storeTaggedContentAs(0x03, writer);		// VeerDataSourceID
		veerFieldID.storeTaggedContentAs(0x04, writer);		// VeerFieldID
		dataKeyDsID.storeTaggedContentAs(0x05, writer);		// DataKeyDataSourceID
		dataKeyFieldID.storeTaggedContentAs(0x06, writer);	// DataKeyFieldID
		writer.flush();
		
		out.putEmpty(0x82);	// captions
		out.putRaw(0xCA, data);	// (SubStream)
	}
}
