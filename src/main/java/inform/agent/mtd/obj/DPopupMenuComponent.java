/*
 * Holds a popup menu as a non-visual component. Its item list comes from a nested stream under tag
 * 40, and its flags, handler and numeration enum come from tags 41 to 49. Unknown tags go to the
 * base class. On store, the item list is written only when it is not empty, followed by the
 * description under tag 22 and the other settings. The loader matches tags in any order, so the
 * write order need not follow the tag numbers.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DPopupMenuComponent extends NonVisualComponent
{
	public DPopupMenuComponent(int id,int options,String dslLib)
	{
		super(5,id,options,dslLib);
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException
	{
		for (int tag;(tag = in.getNextTag()) != 0;)
		{
			switch (tag)
			{
				// The item list has its own nested tagged stream and is read through a sub-stream
				// reader, not the main reader.
				case 40: items.loadTaggedContent(in.getSubStreamReader()); break;
				case 41: unchange.loadTaggedContent(in); break;
				case 42: onPopup.loadTaggedContent(in); break;
				case 43: invisible.loadTaggedContent(in); break;
				case 44: disabled.loadTaggedContent(in); break;
				case 46: checkedSubmenuItems.loadTaggedContent(in); break;
				case 47: selectFirstItem.loadTaggedContent(in); break;
				case 48:
				{
					// A tag 48 with no payload counts as numeration value 1. A tag 48 with a
					// payload is read normally.
					if (in.getCurrentTagSize() == 0)
					{
						numerateItems.setValue(1);
					}
					else
					{
						numerateItems.loadTaggedContent(in);
					}
					break;
				}
				case 49: largeItems.loadTaggedContent(in); break;
				default: super.loadTag(in); break;
			}
		}
	}

	@Override
	public void storeTaggedContent(int[] header,TaggedWriter out) throws IOException
	{
		getHeader(header);
		// An empty list writes no tag 40 at all.
		if (!items.isEmpty())
		{
			items.storeTaggedContentAsNonEmptyStream(40, out);
		}
		unchange.storeTaggedContentAs(41, out);
		description.storeTaggedContentAs(22, out);
		invisible.storeTaggedContentAs(43, out);
		disabled.storeTaggedContentAs(44, out);
		onPopup.storeTaggedContentAs(42, out);
		selectFirstItem.storeTaggedContentAs(47, out);
		checkedSubmenuItems.storeTaggedContentAs(46, out);
		numerateItems.storeTaggedContentAs(48, out);
		largeItems.storeTaggedContentAs(49, out);
	}

	protected final  DPopupMenuItems    items = new DPopupMenuItems(this,"items");
	protected final DPropertyBool        unchange = new DPropertyBool(this,"unchange",32770);
	protected final DPropertyString     onPopup  =  new DPropertyString(this,"onPopup",2097154);
	protected final DPropertyBool        invisible = new DPropertyBool(this,"invisible",32770);
	protected final DPropertyBool        disabled = new DPropertyBool(this,"disabled",32770);
	protected final DPropertyBool        checkedSubmenuItems = new DPropertyBool(this,"checkedSubmenuItems",32770);
	protected final DPropertyBool        selectFirstItem = new DPropertyBool(this,"selectFirstItem",32770);
	/**
	 * The names for this enum come from POPUP_NUMERATION_TYPE.
	 */
	protected final DPropertyEnum numerateItems   = new DPropertyEnum(this,"numerateItems",32770,POPUP_NUMERATION_TYPE);
	protected final DPropertyBool        largeItems = new DPropertyBool(this,"largeItems",32770);
}
