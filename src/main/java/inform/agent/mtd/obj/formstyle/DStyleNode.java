/*
 * Models one node in a tree of form style settings and moves it to and from a tagged stream. A
 * node's stream holds its id (tag 3), its description (tag 4), child nodes as pairs of a tag 1
 * class id and a tag 202 nested stream, and a nested property stream under tag 2. Loading reads a
 * class id, builds the matching subclass in loadSubNode and loads it recursively. Subclasses
 * extend loadPropTag and storeProps to add their own property tags and pass unknown ones up to
 * this class.
 */
package inform.agent.mtd.obj.formstyle;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyDouble;
import inform.agent.mtd.obj.DPropertyString;

import java.io.IOException;

public class DStyleNode extends DObject
{
	public DStyleNode(DProperty object, int classId, int propOptions)
	{
		super(object, styleNameByClassId(classId), propOptions);
		styleClassId = classId;
	}
	
	/**
	 * Gives the property name for a class id; any id not listed, such as 0, yields
	 * "undefinedNode".
	 */
	static public String styleNameByClassId(int classId)
	{
		switch (classId)
		{
			case -1:			return "rootNode";
			case 1024:		return "buttonStyleNode";
			case 1025:		return "checkBoxStyleNode";
			case 1027:	return "radioButtonStyleNode";
			case 1021:			return "labelStyleNode";
			case 1026:			return "panelStyleNode";
			case 1022:			return "editStyleNode";
			case 1028:			return "pagesStyleNode";
			case 1036:			return "tabsStyleNode";
			case 1051:		return "modalWindowStyleNode";
			case 1032:	return "floatingWindowStyleNode";
			case 1052:		return "popupMenuStyle";
			case 1035:			return "treeStyleNode";
			case 1056:	return "treeColumnStyleNode";
			case 1029:			return "gridStyleNode";
			case 3004:	return "gridColumnStyleNode";
			case 3790:		return "calendarStyleNode";
			case 1037:			return "pivotStyleNode";
			case 1033:		return "splitterStyleNode";
			case 1031:			return "navStyleNode";
			case -2:	return "scrollBar";
			default:							return "undefinedNode";
		}
	}
	
	public int getStyleClassId()
	{
		return styleClassId;
	}
	
	public void loadTaggedContent(TaggedReader in) throws IOException 
	{
		byte[] data = null;
		int offset = 0;
		while (in.next())
		{
			switch (in.getCurrentTag())
			{
				// A class id not followed by tag 202 is pushed back with tagback, so the loop
				// reads that tag as a normal entry. For example, tag 1 holding 1033 followed by
				// tag 202 adds a loaded DSplitterStyleNode to nodes.
				case 1: 
					int type = 0;
					type = in.getInt();
					// a class id is followed by the nested node's stream
					if (in.getNextTag() == 202)
					{
						TaggedReader sub_reader = in.getStreamReader(202);
						loadSubNode(type, sub_reader);								
					}
					else
						in.tagback();
					break;
				case 2: 
					// Every tag in the property stream is dispatched through loadPropTag, so a
					// subclass override sees it first.
					TaggedReader sin = in.getStreamReader();					
					while (sin.next())
						loadPropTag(sin);
					break;				
				case 3: 			id.loadTaggedContent(in); break;
				case 4: 	description.loadTaggedContent(in); break;
			}			
		}
	}
		
	public void storeTaggedContent(TaggedWriter out) throws IOException
	{
		id.storeTaggedContentAs(3, out);
		description.storeTaggedContentAs(4, out);
		nodes.storeTaggedContent(out);
		// Properties are buffered so that an empty property stream writes no tag 2 at all.
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter data_out = new TaggedWriter(data);
		storeProps(data_out);
		data_out.flush();
		if (data.size() != 0)
			out.putRaw(2, data);
	}	
	
	private void loadSubNode(int type, TaggedReader sin) throws IOException
	{		
		// Class ids without a case here, including -1 and -2, leave node null, so the nested
		// stream is not loaded and no child is added. Children that are built get option 32.
		DStyleNode node = null;
		switch (type)
		{
		case 1024: node = new DButtonStyleNode(this, type, 32); break;
		case 1025: node = new DCheckBoxStyleNode(this, type, 32); break;
		case 1027: node = new DRadioButtonStyleNode(this, type, 32); break;
			
		case 1021: node = new DLabelStyleNode(this, type, 32); break;
		case 1026: node = new DPanelStyleNode(this, type, 32); break;
		case 1022: node = new DEditStyleNode(this, type, 32); break;
		case 1028: node = new DPagesStyleNode(this, type, 32); break;
		case 1036: node = new DTabsStyleNode(this, type, 32); break;
			
		case 1051: node = new DModalWindowStyleNode(this, type, 32); break;
		case 1032: node = new DFloatingWindowStyleNode(this, type, 32); break;
		case 1052: node = new DPopupMenuStyle(this, type, 32); break;
		case 1035: node = new DTreeStyleNode(this, type, 32); break;
		case 1056: node = new DTreeColumnStyleNode(this, type, 32); break;
		case 1029: node = new DGridStyleNode(this, type, 32); break;
		case 3004: node = new DGridColumnStyleNode(this, type, 32); break;
		case 3790: node = new DCalendarStyleNode(this, type, 32); break;
		case 1037: node = new DPivotStyleNode(this, type, 32); break;
		case 1033: node = new DSplitterStyleNode(this, type, 32); break;
		case 1031: node = new DNavStyleNode(this, type, 32); break;
		}
		if (node != null)
		{
			node.loadTaggedContent(sin);		
			nodes.add(node);
		}
	}
	
	protected void loadPropTag(TaggedReader sin)  throws IOException 
	{
		switch (sin.getCurrentTag())
		{
			// Tag 1 reads the font in the base DFont format and tag 130 in the nested style-font
			// format; storing writes only tag 130.
			case 1: 			styleFont.loadTaggedContent(sin); break;
			case 2: 		useParentFont.loadTaggedContent(sin); break;
			case 3: 			isDefault.loadTaggedContent(sin); break;
			case 130:		styleFont.loadStyleFont(sin); break;				
		}
	}
	
	protected void storeProps(TaggedWriter out) throws IOException 
	{
		isDefault.storeTaggedContentAs(3, out);
		useParentFont.storeTaggedContentAs(2, out);		
		// The font is written only when the node does not use its parent's font, so a node that
		// inherits the parent font stores no font data.
		if (!useParentFont.getValue())
			styleFont.storeStyleFontAs(130, out);		
	}

	/**
	 * Set once by the constructor and written out as the child's class id by DStyleList.
	 */
	protected int styleClassId = 0;
	final protected DStyleList nodes = new DStyleList(this, "nodes");
	final protected DPropertyDouble id = new DPropertyDouble(this, "id", 512);
	final protected DPropertyBool isDefault = new DPropertyBool(this, "isDefault", 32770, false);
	final protected DPropertyBool useParentFont = new DPropertyBool(this, "useParentFont", 32770, false);	
	final protected DStyleFont styleFont = new DStyleFont(this, "styleFont");
	final protected DPropertyString description = new DPropertyString(this, "description", 524288);	
}
