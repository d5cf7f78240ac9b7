/*
 * Loads and stores a report launcher component whose type id is 201. It has many settings, and two
 * of them carry a nested block of tagged data: a custom action and save settings. The load loop
 * does not care about order, because it dispatches on each tag. Each nested block is read straight
 * after the tag it belongs to. storeTaggedContent writes the settings in its own fixed order. It
 * encodes each nested block into a separate buffer through a second writer, then copies that
 * buffer into the output as one raw entry, and it does this only when the owning value calls for
 * the block.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DReportLauncherComponent extends NonVisualComponent {

	public DReportLauncherComponent(int id, int options, String dslLib) {
		super(TID_REPORTLAUNCHER_COMPONENT, id, options, dslLib);
	}

	public void loadTaggedContent(TaggedReader stream) throws IOException {		
		int tag;
		while ((tag = stream.getNextTag()) != 0) {
			switch (tag) {
			case TAG_REPEX_REPORT_ID:
				reportID.loadTaggedContent(stream);
				break;
			case TAG_REPEX_REPORT_OBSOLATE_ID:
				reportObsolateID.loadTaggedContent(stream);
				break;
			// Under this tag the action value is followed by its custom action data, which is read
			// through a sub stream reader. On store, that data is written as a raw
			// TAG_FIELD_ACTIONS block only when the action is non-zero.
			case TAG_REPORT_ACTION:
				action.loadTaggedContent(stream);
				customAction.loadTaggedContent(stream.getSubStreamReader());
				break;
			case TAG_OUTPUT_TYPE:
				outputType.loadTaggedContent(stream);
				break;
			case TAG_COPY_FILENAME:
				copyFileName.loadTaggedContent(stream);
				break;
			case TAG_DOC_NAME:
				docName.loadTaggedContent(stream);
				break;
			case TAG_DONTASK_PARAMS:
				dontAskParams.loadTaggedContent(stream);
				break;
			case TAG_CONFIG_STORAGE:
				configStorage.loadTaggedContent(stream);
				break;
			case TAG_CUSTOMIZE_CONFIG:
				customizeConfig.loadTaggedContent(stream.getSubStreamReader());
				break;
			case TAG_ROOT_NODE_ID:
				rootNodeID.loadTaggedContent(stream);
				break;
			case TAG_DATASOURCE_ID:
				datasourceID.loadTaggedContent(stream);
				break;
			case TAG_FIELD_ID:
				fieldID.loadTaggedContent(stream);
				break;
			case TAG_CAPTION_FIELD_ID:
				captionFieldID.loadTaggedContent(stream);
				break;
			case TAG_TARGET_CTRL_ID:
				targetCtrlID.loadTaggedContent(stream);
				break;
			case TAG_LAUNCH_BINDINGS:
				dmBindings.loadTaggedContent(stream.getSubStreamReader());
				break;
				
			case TAG_PRINT_DOCUMENT:
				printDocument.loadTaggedContent(stream);
				break;
			case TAG_NOTSTORE_PARAMS:
				notStoreParams.loadTaggedContent(stream);				
				break;
			case TAG_SHOW_MODE:
				showMode.loadTaggedContent(stream);				
				break;
			case TAG_STORE_MODE:
				storeMode.loadTaggedContent(stream);
				if (storeMode.value == 2) { // - dynamic template mode
					// The next tag is only peeked here: tagback steps back so the tag is not
					// consumed. The save settings block is read only when that tag is
					// TAG_FIELD_ACTIONS.
					int nextTag = stream.getNextTag();
					stream.tagback();
					if (nextTag == TAG_FIELD_ACTIONS) {
						saveSettings.loadTaggedContent(stream.getSubStreamReader());
					}
				}
			break;
			case 47: // ignored
			// These two tags load nothing and are not passed on to super.loadTag.
			case 48: break;
			default :
				super.loadTag(stream);
			}
		}
	}

	
	/**
	 * The write order here differs from the case order of the load switch. That is harmless,
	 * because loading picks each property by its tag.
	 */
	public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
		getHeader(header);
		reportID.storeTaggedContentAs(TAG_REPEX_REPORT_ID,out);
		reportObsolateID.storeTaggedContentAs(TAG_REPEX_REPORT_OBSOLATE_ID,out);
		outputType.storeTaggedContentAs(TAG_OUTPUT_TYPE, out);
		showMode.storeTaggedContentAs(TAG_SHOW_MODE,out);
		description.storeTaggedContentAs(TAG_DESCRIPTION, out);

		action.storeTaggedContentAs(TAG_REPORT_ACTION, out);
		// The custom action is encoded into its own buffer, and the sub-writer is flushed before
		// putRaw, so the whole block reaches out as one entry. When the action is 0, neither the
		// block nor its tag is written.
		if (action.value != 0) { // not zero action (default)
			ByteArrayOutputStream subData = new ByteArrayOutputStream();
			TaggedWriter subOut = new TaggedWriter(subData);
			customAction.storeTaggedContent(subOut);
			subOut.flush();
			out.putRaw(TAG_FIELD_ACTIONS, subData);
		}
		configStorage.storeTaggedContentAs(TAG_CONFIG_STORAGE, out);
		storeMode.storeTaggedContentAs(TAG_STORE_MODE,out);
		// The save settings are written the same way under the same TAG_FIELD_ACTIONS tag. On load
		// the two blocks are told apart only by the tag just before them, TAG_REPORT_ACTION or
		// TAG_STORE_MODE.
		if (storeMode.value == 2) { // - dynamic template mode
			ByteArrayOutputStream subData = new ByteArrayOutputStream();
			TaggedWriter subOut = new TaggedWriter(subData);
			saveSettings.storeTaggedContent(subOut);			
			subOut.flush();
			out.putRaw(TAG_FIELD_ACTIONS, subData);
		}
		copyFileName.storeTaggedContentAs(TAG_COPY_FILENAME, out);
		notStoreParams.storeTaggedContentAs(TAG_NOTSTORE_PARAMS, out);
		docName.storeTaggedContentAs(TAG_DOC_NAME, out);
		dontAskParams.storeTaggedContentAs(TAG_DONTASK_PARAMS, out);
		printDocument.storeTaggedContentAs(TAG_PRINT_DOCUMENT, out);
		datasourceID.storeTaggedContentAs(TAG_DATASOURCE_ID, out);
		fieldID.storeTaggedContentAs(TAG_FIELD_ID, out);
		captionFieldID.storeTaggedContentAs(TAG_CAPTION_FIELD_ID, out);
		rootNodeID.storeTaggedContentAs(TAG_ROOT_NODE_ID, out);
		targetCtrlID.storeTaggedContentAs(TAG_TARGET_CTRL_ID, out);
		// Both bindings and customize config are written through
		// storeTaggedContentAsNonEmptyStream, and on load both are read back through a sub stream
		// reader.
		dmBindings.storeTaggedContentAsNonEmptyStream(TAG_LAUNCH_BINDINGS, out);
		customizeConfig.storeTaggedContentAsNonEmptyStream(TAG_CUSTOMIZE_CONFIG, out);
	}

	/**
	 * These stored numbers are passed to the outputType property together with outputTypes. Both
	 * arrays hold nine entries, so an entry added to one must be matched in the other at the same
	 * position.
	 */
	private final int[] numberTypes =      new int[]    {3,6,7,8,9,10,11,12,13};

	/**
	 * All of these name arrays must be declared above the enum properties that take them, because
	 * field initializers run in source order.
	 */
	private final String[] outputTypes =      new String[] {"Html","PDF","PhxDoc","Text","WordDocx","XLSX","ODT","ODS","ServerPDF"};
	private final String[] printDocumentTypes =      new String[] {"default","print","open"};
	private final String[] configStorageTypes =      new String[] {"configUnused","configUser","configGlobal"};
	private final String[] showModeTypes =      new String[] {"default","hide","show"};
	private final String[] storeModeTypes =      new String[] {"default","lose","store"};

	protected final DPropertyEnum outputType = new DPropertyEnum(this, "outputType",  131074, numberTypes, outputTypes);
	protected final DPropertyInt action = new DPropertyInt(this, "action",  32770);
	protected final DFieldAction customAction = new DFieldAction(this, "customAction");
	protected final DPropertyString docName = new DPropertyString(this, "docName",  2097154);
	protected final DPropertyString copyFileName = new DPropertyString(this, "copyFileName",  2097154);
	protected final DPropertyBool dontAskParams = new DPropertyBool(this, "dontAskParams",  32770, false);
	protected final DPropertyEnum configStorage = new DPropertyEnum(this, "configStorage",  32770, configStorageTypes);
	protected final DPropertyEnum showMode = new DPropertyEnum(this, "showMode",  32770, showModeTypes);
	protected final DPropertyEnum storeMode = new DPropertyEnum(this, "storeMode",  32770, storeModeTypes);
	protected final DPropertyBool notStoreParams = new DPropertyBool(this, "notStoreParams",  32770);
	protected final DPropertyEnum printDocument = new DPropertyEnum(this, "printDocument",  32770, printDocumentTypes);
	protected final DPropertyNodeRef  reportID = new DPropertyNodeRef(this, "reportID", 2);
	protected final DPropertyNodeRef reportObsolateID = new DPropertyNodeRef(this, "reportObsolateID", 2);
	
	protected final DPropertyDouble  rootNodeID = new DPropertyDouble(this, "rootNodeID", 2);
	protected final DPropertyInt  datasourceID = new DPropertyInt(this, "datasourceID", 32770);
	protected final DPropertyInt  fieldID = new DPropertyInt(this, "fieldID", 32770);
	protected final DPropertyInt captionFieldID = new DPropertyInt(this, "captionFieldID", 32770);
	protected final DPropertyInt targetCtrlID = new DPropertyInt(this, "targetCtrlID", 32770);
		
	
	protected final DFieldSaveSettings saveSettings = new DFieldSaveSettings(this,"saveSettings");
	protected final DLaunchBindings dmBindings = new DLaunchBindings(this,"dmBindings");
	protected final DCustomizeConfig customizeConfig = new DCustomizeConfig(this,"customizeConfig");

	private static final int TID_REPORTLAUNCHER_COMPONENT = 201;  
	/**
	 * The load switch has no case for this tag, so on read tag 22 goes to super.loadTag.
	 */
	private static final int TAG_DESCRIPTION = 22;
	private static final int TAG_REPEX_REPORT_ID = 44;
	private static final int TAG_REPEX_REPORT_OBSOLATE_ID = 40;
	private static final int TAG_REPORT_ACTION = 41;
	/**
	 * This tag marks both raw sub-blocks. It has no case of its own in the load switch, because
	 * each block is read as part of the tag before it.
	 */
	private static final int TAG_FIELD_ACTIONS = 202;
	private static final int TAG_OUTPUT_TYPE = 43;
	private static final int TAG_ROOT_NODE_ID = 60;
	private static final int TAG_DATASOURCE_ID = 57;
	private static final int TAG_FIELD_ID = 58;
	private static final int TAG_DOC_NAME = 53;
	private static final int TAG_COPY_FILENAME = 52;
	private static final int TAG_CAPTION_FIELD_ID = 59;
	private static final int TAG_TARGET_CTRL_ID = 61;
	private static final int TAG_DONTASK_PARAMS = 54;
	private static final int TAG_CONFIG_STORAGE = 46;
	private static final int TAG_SHOW_MODE = 49;
	private static final int TAG_STORE_MODE = 50;
	private static final int TAG_NOTSTORE_PARAMS = 51;
	private static final int TAG_PRINT_DOCUMENT = 56;
	private static final int TAG_LAUNCH_BINDINGS = 42;
	private static final int TAG_CUSTOMIZE_CONFIG = 45;
	
}
