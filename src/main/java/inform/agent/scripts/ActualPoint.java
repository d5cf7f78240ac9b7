package inform.agent.scripts;

import inform.common.SmartScriptableObject;

/**
 * Точка актуальности для таблиц с периодическим хранением: дата, на которую читаются значения записей.
 * Пока точка не назначена, читаются текущие значения.
 */
public class ActualPoint extends SmartScriptableObject
{
    private double value;
    private boolean assigned;

    @Override
    public String getClassName()
    {
        return "ActualPoint";
    }

    @PropertyTag
    public double getValue()
    {
        return value;
    }

    public void setValue(double value)
    {
        this.value = value;
        assigned = true;
    }

    public boolean isAssigned()
    {
        return assigned;
    }
}
