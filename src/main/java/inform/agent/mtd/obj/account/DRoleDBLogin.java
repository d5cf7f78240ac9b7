/*
 * One database login record of a role. It is written as tag 1 with the database id, then either
 * login and password (tags 3 and 4) or the raw databaseContent block (tag 5), and it is closed by
 * an empty tag 2.
 */
package inform.agent.mtd.obj.account;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyDouble;
import inform.agent.mtd.obj.DPropertyRaw;
import inform.agent.mtd.obj.DPropertyString;

import java.io.IOException;

public class DRoleDBLogin extends DObject {

	public DRoleDBLogin(DProperty parent) {
		super(parent, null, 32);
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException {
		databaseID			.storeTaggedContentAs(1, out);
		// A non-default databaseContent replaces the login and password, which are then not
		// written.
		if(databaseContent.isDefault()) {
			login				.storeTaggedContentAs(3, out);
			password			.storeTaggedContentAs(4, out);
		} else
			databaseContent		.storeTaggedContentAs(5, out);

		out.putEmpty(2);
	}

	protected final DPropertyDouble		databaseID		= new DPropertyDouble (this, "databaseID", 0);
	protected final DPropertyString		login			= new DPropertyString (this, "login", 524288);
	protected final DPropertyString		password		= new DPropertyString (this, "password", 524288);
	protected final DPropertyRaw		databaseContent	= new DPropertyRaw	  (this, "databaseContent");
}
