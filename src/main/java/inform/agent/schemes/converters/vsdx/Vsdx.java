package inform.agent.schemes.converters.vsdx;

/**
 * Документ Visio (vsdx), которому принадлежат мастера и фигуры ({@link VsdxMaster#vsdx}, {@link VsdxShape#vsdx}).
 * Читает документ {@link VsdxParser}; собственных членов у документа вызывающий код не использует.
 */
public class Vsdx {
}
