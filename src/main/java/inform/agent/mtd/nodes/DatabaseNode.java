/*
 * Database node that resolves its descriptor on first use and keeps it, and has the descriptor
 * layer invalidate its id after each content change.
 */
package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.mtd.NodeRecord;

import java.sql.SQLException;

/**
 * Узел базы данных.
 */
public class DatabaseNode extends BasicNode {

	public DatabaseNode(NodeRecord record) {
		super(record);
	}
	
	/**
	 * Дескриптор БД узла, определяется при первом обращении.
	 */
	public DatabaseDescriptor getDescriptor() throws InformException {
		// Resolved once per node and then kept; setContent does not clear this field.
		if (descriptor == null)
			descriptor = DatabaseDescriptor.getDatabase(this);
		return descriptor;
	}
	
	@Override
	public void setContent(byte[] binContent, String dslContent, ModifyNodeArg arg) throws InformException, SQLException {
		super.setContent(binContent, dslContent, arg);
		// Runs only after the base class has stored the content.
		DatabaseDescriptor.invalidate(getId());
	}
	
	private DatabaseDescriptor descriptor;
    
}
