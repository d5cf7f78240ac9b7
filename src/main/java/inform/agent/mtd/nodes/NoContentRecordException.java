package inform.agent.mtd.nodes;

import inform.adt.InformException;

/**
 * Запись с содержимым узла (или его версии) не найдена в MTD_TREE/MTD_TREE_LOG.
 */
public class NoContentRecordException extends InformException {
    public NoContentRecordException(String message) {
        super(message);
    }
}
