package inform.agent.mtd;

import inform.agent.mtd.nodes.BasicNode;

/**
 * Источник содержимого узла: запись MTD_TREE или файл сборки.
 */
public interface NodeContentProvider {
    BasicNode.NodeContent getNodeContent();

    long getLastContentTime();

    byte[] getBinaryContent();

    String getDslContent();

    int getContentSize();

    //Откуда получено содержимое (для сообщений об ошибках)
    String getSource();
}
