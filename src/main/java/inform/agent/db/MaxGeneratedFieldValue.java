package inform.agent.db;

import inform.adt.collections.DoubleHash;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Ассоциирует идентификатор таблицы с массивом максимальных значений
 * автогенерируемых полей.
 */
public class MaxGeneratedFieldValue
{
  public static class Value
  {
    private final int fieldId;
    private double value;

    public Value(int fieldId, double value)
    {
      this.fieldId = fieldId;
      this.value = value;
    }

    public double getValue()
    {
      return value;
    }

    /**
     * Only entries with the same field id are reconciled. If the stored value is not lower, it is
     * incremented and copied into other: stored 5, offered 3 gives both 6. Otherwise the stored
     * value takes the offered one: stored 5, offered 8 gives both 8.
     */
    boolean adjust(Value other)
    {
      if (fieldId == other.fieldId)
      {
        if (value >= other.value)
          other.value = ++this.value;
        else
          value = other.value;
        return true;
      }
      return false;
    }
  }


  private static ArrayList<Value> getTableValues(double id)
  {
    Values result;
    // The class lock keeps two threads from creating two lists for the same table id.
    synchronized (MaxGeneratedFieldValue.class)
    {
      result = values.get(id);
      if (result == null)
        values.add(result = new Values(id));
    }
    return result;
  }

  public static void adjust(double tableId, Value value)
  {
    ArrayList<Value> tableValues = getTableValues(tableId);
    if (tableValues != null)
    {
      synchronized (tableValues)
      {
        for (Value obj : tableValues)
        {
          if (obj.adjust(value))
            return;
        }
        tableValues.add(value);
      }
    }
  }

  private static class Values
    extends ArrayList<Value>
    implements DoubleHash.Entry
  {
    final double key;

    Values(double tableId)
    {
      this.key = tableId;
    }

    @Override
    public double key()
    {
      return key;
    }

    @Override
    public boolean equals(Object object)
    {
      return this == object;
    }

    @Override
    public int hashCode()
    {
      return System.identityHashCode(this);
    }
  }

  private final static DoubleHash<Values> values = new DoubleHash<>();

}
