package inform.agent.mtd;

/**
 * Маски прав доступа к узлу. Старшие биты: 0x80000000 - чтение, 0x40000000 - изменение атрибутов,
 * 0x10000000 - добавление дочерних узлов.
 */
public final class AccessMask {
    private AccessMask() {
    }

    //Вернуть true, если в маске mask нет хотя бы одного из запрошенных прав required
    public static boolean accessDenied(int required, int mask) {
        return (mask & required) != required;
    }
}
