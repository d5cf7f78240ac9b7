/*
 * Holds an ordered list of expression terms, each one a DTerm, loaded from tag 47 entries and
 * stored back in list order. Each term starts with a header that carries its kind and operator,
 * then an optional operation argument, then a payload chosen by kind: constant text or a row id, a
 * control id, a packed datasource/field pair, or constant text together with a date. Loading
 * clears the list first, so a load replaces the terms rather than adding to them. doAssign builds
 * new DTerm copies owned by this array instead of sharing the source's terms.
 */
package inform.agent.mtd.obj.report;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DArray;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyDouble;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyString;

import java.io.IOException;

public class DReportExpression extends DArray
{
  public DReportExpression(DProperty object, String name)
  {
    super(object, name, 2);
  }

  @Override public void loadTaggedContent(TaggedReader in) throws IOException
  {
    // Without this clear, loading the same object twice would append a second copy of every term.
    clear();
    while (in.next())
    {
      switch (in.getCurrentTag())
      {
        // Tags other than 47 are skipped; 47 is also 0x2F, the tag each term writes its header
        // under, so a stored list reads back term by term.
        case 47:
          DTerm term = new DTerm(this);
          term.loadTaggedContent(in);
          properties.add(term);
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
    // Copying happens only when the source has exactly this class, and only DTerm entries are
    // copied; each one goes into a fresh term whose parent is this array.
    if (checkAssignType(source, getClass()))
    {
      for (DProperty sourceProperty : ((DReportExpression) source).properties)
      {
        if (checkAssignType(sourceProperty, DTerm.class))
        {
          DTerm sourceTerm = (DTerm) sourceProperty;
          DTerm term = new DTerm(this);
          term.assign(sourceTerm);
          properties.add(term);
        }
      }
    }
  }

  @Override public DProperty getDefaultArrayItem()
  {
    return new DTerm(this);
  }

  //// internal structures /////////////////////////////////////////////////////

  protected static class DTerm extends DObject
  {
    /**
     * One term of the expression; it is created with no name and option value 32.
     */
    public DTerm(DProperty object)
    {
      super(object, null, 32);
    }

    @Override public boolean isDefault()
    {
      // A term counts as default only when every storable property is default; non-storable
      // properties never make it non-default.
      for (DProperty p : properties)
      {
        if (!p.isDefault() && p.isStorable()) return false;
      }

      return true;
    }

    @Override public void loadTaggedContent(TaggedReader in) throws IOException
    {
      // The header is read first, and its kind and operator are copied into the term's own enum
      // properties; the kind switch below still reads header.kind.
      header.loadTaggedContent(in);

      kind.setValue(header.kind.getValue());
      operator.setValue(header.operator.getValue());

      // The operation argument is optional: if the next tag is not 0x65 it is pushed back so the
      // kind-specific read below can see it.
      if (in.getNextTag() == 0x65) operationArg.setValue(in.getDouble(0x65));
      else in.tagback();

      switch (header.kind.getValue())
      {
        case TK_CONST:
          // Constant text is accepted under 0x88 or 0x31 and a row id under 0x5B; any other tag
          // leaves both at their defaults.
          in.next();
          if (in.getCurrentTag() == 0x88 || in.getCurrentTag() == 0x31) constValue.loadTaggedContent(in);
          else if (in.getCurrentTag() == 0x5B) rowID.loadTaggedContent(in);
          break;

        case TK_CONTROL:
          controlID.setValue(in.getInt(0x39));
          break;

        case TK_FIELD:
          // The payload is 8 bytes holding two little-endian ints, for example 05 00 00 00 0A 00
          // 00 00 gives datasource 5 and field 10; any other length leaves both ids unchanged.
          byte[] data = in.getRaw(0x30);
          if (data.length != 8) break;
          datasourceID.setValue(LittleEndian.getInt(data, 0));
          fieldID.setValue(LittleEndian.getInt(data, 4));
          break;

        case TK_CONST_DATE:
          // The text under 0x31 is optional and comes before the date double under 0x5B.
          if (in.getNextTag() == 0x31) constValue.loadTaggedContent(in);
          constDate.setValue(in.getDouble(0x5B));
          break;
      }
    }

    @Override public void storeTaggedContent(TaggedWriter out) throws IOException
    {
      // Only header.kind chooses the payload written, so setting the kind property alone does not
      // change the output.
      header.storeTaggedContentAs(0x2F, out);
      operationArg.storeTaggedContentAs(0x65, out);

      switch (header.kind.getValue())
      {
        case TK_CONST:
          // Exactly one of the two is written: a positive row id takes priority, and otherwise the
          // constant text goes under 0x31.
          if (rowID.getValue() > 0) rowID.storeTaggedContentAs(0x5B, out);
          else constValue.storeTaggedContentAs(0x31, out);
          break;

        case TK_CONTROL:
          controlID.storeTaggedContentAs(0x39, out);
          break;

        case TK_FIELD:
          // The pair is written only when datasourceID differs from its default of -1, packed in
          // the same 8-byte little-endian layout that load unpacks.
          if (!datasourceID.isDefault())
          {
            byte[] data = new byte[8];
            LittleEndian.setInteger(datasourceID.getValue(), data, 0);
            LittleEndian.setInteger(fieldID.getValue(), data, 4);
            out.putRaw(0x30, data);
          }
          break;

        case TK_CONST_DATE:
          // Text before date, the same order the load branch expects.
          constValue.storeTaggedContentAs(0x31, out);
          constDate.storeTaggedContentAs(0x5B, out);
          break;
      }
    }

    protected final DReportTagTermHeader header = new DReportTagTermHeader(this, "header");
    /**
     * -1 stands for no datasource; the TK_FIELD store branch checks it with isDefault.
     */
    protected final DPropertyInt datasourceID = new DPropertyInt(this, "datasourceID", 32770, -1);
    protected final DPropertyInt fieldID = new DPropertyInt(this, "fieldID", 32770);
    protected final DPropertyDouble operationArg = new DPropertyDouble(this, "operationArg", 512);
    protected final DPropertyString constValue = new DPropertyString(this, "constValue", 2097152);
    protected final DPropertyInt controlID = new DPropertyInt(this, "controlID", 32770);
    protected final DPropertyDouble rowID = new DPropertyDouble(this, "rowID", 512, 0.0);
    protected final DPropertyDouble constDate = new DPropertyDouble(this, "constDate", 512);
    protected final DPropertyEnum kind = new DPropertyEnum(this, "kind", 131072, REPORT_EXPRESSION_TERM_KIND);
    protected final DPropertyEnum operator = new DPropertyEnum(this, "operator", 131072, REPORT_EXPRESSION_TERM_OPERATOR);

    /**
     * Kind codes compared against header.kind; TK_OPERATOR has no case in either switch, so such a
     * term carries only its header and argument.
     */
    protected static final int TK_OPERATOR  = 0;
    protected static final int TK_CONST     = 1;
    protected static final int TK_FIELD     = 2;
    protected static final int TK_CONTROL   = 3;
    protected static final int TK_CONST_DATE  = 4;
  }
}
