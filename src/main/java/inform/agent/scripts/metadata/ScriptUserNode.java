package inform.agent.scripts.metadata;

import inform.adt.LittleEndian;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.TaggedReader;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.nodes.UserRole;
import inform.common.Empty;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Пользователь (узел типа 3). Из содержимого: 0x04 состояние (бит 1 - заблокирован), 0x22 явные группы, 0x26 роль.
 * Свойства: role (ACCESS_LEVEL_*), blocked, groups; функция containsRole(roleId) - входит ли пользователь
 * в группу или роль roleId явно, через вложение в дереве или через другие группы.
 */
public class ScriptUserNode extends ScriptCustomNode {
    private int role = UserRole.USER.toInt();
    private boolean blocked;
    private double[] groups = Empty.doubleArray;
    private double[] effectiveGroups;

    ScriptUserNode(MetadataLibrary lib, MetadataNodeReader node) {
        super(lib, node);
    }

    //Пользователь вне дерева метаданных (из таблицы пользователей)
    ScriptUserNode(MetadataLibrary lib, double id, String name) {
        super(lib, id, 0.0, 3, name, null);
    }

    @Override
    void init() throws IOException {
        if (content == null || content.length == 0)
            return;
        TaggedReader in = new TaggedReader(content);
        while (in.next()) {
            switch (in.getCurrentTag()) {
                case 0x04:
                    blocked = (in.getInt() & 0x01) != 0;
                    break;
                case 0x22:
                    groups = LittleEndian.toDoubleArray(in.getRaw());
                    break;
                case 0x26:
                    role = in.getInt();
                    break;
            }
        }
    }

    @PropertyTag
    public int getRole() {
        return role;
    }

    @PropertyTag
    public boolean isBlocked() {
        return blocked;
    }

    //Группы и роли, заданные пользователю явно
    @PropertyTag
    public double[] getGroups() throws SQLException {
        return groups;
    }

    @FunctionTag
    public boolean containsRole(double roleId) throws SQLException, IOException {
        for (double g : effectiveGroups())
            if (g == roleId)
                return true;
        return false;
    }

    //Все группы пользователя: явные и группы-предки вместе с их группами (группы в корзине не учитываются)
    double[] effectiveGroups() throws SQLException, IOException {
        if (effectiveGroups == null) {
            DoubleSet result = new DoubleSet();
            DoubleSet processed = new DoubleSet();
            processed.add(getId());
            collectGroups(parentGroups(), result, processed);
            collectGroups(getGroups(), result, processed);
            effectiveGroups = result.toArray();
        }
        return effectiveGroups;
    }

    private void collectGroups(double[] ids, DoubleSet result, DoubleSet processed) throws SQLException, IOException {
        for (double id : ids) {
            if (!processed.add(id))
                continue;
            ScriptNode node = lib.getNode(id);
            if (!(node instanceof ScriptUserGroupNode) || node.isInTrash())
                continue;
            result.add(id);
            collectGroups(node.parentGroups(), result, processed);
            collectGroups(((ScriptUserGroupNode) node).getGroups(), result, processed);
        }
    }
}
