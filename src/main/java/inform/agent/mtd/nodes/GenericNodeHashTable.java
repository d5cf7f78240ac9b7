/*
 * Lookup of nodes by numeric id or by ident name.
 */
package inform.agent.mtd.nodes;

public interface GenericNodeHashTable {
	
	Node get(double id);
	
	Node getByIdent(String ident);
}
