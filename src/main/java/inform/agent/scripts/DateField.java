/*
 * Exposes a date-time column of the rowset's current row to scripts, keeping every value as a
 * double in the row's numeric slot. Reads return 0, false or an empty string when the rowset has
 * no current row. Writes go straight to the current row and call notifyModified only when
 * setNumeric reports a change. Text output uses a Format built once from the descriptor's format
 * string for DATE_TIME, and getAsDate turns the stored number into Unix time to build a JavaScript
 * Date in the current Rhino context.
 */
package inform.agent.scripts;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.Row;
import inform.agent.db.RowsetAccessor;
import inform.agent.db.types.DataType;
import inform.agent.db.types.ValueCaster;
import inform.agent.scripts.format.Format;
import inform.agent.scripts.format.FormatManager;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

class DateField extends DatasourceField
{
	Format format = null;
	DateField(FieldDescriptor desc,RowsetAccessor ra) throws InformException
	{
		super(desc, ra);
		// format may end up null, in which case getAsString always yields an empty string.
		format = FormatManager.createFormat(getDescriptor().getFormat(), DataType.DATE_TIME, new byte[0]);
	}
	@Override public double getAsDateValue() throws InformException
	{
		if( !ra.isCurrentRowAvailable() )
			return 0D;
		
		return ra.getCurrentRow().getNumeric(getDescriptor().getIndex());
	}
	@Override public void setAsDateValue(double value) throws InformException
	{
		checkNumberValue(value);
		// Unlike the getters, setters do not check for a current row and rely on getCurrentRow for
		// that case.
		if( ra.getCurrentRow().setNumeric(getDescriptor().getIndex(), value) )
			notifyModified();
	}
	@Override public String getAsString() throws InformException
	{
		if( !ra.isCurrentRowAvailable() )
			return "";
		
		int index = getDescriptor().getIndex();
		Row row = ra.getCurrentRow();
		// A NULL cell renders as an empty string even when a format exists, because the null flag
		// is checked before formatting.
		if( format != null && !row.getNullFlag(index) )
			return format.format(row.getNumeric(index));
		else
			return "";
	}
	@Override public void setAsString(String value) throws InformException
	{
		// The text is parsed with ValueCaster.toNumber, not with the display format, so a string
		// produced by getAsString may not parse back.
		if( ra.getCurrentRow().setNumeric(getDescriptor().getIndex(), ValueCaster.toNumber(value).doubleValue()) )
			notifyModified();
	}
	@Override public double getAsNumber() throws InformException
	{
		if( !ra.isCurrentRowAvailable() )
			return 0D;
			
		return getAsDateValue();
	}
	@Override public void setAsNumber(Double value) throws InformException
	{
		checkNumberValue(value);
		setAsDateValue((double)value);
	}
	@Override public Scriptable getAsDate() throws InformException
	{
		// With no current row the value 0 is still converted, so scripts get the Date that
		// DateTime.toUnixTime gives for 0 rather than null.
		double dateValue =  ra.isCurrentRowAvailable() ? 
			ra.getCurrentRow().getNumeric(getDescriptor().getIndex()) :
				0D;
		Object[] ctorArgs = { DateTime.toUnixTime(dateValue) };
		// TODO Hide the access to the current Context.
		return Context.getCurrentContext().newObject(this, "Date", ctorArgs);
	}
	@Override public void setAsDate(Scriptable value) throws InformException
	{
		// The script value is first converted to java.util.Date and then reduced to a number by
		// ValueCaster before it is stored.
		Date d = (Date)Context.jsToJava(value, Date.class);
		if( ra.getCurrentRow().setNumeric(getDescriptor().getIndex(), ValueCaster.toNumber(d).doubleValue()) )
			notifyModified();
	}
	@Override public boolean getAsBoolean() throws InformException
	{
		// Any nonzero stored date reads as true, and setAsBoolean stores 1 or 0.
		return ra.isCurrentRowAvailable() ? ra.getCurrentRow().getNumeric(getDescriptor().getIndex()) != 0D : false;
	}
	@Override public void setAsBoolean(boolean value) throws InformException
	{
		if( ra.getCurrentRow().setNumeric(getDescriptor().getIndex(),value ? 1D : 0D) )
			notifyModified();
	}
	@Override protected void assignNotNullValue(Object value)
	{
		setAsDateValue(ValueCaster.toDouble(value));	
	}
	@Override public boolean isCompatibleValue(Object value)
	{
		// Any Number counts as compatible, for example an Integer or a Double date value, while
		// strings and Date objects do not.
		return value instanceof Number;
	}
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		throw new NotSerializableException(String.format("Сериализация объекта %s запрещена",this.getClass().getName()));
	}
	private void readObject(ObjectInputStream in) throws IOException
	{
		throw new NotSerializableException(String.format("Сериализация объекта %s запрещена",this.getClass().getName()));
	}	
}
