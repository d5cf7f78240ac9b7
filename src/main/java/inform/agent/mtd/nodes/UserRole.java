package inform.agent.mtd.nodes;

/**
 * Роль пользователя; код роли передаётся клиенту (тэг 38) и хранится в содержимом узла пользователя.
 */
public enum UserRole {
    USER(0),
    ADMIN(1),
    OBSERVER(2),
    SERVICE(3);

    UserRole(int code) {
        this.code = code;
    }

    public int toInt() {
        return code;
    }

    //Роль по коду; неизвестный код - обычный пользователь
    public static UserRole fromInt(int code) {
        for (UserRole role : values())
            if (role.code == code)
                return role;
        return USER;
    }

    private final int code;
}
