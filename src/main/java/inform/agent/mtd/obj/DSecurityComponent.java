/*
 * Non-visual component of type 7. After filling the header it writes only its description, under
 * tag 22, and loading uses the inherited behavior.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DSecurityComponent extends NonVisualComponent {
	public DSecurityComponent(int id, int options, String dslLib) {
		super(TID_SECURITY_COMPONENT, id, options, dslLib);
	}
	public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
		getHeader(header);
		description.storeTaggedContentAs(TAG_DESCRIPTION, out);
	}


	private static final int TID_SECURITY_COMPONENT = 7;
	private static final int TAG_DESCRIPTION = 22;
}
