/*
 * Holds export page counts and an inscribe flag, filled from tagged data by load. The values start
 * as one page across, one page down and inscribe false, and each tag overrides only its own value.
 */
package inform.agent.schemes;

import inform.adt.taggedio.TaggedReader;

import java.io.IOException;

@Deprecated
public class ExportSettings {
  private int pageCountH = 1;
  private int pageCountV = 1;
  private boolean inscribe;
  public static final int TAG_SCHEME_EXPORT_SETTING_INSCRIBE = 1;
  public static final int TAG_SCHEME_EXPORT_SETTING_PAGE_COUNT_H = 2;
  public static final int TAG_SCHEME_EXPORT_SETTING_PAGE_COUNT_V = 3;

  public void load(TaggedReader reader) throws IOException {
    // Stops at tag 0 and skips unknown tags. Values whose tags are absent keep whatever they held
    // before, so loading into a reused object keeps its old settings.
    while (reader.getNextTag() != 0) {
      switch (reader.getCurrentTag()) {
        case TAG_SCHEME_EXPORT_SETTING_INSCRIBE:
          inscribe = reader.getBoolean();
          break;
        case TAG_SCHEME_EXPORT_SETTING_PAGE_COUNT_H:
          pageCountH = reader.getInt();
          break;
        case TAG_SCHEME_EXPORT_SETTING_PAGE_COUNT_V:
          pageCountV = reader.getInt();
          break;
      }
    }
  }

  public int getPageCountH() {
    return pageCountH;
  }

  public int getPageCountV() {
    return pageCountV;
  }

  public boolean isInscribe() {
    return inscribe;
  }

  public void setPageCountH(int pageCountH) {
    this.pageCountH = pageCountH;
  }

  public void setPageCountV(int pageCountV) {
    this.pageCountV = pageCountV;
  }

  public void setInscribe(boolean inscribe) {
    this.inscribe = inscribe;
  }
}
