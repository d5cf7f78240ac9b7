/*
 * Reads and writes the properties of a report page-break control through tagged binary streams.
 * loadTag sends each top-level tag to one property: it decodes raw little-endian doubles for page
 * size and margins and walks a nested tagged stream under 0x00A6, and it hands unknown tags to
 * DReportControl. storeTaggedContent writes the base content first, then access rights, the nested
 * stream and the caption, and it writes the page setup group only when pageSetupEnabled is set.
 * The two private flags usePswd and pageSetupEnabled are set only while loading, and they decide
 * what gets written back.
 */
package inform.agent.mtd.obj.report;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyDouble;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyEnumSet;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyString;

import java.io.IOException;

public class DReportPageBreak extends DReportControl
{
	public DReportPageBreak()
	{
		this(0, 0);
	}

	public DReportPageBreak(int id, int options)
	{
		super(8, id, options);
	}

	protected void loadTag(TaggedReader in) throws IOException
	{
		byte[] data = null;
		int offset = 0;

		switch (in.getCurrentTag())
		{
			case 0x0001:
				// Tag 0x0001 holds two doubles back to back, sizeX at bytes 0-7 and sizeY at bytes
				// 8-15, which is the same 16-byte layout that storeTaggedContent writes.
				data = in.getRaw();
				offset = 0;
				sizeX.setValue(LittleEndian.getDouble(data, offset));
				offset += 8;
				sizeY.setValue(LittleEndian.getDouble(data, offset));

				// Loading the size, margin or orientation tag turns on pageSetupEnabled; loading
				// the maxPages tags does not.
				pageSetupEnabled = true;
				break;

			case 0x0002:
				// The four doubles come in the order left, top, right, bottom at offsets 0, 8, 16
				// and 24, so a full block is 32 bytes.
				data = in.getRaw();
				offset = 0;
				marginsLeft.setValue(LittleEndian.getDouble(data, offset));
				offset += 8;
				marginsTop.setValue(LittleEndian.getDouble(data, offset));
				offset += 8;
				marginsRight.setValue(LittleEndian.getDouble(data, offset));
				offset += 8;
				marginsBottom.setValue(LittleEndian.getDouble(data, offset));

				pageSetupEnabled = true;
				break;

			// The tag's presence alone marks dontNewSheet true; its payload is not read.
			case 0x0014: dontNewSheet.setValue(true); break;

			case 0x0029: orientation.loadTaggedContent(in); pageSetupEnabled = true; break;
			case 0x0055: maxPagesPerWidth.loadTaggedContent(in); break;
			case 0x0056: maxPagesPerHeight.loadTaggedContent(in); break;

			// page caption
			case 0x0069:
			// Both caption tags load the same property; storing uses 0x0069, and only when the
			// caption is non-empty.
			case 0x0086: pageCaption.loadTaggedContent(in); break;

			case 0x009A: accessRights.loadTaggedContent(in); break;
			// A password loaded here sets usePswd, so it is written back later, but inside the
			// nested 0x00A6 stream under tag 0x0009 rather than as 0x009F.
			case 0x009F: password.loadTaggedContent(in); usePswd = true; break;

			case 0x00A0:
				// A payload of one byte or less is ignored, and protectedObjs keeps its current
				// value.
				if (in.getCurrentTagSize() > 1)
					protectedObjs.loadTaggedContent(in);
				break;

			// page properties stored in a sub-stream
			case 0x00A6:
				// The 0x00A6 tag is itself an empty marker. Its nested tags live in the 202 block
				// that follows it, the same pair that storeTaggedContent emits with putEmpty and
				// putRaw.
				in.skip();

				TaggedReader reader = in.getStreamReader(202);

				// The inner switch has no default, so any nested tag not listed below is passed
				// over.
				while (reader.next())
				{
					switch (reader.getCurrentTag())
					{
						case 0x0009:
							usePswd = true;
							password.loadTaggedContent(reader);
							break;

						case 0x000A:
							if (reader.getCurrentTagSize() > 1)
								protectedObjs.loadTaggedContent(reader);
							break;

						case 0x0015: duplex.loadTaggedContent(reader); break;
						case 0x0024: hideSheet.loadTaggedContent(reader); break;
						case 0x0026: enumStart.loadTaggedContent(reader); break;
					}
				}
				break;

			default: super.loadTag(in);
		}
	}

