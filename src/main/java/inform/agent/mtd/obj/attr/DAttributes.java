/*
 * Holds a node's attribute set, reads and writes it in a tagged binary format, and prints it as a
 * script region `const attributes = {...}`. `loadTaggedContent` walks the tags and hands each to
 * `loadTag`, which subclasses override, falling back to this one for tags they don't handle.
 * Properties owned by `commentItems` are read and printed, but only as a commented-out block after
 * the main properties, and they have no tag of their own here.
 */
package inform.agent.mtd.obj.attr;

import inform.adt.DateTime;
import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DColors;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyDateTime;
import inform.agent.mtd.obj.DPropertyDouble;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyEnumSet;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyMetadataNode;
import inform.agent.mtd.obj.DPropertyString;
import inform.agent.mtd.request.NodeStatus;

import java.io.IOException;

public class DAttributes extends DObject
{
public DAttributes()
{
	super(null, null);
}

protected void loadTag(TaggedReader in) throws IOException
{
	switch(in.getCurrentTag())
	{
	case 10: //стиль заголовка и изображение
		if(in.getCurrentTagSize() != 0) 
		{
			// Tag 10 holds two little-endian ints. The first packs the caption style in bits
			// 24-27, a colour-present flag in bit 28 and the colour in the low 24 bits. The second
			// is the image id. A payload of any other length is ignored and leaves the defaults in
			// place.
			int[] values = LittleEndian.toIntArray(in.getRaw());
			if(values.length == 2)
			{
				int style = values[0];
				// Example: style 0x13FF0000 gives (0x03000000 >> 24) & 0xF = 3, and since bit 28
				// is set the colour becomes 0xFF0000.
				captionStyle.value = (style & 0xF000000) >> 24 & 0xF;
				if((style & 0x10000000) != 0) captionColor.setValue(style & 0xFFFFFF); 
				imageId.setValue(values[1]);
			}
		}
		break;	
	
	case 13:
		// The stored value is offset by 2, so raw 7 loads as 5 ("edit"). `storeTaggedContent` adds
		// the 2 back.
		action.setValue(in.getInt() - 2);
		break;
	
	case 33:
		enableEventAuditing.loadTaggedContent(in);
		break;
		
	}
}

public void loadTaggedContent(TaggedReader in) throws IOException
{
	while(in.next())
	    loadTag(in);
}

public void storeTaggedContent(TaggedWriter out) throws IOException
{
	// With all three values at their defaults, an empty tag 10 is still written. On load it is
	// skipped by the size check, which keeps the defaults.
	if(imageId.isDefault() && captionStyle.isDefault() && captionColor.isDefault())
		out.putEmpty(10);
	else
	{
		// Mirrors the load layout. Style 3 with the non-default colour 0xFF0000 packs to
		// 0x03000000 | 0xFF0000 | 0x10000000 = 0x13FF0000. The colour flag is set only when the
		// colour is non-default, so a default colour is not restored on load.
		int[] data = new int[] { (captionStyle.getValue() << 24 & (~0xFFFFFF)) | (captionColor.getValue() & 0xFFFFFF) | (captionColor.isDefault() ? 0 : 0x10000000), imageId.getValue() };
		out.putRaw(10, LittleEndian.intArrayToBinary(data, data.length));
	}

	if(!action.isDefault()) out.putInt32(13, action.getValue() + 2);
	enableEventAuditing.storeTaggedContentAs(33, out);
}

public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma)
{
	// The comment-only properties are rendered into a separate buffer first, so they can be turned
	// into comment lines before being appended.
	StringBuilder info = new StringBuilder(); //после всех свойств
	info.append("\n");
	commentItems.storeTextContent(0, info, level, false); //все закоментировано
	
	// After each newline, "//" is inserted and the index jumps past it. The opening brace becomes
	// a heading with the current time, and the closing brace becomes a space, so the block reads
	// as plain comments.
	for(int index = 0; index < info.length(); index++) //добавляем // перед каждой линией
		switch(info.charAt(index))
		{
		case '\n':
			info.insert(index + 1, "//");
			index += 2;
			continue;
			
		case '{':
			info.replace(index, index + 1, "Other attributes as of " + DateTime.toString(System.currentTimeMillis()));
			continue;
			
		case '}':
			info.replace(index, index + 1, " ");
			continue;
		}
		
	// The caller's options are overridden, so this region is always formatted with option 0.
	textOptions = 0;
	addNewLineIfNeed(textOptions, out).append("//#region ").append("NODE ATTRIBUTES").append("\n");
	out.append("const ").append("attributes").append(" = ").append("\n").append('{'); 
	storeTextContentProperties(textOptions, out, level + 1);
	out.append(info);
	addNewLineIfNeed(textOptions, out).append("};").append("\n");
	addNewLineIfNeed(textOptions, out).append("//#endregion ").append("NODE ATTRIBUTES").append("\n");
	
	return 100;
}

