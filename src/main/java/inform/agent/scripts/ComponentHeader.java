package inform.agent.scripts;

/**
 * Заголовок описания компонента в содержимом узла: тип компонента, его идентификатор и имя.
 */
public class ComponentHeader
{
    public final int type;
    public final int id;
    public final String name;

    public ComponentHeader(int type, int id, String name)
    {
        this.type = type;
        this.id = id;
        this.name = name;
    }
}
