/*
 * A node-launcher component that registers type code 601 with its non-visual base. It stores a
 * node reference, a description and a datasource synchronizer list under tags 1–3, then the base
 * content. The loader routes any other tag to the base.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DNodeLauncherComponent extends NonVisualComponent {
	public DNodeLauncherComponent(int id, int options, String dslLib) {
		super(601, id, options, dslLib);
	}

	@Override
	public void storeTaggedContent(int[] header, TaggedWriter out)
			throws IOException {
		// getHeader receives the caller's header array before any content is written.
		getHeader(header);

		nodeId.storeTaggedContentAs(1, out);
		nodeLauncherDescription.storeTaggedContentAs(2, out);
		// The synchronizer list is written as a nested stream and read back through a sub-stream
		// reader in the loader, so the two sides must keep that framing.
		datasourceSyncList.storeTaggedContentAsNonEmptyStream(3, out);
		super.storeTaggedContent(header, out);
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException {
		int tag;
		for (; (tag = in.getNextTag()) != 0;) {
			switch (tag) {
			case 1:
				nodeId.loadTaggedContent(in);
				break;
				case 2:
					nodeLauncherDescription.loadTaggedContent(in);
					break;
				case 3:
					datasourceSyncList.loadTaggedContent(in.getSubStreamReader());
					break;
			// Tags other than 1–3 go to the base loader.
			default:
				super.loadTag(in);
			}
		}
	}

	protected final DPropertyNodeRef nodeId = new DPropertyNodeRef(this, "nodeId", 2);
	protected final DPropertyString nodeLauncherDescription = new DPropertyString(this, "nodeLauncherDescription", 2);
	protected final DDatasourceSynchronizer datasourceSyncList = new DDatasourceSynchronizer(this, "datasourceSyncList");
}
