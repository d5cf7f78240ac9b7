package inform.agent.scripts;

import inform.agent.db.types.DataType;
import inform.common.SmartScriptableObject;

/**
 * Значение набора данных, доступное скрипту: поле источника данных или параметр модуля.
 */
public abstract class DatasetField extends SmartScriptableObject
{
    public abstract DataType getDataType();

    @PropertyTag
    public abstract boolean getIsNull();
}
