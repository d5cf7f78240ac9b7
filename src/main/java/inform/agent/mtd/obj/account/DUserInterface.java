/*
 * Interface permissions of a role, kept as pairs of a value flag and an inherited flag, plus a
 * list of node types that may be created. The constructor binds each value flag to its inherited
 * flag through setStorableBy. storeTaggedContent writes every pair as the inherited flag and then
 * the value, and it writes node-creation rights only when they are not inherited. setAllInherited
 * switches all inherited flags at once. loadNodeTypes fills the node type list from a packed byte
 * array, and storeTaggedContent later writes that list back as an int array.
 */
package inform.agent.mtd.obj.account;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyValues;

import java.io.IOException;

public class DUserInterface extends DObject {
	public DUserInterface(DProperty parent, String label) {
		super(parent, label);
		// Each value flag is tied to its own inherited flag with false, ten pairs in all,
		// including canCreateAnyNodes.
		savePerRecord.setStorableBy(inheritedSavePerRecord, false);
		canSetupUser.setStorableBy(inheritedCanSetupUser, false);
		canWritePublicFilters.setStorableBy(inheritedCanWritePublicFilters, false);
		simplePopup.setStorableBy(inheritedSimplePopup, false);
		canWritePex.setStorableBy(inheritedCanWritePex, false);
		canUploadPex.setStorableBy(inheritedCanUploadPex, false);
		canViewDataHistory.setStorableBy(inheritedCanViewDataHistory, false);
		canViewMetadataHistory.setStorableBy(inheritedCanViewMetadataHistory, false);
		editNode.setStorableBy(inheritedEditNode, false);
		canCreateAnyNodes.setStorableBy(inheritedCanCreateAnyNodes, false);
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException {
		// Apart from node creation, each pair uses two adjacent tags with the inherited flag on
		// the higher one, for example 15 for inheritedSavePerRecord and 14 for savePerRecord.
		inheritedSavePerRecord		.storeTaggedContentAs(15, out);
		savePerRecord				.storeTaggedContentAs(14, out);
		inheritedCanSetupUser		.storeTaggedContentAs(17, out);
		canSetupUser				.storeTaggedContentAs(16, out);
		inheritedCanCreateAnyNodes	.storeTaggedContentAs(20, out);
		// Node-creation rights are written only when they are not inherited. A true
		// canCreateAnyNodes goes out under tag 18, otherwise the node type list goes out under tag
		// 19, so just one of the two appears.
		if(!inheritedCanCreateAnyNodes.getValue())
		{
			if(canCreateAnyNodes.getValue()) {
				canCreateAnyNodes.storeTaggedContentAs(18, out);
			} else {
				// only the listed node types may be created
				int ind = 0;
				// Each stored value is converted with ValueCaster.toInt. If nodeTypes holds 3 and
				// 7 this writes {3, 7}, and an empty list writes an empty array under tag 19.
				int[] types = new int[nodeTypes.value.size()];
				for(Object nodeType : nodeTypes.value)
					types[ind++] = ValueCaster.toInt(nodeType);
				out.putIntArray(19,types);
			}			
		}
		// The remaining pairs follow in a fixed order: popup, public filters, Pex writing, Pex
		// upload, data history, metadata history and node editing.
		inheritedSimplePopup		.storeTaggedContentAs(22, out);
		simplePopup					.storeTaggedContentAs(21, out);
		inheritedCanWritePublicFilters
									.storeTaggedContentAs(24, out);
		canWritePublicFilters		.storeTaggedContentAs(23, out);
		inheritedCanWritePex		.storeTaggedContentAs(32, out);
		canWritePex					.storeTaggedContentAs(31, out);
		inheritedCanUploadPex		.storeTaggedContentAs(34, out);
		canUploadPex				.storeTaggedContentAs(33, out);
		inheritedCanViewDataHistory	.storeTaggedContentAs(28, out);
		canViewDataHistory			.storeTaggedContentAs(27, out);
		inheritedCanViewMetadataHistory
									.storeTaggedContentAs(30, out);
		canViewMetadataHistory		.storeTaggedContentAs(29, out);
		inheritedEditNode			.storeTaggedContentAs(37, out);
		editNode					.storeTaggedContentAs(36, out);
	}

	/**
	 * Sets every inherited flag to value. Whatever value is, every value flag is reset to the same
	 * default as its field initializer, and nodeTypes is left unchanged.
	 */
	public void setAllInherited(boolean value) {
		inheritedSavePerRecord				.setValue(value);
		inheritedCanSetupUser				.setValue(value);
		inheritedCanWritePublicFilters		.setValue(value);
		inheritedSimplePopup				.setValue(value);
		inheritedCanCreateAnyNodes			.setValue(value);
		inheritedCanWritePex				.setValue(value);
		inheritedCanUploadPex				.setValue(value);
		inheritedCanViewDataHistory			.setValue(value);
		inheritedCanViewMetadataHistory		.setValue(value);
		inheritedEditNode					.setValue(value);
		savePerRecord						.setValue(false);
		canSetupUser						.setValue(true);
		simplePopup							.setValue(false);
		canWritePublicFilters				.setValue(false);
		canCreateAnyNodes					.setValue(true);
		canWritePex							.setValue(false);
		canUploadPex						.setValue(false);
		canViewDataHistory					.setValue(false);
		canViewMetadataHistory				.setValue(false);
		editNode							.setValue(true);
	}

	/**
	 * Decodes content with LittleEndian.toIntArray and adds each int to nodeTypes without clearing
	 * the entries already there.
	 */
	public void loadNodeTypes(byte[] content)
	{
		int[] types = LittleEndian.toIntArray(content);
		for(int type : types)
			nodeTypes.value.add(type);
	}
	
	protected final DPropertyBool 	inheritedSavePerRecord				= new DPropertyBool	 (this, "inheritedSavePerRecord"				, 0, true);
	protected final DPropertyBool 	savePerRecord						= new DPropertyBool	 (this, "savePerRecord"							, 0, false);
	protected final DPropertyBool 	inheritedCanSetupUser				= new DPropertyBool	 (this, "inheritedCanSetupUser"					, 0, true);
	protected final DPropertyBool 	canSetupUser						= new DPropertyBool	 (this, "canSetupUser"							, 0, true);
	protected final DPropertyBool 	inheritedCanWritePublicFilters 		= new DPropertyBool	 (this, "inheritedCanWritePublicFilters"		, 0, true);
	protected final DPropertyBool 	canWritePublicFilters 				= new DPropertyBool	 (this, "canWritePublicFilters"					, 0, false);
	protected final DPropertyBool 	inheritedSimplePopup 				= new DPropertyBool	 (this, "inheritedSimplePopup"					, 0, true);
	protected final DPropertyBool 	simplePopup			 				= new DPropertyBool	 (this, "simplePopup"							, 0, false);
	protected final DPropertyBool 	inheritedCanWritePex				= new DPropertyBool	 (this, "inheritedCanWritePex"					, 0, true);
	protected final DPropertyBool 	canWritePex							= new DPropertyBool	 (this, "canWritePex"							, 0, false);
	protected final DPropertyBool 	inheritedCanUploadPex	 			= new DPropertyBool	 (this, "inheritedCanUploadPex"					, 0, true);
	protected final DPropertyBool 	canUploadPex 						= new DPropertyBool	 (this, "canUploadPex"							, 0, false);
	protected final DPropertyBool 	inheritedCanViewDataHistory			= new DPropertyBool	 (this, "inheritedCanViewDataHistory"			, 0, true);
	protected final DPropertyBool 	canViewDataHistory					= new DPropertyBool	 (this, "canViewDataHistory"					, 0, false);
	protected final DPropertyBool 	inheritedCanViewMetadataHistory		= new DPropertyBool	 (this, "inheritedCanViewMetadataHistory"		, 0, true);
	protected final DPropertyBool 	canViewMetadataHistory				= new DPropertyBool	 (this, "canViewMetadataHistory"				, 0, false);
	protected final DPropertyBool 	inheritedEditNode					= new DPropertyBool	 (this, "inheritedEditNode"						, 0, true);
	protected final DPropertyBool 	editNode							= new DPropertyBool	 (this, "editNode"								, 0, true);
	protected final DPropertyBool 	inheritedCanCreateAnyNodes			= new DPropertyBool	 (this, "inheritedCanCreateAnyNodes"			, 0, true);
	protected final DPropertyBool 	canCreateAnyNodes					= new DPropertyBool	 (this, "canCreateAnyNodes"						, 8194, true);
	/**
	 * Enum property that gives the element type of the nodeTypes values.
	 */
	protected final DPropertyEnum 	dataTypeInt 						= new DPropertyEnum  (this, "dataTypeInt"					, 4, 1, DATA_TYPE_VALUES, DATA_TYPE_NAMES);
	protected final DPropertyValues	nodeTypes 							= new DPropertyValues(this, "nodeTypes"						, dataTypeInt);
}
