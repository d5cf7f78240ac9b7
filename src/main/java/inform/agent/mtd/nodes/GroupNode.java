/*
 * Group account node that adds a solution code string. The code is read from modify requests (tag
 * 0x75) and from stored content (tag 0x27), and is written back under the same tags. An empty tag
 * is read as "", and a void code is written as an empty tag.
 */
package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.NodeRecord;

import java.io.IOException;
import java.sql.SQLException;

/** Узел группы; дополнительно хранит код решения.
 */
public class GroupNode extends AccountNode {
	public GroupNode(NodeRecord record) {
		super(record);
	}

	public String getSolutionCode() {
		return solutionCode;
	}
	
	@Override
	public void loadModifyTag(int tag, Node.ModifyNodeArg arg) throws IOException,
			TaggedReaderException, InformException, SQLException {
		assert(status != null);
		switch (tag) {
		case 0x21: // СостояниеГруппы
			// The group state tag is handed to the base class as tag 0x04, so it is handled
			// exactly like user state.
			super.loadModifyTag(0x04, arg); // обрабатывается как СостояниеПользователя
			break;
		case 0x75: // КодРешения
			// A zero-size tag gives "" without reading a string; the change marks the node's
			// content as modified.
			solutionCode = (arg.in.getCurrentTagSize() == 0) ? "" : arg.in.getString();
			setContentModified();
			break;
		default:
			super.loadModifyTag(tag, arg);
			break;
		}
	}
	
    @Override
    protected void afterLoadTag(TaggedReader in) throws Throwable {
        switch (in.getCurrentTag()) {
        case 0x27: // КодРешения
        	// Tag 0x27 comes from stored content; every other tag goes to the base class.
        	solutionCode = (in.getCurrentTagSize() == 0) ? "" : in.getString();
            break;
        default:
        	super.afterLoadTag(in);
        	break;
        }
    }
    
    @Override
    public void getAccountInfo(TaggedWriter out, boolean needHash) throws IOException, InformException {
    	super.getAccountInfo(out, needHash);
        // Account info uses the modify tag 0x75, while storeContent uses 0x27.
        if (Strings.isVoid(solutionCode))
            out.putEmpty(0x75);
        else 
            out.putString(0x75, solutionCode);
    }
    
	@Override
	protected void storeContent(TaggedWriter out) throws IOException {
		super.storeContent(out);
        if (Strings.isVoid(solutionCode))
	        out.putEmpty(0x27);
	    else 
            out.putString(0x27, solutionCode);
	}
	
	/**
	 * Starts as "", so it is never null.
	 */
	private String solutionCode = "";
}
