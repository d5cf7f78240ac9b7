package inform.agent.net;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.UserNode;
import inform.agent.mtd.nodes.UserRole;

/**
 * Права пользователя, от имени которого выполняется работа.
 * <p>Маска доступа к узлу - объединение масок записей ACL узла, относящихся к пользователю
 * или к одной из его эффективных групп. ACL узла - его собственный, иначе унаследованный:
 * ACL дочерних узлов ближайшего предка, у которого он задан, или собственный ACL этого предка.
 * Данные ACL - записи по 12 байт: id пользователя или группы (double) и маска (int).
 * Администратору доступно всё.</p>
 */
public class Security {
    /** маска полного доступа */
    private static final int FULL_ACCESS = 0xFFFFFFFF;

    /** id пользователя */
    public final double id;

    public Security(double userId) {
        id = userId;
    }

    public UserRole role() {
        AccountNode account = MtdEngine.getAccountNode(id);
        return account instanceof UserNode ? ((UserNode) account).getRole() : null;
    }

    public int accessMask(Node node) {
        AccountNode account = MtdEngine.getAccountNode(id);
        if (account == null)
            return 0;
        if (account instanceof UserNode && ((UserNode) account).getRole() == UserRole.ADMIN)
            return FULL_ACCESS;
        byte[] acl = effectiveAcl(node);
        if (acl == null)
            return 0;
        double[] groups = account.effectiveGroups();
        int mask = 0;
        for (int pos = 0; pos + 12 <= acl.length; pos += 12) {
            double entryId = LittleEndian.getDouble(acl, pos);
            if (entryId == 0 || entryId == id || contains(groups, entryId))
                mask |= LittleEndian.getInt(acl, pos + 8);
        }
        return mask;
    }

    private static byte[] effectiveAcl(Node node) {
        try {
            Node current = MtdEngine.getNode(node.getId());
            if (current == null)
                current = node;
            boolean own = true;
            while (current != null) {
                if (current instanceof BasicNode) {
                    BasicNode basic = (BasicNode) current;
                    if (!own && basic.childrenAcl() != null)
                        return basic.childrenAcl().getContent();
                    if (basic.acl() != null)
                        return basic.acl().getContent();
                }
                if (current.getId() == 0)
                    return null;
                current = MtdEngine.getNode(current.getParentId());
                own = false;
            }
            return null;
        }
        catch (Exception e) {
            throw InformException.wrap(e);
        }
    }

    private static boolean contains(double[] ids, double id) {
        if (ids != null)
            for (double d : ids)
                if (d == id)
                    return true;
        return false;
    }
}
