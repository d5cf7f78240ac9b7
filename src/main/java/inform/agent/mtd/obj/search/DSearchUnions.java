/*
 * Holds the union parts of a search as a list of DSearchRoot items, each flagged as a union root.
 * Reading a tagged block appends one root and fills its where, entries, subjects, having, fields,
 * distinct, connect-by and start-with parts by tag. Script values and copies from another instance
 * produce roots the same way. Writing emits each root as an empty tag 10 followed by its
 * serialized body under raw tag 202.
 */
package inform.agent.mtd.obj.search;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;

import java.io.IOException;

import org.mozilla.javascript.ScriptableObject;

/**
 * Массив UNION-ов
 */
@SuppressWarnings("serial")
public class DSearchUnions extends DArray {

	public DSearchUnions(DProperty object, String name) {
		super(object, name, 2);
		
	}
	
	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException {
		// Each call adds exactly one root, created before any tag is read, so even an empty stream
		// yields an empty union entry.
		DSearchRoot root = new DSearchRoot(this, null, (DSearch)object, 32);
		root.rootEntry.setUnionRoot();
		add(root);
		
		while (in.next()) {
			// Tags not listed in the switch are ignored.
			switch (in.getCurrentTag()) {
			case 3:
				root.where.loadTaggedContent(in.getSubStreamReader());
				break;
				
			case 2:
				// Tag 2 loads entries beneath rootEntry, while tag 11 below loads with no parent
				// entry and targets root.subjects instead.
				DSearchEntries.loadEntries(root.rootEntry, root, null, null, in.getSubStreamReader());
				break;
				
			case 11:
				DSearchEntries.loadEntries(null, root, null, root.subjects, in.getSubStreamReader());
				break;
				
			case 7:
				root.having.loadTaggedContent(in.getSubStreamReader());
				break;
				
			case 6:
				root.fields.loadTaggedContent(in.getSubStreamReader());
				break;
				
			case 9:
				// Distinct is read from the current reader rather than from a sub-stream, matching
				// storeTaggedContent, which writes it as tag 9 inside the root's own buffer.
				root.distinct.loadTaggedContent(in);
				break;

			case 12:
				root.connectBy.loadTaggedContent(in.getSubStreamReader());
				break;
				
			case 13:
				root.startWith.loadTaggedContent(in.getSubStreamReader());
				break;
			}
		}
	}
	
	@Override
	public DProperty loadScriptArrayItem(Object item) { 
		if (item instanceof DSearchRoot) {	
			return (DSearchRoot) item; 
		} else if (item instanceof ScriptableObject) {
			DSearchRoot root = new DSearchRoot(this, null, (DSearch)object, 32);
			root.rootEntry.setUnionRoot();
			root.loadScriptValue(item);
			return root;
		} else {
			return super.loadScriptArrayItem(item); 
		}		
	}
	
	@Override
	protected void doAssign(DItem obj) {
		if (checkAssignType(obj, ((Object)this).getClass())) {  // exact type is required
			// Only DSearchRoot entries of the source are copied, each into a fresh root owned by
			// this array, and they are appended after any items already held.
			for (DProperty property: ((DSearchUnions)obj).properties) {
				if (property instanceof DSearchRoot) {
					DSearchRoot item2 = (DSearchRoot)property;
					
					DSearchRoot root = new DSearchRoot(this, null, (DSearch)object, 32);
					root.rootEntry.setUnionRoot();
					root.assign(item2);
					properties.add(root);
				}
			}
		}
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException {
		for (DProperty property: properties) {
			if (property instanceof DSearchRoot) {
				DSearchRoot item = (DSearchRoot)property;
				
				// Each root is written into its own buffer so its whole body can be emitted as one
				// raw block; the flush pushes everything written to out2 into data before it is
				// copied.
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				TaggedWriter out2 = new TaggedWriter(data);
				item.storeTaggedContent(out2);
				item.distinct.storeTaggedContentAs(9, out2);
				out2.flush();			
				
				out.putEmpty(10);
				out.putRaw(202, data);
			}
		}
	}
}
