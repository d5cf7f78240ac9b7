package inform.agent.mtd.obj;

import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * A tag the owner object does not know: kept as it was read and written back unchanged.
 */
public class RawObject extends DProperty
{
  public RawObject()
  {
  }

  public RawObject(int tag)
  {
    this.tag = tag;
  }

  public RawObject(int tag, byte[] data)
  {
    this.tag = tag;
    this.data = data;
  }

  /**
   * Reads the current tag of in whole (its unread data).
   */
  @Override
  public void loadTaggedContent(TaggedReader in) throws IOException
  {
    data = in.getRaw();
    tag = in.getCurrentTag();
  }

  @Override
  public void storeTaggedContent(TaggedWriter out) throws IOException
  {
    out.putRaw(tag, data);
  }

  // an unknown tag is always stored
  @Override
  public boolean isDefault()
  {
    return false;
  }

  @Override
  public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma)
  {
    addTextShiftLn(textOptions, out, level).append("{tag: ").append(tag);
    if (data != null && data.length != 0)
      out.append(", data: \"").append(Strings.bytes2hex(data, 0, data.length)).append('"');
    addComma(out.append('}'), needComma);
    return 1;
  }

  protected int tag;
  protected byte[] data;
}
