/*
 * Base type for the components of a form or report. It holds the id, script name, description and
 * access rights, and keeps any tag it does not recognise as a raw item so that storeTaggedContent
 * writes it back unchanged. Unique-string requests are passed up the owner chain, and a component
 * with no owner refuses them. Loading feeds every tag of the stream through loadTag, which here
 * handles only the description tag.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.common.UniqueStrings;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Represent design time form or report component.
 *
 */
public abstract class DComponent extends DObject implements UniqueStrings
{
	/**
	 * These are positions in the int header read from a component header tag; DComponents reads
	 * index 0 to choose the class and passes the other slots to the constructor.
	 */
	public static final int HEADER_INDEX_typeId = 0;
	public static final int HEADER_INDEX_id = 1;
	public static final int HEADER_INDEX_left = 2;
	public static final int HEADER_INDEX_top = 3;
	public static final int HEADER_INDEX_right = 4;
	public static final int HEADER_INDEX_bottom = 5;
	public static final int HEADER_INDEX_options= 6;
	/**
	 * This shares index 2 with HEADER_INDEX_left, so the two header layouts read that slot
	 * differently.
	 */
	public static final int HEADER_INDEX_REPORT_options = 2;

	public String getPropName()
	{
		return scriptName.value;
	}

	public String getDescription()
	{
		return description.value;
	}

	public void afterLoad()
	{
		// do nothing
	}

	public DComponent getOwner()
	{
		return owner;
	}

	public void setOwner(final DComponent owner)
	{
		this.owner = owner;
	}

	public boolean isControl()
	{
		return isControl;
	}

	public ArrayList<DComponent> getChildren()
	{
		// Returns no children here; DComponents.storeTaggedChildren treats null as nothing to
		// write.
		return null;
	}

	public String addUniqueString(final String uniqueString)
	{
		// Without an owner, the request yields an empty string and canAddUniqueString answers
		// false.
		return owner != null ? owner.addUniqueString(uniqueString) : "";
	}

	public boolean canAddUniqueString(final String uniqueString)
	{
		return owner != null && owner.canAddUniqueString(uniqueString);
	}

	public void setScriptName(final String scriptName)
	{
		this.scriptName.setScriptName(owner, scriptName);
	}

	public DPropertyString getScriptNameProperty()
	{
		return scriptName;
	}

	public DPropertyInt getId()
	{
		return id;
	}

	public void loadTaggedContent(final TaggedReader reader) throws IOException
	{
		while (reader.next())
		{
			loadTag(reader);
		}
	}

	public void storeTaggedContent(final int[] header, final TaggedWriter writer) throws IOException
	{
		// Only the unhandled raw items are written and header is not touched;
		// DComponents.storeTaggedChildren writes the array only after this call returns.
		for (final RawObject unhandledItem : unhandledItems)
		{
			unhandledItem.storeTaggedContent(writer);
		}
	}

	protected void loadTag(final TaggedReader reader) throws IOException
	{
		switch (reader.getCurrentTag())
		{
			case 22:
				description.loadTaggedContent(reader);
				break;

			default:
				addUnhandled().loadTaggedContent(reader);
		}
	}

	protected DComponent(final boolean isControl)
	{
		super(null, null);
		this.isControl = isControl;
	}

	private DComponent owner = null;
	private final boolean isControl;

	protected final DPropertyInt id = new DPropertyInt(this, "id", 32768);
	protected final DAccessRights accessRights = new DAccessRights(this, "accessRights");

	protected final DPropertyString scriptName = new DPropertyString(this, "name", 2097154);
	protected final DPropertyString description = new DPropertyString(this, "description", 2097154);

}
