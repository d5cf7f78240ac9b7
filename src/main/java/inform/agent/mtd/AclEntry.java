package inform.agent.mtd;

/**
 * Элемент списка доступа: учётная запись (пользователь/группа, 0 - все пользователи) и её маска прав.
 */
public class AclEntry {
    public final double accountId;
    public final int mask;

    public AclEntry(double accountId, int mask) {
        this.accountId = accountId;
        this.mask = mask;
    }
}
