/*
 * Reads and writes the sort fields of a server-side datasource, together with the customSort flag
 * that the datasource owns and passes in. load rebuilds the list from a nested stream. storeAs
 * emits each field twice: first as flat 0x2B and direction tags directly on the outer writer, then
 * again inside a nested 202 block under the caller's tag.
 */
package inform.agent.mtd.obj;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DServerSideDatasourceSorting extends DDatasourceSorting
{
	public DServerSideDatasourceSorting(DProperty object,String name)
	{
		super(object, name);
	}

	public void load(TaggedReader stream,DPropertyBool customSort) throws IOException
	{
		// Starts from an empty list with customSort off; only a 0x01 tag turns it back on.
		clear();
		customSort.setValue(false);
		int[] fieldPath=null;
		int direction=-1;
		while (stream.next())
		{
			switch (stream.getCurrentTag())
			{
			case 0x01:
				customSort.setValue(true);
				break;
			case 0x2B:
				// The raw payload is decoded as little-endian ints, and the tag after it is
				// consumed to pick the direction. Only the first path element becomes the field
				// id.
				fieldPath=LittleEndian.toIntArray(stream.getRaw());
				switch (stream.getNextTag())
				{
				case 0x2C:
					direction=0;
					break;
				case 0x2D:
					direction=1;
					break;
				default:
					break;
				}
				break;						// TODO check for inner tags
			default:
				break;
			}
			// A field is created as soon as a path has been read. A direction of -1 means none was
			// given, so the field keeps its default. Resetting both values keeps one entry's data
			// from carrying into the next.
			if (fieldPath!=null && fieldPath.length>0)
			{
				// TODO handle the path properly
				DDatasourceSortField sortField=new DDatasourceSortField(this);
				add(sortField);
				sortField.fieldId.setValue(fieldPath[0]);
				if (direction>=0)
					sortField.direction.setValue(direction);
				fieldPath=null;
				direction=-1;
			}
		}
	}

	public void storeAs(int tag,TaggedWriter out,DPropertyBool customSort) throws IOException
	{
		if (!getProperties().isEmpty())
		{
			int countFields=0;
			for (final DProperty property : getProperties())
				if (property instanceof DDatasourceSortField)
				{
					final DDatasourceSortField field=(DDatasourceSortField)property;
					final int fieldId=field.fieldId.getValue();
					// Fields with id 0 are left out of both the flat tags and the nested block.
					if (fieldId==0)
						continue;
					countFields+=1;
					out.putInt32(0x2B,fieldId);
					switch (field.direction.getValue())
					{
					case 0:
						out.putEmpty(0x2C);
						break;
					case 1:
						out.putEmpty(0x2D);
						break;
					default:
						break;
					}
				}
			final ByteArrayOutputStream data=new ByteArrayOutputStream();
			final TaggedWriter stream=new TaggedWriter(data);
			// customSort is stored only when exactly one field has a non-zero id. For ids 4, 0 and
			// 9, countFields is 2, so no 0x01 is written even if customSort is true.
			if (countFields==1 && customSort.getValue())
				stream.putEmpty(0x01);
			for (final DProperty property : getProperties())
				if (property instanceof DDatasourceSortField)
				{
					final DDatasourceSortField field=(DDatasourceSortField)property;
					final int fieldId=field.fieldId.getValue();
					if (fieldId==0)
						continue;
					stream.putIntArray(0x2B,new int[]{ fieldId }); // TODO handle the path properly
					switch (field.direction.getValue())
					{
					case 0:
						stream.putEmpty(0x2C);
						break;
					case 1:
						stream.putEmpty(0x2D);
						break;
					default:
						break;
					}
				}
			stream.flush();
			// If no field has a non-zero id, the buffer stays empty and neither the tag nor the
			// 202 block is written.
			if (data.size()>0)
			{
				out.putEmpty(tag);
				out.putRaw(202,data);
			}
		}
	}
}
