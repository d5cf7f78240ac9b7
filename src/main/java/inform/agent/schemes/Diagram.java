/*
 * A rectangle shape that also carries a list of chart series; each series names a table, a chart
 * type and three field indexes. The list travels as extra tag 27, a block in which each series is
 * an empty marker tag 1 followed by a raw sub-block tagged 202 holding that series' fields.
 * Reading clears and rebuilds the list in stream order; writing rebuilds the block from the list.
 */
package inform.agent.schemes;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.ArrayList;

public class Diagram extends Rectangle {
  /**
   * A plain holder: SType is expected to be one of the SERIE_TYPE constants, and field indexes
   * default to X = 0, Y = 1 and string = 0.
   */
  public static class Serie {
    public static final byte SERIE_TYPE_NONE = 0;
    public static final byte SERIE_TYPE_LINE = 1;
    public static final byte SERIE_TYPE_AREA = 2;
    public static final byte SERIE_TYPE_POINT = 3;
    public static final byte SERIE_TYPE_BAR = 4;
    public static final byte SERIE_TYPE_HBAR = 5;
    public static final byte SERIE_TYPE_FASTLINE = 6;
    public static final byte SERIE_TYPE_PIE = 7;
    public static final byte SERIE_TYPE_DONUT = 8;
    public double TableId =0;
    public byte SType =0;
    public int XFieldIndex =0;
    public int YFieldIndex =1;
    public int StrFieldIndex =0;
  }
  public ArrayList<Serie> SeriesList = new ArrayList<>();
  private static final int TAG_DIAGRAM_SERIES=1;
  private static  final int TAG_SERIE_TABLE_ID = 1;
  private static  final int TAG_SERIE_TYPE =2;
  private static  final int TAG_SERIE_X_FIELD_IDX=3;
  private static  final int TAG_SERIE_Y_FIELD_IDX=4;
  private static  final int TAG_SERIE_T_FIELD_IDX=5;

  /**
   * Reads until next() reports no more tags. The type and table id are assigned after the loop, so
   * absent tags set them to 0. Absent field-index tags leave the values already in the Serie.
   */
  private void loadSerieTags(TaggedReader reader, Serie serie) throws IOException {
    byte type=0;
    double indx=0;

    while (reader.next()) {
      switch (reader.getCurrentTag()) {
        case TAG_SERIE_TABLE_ID:
          indx = reader.getDouble();
          break;
        case TAG_SERIE_TYPE:
            type = reader.getByte();
          break;
        case TAG_SERIE_X_FIELD_IDX:
          serie.XFieldIndex = reader.getInt();
          break;
        case TAG_SERIE_Y_FIELD_IDX:
          serie.YFieldIndex = reader.getInt();
          break;
        case TAG_SERIE_T_FIELD_IDX:
          serie.StrFieldIndex = reader.getInt();
          break;
      }
    }
    serie.SType = type;
    serie.TableId = indx;
  }
  @Override
  protected synchronized void readExtraTagged(SchemeParser parser, TaggedReader reader, int tag) throws IOException {
    switch(tag){
      case 27:{
        // Clearing first keeps a repeated read from appending duplicate series.
        SeriesList.clear();
        TaggedReader subReader = reader.getStreamReader();
        while (subReader.next()) {
          switch (subReader.getCurrentTag()) {
            case TAG_DIAGRAM_SERIES:{
                // Skips the empty marker tag 1, then opens the sub-stream tagged 202 that follows
                // it, in the order writeExtraTagged puts them.
                subReader.skip();
                TaggedReader in = subReader.getStreamReader(202);
                Serie s = new Serie();
                SeriesList.add(s);
                loadSerieTags(in,s);
              break;
            }
          }
          }
              break;
      }
      default:
        super.readExtraTagged(parser, reader, tag);
    }
  }

  @Override
  protected synchronized void writeExtraTagged(TaggedWriter writer) throws IOException {
    super.writeExtraTagged(writer);
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    TaggedWriter w = new TaggedWriter(os);
    for (Serie serie: SeriesList) {
      ByteArrayOutputStream subOs = new ByteArrayOutputStream();
      TaggedWriter sub = new TaggedWriter(subOs);
      // Every field is written for each series, even default values, so a read-back restores all
      // five.
      sub.putDouble(TAG_SERIE_TABLE_ID, serie.TableId);
      sub.putInt08(TAG_SERIE_TYPE, serie.SType);
      sub.putInt32(TAG_SERIE_X_FIELD_IDX, serie.XFieldIndex);
      sub.putInt32(TAG_SERIE_Y_FIELD_IDX, serie.YFieldIndex);
      sub.putInt32(TAG_SERIE_T_FIELD_IDX, serie.StrFieldIndex);
      sub.flush();
      //wrap raw
      w.putEmpty(TAG_DIAGRAM_SERIES);
      w.putRaw(202,subOs);
    }
    w.flush();
    // Tag 27 is emitted only when the buffer holds bytes.
    if (os.size()>0)
      writer.putRaw(27, os);
  }

  @Override
  public int shapeType() {return 235;}
}
