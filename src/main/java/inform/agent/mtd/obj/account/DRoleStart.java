/*
 * Startup options of a role: root, start and web start node references, a start script reference
 * and a start action, each bound to the inheritedStartup flag. storeTaggedContent writes the five
 * options under tags 1, 2, 3, 4 and 12 and does not write inheritedStartup itself.
 */
package inform.agent.mtd.obj.account;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyNodeRef;

import java.io.IOException;

public class DRoleStart extends DObject {
	public DRoleStart(DProperty parent, String label) {
		super(parent, label);
		// Each of the five startup properties gets setStorableBy with inheritedStartup and false,
		// the same pairing DUserInterface makes between its value flags and inherited flags.
		rootNode	.setStorableBy(inheritedStartup, false);
		startNode	.setStorableBy(inheritedStartup, false);
		startScript	.setStorableBy(inheritedStartup, false);
		webStartNode.setStorableBy(inheritedStartup, false);
		startAction	.setStorableBy(inheritedStartup, false);
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException {
		rootNode		.storeTaggedContentAs(1, out);
		startNode		.storeTaggedContentAs(2, out);
		// startAction (tag 3) is written before startScript (tag 4), so the written tags appear in
		// ascending order.
		startAction		.storeTaggedContentAs(3, out);
		startScript		.storeTaggedContentAs(4, out);
		webStartNode	.storeTaggedContentAs(12, out);
	}

	protected final DPropertyBool		inheritedStartup	= new DPropertyBool   (this, "inheritedStartup", 0, true);
	protected final DPropertyNodeRef	rootNode			= new DPropertyNodeRef(this, "rootNode"		   , 512, 0.0);
	protected final DPropertyNodeRef	startNode			= new DPropertyNodeRef(this, "startNode"	   , 512, -1.0);
	protected final DPropertyNodeRef	startScript			= new DPropertyNodeRef(this, "startScript"	   , 512, -1.0);
	protected final DPropertyNodeRef	webStartNode		= new DPropertyNodeRef(this, "webStartNode"    , 512, 0.0);
	protected final DPropertyInt		startAction			= new DPropertyInt	  (this, "startAction"	   , 33280, -1);
}
