/*
 * Holds a report's data filter as a list of filter terms that round-trip through a tagged binary
 * stream. Loading reads each tag-47 record as a term and passes over other tags; each term then
 * reads its header and the tags that follow it until it meets one it does not handle. It pushes
 * that tag back so the filter's loop sees it next. Storing writes the terms in list order, each
 * starting with its header under tag 47. Assignment rebuilds the list by copying each source term
 * into a new term owned by this filter.
 */
package inform.agent.mtd.obj.report;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;

import java.io.IOException;

public class DReportDataFilter extends DArray {

	public DReportDataFilter(final DProperty object, final String name) {
		super(object, name, 2);
	}

	@Override
	public void loadTaggedContent(final TaggedReader in) throws IOException {
		// Clearing first makes a load replace any existing terms instead of appending to them.
		clear();
		while (in.next()) {
			if (in.getCurrentTag() == 47) {
				final DTerm term = new DTerm(this);
				term.loadTaggedContent(in);
				properties.add(term);
			}
		}
	}

	@Override
	public void storeTaggedContent(final TaggedWriter out) throws IOException {
		for (final DProperty prop : properties) {
			prop.storeTaggedContent(out);
		}
	}

	@Override
	protected void doAssign(final DItem source) {
		// Terms are copied only when the source has this exact class; source entries that are not
		// terms are skipped.
		if (checkAssignType(source, getClass())) {
			for (final DProperty sourceProperty : ((DReportDataFilter) source).properties) {
				if (checkAssignType(sourceProperty, DTerm.class)) {
					final DTerm sourceTerm = (DTerm) sourceProperty;
					final DTerm term = new DTerm(this);
					term.assign(sourceTerm);
					properties.add(term);
				}
			}
		}
	}

	@Override
	public DProperty getDefaultArrayItem() {
		// A new array item is an empty term whose owner is this filter.
		return new DTerm(this);
	}

	// *******************************************************************
	// * The report filter data structures.
	// *******************************************************************

	/**
	 * The filter term.
	 */
	protected static class DTerm extends DObject {

		public DTerm(final DProperty object) {
			super(object, null, 32);
		}

		@Override
		public boolean isDefault() {
			// Only storable properties count, so a non-storable property with a value never makes
			// the term non-default.
			for (final DProperty p : properties) {
				if (!p.isDefault() && p.isStorable()) {
					return false;
				}
			}
			return true;
		}

		@Override
		public void loadTaggedContent(final TaggedReader in) throws IOException {

			header.loadTaggedContent(in);
			// The header carries the operator on load, so it is copied into the term's own
			// operator property.
			operator.setValue(header.operator.getValue());
			boolean isTermLoadingBreak = false;
			while (!isTermLoadingBreak && in.next()) {

				if (isTermLoadingBreak) {
					in.tagback();
					break;
				}
				switch (in.getCurrentTag()) {

				case 34:
					final byte[] formats = in.getRaw();
					dataFormat.setValue(LittleEndian.getInt(formats, 0));
					// The tag-34 payload packs little-endian ints, with the data format at offset
					// 0 and the result format at offset 4. A payload shorter than 8 bytes sets the
					// result format equal to the data format, so data format 3 alone gives result
					// format 3.
					resultFormat.setValue(formats.length >= 8 ? LittleEndian.getInt(formats, 4) : dataFormat.getValue());
					break;

				case 75:
					resultFormat.setValue(in.getInt());
					break;

				case 62:
					dataType.setValue(in.getInt());
					break;

				case 71:
					left.loadTaggedContent(in.getSubStreamReader());
					break;

				case 72:
					right.loadTaggedContent(in.getSubStreamReader());
					break;

				case 73:
					condition.setValue(in.getInt());
					break;

				default:
					in.tagback();
					// The foreign tag is pushed back so the filter's loop reads it, and the flag
					// ends this term's loop.
					isTermLoadingBreak = true;// we go too far, continue with non term tags
				}
			}
		}

		@Override
		public void storeTaggedContent(final TaggedWriter out) throws IOException {
			header.storeTaggedContentAs(47, out);
			left.storeTaggedContentAsNonEmptyStream(71, out);
			right.storeTaggedContentAsNonEmptyStream(72, out);
			condition.storeTaggedContentAs(73, out);
			dataType.storeTaggedContentAs(62, out);

			// store data and result formats

			if (dataFormat.getValue() > 0) {
				// A positive data format writes both formats together as one 8-byte tag-34 record,
				// matching the layout the loader reads. Otherwise only the result format is
				// written, under tag 75.
				final byte[] data = new byte[8];
				LittleEndian.setInteger(dataFormat.getValue(), data, 0);
				LittleEndian.setInteger(resultFormat.getValue(), data, 4);
				out.putRaw(34, data);

			} else {
				resultFormat.storeTaggedContentAs(75, out);
			}
		}

		protected final DReportTagTermHeader header = new DReportTagTermHeader(this, "header");

		protected final DPropertyEnum condition = new DPropertyEnum(this, "condition", 32768, REPORT_FILTER_CONDITION);

		protected final DPropertyEnum operator = new DPropertyEnum(this, "operator", 131072, REPORT_FILTER_OPERATOR);

		protected final DPropertyInt dataFormat = new DPropertyInt(this, "dataFormat", 32770);

		protected final DPropertyInt resultFormat = new DPropertyInt(this, "resultFormat", 32770);

		protected final DPropertyEnum dataType = new DPropertyEnum(this, "dataType", 32768, 0, DATA_TYPE_VALUES, DATA_TYPE_NAMES);

		protected final DReportExpression left = new DReportExpression(this, "left");

		protected final DReportExpression right = new DReportExpression(this, "right");
	}
}
