package inform.agent.schemes;

/** Строковые свойства объекта схемы. */
public class TextProps {
    public String Caption = null;
    public String Hint = null;
    public String Name = null;
}
