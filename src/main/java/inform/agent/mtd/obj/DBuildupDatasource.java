/*
 * Extends the base datasource with a buildup node reference, a silentLog flag and buildup
 * parameters, which it reads from tags 34, 35 and 49; every other tag goes to the base class. When
 * storing, storeExtra always writes the buildup, while internalStoreTaggedContent writes the
 * buildup and its parameters only when the buildup value is non-zero.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DBuildupDatasource extends DDatasource
{
	public DBuildupDatasource(final DProperty owner, final DDatamodelNode node, final String dslLib)
	{
		super(owner, 5, node, dslLib);

		this.dsl = dslLib + ".buildupDatasource";
		nodeType.setScriptable(false);
	}

	protected void loadTag(final TaggedReader reader) throws IOException
	{
		switch (reader.getCurrentTag())
		{
			case 34:
				// Tag 34 is a nested stream, so it is read through a sub-stream reader.
				buildupParameters.loadTaggedContent(reader.getSubStreamReader());
				break;

			case 35:
				buildup.loadTaggedContent(reader);
				break;

			case 49:
				silentLog.loadTaggedContent(reader);
				break;

			default:
				super.loadTag(reader);
				break;
		}
	}

	protected void loadExtraTag(final TaggedReader reader) throws IOException
	{
		switch (reader.getCurrentTag())
		{
			case 35:
				buildup.loadTaggedContent(reader);
				break;

			case 49:
				silentLog.loadTaggedContent(reader);
				break;

			default:
				super.loadExtraTag(reader);
				break;
		}
	}

	protected void internalStoreTaggedContent(final TaggedWriter writer) throws IOException
	{
		super.internalStoreTaggedContent(writer);

		silentLog.storeTaggedContentAs(49, writer);
		if (buildup.value != 0.0)
		{
			writer.putEmpty(35);
            // The buildup is written as an empty tag 35 followed by its value under tag 151; when
            // loading, tag 35 hands the reader to buildup.
            buildup.storeTaggedContentAs(151, writer);
			if (!buildupParameters.properties.isEmpty())
			{
				buildupParameters.storeTaggedContentAsNonEmptyStream(34, writer);
			}
		}
	}

	protected void storeExtra(final TaggedWriter writer) throws IOException
	{
		super.storeExtra(writer);

		silentLog.storeTaggedContentAs(49, writer);
		writer.putEmpty(35);
        buildup.storeTaggedContentAs(151, writer);
	}

	protected DPropertyNodeRef buildup = new DPropertyNodeRef(this, "buildup", 2);
	/**
	 * This is the same object as the inherited parameters map, so entries loaded from tag 34 are
	 * the base class's parameters.
	 */
	protected final DParametersMap buildupParameters = this.parameters;
	protected DPropertyBool silentLog = new DPropertyBool(this, "silentLog", 4098);

}
