/*
 * Holds the design settings of one report table cell as typed property objects and moves them to
 * and from a tagged binary stream. loadTag handles the current tag on each call, routes each known
 * tag to its property and passes any other tag to the superclass. storeTaggedContent writes the
 * superclass content first and then this cell's own tags. Several settings are encoded only by
 * whether their tag is present, and some travel in nested tagged streams. The item field carries
 * state between loadTag calls, so the order of expression tags in the stream matters.
 */
package inform.agent.mtd.obj.report;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DFormatOptions;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyDatasource;
import inform.agent.mtd.obj.DPropertyDouble;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyEnumSet;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyString;

import java.io.IOException;

/**
 * .report / ContentTableCell
 * 
 */
public class DReportTableCell extends DReportControl
{
	/**
	 * cell's auto merge report set of flags
	 * 
	 */
	protected static final String[] CELL_AUTO_MERGE_SET = 
	{
		"mergeIterantDown",
		"mergeIterantRight",
		"mergeBlank",
		"mergeCenter"
	};
	
	// ----- attributes -----
	
	protected final DPropertyInt col = new DPropertyInt(this, "col", 0x8002);
	/**
	 * colSpan and rowSpan start at 1, while col uses the DPropertyInt default.
	 */
	protected final DPropertyInt colSpan = new DPropertyInt(this, "colSpan", 0x8002, 1);
	protected final DPropertyInt rowSpan = new DPropertyInt(this, "rowSpan", 0x8002, 1);
	protected final DPropertyString caption = new DPropertyString(this, "caption", 0x00200002);
	protected final DPropertyEnum dataType = 
			new DPropertyEnum(this, "dataType", 0x8000, 0, DATA_TYPE_VALUES,DATA_TYPE_NAMES);
	protected final DPropertyEnum format = 
		new DPropertyEnum(this, "formatID", 0x8002, 0, FORMAT_VALUES,FORMAT_NAMES);
	/**
	 * formatOption is tied to both format and dataType, and storeTaggedContent writes it only
	 * together with a non-default format.
	 */
	protected final DFormatOptions formatOption = new DFormatOptions(this, "formatOption", 2, format, dataType);
	protected final DPropertyEnum textOrientation = new DPropertyEnum(this, "textOrientation", 0x8000, REPORT_TEXT_ORIENTATION);
	protected final DPropertyEnum summaryFunction = 
			new DPropertyEnum(this, "summaryFunction", 0x8000, 0, REPORT_SUMMARY_FUNCTION);
	protected final DReportExpression expression = new DReportExpression(this, "expression");
	protected final DReportDataFilter filter = new DReportDataFilter(this, "filter");
	protected final DPropertyString blankText = new DPropertyString(this, "blankText", 0x00200002);
	protected final DPropertyBool htmlFormatted = new DPropertyBool(this, "htmlFormatted", 0x8002);
	/**
	 * These defaults matter when loading: suppressZero starts false, while suppressBlank and
	 * wordWrap start true, which is the opposite of what their presence-only tags set.
	 */
	protected final DPropertyBool suppressZero = new DPropertyBool(this, "suppressZero", 0x8002, false);
	protected final DPropertyBool suppressIterant = new DPropertyBool(this, "suppressIterant", 0x8002, false);
	protected final DPropertyBool suppressBlank = new DPropertyBool(this, "suppressBlank", 0x8002, true);
	protected final DPropertyBool rowExpression = new DPropertyBool(this, "rowExpression", 0x8002, false);
	protected final DPropertyBool commonCell = new DPropertyBool(this, "commonCell", 0x8002, false);
	protected final DPropertyBool inOneLine = new DPropertyBool(this, "inOneLine", 0x8002, false);
	protected final DPropertyBool genNo = new DPropertyBool(this, "genNo", 0x8002);
	protected final DPropertyBool wordWrap = new DPropertyBool(this, "wordWrap", 0x8002, true);
	/**
	 * Both margins stay at 1.9 when no LeftMargin or RightMargin tag is read.
	 */
	protected final DPropertyDouble leftMargin = new DPropertyDouble(this, "leftMargin", 2, 1.9D);
	protected final DPropertyDouble rightMargin = new DPropertyDouble(this, "rightMargin", 2, 1.9D);
	/**
	 * indentCoef, indentDatasourceID and indentFieldID travel together in one 16-byte IndentCoef
	 * record under tag 0x52.
	 */
	protected final DPropertyDouble indentCoef = new DPropertyDouble(this, "indentCoef", 2);
	protected final DPropertyDatasource indentDatasourceID = new DPropertyDatasource(this, "indentDatasourceID", 2);
	protected final DPropertyDatasource inOneLineDatasourceID 
		= new DPropertyDatasource(this, "inOneLineDatasourceID", 2);
	protected final DPropertyInt indentFieldID = new DPropertyInt(this, "indentFieldID", 0x8002);
	/**
	 * summaryCell defaults to -1 and is only written while summaryFunction holds the value 5.
	 */
	protected final DPropertyInt summaryCell = new DPropertyInt(this, "summaryCell", 0x8002, -1);
	protected final DPropertyInt genNoStart = new DPropertyInt(this, "genNoStart", 0x8002);
	protected final DPropertyInt genNoLevel = new DPropertyInt(this, "genNoLevel", 0x8002);
	protected final DPropertyInt genNoGroup = new DPropertyInt(this, "genNoGroup", 0x8002);
	protected final DPropertyString genNoSeparator = new DPropertyString(this, "genNoSeparator", 0x00200002);
	protected final DPropertyString genNoSepAtEnd = new DPropertyString(this, "genNoSepAtEnd", 0x00200002);
	protected final DPropertyString inOneLineSeparator = new DPropertyString(this, "inOneLineSeparator", 0x00200002);
	protected final DReportFieldSet summaryKeyFields = new DReportFieldSet(this, "summaryKeyFields");
	/**
	 * cellAutoMergeKey is filled either from a full ArrayItems list or from a single
	 * datasource/field pair, as the 0x84 case in loadTag shows.
	 */
	protected final DReportFieldSet cellAutoMergeKey = new DReportFieldSet(this, "cellAutoMergeKey");
	protected final DPropertyEnumSet merge = new DPropertyEnumSet(this, "merge", 0x8002, 0, CELL_AUTO_MERGE_SET);
	
