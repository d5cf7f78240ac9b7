/*
 * Loads and stores a report table control, including its list of column controls, through tagged
 * streams. Columns arrive in one of two forms: a column count (0x0015) followed by a block of
 * widths (0x0016), or a nested stream under 0x003F holding a header and a 202 block per column.
 * Storing always uses the nested form. Further options sit in a second nested stream under 0x00A6,
 * and tags not handled here go to DReportControl.
 */
package inform.agent.mtd.obj.report;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DComponent;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyString;

import java.io.IOException;
import java.util.ArrayList;

public class DReportTable extends DReportControl
{
	public DReportTable()
	{
		this(0, 0);
	}

	public DReportTable(int id, int options)
	{
		super(3, id, options);
	}

	protected void loadTag(TaggedReader in) throws IOException
	{
		switch (in.getCurrentTag())
		{
			case 0x0010:
			case 0x0087:
				caption.loadTaggedContent(in);
				break;

			case 0x0015:
			{
				// This creates colCount new columns from a fixed header whose first entry is
				// 0x0009, and a count of zero or less adds none. The owner comes from the
				// inherited object field cast to DComponent.
				int colCount = in.getInt();

				int[] header = {0x0009, 0, 0};

				// create one column control per announced column
				for (int i=1; i<=colCount; i++)
					columns.add(DReportComponents.createDesignControl(header, ((DComponent) object).getOwner(), null));
				break;
			}

			case 0x0016:
			{
				// Widths are 8-byte little-endian doubles, with column i's width at offset i*8;
				// for example, three columns read bytes 0-23. The loop covers every entry already
				// in columns, so the count tag must be loaded first, and each entry must be a
				// DReportTableColumn or the cast throws ClassCastException.
				byte[] data = in.getRaw();
				ArrayList<DComponent> cols = columns.getComponents();
				for (int i=0; i<columns.size(); i++)
					((DReportTableColumn)cols.get(i)).width.setValue(LittleEndian.getDouble(data, i*8));
				break;
			}

			case 0x003F:
			{
				// This skips the empty 0x003F marker and reads the 202 block after it as a nested
				// tagged stream, the same layout that storeTaggedContent writes.
				in.skip();
				TaggedReader reader = in.getStreamReader(202);
				while (reader.next())
				{
					switch (reader.getCurrentTag())
					{
						case 0x0006:
						{
							// Each column is a 0x0006 entry holding its header as raw ints,
							// followed by a 202 block with the column's own tagged content.
							reader.checkCurrentTag(0x0006, 0x000C);
							int[] header = LittleEndian.toIntArray(reader.getRaw());
							DReportControl newControl = DReportComponents.loadDesignControl(header, getOwner(), null, reader.getStreamReader(202));
							// A null result from loadDesignControl adds nothing to columns.
							if (newControl != null)
								columns.add(newControl);
							break;
						}
					}
				}
				break;
			}

			case 0x009A:
				accessRights.loadTaggedContent(in);
				break;

			case 0x009D:
				isParameter.loadTaggedContent(in);
				break;

			case 0x0093:
				placeCompletely.loadTaggedContent(in);
				break;

			case 0x0096:
				// transportHeader can also arrive inside the 0x00A6 stream as 0x0001, and it is
				// written back only there.
				transportHeader.loadTaggedContent(in);
				break;

			case 0x0050:
				dontCalculate.loadTaggedContent(in);
				break;

			case 0x0059:
				onPrintRow.loadTaggedContent(in);
				break;

			case 0x0064:
				onBeforeGenerate.loadTaggedContent(in);
				break;

			case 0x006E:
				fixedCols.loadTaggedContent(in);
				break;

			case 0x00A6:
			{
				in.skip();
				TaggedReader reader = in.getStreamReader(202);
				while (reader.next())
				{
					switch (reader.getCurrentTag())
					{
						case 0x0001:
							transportHeader.loadTaggedContent(reader);
							break;

						case 0x0018:
							outputArea.loadTaggedContent(reader);
							break;

						case 0x0019:
							titleFPage.loadTaggedContent(reader);
							break;
					}
				}
				break;
			}

			default: super.loadTag(in);
		}
	}

