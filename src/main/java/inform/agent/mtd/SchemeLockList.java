package inform.agent.mtd;

import inform.agent.net.Client;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Блокировки редактирования схем в памяти агента. Пара (nodeId, lockId) может принадлежать только одному клиенту.
 */
public class SchemeLockList {

    //Заблокировать; false - уже заблокировано другим клиентом
    public synchronized boolean lock(NodeLock lock) {
        NodeLock existing = find(lock.nodeId, lock.lockId);
        if (existing != null)
            return existing.client == lock.client;
        locks.add(lock);
        return true;
    }

    //Блокировки узла (кто редактирует схему)
    public synchronized ArrayList<NodeLock> getUsersSchemeEdit(Double nodeId) {
        ArrayList<NodeLock> result = new ArrayList<>();
        for (NodeLock lock : locks)
            if (lock.nodeId == nodeId)
                result.add(lock);
        return result;
    }

    public synchronized void unlock(NodeLock lock) {
        locks.removeIf(l -> l.nodeId == lock.nodeId && l.lockId == lock.lockId && l.client == lock.client);
    }

    //Снять все блокировки клиента (при его отключении)
    public synchronized void unlockAll(Client client) {
        for (Iterator<NodeLock> it = locks.iterator(); it.hasNext(); )
            if (it.next().client == client)
                it.remove();
    }

    //Клиент, держащий блокировку с теми же узлом и объектом, или null
    public synchronized Client getClient(NodeLock lock) {
        NodeLock existing = find(lock.nodeId, lock.lockId);
        return existing == null ? null : existing.client;
    }

    public synchronized boolean isLocked(double nodeId, double lockId) {
        return find(nodeId, lockId) != null;
    }

    private NodeLock find(double nodeId, double lockId) {
        for (NodeLock lock : locks)
            if (lock.nodeId == nodeId && lock.lockId == lockId)
                return lock;
        return null;
    }

    private final ArrayList<NodeLock> locks = new ArrayList<>();
}
