/*
 * Keeps a role's constants as a list of DRoleConstant entries and moves them between script
 * values, another instance and a tagged stream. Script items and default items become new
 * DRoleConstant children of this array, and doAssign copies entries one at a time.
 * storeTaggedContent lets each entry write itself. loadTaggedContent rebuilds entries from a flat
 * tag sequence in which tag 19 opens each record and the value tags after it fill that record.
 */
package inform.agent.mtd.obj.account;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;

import java.io.IOException;

public class DRoleConstants extends DArray {

	public DRoleConstants(DProperty parent, String label) {
		super(parent, label, 2);
	}

	@Override
	public DProperty loadScriptArrayItem(Object arrayItem) {
		DRoleConstant constant = new DRoleConstant(this);
		constant.loadScriptValue(arrayItem);
		return constant;
	}

	@Override
	protected void doAssign(DItem source) {
		// Copies only when the source is the same class. Each matching source entry is copied into
		// a new DRoleConstant owned by this array and appended, so existing entries are kept and
		// source items of other types are dropped.
		if(checkAssignType(source, getClass())) {
			for(DProperty sourceProperty : ((DRoleConstants)source).properties) {
				if(checkAssignType(sourceProperty, DRoleConstant.class)) {
					DRoleConstant sourceConstant = (DRoleConstant)sourceProperty; 
					DRoleConstant constant = new DRoleConstant(this);
					constant.assign(sourceConstant);
					properties.add(constant);
				}
			}
		}
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException {
		for(DProperty prop : properties) {
			if(!(prop instanceof DRoleConstant)) continue;
			prop.storeTaggedContent(out);
		}
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException {
		// The record being filled. Value tags that arrive before the first tag 19 find it null and
		// are ignored, and a later value tag overwrites the current record's value.
		DRoleConstant constant = null;
		while(in.next()) {
			switch(in.getCurrentTag()) {
			case 13:
				if(constant != null) constant.setInteger(in.getInt());
				break;
			case 14:
				if(constant != null) constant.setDouble(in.getDouble());
				break;
			case 15:
				if(constant != null) constant.setString(in.getString());
				break;
			case 16:
				if(constant != null) constant.setDateTime(in.getDouble());
				break;
			case 17:
				if(constant != null) constant.setNull();
				break;
			case 27:
				if(constant != null) constant.setDateFunction(in.getInt());
				break;
			case 28:
				if(constant != null) constant.setPrimaryKey(in.getDouble());
				break;
			case 34:
				if(constant != null) constant.setUnicode(in.getUnicode());
				break;
			case 22:
				if(constant != null) constant.setDirectory(in.getDouble());
				break;
			case 26:
				if(constant != null) constant.setIgnored(true);
				break;
			case 19:
				// start of a new constant record
				constant = new DRoleConstant(this);
				properties.add(constant);
				// The new record's id is read from the tag 19 content itself, before any of its
				// value tags.
				constant.id.loadTaggedContent(in);
				break;
			default:
				// Any other tag is passed to a new unhandled item, which reads its content.
				addUnhandled().loadTaggedContent(in);
			}
		}
	}
	
	@Override
	public DProperty getDefaultArrayItem() {
		return new DRoleConstant(this);
	}
}
