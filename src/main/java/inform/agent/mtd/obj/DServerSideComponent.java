/*
 * Base for the server-side folder, datasource and script components. Each of them is framed by a
 * 28-byte header that holds the type at offset 0 and the id at offset 4, both little-endian.
 * createComponentFromStream reads that header under the component tag and builds the matching
 * subclass with createComponent. It then sets the id and loads the sub stream that follows. Name
 * and title are read here, and every other tag goes to the subclass through readTag.
 */
package inform.agent.mtd.obj;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public abstract class DServerSideComponent extends DObject {

	private static final int HEADER_SIZE = 28;

	public DServerSideComponent() {
		super(null, null);
	}
	
	public void loadTaggedContent(TaggedReader in) throws IOException {
		while (in.next()) {
			switch (in.getCurrentTag()) {
			case TAG_NAME:
				scriptName.loadTaggedContent(in);
				break;
			case TAG_TITLE:
				title.loadTaggedContent(in);
				break;
			default:
				readTag(in.getCurrentTag(), in);
			}
		}
	}
	
	protected abstract void readTag(int tag, TaggedReader in) throws TaggedReaderException, IOException ;
	
	public abstract int getComponentType();
	
	protected abstract void storeAsBinary(TaggedWriter out) throws IOException;
	
	public byte[] createHeaderData() {
		// Only the first 8 of the 28 bytes are set, and the rest stay zero. This layout must match
		// the offsets that createComponentFromStream reads.
		byte[] headerData = new byte[HEADER_SIZE];
		LittleEndian.setInteger(getComponentType(), headerData, 0);
		LittleEndian.setInteger(id.getValue(), headerData, 4);		
		return headerData;
	}

	
	public static DServerSideComponent createComponent(int type) {
		DServerSideComponent component = null;
		// Any type other than the three CT_ constants leaves component as null, and null is
		// returned.
		switch (type) {
		case CT_FOLDER: 
			component = new DFolder();
			break;
		case CT_DATASOURCE:
			component = new DServerSideDatasource();
			break;
		case CT_SCRIPT:
			component = new DServerSideScript();
			break;
		}
		return component;
	}
	
	public static DServerSideComponent createComponentFromStream(TaggedReader in) throws TaggedReaderException, IOException {
		// Tag 2 is the default tag for the component header.
		return createComponentFromStream(2, in);
	}
	
	public static DServerSideComponent createComponentFromStream(int componentTag, TaggedReader in) throws TaggedReaderException, IOException {
		byte[] headerData = new byte[HEADER_SIZE];
		in.get(componentTag, headerData, HEADER_SIZE);
		TaggedReader subReader = new TaggedReader(in.getSubStream());
		int typeValue = LittleEndian.getInt(headerData, 0);
		int idValue = LittleEndian.getInt(headerData, 0+4);
		DServerSideComponent component = createComponent(typeValue);
		// For an unknown type the method returns null and does not read the sub stream, so callers
		// must check for null.
		if (component != null) {
			component.id.setValue(idValue);
			component.loadTaggedContent(subReader);
		}
		return component;
	}

	protected final DPropertyInt id = new DPropertyInt(this,"id", 32768);
	protected final DPropertyString scriptName = new DPropertyString(this, "name",  524288);
	protected final DPropertyString title = new DPropertyString(this, "title",  524290);

	private static final int TAG_NAME = 20;
	private static final int TAG_TITLE = 21;

	public static final int CT_FOLDER = 1101; 
	public static final int CT_DATASOURCE = 1102;
	public static final int CT_SCRIPT = 1103;

}
