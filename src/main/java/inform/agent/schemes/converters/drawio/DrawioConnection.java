package inform.agent.schemes.converters.drawio;

/**
 * Соединение ячеек draw.io линией - элемент списка {@link DrawioRoot#getConnections()}.
 * DrawioRoot этот список не заполняет: соединения DrawioReader берёт из самих линий
 * ({@link DrawioCell#getSourceId()}, {@link DrawioCell#getTargetId()}), поэтому членов у класса нет.
 */
public class DrawioConnection {
}
