package inform.agent.mtd.obj;

/**
 * An object that decides itself which of its properties are stored
 * (asked by DProperty.isStorable instead of the property's own options).
 */
public interface PropertyVisibilityReflection
{
  boolean isPropVisible(DProperty property);
}