	public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
	{
		super.storeTaggedContent(header, out);

		accessRights.storeTaggedContentAs(0x009A, out);

		// page properties written to a sub-stream under tag 0x00A6
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// The nested properties are collected in a memory buffer first, so the complete block can
		// be written as a single 202 raw entry after the 0x00A6 marker.
		TaggedWriter writer = new TaggedWriter(data);

		if (usePswd && !password.isEmpty())
			password.storeTaggedContentAs(0x0009, writer);

		// Unlike the password, protectedObjs, duplex, hideSheet and enumStart are handed to the
		// nested writer with no condition.
		protectedObjs.storeTaggedContentAs(0x000A, writer);
		duplex.storeTaggedContentAs(0x0015, writer);
		hideSheet.storeTaggedContentAs(0x0024, writer);
		enumStart.storeTaggedContentAs(0x0026, writer);
		// The writer is flushed before data is copied into out, so output still held by the writer
		// is included.
		writer.flush();

		out.putEmpty(0x00A6);
		out.putRaw(202, data);

		if (!pageCaption.isEmpty())
			pageCaption.storeTaggedContentAs(0x0069, out);

		// page setup properties
		if (pageSetupEnabled)
		{
			// This reverses the 0x0001 decoding by packing sizeX and sizeY into 16 little-endian
			// bytes.
			byte[] sizeBuffer = new byte[16];
			int offset = 0;
			LittleEndian.setDouble(sizeX.getValue(), sizeBuffer, offset);
			offset += 8;
			LittleEndian.setDouble(sizeY.getValue(), sizeBuffer, offset);
			out.putRaw(0x0001, sizeBuffer);

			// A fresh 32-byte buffer holds the four margins, in the same order and at the same
			// offsets as the 0x0002 load.
			sizeBuffer = new byte[32];
			offset = 0;
			LittleEndian.setDouble(marginsLeft.getValue(), sizeBuffer, offset);
			offset += 8;
			LittleEndian.setDouble(marginsTop.getValue(), sizeBuffer, offset);
			offset += 8;
			LittleEndian.setDouble(marginsRight.getValue(), sizeBuffer, offset);
			offset += 8;
			LittleEndian.setDouble(marginsBottom.getValue(), sizeBuffer, offset);
			out.putRaw(0x0002, sizeBuffer);

			orientation.storeTaggedContentAs(0x0029, out);
			// The two page-count limits are written only inside this group. They survive a load
			// and store round trip only if a size, margin or orientation tag was also loaded.
			maxPagesPerHeight.storeTaggedContentAs(0x0056, out);
			maxPagesPerWidth.storeTaggedContentAs(0x0055, out);
		}

		// dontNewSheet is written on every store, whether or not the page setup flag is set.
		dontNewSheet.storeTaggedContentAs(0x0014, out);
	}

	/**
	 * These are the names of the 15 protectable items, passed to protectedObjs as the members of
	 * its set.
	 */
	protected static final String[] PROTECTION_OBJECT_SET =
	{
		"object", "scenario", "formatCells", "formatColumns",
		"formatRows", "insertColumns", "insertRows", "insertHyperlinks", "deleteColumns",
		"deleteRows", "selLockedCells", "sort", "autoFilter", "pivotTables", "selUnlockedCells"
	};

	protected final DPropertyString pageCaption     = new DPropertyString(this, "pageCaption", 2097154);
	protected final DPropertyString password         = new DPropertyString(this, "password", 524290);

	protected final DPropertyDouble  sizeX          = new DPropertyDouble(this, "sizeX", 512);
	protected final DPropertyDouble  sizeY          = new DPropertyDouble(this, "sizeY", 512);
	protected final DPropertyDouble  marginsLeft    = new DPropertyDouble(this, "marginsLeft", 512);
	protected final DPropertyDouble  marginsTop     = new DPropertyDouble(this, "marginsTop", 512);
	protected final DPropertyDouble  marginsRight   = new DPropertyDouble(this, "marginsRight", 512);
	protected final DPropertyDouble  marginsBottom  = new DPropertyDouble(this, "marginsBottom", 512);

	protected final DPropertyEnum    orientation    = new DPropertyEnum(this, "orientation", 32768, REPORT_PAGE_ORIENTATION);
	protected final DPropertyEnum    duplex         = new DPropertyEnum(this, "duplex", 32768,  REPORT_DUPLEX_MODE);

	protected final DPropertyBool    dontNewSheet   = new DPropertyBool(this, "dontNewSheet", 32770, false);
	protected final DPropertyBool    hideSheet      = new DPropertyBool(this, "hideSheet", 32770, false);
	protected final DPropertyBool    enumStart      = new DPropertyBool(this, "enumStart", 32770, false);

	protected final DPropertyInt     maxPagesPerWidth  = new DPropertyInt(this, "maxPagesPerWidth", 32770);
	protected final DPropertyInt     maxPagesPerHeight = new DPropertyInt(this, "maxPagesPerHeight", 32770);

	protected final DPropertyEnumSet protectedObjs  = new DPropertyEnumSet(this, "protectedObjs", 65538, 32767, PROTECTION_OBJECT_SET);

	/**
	 * These flags are set only by loadTag, so a newly constructed control writes neither a
	 * password nor any page setup.
	 */
	private boolean usePswd = false;
	private boolean pageSetupEnabled = false;
}
