package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.agent.mtd.NodeRecord;

import java.sql.SQLException;

/**
 * Системный узел, создаваемый сервером (сервер, корзина, константы, потерянные объекты):
 * его нельзя перенести или удалить.
 */
public class SystemNode extends BasicNode {

    public SystemNode(NodeRecord record) {
        super(record);
    }

    @Override
    public void changeParent(double parentId, ModifyNodeArg arg) throws InformException, SQLException {
        if (parentId != getParentId())
            throw new InformException("Системный узел нельзя перенести или удалить").detail(toLogString());
    }
}
