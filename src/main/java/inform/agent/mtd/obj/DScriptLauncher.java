/*
 * Loads and stores a script launcher component whose type id is 301. It holds a metadata node id
 * for the script, two boolean flags, a description and the launch bindings. Both flags are stored
 * as empty tags, so only their presence matters. The script id and the bindings are each preceded
 * by a marker tag, and each is written only when it is not at its default.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DScriptLauncher extends NonVisualComponent {

	protected final DPropertyMetadataNode scriptId = new DPropertyMetadataNode(this, "scriptId", 2, 0.0);
	protected final DPropertyBool fillAllDatamodel = new DPropertyBool(this, "fillAllDatamodel", 4098, false);
	protected final DPropertyBool delayLoadObslate = new DPropertyBool(this, "delayLoadObslate", 4098, false);
	/**
	 * This declares its own description field, which hides the inherited field of the same name
	 * inside this class. Tag 22 therefore loads and stores this property.
	 */
	protected final DPropertyString description = new DPropertyString(this, "scriptDescription",  524290, "");
	protected final DLaunchBindings dmBindings = new DLaunchBindings(this,"launchParams");
	
	
	public DScriptLauncher(int id, int options, String dslLib) {
		super(301, id, options, dslLib);
	}
	
	public void loadTaggedContent(TaggedReader in) throws IOException {
		int tag;
		while ((tag = in.getNextTag()) != 0) {
			switch(tag) {
			case 40 : 
				// the script id is stored under tag 151 right after the empty tag 40
				in.skip();
				// The store side writes tag 40 followed by tag 151. checkCurrentTag makes sure the
				// value that follows really has tag 151 before scriptId reads it.
				in.checkCurrentTag(151);
				scriptId.loadTaggedContent(in);
				break;
			case 48 : 
				// Tags 48 and 42 carry no value, so their presence alone sets the flag. On store
				// they are written only when the flag is true.
				fillAllDatamodel.value = true;
				break;
			case 42 :
				delayLoadObslate.value = true;
				break;
			case 22 : 
				description.loadTaggedContent(in);
				break;
			case 47 :
					dmBindings.loadTaggedContent(in.getSubStreamReader());
				break;
			default : super.loadTag(in);
			}
		}
	}

	
	public void storeTaggedContent(int[] header, TaggedWriter out) throws IOException {
		getHeader(header);

		if (!scriptId.isDefault()) {
			out.putEmpty(40);
			scriptId.storeTaggedContentAs(151,out);
		}
		description.storeTaggedContentAs(22, out);
		if(delayLoadObslate.value){
			out.putEmpty(42);
			}
		if(fillAllDatamodel.value){
			out.putEmpty(48);
			}
		if (!dmBindings.isDefault()) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			TaggedWriter sout = new TaggedWriter(os);
			dmBindings.storeTaggedContent(sout);
			sout.flush();
			// The bindings are encoded into a buffer first, so that tag 47 and the raw 202 block
			// are emitted only when encoding produced at least one byte.
			if (os.size() > 0) {
				out.putEmpty(47);
				out.putRaw(202, os);
			}
		}
	}

}
