/*
 * A line report control, created with control type 2, that adds word wrap, line alignment, output
 * area, title page and access right settings to the properties of DReportControl. loadTag handles
 * its own tags and passes every other tag to DReportControl.loadTag, so the common properties and
 * child controls are still read. Tags 142 and 143 carry no data, and only their presence sets a
 * value. Tag 130 is an empty marker followed by a tag 202 sub-stream that holds outputArea as tag
 * 24 and titleFPage as tag 25, and storeTaggedContent writes it in that same shape.
 */
package inform.agent.mtd.obj.report;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyEnum;

import java.io.IOException;

public class DReportControlLine extends DReportControl {

	public DReportControlLine() {
		// Both id and options default to zero.
		this(0, 0);
	}

	public DReportControlLine(final int id, final int options) {
		super(2, id, options);
	}

	@Override
	protected void loadTag(final TaggedReader in) throws IOException {

		switch (in.getCurrentTag()) {

		case 130:
			// Tag 130 has no data of its own. Storing writes it as an empty marker followed by tag
			// 202, so the nested stream is read from the tag 202 that follows.
			in.skip();
			final TaggedReader reader = in.getStreamReader(202);
			while (reader.next()) {

				switch (reader.getCurrentTag()) {

				case 24:
					outputArea.loadTaggedContent(reader);
					break;

				case 25:
					titleFPage.loadTaggedContent(reader);
					break;

				// Unknown tags inside the sub-stream are dropped here and never reach the base
				// loader.
				default:
					break;
				}
			}
			break;

		case 142:
			// Only the presence of the tag counts, and it always selects "tableWidth".
			lineAlign.setValue("tableWidth");
			break;

		case 143:
			wordWrap.setValue(true);
			break;

		case 154:
			accessRights.loadTaggedContent(in);
			break;

		default:
			super.loadTag(in);
		}
	}

	@Override
	public void storeTaggedContent(final int[] header, final TaggedWriter out) throws IOException {
		// The base call runs first, so the header is filled and the common tags and child controls
		// come before the line tags.
		super.storeTaggedContent(header, out);

		lineAlign.storeTaggedContentAs(142, out);
		wordWrap.storeTaggedContentAs(143, out);
		accessRights.storeTaggedContentAs(154, out);

		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		final TaggedWriter writer = new TaggedWriter(data);
		outputArea.storeTaggedContentAsStream(24, writer);
		titleFPage.storeTaggedContentAsStream(25, writer);
		writer.flush();

		// The marker and the sub-stream are written on every store, whatever outputArea and
		// titleFPage hold.
		out.putEmpty(130);
		out.putRaw(202, data);

	}

	/**
	 * Move to next col after the break.
	 */
	protected final DPropertyBool wordWrap = new DPropertyBool(this, "wordWrap", 32770, false);

	/**
	 * Output data if the printouted columns exceeding the output line width.
	 */
	protected final DPropertyEnum lineAlign = new DPropertyEnum(this, "lineAlign", 131074, 0, null, REPORT_LINE_ALIGN_NAMES,
			REPORT_LINE_ALIGN_TITLES);

	/**
	 * Output area of the printed data.
	 */
	protected final DPropertyEnum outputArea = new DPropertyEnum(this, "outputArea", 131074, 0, null, REPORT_OUTPUT_AREA_NAMES,
			REPORT_OUTPUT_AREA_TITLES);

	/**
	 * Title pages of the printed data.
	 */
	protected final DPropertyEnum titleFPage = new DPropertyEnum(this, "titleFPage", 131074, 0, null, REPORT_TITLE_PAGES_NAMES,
			REPORT_TITLE_PAGES_TITLES);
}
