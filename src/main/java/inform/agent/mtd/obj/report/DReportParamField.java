/*
 * Loads and stores the properties of a report parameter field control through tagged streams.
 * loadTag routes each recognised tag to one property and passes every other tag to DReportControl.
 * storeTaggedContent writes the base content and then each property under a fixed tag in a fixed
 * order. formatOption is built with references to format and dataType, which ties those three
 * properties together.
 */
package inform.agent.mtd.obj.report;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DFormatOptions;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyDatasource;
import inform.agent.mtd.obj.DPropertyDouble;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyString;

import java.io.IOException;

/** Report  parameter field. */
public class DReportParamField extends DReportControl
{
	/** Construct an unintialized control. */
	public DReportParamField()
	{
		this(0, 0);
	}

	/**
		Construct an control with the given identifier.
		@param id control identifier
	*/
	public DReportParamField(int id, int options)
	{
		super(11, id, options);
	}

	protected void loadTag(TaggedReader in) throws IOException
	{
		switch (in.getCurrentTag())
		{
		case 0x0011:
			width.loadTaggedContent(in);
			break;

		case 0x001C:
			fieldId.loadTaggedContent(in);
			break;

		case 0x001D:
			datasourceId.loadTaggedContent(in);
			break;

		case 0x0022:
			format.loadTaggedContent(in);
			break;

		case 0x002E:
			// The expression is read through a sub-stream reader opened on the tag rather than
			// from a flat payload, which matches the stream form used when storing.
			expression.loadTaggedContent(in.getSubStreamReader());
			break;

		case 0x0032:
		// Two tags load blank text; only 0x0089 is used when writing.
		case 0x0089:
			blankText.loadTaggedContent(in);
			break;

		case 0x003A:
			formatOption.loadTaggedContent(in);
			break;

		case 0x003E:
			dataType.loadTaggedContent(in);
			break;

		case 0x0080:
			htmlFormatted.loadTaggedContent(in);
			break;

		case 0x009A:
			accessRights.loadTaggedContent(in);
			break;

		default:
			// Unrecognised tags fall back to DReportControl.
			super.loadTag(in);
			break;
		}
	}

	public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException
	{
		super.storeTaggedContent(header, out);

		accessRights.storeTaggedContentAs(0x009A, out);

		datasourceId.storeTaggedContentAs(0x001D, out);

		fieldId.storeTaggedContentAs(0x001C, out);

		width.storeTaggedContentAs(0x0011, out);

		format.storeTaggedContentAs(0x0022, out);

		formatOption.storeTaggedContentAs(0x003A, out);

		// The expression is stored as a nested stream through storeTaggedContentAsNonEmptyStream,
		// the counterpart to the sub-stream reader in loadTag.
		expression.storeTaggedContentAsNonEmptyStream(0x002E, out);

		blankText.storeTaggedContentAs(0x0089, out);

		dataType.storeTaggedContentAs(0x003E, out);

		htmlFormatted.storeTaggedContentAs(0x0080, out);
	}

	protected final DReportExpression    expression       = new DReportExpression(this, "expression");

	protected final DPropertyDouble      width            = new DPropertyDouble(this, "width", 2);

	protected final DPropertyDatasource  datasourceId     = new DPropertyDatasource(this, "datasourceId", 2);
	protected final DPropertyInt         fieldId          = new DPropertyInt(this, "fieldId", 32770);

	protected final DPropertyString      blankText         = new DPropertyString(this, "blankText", 2097154);
	protected final DPropertyEnum        dataType         = new DPropertyEnum(this, "dataType", 32768, 0, DATA_TYPE_VALUES, DATA_TYPE_NAMES);

	protected final DPropertyEnum        format           = new DPropertyEnum(this, "formatID", 32770, FORMAT_VALUES, FORMAT_NAMES);
	/**
	 * formatOption receives format and dataType, which are declared above it; field initializers
	 * run in textual order, so both are already built when it is constructed.
	 */
	protected final DFormatOptions       formatOption     = new DFormatOptions(this, "formatOption", 2, format, dataType);

	protected final DPropertyBool        htmlFormatted    = new DPropertyBool(this, "htmlFormatted", 32770);

}