	public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
	{
		super.storeTaggedContent(header, out);

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter writer = new TaggedWriter(data);

		for (DComponent component : columns.getComponents())
		{
			// Only DReportTableColumn components are written; any other entries in columns are
			// left out of the output.
			if (component instanceof DReportTableColumn)
			{
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				TaggedWriter stream = new TaggedWriter(buffer);
				int[] subHeader = new int[7];
				// subHeader is converted only after storeTaggedContent has run on it, so whatever
				// that call puts into the seven ints is what lands in the 0x0006 entry.
				component.storeTaggedContent(subHeader, stream);
				stream.flush();
				writer.putRaw(0x0006, LittleEndian.intArrayToBinary(subHeader, subHeader.length));
				writer.putRaw(202, buffer);
			}
		}

		// The writer is flushed so the nested column stream is complete. It is then written as an
		// empty 0x003F marker plus a 202 block, which mirrors loadTag.
		writer.flush();
		out.putEmpty(0x003F);
		out.putRaw(202, data);

		accessRights.storeTaggedContentAs(0x009A, out);

		isParameter.storeTaggedContentAs(0x009D, out);

		dontCalculate.storeTaggedContentAs(0x0050, out);

		placeCompletely.storeTaggedContentAs(0x0093, out);

		onPrintRow.storeTaggedContentAs(0x0059, out);

		onBeforeGenerate.storeTaggedContentAs(0x0064, out);

		fixedCols.storeTaggedContentAs(0x006E, out);

		// Caption is always written under 0x0010, although 0x0087 is also accepted when loading.
		caption.storeTaggedContentAs(0x0010, out);

		// A new buffer and writer start the 0x00A6 nested stream, kept apart from the column
		// stream already written.
		data = new ByteArrayOutputStream();
		writer = new TaggedWriter(data);

		transportHeader.storeTaggedContentAs(0x0001, writer);

		outputArea.storeTaggedContentAs(0x0018, writer);

		titleFPage.storeTaggedContentAs(0x0019, writer);

		writer.flush();
		out.putEmpty(0x00A6);
		out.putRaw(202, data);
	}

	/**
	 * This holds the table's column controls in load order. Both loadTag paths only append to it,
	 * so loading into a table that already has columns adds more.
	 */
	protected DReportControls         columns           = new DReportControls(this, "columns");
	protected final DPropertyString   caption           = new DPropertyString(this, "caption", 2097154);

	protected final DPropertyInt      fixedCols         = new DPropertyInt(this, "fixedCols", 32770);
	protected final DPropertyString   onPrintRow        = new DPropertyString(this, "onPrintRow", 2097154);
	protected final DPropertyString   onBeforeGenerate  = new DPropertyString(this, "onBeforeGenerate", 2097154);

	protected final DPropertyBool     isParameter       = new DPropertyBool(this, "isParameter", 4098);
	protected final DPropertyBool     placeCompletely   = new DPropertyBool(this, "placeCompletely", 4098);
	protected final DPropertyBool     transportHeader   = new DPropertyBool(this, "transportHeader", 4098);
	protected final DPropertyBool     dontCalculate     = new DPropertyBool(this, "dontCalculate", 4098);

	protected final DPropertyEnum     outputArea        = new DPropertyEnum(this, "outputArea",  131074, 0, null,  REPORT_OUTPUT_AREA_NAMES,  REPORT_OUTPUT_AREA_TITLES);
	protected final DPropertyEnum     titleFPage        = new DPropertyEnum(this, "titleFPage",  131074, 0, null,  REPORT_TITLE_PAGES_NAMES,  REPORT_TITLE_PAGES_TITLES);
}
