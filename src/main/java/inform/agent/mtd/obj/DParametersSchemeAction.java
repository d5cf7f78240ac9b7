/*
 * Holds a list of parameter-scheme actions that can be read from and written to the tagged binary
 * format, built from script values, or copied from another list. Each element keeps its fields in
 * tags 61 to 68. On store, each element's bytes are wrapped in a tag 60 block. Each call to
 * loadTaggedContent decodes one element and appends it.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DParametersSchemeAction extends DArray
{
	public static class DParameterSchemeAction extends DObject
	{
		public DParameterSchemeAction(DProperty object)
		{
			// Option 32 is the flag that isItem tests, and registerProperty skips items. So
			// creating an element does not add it to the list; the callers below add it
			// themselves.
			super(object, null, 32);
		}

		@Override
		public void loadTaggedContent(TaggedReader in) throws IOException
		{
			// Tags are read until tag 0 and matched by number alone, so their order in the stream
			// does not matter. Tags outside 61 to 68 have no case.
			for (int tag; (tag = in.getNextTag()) != 0;)
			{
				switch (tag)
				{
					case 61: name.loadTaggedContent(in); break;
					case 62: datasource.loadTaggedContent(in); break;
					case 63: binding.loadTaggedContent(in); break;
					case 64: automaticMode.loadTaggedContent(in); break;
					case 65: id.loadTaggedContent(in); break;
					case 66: action.loadTaggedContent(in); break;
					case 67: hint.loadTaggedContent(in); break;
					case 68: caption.loadTaggedContent(in); break;
				}
			}
		}

		@Override
		public void storeTaggedContent(TaggedWriter out) throws IOException
		{
			// Tags are written in a different order from their numbers, which the loader accepts.
			name.storeTaggedContentAs(61, out);
			hint.storeTaggedContentAs(67, out);
			caption.storeTaggedContentAs(68, out);
			datasource.storeTaggedContentAs(62, out);
			binding.storeTaggedContentAs(63, out);
			automaticMode.storeTaggedContentAs(64, out);
			id.storeTaggedContentAs(65, out);
			action.storeTaggedContentAs(66, out);
		}

		/**
		 * Inside this class, name refers to the string property below, which hides the inherited
		 * name field.
		 */
		protected final DPropertyInt action = new DPropertyInt(this, "actionID", 131072);
		protected final DPropertyString name = new DPropertyString(this, "name",
			2097154);
		protected final DPropertyString hint = new DPropertyString(this, "hint",
			2097154);
		protected final DPropertyString caption = new DPropertyString(this, "caption",
			2097154);
		protected final DPropertyInt datasource = new DPropertyInt(this, "datasourceID", 32770);
		protected final DPropertyDouble binding = new DPropertyDouble(this, "bindingNodeID", 2);
		protected final DPropertyBool automaticMode = new DPropertyBool(this, "automaticMode", 32770);
		protected final DPropertyInt id = new DPropertyInt(this, "id", 32770);
	}

	public DParametersSchemeAction(DProperty object)
	{
		super(object, "schemeActionParameters", 2);
	}

	@Override
	public void	loadTaggedContent(TaggedReader in) throws IOException
	{
		DParameterSchemeAction item = new DParameterSchemeAction(this);
		item.loadTaggedContent(in);
		properties.add(item);
	}

	@Override
	public void	storeTaggedContent(TaggedWriter out) throws IOException
	{
		for (DProperty p : properties)
		{
			if (p instanceof DParameterSchemeAction)
			{
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				TaggedWriter subOut = new TaggedWriter(data);
				DParameterSchemeAction schemeAction = (DParameterSchemeAction)p;
				schemeAction.storeTaggedContent(subOut);
				subOut.flush();
				// If none of an element's properties writes anything, the buffer stays empty and
				// no tag 60 block is written for it.
				if (data.size() != 0)
				{
					out.putRaw(60, data);
				}
			}
		}
	}

	@Override
	public DProperty loadScriptArrayItem(Object obj)
	{
		DParameterSchemeAction item = new DParameterSchemeAction(this);
		item.loadScriptValue(obj);
		return item;
	}

	@Override
	protected void doAssign(DItem source)
	{
		// Copies only from a source of the same class. The new copies belong to this list and are
		// appended after any items it already holds.
		if (checkAssignType(source,getClass()))
		{
			DParametersSchemeAction obj = (DParametersSchemeAction)source;
			for (DProperty p : obj.properties)
			{
				if (checkAssignType(p, DParameterSchemeAction.class))
				{
					DParameterSchemeAction sourceSa = (DParameterSchemeAction)p;
					DParameterSchemeAction sa = new DParameterSchemeAction(this);
					sa.assign(sourceSa);
					properties.add(sa);
				}
			}
		}
	}

	@Override
	public DProperty getDefaultArrayItem()
	{
		return new DParameterSchemeAction(this);
	}
}
