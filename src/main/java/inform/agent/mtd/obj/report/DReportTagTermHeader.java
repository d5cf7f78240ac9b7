/*
 * Packs a term header into one fixed little-endian byte record stored as a single raw tag. Load
 * reads a 4-byte brace count, then one byte each for kind and operator. Store writes the same
 * layout into 8 bytes, ending with two 0xFF bytes that load never reads back.
 */
package inform.agent.mtd.obj.report;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyInt;

import java.io.IOException;

public class DReportTagTermHeader extends DObject {

  public DReportTagTermHeader(DProperty parent, String name) {
    super(parent, name, 2);
  }

  @Override
  public void loadTaggedContent(TaggedReader reader) throws IOException {
    // Load reads offsets 0 through 5, so the raw payload needs at least six bytes.
    byte[] header = reader.getRaw();
    int pos = 0;
    braceCount.setValue(LittleEndian.getInt(header, pos));
    pos += 4;
    kind.setValue(LittleEndian.getByte(header, pos));
    pos++;
    operator.setValue(LittleEndian.getByte(header, pos));
  }

  @Override
  public void storeTaggedContentAs(int tag, TaggedWriter writer) throws IOException {
    byte header[] = new byte[8];
    int pos = 0;
    LittleEndian.setInteger(braceCount.getValue(), header, pos);
    pos += 4;
    // Only the low byte of kind and operator is kept, so a kind of 300 is stored as 44.
    LittleEndian.setByte((byte) (kind.getValue() & 0xff), header, pos);
    pos++;
    LittleEndian.setByte((byte) (operator.getValue() & 0xff), header, pos);
    pos++;
    LittleEndian.setByte((byte) 0xFF, header, pos);
    pos++;
    LittleEndian.setByte((byte) 0xFF, header, pos);
    writer.putRaw(tag, header);
  }

  @Override
  public boolean isDefault() {
    // Properties that are not storable are ignored, so the header counts as default when every
    // storable property is default.
    for (DProperty p : properties)
      if (!p.isDefault() && p.isStorable())
        return false;
    return true;
  }

  protected final DPropertyInt braceCount = new DPropertyInt(this, "braceCount", 32770);
  protected final DPropertyInt kind = new DPropertyInt(this, "kind", 131074);
  protected final DPropertyInt operator = new DPropertyInt(this, "operator", 131074);
}
