/*
 * Keeps nodes indexed by numeric id and, for nodes with a non-empty ident name, by that name; both
 * maps are guarded by locking on the id table. put stores a node, swaps its name entry and then
 * calls the subclass hook appending, all under that lock. buildChildrenCache groups every node
 * under its parent, passes the grouping to processLostNodes, then writes each parent's sorted
 * array of child ids. Nodes whose parent is absent or not a BasicNode go into the caller's lost
 * set instead.
 */
package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.collections.DoubleHash;
import inform.agent.Core;
import inform.agent.mtd.MtdEngine;
import inform.common.Empty;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Имеет две хеш-таблицы: по id и названию узла. Доступ к ним синхронизируется по таблице nodes.
 */
public abstract class AbstractNodeHashTable implements GenericNodeHashTable {

	/**
	 * Receives the parent-to-children grouping after all nodes are grouped and before any child
	 * array is written, while the nodes lock is held, so changes made here end up in the written
	 * arrays.
	 */
	protected abstract void processLostNodes(HashMap<Node, ArrayList<Node>> childrenCache);

	/**
	 * Called from put under the nodes lock, after both indexes already hold the new node.
	 */
	protected abstract void appending(Node node);
	
	@Override
	public Node get(double id) {
		synchronized (nodes) {
			return nodes.get(id);
		}
	}
	
	public void put(Node node) {
		synchronized (nodes) {
			Node old = nodes.add(node);
			// When add hands back an earlier node for this id, its name entry is dropped first, so
			// a renamed node leaves no stale name; if the name is unchanged, the put below
			// restores it.
			if (old != null) {
				String ident = old.getIdentName();
				if (!Strings.isVoid(ident)) {
					byIdent.remove(ident);
				}
			}
			String ident = node.getIdentName();
			if (!Strings.isVoid(ident)) {
				byIdent.put(ident, node);
			}
			
			appending(node);
		}
	}
	
	@Override
	public Node getByIdent(String ident) {
		synchronized (nodes) {
			return byIdent.get(ident);
		}
	}
	
	/**
	 * Вернуть заданный узел. Если не найден - выбросить ошибку.
	 */
	public Node getValidNode(double id) throws InformException {
		Node node = get(id);
		if (node == null)
			MtdEngine.throwError(id, "не найден");
		return node;
	}

	/**
	 * Актуализирует в узлах кеши с идентификаторами детей.
	 * Попутно фиксирует сорванные ссылки - заносит в lostNodes узлы, родитель которых не найден.
	 */
	public void buildChildrenCache(DoubleHash<Node> lostNodes) throws InformException {
		synchronized (nodes) {
			// Cleared first, so the set holds only nodes that are lost in this pass.
			lostNodes.clear();
			HashMap<Node, ArrayList<Node>> childrenCache = new HashMap<Node, ArrayList<Node>>();
			for (Node node : nodes) {
				// Every node is reset to an empty array, so a node that ends up with no children
				// keeps no stale ids; parents get their real arrays in the second loop.
				node.setChildrenCache(Empty.doubleArray);
				double nodeId = node.getId();
				// A node with id 0 gets no parent lookup and is never reported as lost.
				if (nodeId == 0.0)
					continue;
				final double parentId = node.getParentId();
				Node parentNode = nodes.get(parentId);
				if (parentNode == null)
					Core.logger.error("Не найден родительский узел(nodeId: {}, parentId: {})", (long) nodeId, (long) parentId);
				BasicNode parent = null;
				// A missing parent is null, so it fails this check too: both errors are logged and
				// the node goes to lostNodes.
				if (parentNode instanceof BasicNode)
					parent = (BasicNode) parentNode;
				else
					Core.logger.error("Узел не может выступать в качестве родительского (nodeId: {}, parentId: {})", 
							(long) nodeId, (long) parentId);
				if (parent == null) {
					lostNodes.add(node);
					continue;
				}
				ArrayList<Node> children = childrenCache.computeIfAbsent(parent, k -> new ArrayList<Node>());
				children.add(node);
			}
			processLostNodes(childrenCache);
			for (Map.Entry<Node, ArrayList<Node>> entry : childrenCache.entrySet()) {
				Node parent = entry.getKey();
				ArrayList<Node> parentChildren = entry.getValue();
				parentChildren.sort(new NodeOrderComparator());
				double[] children = new double[parentChildren.size()];
				int index = 0;
				for (Node node : parentChildren)
					children[index++] = node.getId();
				parent.setChildrenCache(children);
			}
		}
	}	
	
	private static class NodeOrderComparator implements Comparator<Node> {

		@Override
		public int compare(Node o1, Node o2) {
			// Orders by order number, then by id: orderNo 3 against 1 gives 2, so o1 sorts later;
			// equal order numbers with ids 5.0 and 7.0 give -1.
			int result = o1.getOrderNo() - o2.getOrderNo();
			if (result == 0)
				return Double.compare(o1.getId(), o2.getId());
			return result;
		}
	}

	/**
	 * ключ - идентификатор узла
	 */
	protected final DoubleHash<Node> nodes = new DoubleHash<Node>();

	/**
	 * Узлы по их названиям (только узлы, имеющие имя).
	 */
	protected final HashMap<String, Node> byIdent = new HashMap<String, Node>();
}
