/*
 * Loads and stores the settings of a non-visual component whose type id is 405. Its settings are a
 * description, two node references, a file name, two enumerations and a double, and each has its
 * own tag. loadTaggedContent dispatches each tag it reads to the matching property and hands any
 * other tag to the superclass. storeTaggedContent fills the header and then writes the same seven
 * properties under the same tag constants, so both methods must keep those constants in step.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DReplicaLauncherComponent extends NonVisualComponent  {
	public DReplicaLauncherComponent(int id, int options, String dslLib) {
		super(TID_REPLICA_LAUNCHER_COMPONENT, id, options, dslLib);
	}

	
	public void loadTaggedContent(TaggedReader in) throws IOException {
		int tag;
		// A tag of 0 ends the content. On each pass one tag is read, and the property it selects
		// consumes the value that follows it.
		while ((tag = in.getNextTag()) != 0) {
			switch (tag) {
				case TAG_DESCRIPTION : 
					super.description.loadTaggedContent(in);
					break;
				case TAG_SOURCE:
					source.loadTaggedContent(in);
					break;
				case TAG_CHANEL:
					chanel.loadTaggedContent(in);
					break;
				case TAG_FILE_NAME:
		   			fileName.loadTaggedContent(in);
					break;
				case TAG_CLOSE_MODE:
		   			closeMode.loadTaggedContent(in);
					break;
				case TAG_PEX_IMPORT_TYPE:
		   			pexImportType.loadTaggedContent(in);
					break;
				case TAG_MAX_RANGE:
		   			maxRange.loadTaggedContent(in);
					break;
				default :
					// Tags this class does not handle go to the inherited handler, so settings
					// shared with other components still load.
					super.loadTag(in);
				}	
		}
	}

	
	public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
		getHeader(header);
		super.description.storeTaggedContentAs(TAG_DESCRIPTION, out);
		source.storeTaggedContentAs(TAG_SOURCE, out);
		chanel.storeTaggedContentAs(TAG_CHANEL, out);
		fileName.storeTaggedContentAs(TAG_FILE_NAME, out);
		closeMode.storeTaggedContentAs(TAG_CLOSE_MODE, out);
		pexImportType.storeTaggedContentAs(TAG_PEX_IMPORT_TYPE, out);
		maxRange.storeTaggedContentAs(TAG_MAX_RANGE, out);
	}


	/**
	 * These arrays are the value names for closeMode and pexImportType. Field initializers run in
	 * source order, so the arrays must stay above the properties that use them, or those
	 * properties would receive null.
	 */
	private final String[] closeModeTypes =       new String[] {"default","close","leaveOpened"};
	private final String[] pexImportTypes =       new String[] {"none","refresh","replace"};

	protected final DPropertyNodeRef source = new DPropertyNodeRef(this, "sourceID", 2);
	protected final DPropertyNodeRef chanel = new DPropertyNodeRef(this, "chanelID", 2);
	protected final DPropertyString fileName = new DPropertyString(this, "fileName", 2097154);
	protected final DPropertyEnum closeMode = new DPropertyEnum(this, "closeMode",  32770, closeModeTypes);
	protected final DPropertyEnum pexImportType = new DPropertyEnum(this, "pexImportType",  32770, pexImportTypes);
	protected final DPropertyDouble maxRange = new DPropertyDouble(this, "maxRange", 2);
	private static final int TID_REPLICA_LAUNCHER_COMPONENT = 405;

	private static final int TAG_DESCRIPTION = 1;
	private static final int TAG_SOURCE = 2;
	private static final int TAG_CHANEL = 3;
	private static final int TAG_FILE_NAME = 4;
	private static final int TAG_CLOSE_MODE = 5;
	private static final int TAG_PEX_IMPORT_TYPE = 6;
	private static final int TAG_MAX_RANGE = 7;
}
