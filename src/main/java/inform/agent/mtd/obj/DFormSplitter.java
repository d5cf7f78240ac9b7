package inform.agent.mtd.obj;

/**
 * Разделитель: меняет размер соседнего выровненного контрола; кроме общих свойств контрола
 * (выравнивание, цвет) своих свойств не имеет, прочие теги хранятся как прочитаны.
 */
public class DFormSplitter extends DFormControl
{
    public DFormSplitter(int id, int left, int top, int right, int bottom, int options)
    {
        super(15, id, left, top, right, bottom, options);
    }
}