/**
 * Writes a short attributes region on a single line that holds only `id` and `orderNo`.
 */
public void storeSharedAttributes(StringBuilder out)
{
	addNewLineIfNeed(0, out).append("//#region ").append("NODE ATTRIBUTES").append("\n");
	out.append("const ").append("attributes").append(" = ").append('{'); 
	id.storeTextContent(1, out, 0, true);
	orderNo.storeTextContent(1, out, 0, false);
	out.append("};");
	addNewLineIfNeed(0, out).append("//#endregion ").append("NODE ATTRIBUTES").append("\n");
}
///////////////////////////////////////////////////////////////////////////////////////////////

public final DPropertyDouble id = 
	new DPropertyDouble(this, "id", Integer.MIN_VALUE);

public final DPropertyString scriptName =
	new DPropertyString(this, "scriptName", 2097154);

public final DPropertyString description =
	new DPropertyString(this, "description", 2097154);
	
public final DPropertyInt orderNo = new DPropertyInt(this, "orderNo", -2147450880);

public final DPropertyEnum status =	
	new DPropertyEnum(this, 
			"status", 32770,
			NODE_STATUS_VALUES[0],
			NODE_STATUS_VALUES,
			NODE_STATUS_NAMES
			);


	
/**
 * Pairs with the names by index. The first entry, -1 with an empty name, is the status default.
 * The other entries are `NodeStatus` ordinals.
 */
public static final int[] NODE_STATUS_VALUES = { -1, NodeStatus.MODIFIED.ordinal(), NodeStatus.COPIED.ordinal(), NodeStatus.CREATING.ordinal() };
public static final String[] NODE_STATUS_NAMES = { "", "MODIFIED", "COPIED", "CREATING" };

public final DPropertyInt imageId = 
	new DPropertyInt(this, 
			"imageId", 32770
			);	

public final DPropertyEnumSet captionStyle =	
	new DPropertyEnumSet(this, 
			"captionStyle", 131074,
			0,
			FONT_STYLE_NAMES
			);

public final DPropertyEnum captionColor =	
	new DPropertyEnum(this, 
			"color", 49154,
			0,
			DColors.VALUES,
			DColors.NAMES
			);

public final DPropertyEnum action =	
	new DPropertyEnum(this, 
			"action", 32770,
			NODE_ACTION_VALUES,
			NODE_ACTION_NAMES
			);	

/**
 * Pairs with the names by index. Because of the load offset, a raw tag 13 value of 1 maps to -1,
 * "none".
 */
public static final int[] NODE_ACTION_VALUES = { 0, -1, 1, 3, 5, 119 };
public static final String[] NODE_ACTION_NAMES = { "default", "none", "open", "view", "edit", "run" };


public final DPropertyBool enableEventAuditing = 
	new DPropertyBool(this, "enableEventAuditing", 512, false
			);
	
	
/**
 * Properties built with this object as owner belong to it rather than to the attributes, which is
 * why they appear only in the commented block.
 */
public final DObject commentItems = new DObject(null, null, 4);

public final DPropertyEnum type = 
	new DPropertyEnum(commentItems,
			"type", 32768,
			0,
			NODE_TYPE_VALUES,
			NODE_TYPE_NAMES,
			NODE_TYPE_TITLES
			);

public final DPropertyString caption =
	new DPropertyString(commentItems,
				"caption", 2097152
				);

public final DPropertyMetadataNode parentId = 
	new DPropertyMetadataNode(commentItems, 
			"parentId", 2
			);
	
public final DPropertyMetadataNode ownerId = 
	new DPropertyMetadataNode(commentItems, 
			"ownerId", 2
			);


public final DPropertyDateTime creationTime = 
	new DPropertyDateTime(commentItems,
				"creationTime", 2
				);

public final DPropertyDateTime modificationAttributeTime = 
	new DPropertyDateTime(commentItems,
				"modificationAttributeTime", 2
				);	

public final DPropertyMetadataNode contentUserId = 
	new DPropertyMetadataNode(commentItems, 
			"contentUserId", 2
			);

public final DPropertyDouble applicationId = 
	new DPropertyDouble(commentItems, "applicationId", 2);

public final DPropertyDouble sessionId = 
	new DPropertyDouble(commentItems, "sessionId", 2);
	
public final DPropertyDouble replicaId = 
	new DPropertyDouble(commentItems, "replicaId", 2);
	
/**
 * Declared as `DPropertyDouble` but built as `DPropertyMetadataNode`, which the compiler allows
 * only because the latter is a subtype.
 */
public final DPropertyDouble replicaNodeId = 
	new DPropertyMetadataNode(commentItems, "replicaNodeId", 2);

}
