/*
 * System node with fixed id 9 that reports the nodes lost by the metadata cache as its children.
 * It has no content of its own, and it reports each child's info as that of a standalone node.
 */
package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.agent.db.connect.Connector;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.common.Empty;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Узел "Потерянные объекты" - собирает сорванные узлы.
 *
 */
public class LostFoundNode extends SystemNode {
	
	public LostFoundNode(NodeRecord record) {
		super(record);
		assert(record.getId() == 9.0);
		uiImageId = 3006;
	}

	@Override
	public void getChildInfo(Node child, NodeInfoArg arg) throws InformException, IOException, SQLException, InterruptedException {
		// информация о потомке выдаётся как о самостоятельном узле
		child.getNodeInfo(arg);
	}

    /**
     * Потомки - сорванные узлы из кеша метаданных.
     */
	@Override
	public double[] getChildren(Connector connector) throws InformException {
		// The cache's lost list is used only when no children array has been set; an empty array
		// counts as set.
		double[] children = getChildrenCache();
		if (children == null)
			setChildrenCache(children = MtdEngine.getMtdCache().getLostNodes());
		return children;
	}
	
	@Override
	public int getContentSize() throws InformException {
		// Always empty: a size of 0 here, and an empty array from getContent for any pin.
		return 0;
	}
	
	@Override
	public byte[] getContent(double pinId) throws InformException {
		return Empty.byteArray;
	}
}
