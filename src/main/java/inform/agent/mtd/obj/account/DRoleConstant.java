/*
 * One entry of a role's constants: an id, an ignore flag, an optional date function and a typed
 * value. Each setter records the data type and appends the value. storeTaggedContent writes the id
 * under tag 19 and then at most one more tag, chosen by the ignore flag, the date function or the
 * data type of the value.
 */
package inform.agent.mtd.obj.account;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyValues;

import java.io.IOException;

public class DRoleConstant
extends DObject
{
    public DRoleConstant(DProperty object)
    {
        super(object, null, 32);

        // Ties whether values is stored to valueIgnore being false.
        values.setStorableBy(valueIgnore, false);
    }

    @Override
    public void storeTaggedContent(TaggedWriter out)
    throws IOException
    {
        id.storeTaggedContentAs(19, out);
        // Order of priority: an ignored constant writes only tag 26, a non-default date function
        // writes tag 27, and only after both checks fail is the value written.
        if (valueIgnore.getValue())
        {
            valueIgnore.storeTaggedContentAs(26, out);
        }
        else
        {
            if (!dateFunction.isDefault())
            {
                dateFunction.storeTaggedContentAs(27, out);
            }
            else if (values.value.size() == 1)
            {
                 Object v = values.value.get(0);
                 if (v == null)
                 {
                     // A null added by setNull is written as an empty tag 17, whatever the data
                     // type.
                     out.putEmpty(17);
                 }
                 else
                 {
                     // The data type picks both the tag and the encoding; e.g. setInteger(5) sets
                     // type 1 and leads to putInt32(13, 5), while setUnicode gives type 13 written
                     // as tag 34. A type with no case here writes nothing after the id.
                     switch (dataType.getValue())
                    {
                        case 1:
                        case 7:
                         {
                             out.putInt32(13, ValueCaster.toInt(v));
                             break;
                         }
                        case 2:
                        case 5:
                        case 10:
                        {
                            out.putDouble(14, ValueCaster.toDouble(v));
                            break;
                        }
                        case 3:
                        {
                            out.putString(15, ValueCaster.toString(v));
                            break;
                        }
                        case 4:
                        {
                            out.putDouble(16, ValueCaster.toDouble(v));
                            break;
                        }
                        case 6:
                        {
                            out.putDouble(22, ValueCaster.toDouble(v));
                            break;
                        }
                        case 13:
                        {
                            out.putUnicode(34, ValueCaster.toString(v));
                            break;
                        }
                        case -1:
                        {
                            out.putDouble(28, ValueCaster.toDouble(v));
                            break;
                        }
                    }
                }
            }
        }
    }

    public void setIgnored(boolean isIgnored)
    {
        valueIgnore.setValue(isIgnored);
    }

    public void setNull()
    {
        // Appends null and leaves dataType unchanged.
        values.value.add(null);
    }

    public void setDateFunction(int function)
    {
        // A zero function leaves both the type and the function untouched.
        if (function == 0)
            return;

        // A date function also sets type 4, the same type setDateTime uses.
        dataType.setValue(4);
        dateFunction.setValue(function);
    }

    public void setInteger(int val)
    {
        dataType.setValue(1);
        // Each setter appends instead of replacing, so a second call leaves two values and the
        // value tag is then left out on store.
        values.value.add(val);
    }

    public void setDouble(double val)
    {
        dataType.setValue(2);
        values.value.add(val);
    }

    public void setString(String val)
    {
        dataType.setValue(3);
        values.value.add(val);
    }

    public void setUnicode(String val)
    {
        dataType.setValue(13);
        values.value.add(val);
    }

    public void setDateTime(double val)
    {
        dataType.setValue(4);
        values.value.add(val);
    }

    public void setDirectory(double val)
    {
        dataType.setValue(6);
        values.value.add(val);
    }

    public void setPrimaryKey(double val)
    {
        dataType.setValue(-1);
        values.value.add(val);
    }

    protected final DPropertyInt    id              = new DPropertyInt(this, "id", 0);
    protected final DPropertyBool   valueIgnore     = new DPropertyBool(this, "valueIgnore", 2, false);
    protected final DPropertyEnum   dateFunction    = new DPropertyEnum(this, "dateFunction", 32770, DATE_TIME_FUNCTION_NAMES);
    /**
     * Holds the type code the setters write; values reads its element type from it.
     */
    protected final DPropertyEnum   dataType        = new DPropertyEnum(this, "dataType", 0, 0, DATA_TYPE_VALUES, DATA_TYPE_NAMES);
    protected final DPropertyValues values          = new DPropertyValues(this, "values", dataType);
}
