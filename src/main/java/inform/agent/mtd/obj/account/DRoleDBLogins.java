/*
 * Holds a role's database logins as DRoleDBLogin children and reads and writes them as one nested
 * tagged block. Each child writes its own record. loadTaggedContent rebuilds children from the tag
 * 1 to tag 2 record layout that DRoleDBLogin produces, and storeTaggedContentAs wraps the whole
 * list in a single raw field.
 */
package inform.agent.mtd.obj.account;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;

import java.io.IOException;

public class DRoleDBLogins extends DArray {

	public DRoleDBLogins(DProperty parent, String label) {
		super(parent, label, 2);
	}

	@Override
	public DProperty loadScriptArrayItem(Object arrayItem) {
		DRoleDBLogin dbLogin = new DRoleDBLogin(this);
		dbLogin.loadScriptValue(arrayItem);
		return dbLogin;
	}

	@Override
	protected void doAssign(DItem source) {
		if(checkAssignType(source, getClass())) {
			for(DProperty sourceProperty : ((DRoleDBLogins)source).properties) {
				if(checkAssignType(sourceProperty, DRoleDBLogin.class)) {
					DRoleDBLogin sourceDBLogin = (DRoleDBLogin)sourceProperty; 
					DRoleDBLogin dbLogin = new DRoleDBLogin(this);
					dbLogin.assign(sourceDBLogin);
					properties.add(dbLogin);
				}
			}
		}
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException {
		DRoleDBLogin dbLogin = null;
		// Tag 1 starts a record and tag 2 ends it. A record joins the list only at its tag 2, and
		// only with a non-zero databaseID, so an unterminated record is lost when the next tag 1
		// replaces it or the stream ends. Tags other than 1 to 5 are ignored.
		while(in.next())
			switch(in.getCurrentTag()) {
			case 1:
				dbLogin = new DRoleDBLogin(this);
				dbLogin.databaseID.loadTaggedContent(in);
				break;
			case 2:
				// end of a login record; keep it only if it refers to a database
				if(dbLogin != null && dbLogin.databaseID.getValue() != 0) properties.add(dbLogin);
				dbLogin = null;
				break;
			case 3:
				if(dbLogin != null) dbLogin.login.loadTaggedContent(in);
				break;
			case 4:
				if(dbLogin != null) dbLogin.password.loadTaggedContent(in);
				break;
			case 5:
				if(dbLogin != null) dbLogin.databaseContent.loadTaggedContent(in);
				break;
			}
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException {
		for(DProperty prop : properties) {
			if(!(prop instanceof DRoleDBLogin)) continue;
			prop.storeTaggedContent(out);
		}
	}

	@Override
	public void storeTaggedContentAs(int tag, TaggedWriter out) throws IOException {
		ByteArrayOutputStream data		= new ByteArrayOutputStream();
		TaggedWriter		  stream	= new TaggedWriter(data);

		storeTaggedContent(stream);
		stream.flush();
		// An empty list produces zero bytes, so nothing at all is written under tag instead of an
		// empty raw block.
		if(data.size() != 0) out.putRaw(tag, data);
	}

	@Override
	public DProperty getDefaultArrayItem() {
		return new DRoleDBLogin(this);
	}
}
