/*
 * A diagram report control, created with control type 50, that adds width and height in
 * millimetres, access rights, an embedded DFormDiagram and an optional parameter descriptor.
 * loadTag reads its own tags and passes the rest to DReportControl.loadTag. storeTaggedContent
 * appends to the base output in this order: access rights, then sizes, then the diagram as an
 * empty tag 88 followed by a tag 202 stream, and last, when isParameter is set, tag 157 followed
 * by a tag 202 descriptor stream. One buffer and one writer are reset and reused for the
 * descriptor. Text output adds the diagram after the inherited properties.
 */
package inform.agent.mtd.obj.report;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DFormDiagram;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyDouble;
import inform.agent.mtd.obj.DPropertyEnum;

import java.io.IOException;

public class DReportDiagram extends DReportControl {

	public DReportDiagram() {
		this(0, 0);
	}

	public DReportDiagram(final int id, final int options) {
		super(50, id, options);
	}

	@Override
	protected void loadTag(final TaggedReader in) throws IOException {

		switch (in.getCurrentTag()) {

		case 17:
			mmWidth.loadTaggedContent(in);
			break;

		case 9:
			mmHeight.loadTaggedContent(in);
			break;

		case 88:
			// The empty tag 88 marker is skipped, and the diagram is read from the tag 202 stream
			// that follows it, in the same shape storing writes.
			in.skip();
			final TaggedReader reader = in.getStreamReader(202);
			diagramm.loadTaggedContent(reader);
			break;

		case 154:
			accessRights.loadTaggedContent(in);
			break;

		case 157:
			// Only the presence of tag 157 marks the control as a parameter, and the descriptor
			// stream is not read back.
			isParameter.setValue(true);
			break;

		default:
			super.loadTag(in);
		}
	}

	@Override
	public void storeTaggedContent(final int[] header, final TaggedWriter out) throws IOException {
		final int TAG_PARAM_CTRL_NAME = 1;
		final int TAG_PARAM_CTRL_IMAGE_INDEX = 2;
		final int TAG_PARAM_CTRL_ID = 3;
		super.storeTaggedContent(header, out);

		accessRights.storeTaggedContentAs(154, out);
		mmWidth.storeTaggedContentAs(17, out);
		mmHeight.storeTaggedContentAs(9, out);

		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		final TaggedWriter writer = new TaggedWriter(data);
		final int[] subHeader = new int[7];
		diagramm.storeTaggedContent(subHeader, writer);
		writer.flush();

		// When the diagram writes nothing, tags 88 and 202 are both left out.
		if (data.size() != 0) {
			out.putEmpty(88);
			out.putRaw(202, data);
		}

		if (isParameter.getValue()) { // store the parameter control description
			// The buffer is cleared so that the descriptor does not carry the diagram bytes.
			data.reset();
			writer.reset(data);

			// When the description is empty, the name falls back to the title of control type 50.
			// The script name is then added in brackets: description "Sales" with script name
			// "chart1" gives "Sales [chart1]".
			String ctlName = description.isEmpty() ? DPropertyEnum.mapValue(50, DItem.REPORT_CONTROL_VALUES, DItem.REPORT_CONTROL_TITLES) : getDescription();
			if (!scriptName.isEmpty()) {
				ctlName = ctlName.concat(" [").concat(scriptName.getValue()).concat("]");
			}

			writer.putAnsi(TAG_PARAM_CTRL_NAME, ctlName);
			writer.putInt32(TAG_PARAM_CTRL_IMAGE_INDEX, 3101);
			writer.putInt32(TAG_PARAM_CTRL_ID, id.getValue());
			writer.flush();
			out.putString(157, "TDiagram");
			out.putRaw(202, data);
		}
	}

	@Override
	public int storeTextContentProperties(final int textOptions, final StringBuilder out, int level) {
		int outputCount = super.storeTextContentProperties(textOptions, out, level);
		// The diagram counts as one more property in the output count.
		outputCount++;
		diagramm.storeTextContent(textOptions, out, level, false);
		return outputCount;
	}

	/** Whether the diagram is stored as a parameter control. */
	protected final DPropertyBool isParameter = new DPropertyBool(this, "isParameter", 32770, false);

	/** The image width in millimeters. */
	protected final DPropertyDouble mmWidth = new DPropertyDouble(this, "mmWidth", 2);
	/** The image height in millimeters. */
	protected final DPropertyDouble mmHeight = new DPropertyDouble(this, "mmHeight", 2);
	/** The diagram component. */
	protected final DFormDiagram diagramm = new DFormDiagram(0, 0, 0, 0, 0, 0);
}
