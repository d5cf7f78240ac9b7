/*
 * Holds an ordered list of datasource/field pairs, each with an options value. In the stream, an
 * optional 0x5C int sets the options of the next 0x1D item only, and the item then reads its
 * datasource from 0x1D and an optional field from 0x1C. Storing writes each item as options,
 * datasource and field, the same order loading expects. doAssign deep-copies items into new
 * entries owned by this list.
 */
package inform.agent.mtd.obj.report;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyInt;

import java.io.IOException;

public class DReportFieldSet extends DArray
{
  public DReportFieldSet(DProperty object, String name)
  {
    super(object, name, 2);
  }

  @Override public void loadTaggedContent(TaggedReader in) throws IOException
  {
    // Clearing first makes a load replace the existing items.
    clear();

    int options = 0;
    while (in.next())
    {
      switch (in.getCurrentTag())
      {
        // The options are held until the next 0x1D item takes them.
        case 0x5C: options = in.getInt(); break;
        case 0x1D:
          DReportFieldSetItem item = new DReportFieldSetItem(this, options);
          item.loadTaggedContent(in);
          properties.add(item);
          // Resetting means an item without a 0x5C before it gets options 0; for example 0x5C=3,
          // 0x1D, 0x1D gives options 3 to the first item and 0 to the second.
          options = 0;
          break;
      }
    }
  }

  @Override public void storeTaggedContent(TaggedWriter out) throws IOException
  {
    for (DProperty prop : properties) prop.storeTaggedContent(out);
  }

  @Override protected void doAssign(DItem source)
  {
    if (checkAssignType(source, getClass()))
    {
      for (DProperty sourceProperty : ((DReportFieldSet) source).properties)
      {
        if (checkAssignType(sourceProperty, DReportFieldSetItem.class))
        {
          DReportFieldSetItem sourceItem = (DReportFieldSetItem) sourceProperty;
          // The copy starts with options 0, and assign then overwrites them with the source's
          // value.
          DReportFieldSetItem item = new DReportFieldSetItem(this, 0);
          item.assign(sourceItem);
          properties.add(item);
        }
      }
    }
  }

  @Override public DProperty getDefaultArrayItem()
  {
    return new DReportFieldSetItem(this, 0);
  }

  //// internal structures /////////////////////////////////////////////////////

  protected static class DReportFieldSetItem extends DObject
  {
    public DReportFieldSetItem(DProperty object, int optionsValue)
    {
      super(object, null, 32);
      options.setValue(optionsValue);
    }

    @Override public boolean isDefault()
    {
      for (DProperty p : properties)
      {
        // Only storable properties that are not default make the item non-default.
        if (!p.isDefault() && p.isStorable()) return false;
      }

      return true;
    }

    @Override protected void doAssign(DItem source)
    {
      if (checkAssignType(source, getClass()))
      {
        DReportFieldSetItem sourceItem = (DReportFieldSetItem) source;
        // Each of the three values is copied individually, so the new item does not share property
        // objects with the source.
        options.setValue(sourceItem.options.getValue());
        datasourceID.setValue(sourceItem.datasourceID.getValue());
        fieldID.setValue(sourceItem.fieldID.getValue());
      }
    }

    @Override public void loadTaggedContent(TaggedReader in) throws IOException
    {
      // The reader is expected to be positioned on the item's 0x1D tag; its int is the datasource,
      // and the field is read only if the next tag is 0x1C.
      switch (in.getCurrentTag())
      {
        case 0x1D:
          datasourceID.setValue(in.getInt());
          if (in.getNextTag() == 0x1C) fieldID.loadTaggedContent(in);
          break;
      }
    }

    @Override public void storeTaggedContent(TaggedWriter out) throws IOException
    {
      // Options go first so that on load the 0x5C value comes before, and attaches to, this item's
      // 0x1D.
      options.storeTaggedContentAs(0x5C, out);
      datasourceID.storeTaggedContentAs(0x1D, out);
      fieldID.storeTaggedContentAs(0x1C, out);
    }

    /**
     * -1 is the default datasource id; a loaded item always overwrites it with the 0x1D value.
     */
    protected final DPropertyInt datasourceID = new DPropertyInt(this, "datasourceID", 32770, -1);
    protected final DPropertyInt fieldID = new DPropertyInt(this, "fieldID", 32770);
    protected final DPropertyInt options = new DPropertyInt(this, "options", 32770);
  }
}
