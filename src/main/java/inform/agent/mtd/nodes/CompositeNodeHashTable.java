/*
 * Overlays a table of overriding nodes on the metadata cache's source nodes. Lookups by id or by
 * name try the overriding table first and fall back to the source table when it returns null.
 */
package inform.agent.mtd.nodes;

import inform.agent.mtd.MtdEngine;

/**
 * Таблица узлов, в которой переопределённые узлы перекрывают исходные.
 *
 */
public class CompositeNodeHashTable implements GenericNodeHashTable {
	
	/**
	 * Переопределённые узлы, просматриваются первыми
	 */
	final GenericNodeHashTable overriddenNodes;

	/**
	 * Исходные узлы из кеша метаданных
	 */
	final GenericNodeHashTable originalNodes;

	public CompositeNodeHashTable(GenericNodeHashTable overriddenNodes) {
		this.overriddenNodes = overriddenNodes;
		// The source table is captured once, at construction.
		this.originalNodes = MtdEngine.getMtdCache().getSourceNodes();
	}

	/**
	 * Consults only the overriding table, so it returns null for nodes that exist only in the
	 * source table.
	 */
	public Node getUntouched(double id) {
		return overriddenNodes.get(id);
	}
	
	@Override
	public Node get(double id) {
		Node node = overriddenNodes.get(id); 
		if (node == null)
			return originalNodes.get(id);
		return node;
	}

	@Override
	public Node getByIdent(String ident) {
		Node node = overriddenNodes.getByIdent(ident); 
		if (node == null)
			return originalNodes.getByIdent(ident);
		return node;
	}
	
}