	/**
	 * creates a table cell object
	 * 
	 */
	public DReportTableCell()
	{
		this(0, 0);
	}
	
	/**
	 * creates a table cell object with the given id and options
	 * 
	 * @param id - table cell id
	 * @param options - control options
	 * 
	 */
	public DReportTableCell(int id, int options)
	{
		super(5, id, options);
	}
	
	/**
	 * Expression term most recently created by an ArrayDataSourceID or ArrayItemID tag. It
	 * persists across loadTag calls, so an ArrayItemID tag that follows an ArrayDataSourceID tag
	 * fills the same term.
	 */
	private DReportExpression.DTerm item = null;

	
	@Override
	protected void loadTag(TaggedReader in) 
		throws IOException
	{
		switch (in.getCurrentTag())
		{
			// The raw bytes of the tag are read first as a little-endian int header, then passed
			// with the nested 0xCA stream to DReportComponents.loadDesignControl for this cell.
			case 0x06: // ReportElementAttributes
			{
				in.checkCurrentTag(0x06, 0x0C);
				int[] header = LittleEndian.toIntArray(in.getRaw());
				DReportComponents.loadDesignControl(header, getOwner(), this, in.getStreamReader(0xCA));
			}
				break;
			case 0x0C: // Column
				col.loadTaggedContent(in);
				break;
			case 0x0A: // ColSpan
				colSpan.loadTaggedContent(in);
				break;
			case 0x0B: // RowSpan
				rowSpan.loadTaggedContent(in);
				break;
			case 0x10: // Caption
				caption.loadTaggedContent(in);
				break;
			// Caption and CaptionProgressive both load into the same caption property, and
			// storeTaggedContent writes it back only under 0x10.
			case 0x87: // CaptionProgressive
				caption.loadTaggedContent(in);
				break;
			case 0x3E: // DataType
				dataType.loadTaggedContent(in);
				break;
			case 0x22: // Format
				format.loadTaggedContent(in);
				break;
			case 0x3A: // FormatOptions
				formatOption.loadTaggedContent(in);
				break;
			case 0x2E: // Expression
				expression.loadTaggedContent(in.getSubStreamReader());
				break;
			case 0x2D: // SummaryFunction
				summaryFunction.loadTaggedContent(in);
				break;
			case 0x1C: // ArrayItemID
				// Sets the field ID on the current term, and creates and adds a new term only when
				// none exists yet. Repeated tags overwrite that term's field ID. Example: 0x1D(7)
				// then 0x1C(12) yields one term with datasource 7 and field 12, while a lone
				// 0x1C(12) yields a term with field 12 only.
				if (item == null)
				{
					item = (DReportExpression.DTerm) expression.getDefaultArrayItem();
					expression.add(item);
				}
				
				item.fieldID.setValue(in.getInt());
				item.kind.setValue(REPORT_EXPRESSION_TERM_KIND[2]);
				break;
			case 0x1D: // ArrayDataSourceID
				// This always starts and adds a new term, so each ArrayDataSourceID opens a term
				// that later ArrayItemID tags complete. Both cases set the term kind to
				// REPORT_EXPRESSION_TERM_KIND[2].
				item = (DReportExpression.DTerm) expression.getDefaultArrayItem();
				item.datasourceID.setValue(in.getInt());
				item.kind.setValue(REPORT_EXPRESSION_TERM_KIND[2]);
				expression.add(item);
				break;
			case 0x46: // Filter
				filter.loadTaggedContent(in.getSubStreamReader());
				break;
			case 0x32: // BlankText
				blankText.loadTaggedContent(in);
				break;
			// Like Caption, both blank-text tags feed one property, which is saved only as 0x32.
			case 0x89: // BlankTextProgressive
				blankText.loadTaggedContent(in);
				break;
			case 0x80: // HtmlParse
				htmlFormatted.loadTaggedContent(in);
				break;
			case 0x35: // SuppressZero
				// The content of these flag tags is not read; the presence of the tag alone sets
				// the flag.
				suppressZero.setValue(true);
				break;
			case 0x3D: // SuppressBlank
				suppressBlank.setValue(false);
				break;
			case 0x57: // SuppressForIsClone
				suppressIterant.setValue(true);
				break;
			case 0x3B: // RowExpression
				rowExpression.setValue(true);
				break;
			case 0x51: // CommonCell
				commonCell.setValue(true);
				break;
			case 0x67: // InOneLine
				// InOneLine sets the flag and then reads the separator (0x01 or 0x03) and the
				// datasource from a nested stream, ignoring any other nested tag.
				inOneLine.setValue(true);
				TaggedReader stream;
				stream = in.getStreamReader();
				
				while (stream.next())
				{
					switch(stream.getCurrentTag())
					{
						case 0x01: // Separator
						case 0x03: // SeparatorProgressive
							inOneLineSeparator.loadTaggedContent(stream);
							break;
						case 0x02: // DataSourceID
							inOneLineDatasourceID.loadTaggedContent(stream);
							break;
					}
				}
				break;
			case 0x68: // GenNo
				// GenNo sets the flag and then reads its numbering settings from a sub-stream.
				// Separator tags 0x01 and 0x05 both land in genNoSeparator.
				genNo.setValue(true);
				TaggedReader subStream = in.getSubStreamReader();
				
				while (subStream.next())
				{
					switch(subStream.getCurrentTag())
					{
						case 0x01: // Separator
						case 0x05: // SeparatorProgressive
							genNoSeparator.loadTaggedContent(subStream);
							break;
						case 0x02: // StartFrom
							genNoStart.loadTaggedContent(subStream);
							break;
						case 0x03: // Level
							genNoLevel.loadTaggedContent(subStream);
							break;
						case 0x04: // Group
							genNoGroup.loadTaggedContent(subStream);
							break;
						case 0x06: // SeparatorAtEnd
							genNoSepAtEnd.loadTaggedContent(subStream);
							break;
					}
				}
				
				break;
			case 0x8A: // WordWrap
				wordWrap.setValue(false);
				break;
			case 0x26: // LeftMargin
				leftMargin.loadTaggedContent(in);
				break;
			case 0x27: // RightMargin
				rightMargin.loadTaggedContent(in);
				break;
			case 0x25: // TextOrientation
				textOrientation.loadTaggedContent(in);
				break;
			case 0x52: // IndentCoef
				byte[] data = in.getRaw();
				
				// The record must be exactly 16 bytes: the datasource int at offset 0, the field
				// int at 4 and the double coefficient at 8, all little-endian. Any other length
				// leaves all three indent properties unchanged.
				if (data.length != 16) break; // Unknown format, missed variables
				
				indentDatasourceID.setValue(LittleEndian.getInt(data, 0));
				indentFieldID.setValue(LittleEndian.getInt(data, 4));
				indentCoef.setValue(LittleEndian.getDouble(data, 8));
				break;
			case 0x4C: // SummaryCell
				summaryCell.loadTaggedContent(in);
				break;
			case 0x8D: // SummaryKeyFields
				summaryKeyFields.loadTaggedContent(in.getSubStreamReader());
				break;
			case 0x81: // Merge
				merge.loadTaggedContent(in);
				break;
			case 0x84: // CellAutoMergeKey
				// The datasource ID and field ID are collected first, because whether they are
				// used depends on whether an ArrayItems list also appears in the sub-stream.
				int mergeGroupDsId = 0;
				int mergeGroupFieldId = 0;
				boolean isCellAutoMergeKey = false;
				
				TaggedReader subSubStream = in.getSubStreamReader();
				
				while (subSubStream.next())
				{
					switch(subSubStream.getCurrentTag())
					{
						case 0x01: // ArrayDataSourceID
							mergeGroupDsId = subSubStream.getInt();
							break;
						case 0x02: // ArrayItemID
							mergeGroupFieldId = subSubStream.getInt();
							break;
						case 0x03: // ArrayItems
							cellAutoMergeKey.loadTaggedContent(subSubStream.getStreamReader(0x03));
							isCellAutoMergeKey = true;
							break;
					}
				}
				
				// Fallback when no ArrayItems list was present: a single item is built from the
				// pair. For example, datasource 3 and field 9 without a 0x03 tag give one key (3,
				// 9), while a field ID of 0 adds nothing.
				if (!isCellAutoMergeKey && mergeGroupFieldId != 0)
				{
					DReportFieldSet.DReportFieldSetItem fieldSetItem = 
						(DReportFieldSet.DReportFieldSetItem) cellAutoMergeKey.getDefaultArrayItem();

					fieldSetItem.datasourceID.setValue(mergeGroupDsId);
					fieldSetItem.fieldID.setValue(mergeGroupFieldId);
					cellAutoMergeKey.add(fieldSetItem);
				}
				
				break;
			default:
				super.loadTag(in);
		}
	}
	
	@Override
	public void storeTaggedContent(int[] header, TaggedWriter out) 
		throws IOException
	{
		// Base control content comes first, then the cell's own tags; loadTag's switch accepts
		// these tags in any order.
		super.storeTaggedContent(header, out);
		
		col.storeTaggedContentAs(0x0C, out);		// Column
		colSpan.storeTaggedContentAs(0x0A, out);	// ColSpan
		rowSpan.storeTaggedContentAs(0x0B, out);	// RowSpan

		caption.storeTaggedContentAs(0x10, out);	// Caption
		textOrientation.storeTaggedContentAs(0x25, out);	// TextOrientation
		summaryFunction.storeTaggedContentAs(0x2D, out);	// SummaryFunction
		
		// summaryCell is saved only when the summary function value is 5, so for any other
		// function a reloaded cell starts again from -1.
		if (summaryFunction.getValue() == 5)
		{
			summaryCell.storeTaggedContentAs(0x4C, out);	// SummaryCell	
		}
		
		if (!expression.isEmpty())
		{
			expression.storeTaggedContentAsNonEmptyStream(0x2E, out);	// Expression
		}
			
		// FormatOptions are written only together with a non-default format.
		if (!format.isDefault())
		{
			format.storeTaggedContentAs(0x22, out);	// Format
			formatOption.storeTaggedContentAs(0x3A, out);		// FormatOptions
		}
			
		suppressZero.storeTaggedContentAs(0x35, out);	// SuppressZero
		suppressBlank.storeTaggedContentAs(0x3D, out);	// SuppressBlank
		suppressIterant.storeTaggedContentAs(0x57, out);	// SuppressForIsClone
		blankText.storeTaggedContentAs(0x32, out);		// BlankText
		rowExpression.storeTaggedContentAs(0x3B, out);	// RowExpression
		dataType.storeTaggedContentAs(0x3E, out);	// DataType
		leftMargin.storeTaggedContentAs(0x26, out);	// LeftMargin
		rightMargin.storeTaggedContentAs(0x27, out);	// RightMargin
		
		if (!filter.isEmpty())
		{
			filter.storeTaggedContentAsNonEmptyStream(0x46, out);	// Filter
		}
		
		commonCell.storeTaggedContentAs(0x51, out);	// CommonCell
		
		// The IndentCoef record is written only with a non-zero datasource ID, in the same 16-byte
		// layout that loadTag expects. With datasource 0, the field ID and coefficient are not
		// saved.
		if (indentDatasourceID.getValue() != 0)
		{
			byte[] data = new byte[16];
			LittleEndian.setInteger(indentDatasourceID.getValue(), data, 0);
			LittleEndian.setInteger(indentFieldID.getValue(), data, 4);
			LittleEndian.setDouble(indentCoef.getValue(), data, 8);
			out.putRaw(0x52, data);	// IndentCoef
		}
		
		// The nested stream is built in memory first so the InOneLine tag can be left out when
		// nothing was written into it. In that case the flag is not persisted and a reloaded cell
		// reads it as false.
		if (inOneLine.getValue())
		{
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			TaggedWriter stream = new TaggedWriter(data);
			inOneLineSeparator.storeTaggedContentAs(0x01, stream);	// Separator
			inOneLineDatasourceID.storeTaggedContentAs(0x02, stream);// DataSourceID
			stream.flush();
	
			if (data.size() != 0) 
			{
				storeTaggedContentStreamPrefix(0x67, out);	// InOneLine (SubStream)
				out.putRaw(0xCA, data);
			}
		}
		
		// Same buffered pattern: GenNo and its sub-stream are emitted only when at least one
		// numbering property wrote bytes.
		if (genNo.getValue())
		{
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			TaggedWriter stream = new TaggedWriter(data);
			genNoSeparator.storeTaggedContentAs(0x01, stream);	// Separator
			genNoStart.storeTaggedContentAs(0x02, stream);	// StartFrom
			genNoLevel.storeTaggedContentAs(0x03, stream);	// Level
			genNoGroup.storeTaggedContentAs(0x04, stream);	// Group
			genNoSepAtEnd.storeTaggedContentAs(0x06, stream);// SeparatorAtEnd
			stream.flush();
			
			if (data.size() != 0) 
			{
				storeTaggedContentStreamPrefix(0x68, out);	// GenNo (SubStream)
				out.putRaw(0xCA, data);
			}
		}
		
		htmlFormatted.storeTaggedContentAs(0x80, out);	// HtmlParse
		merge.storeTaggedContentAs(0x81, out);	// Merge
		
		// Mirrors the 0x84 loader: the datasource and field IDs of one field-set item are written
		// as 0x01 and 0x02, followed by the whole set as raw bytes under 0x03.
		if (!cellAutoMergeKey.isEmpty())
		{
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			TaggedWriter stream = new TaggedWriter(data);
			ByteArrayOutputStream subData = new ByteArrayOutputStream();
			TaggedWriter subStream = new TaggedWriter(subData);
			cellAutoMergeKey.storeTaggedContent(subStream);
			subStream.flush();
			
			// Only the first DReportFieldSetItem found supplies the pair, because the loop stops
			// at it.
			for(DProperty p : cellAutoMergeKey.getProperties())
			{
				if (p instanceof DReportFieldSet.DReportFieldSetItem)
				{
					DReportFieldSet.DReportFieldSetItem fieldSetItem = (DReportFieldSet.DReportFieldSetItem)p; 
					fieldSetItem.datasourceID.storeTaggedContentAs(0x01, stream);	// ArrayDataSourceID
					fieldSetItem.fieldID.storeTaggedContentAs(0x02, stream);// ArrayItemID
					break;
				}
			}
			
			stream.putRaw(0x03, subData); // ArrayItems
			stream.flush();
			
			if (data.size() != 0) 
			{
				out.putRaw(0x84, data);	// CellAutoMergeKey
			}
		}
			
		wordWrap.storeTaggedContentAs(0x8A, out);	// WordWrap
		// Summary key fields are saved only when a non-default summary function is set and the set
		// is non-empty.
		if (!summaryFunction.isDefault() && !summaryKeyFields.isEmpty())
		{
			summaryKeyFields.storeTaggedContentAsNonEmptyStream(0x8D, out);	// SummaryKeyFields
		}
	}
}
