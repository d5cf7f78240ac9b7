/*
 * Holds a set of style properties (colours, highlight flags, border and header padding sizes, and
 * two filter texts) on top of those of DPaddingsStyleNode, and reads and writes them as tagged
 * fields. Each property is a typed field object that loads and stores its own value. loadPropTag
 * routes one incoming tag to the matching field, and storeProps writes every field under its fixed
 * tag after the superclass has written its own. The tag numbers in the two methods must stay
 * paired, field by field, or a stored node reloads into the wrong fields.
 */
package inform.agent.mtd.obj.formstyle;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DColors;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;
import inform.agent.mtd.obj.DPropertyString;

import java.io.IOException;

public
class DTreeStyleNode
  extends DPaddingsStyleNode
{

  /**
   * Passes parent, field id and options straight to the padding node constructor; the property
   * fields below are initialised right after that call returns, before this constructor finishes.
   */
  public
  DTreeStyleNode(DProperty parent, int idField, int options)
  {
    super(parent, idField, options);
  }

  protected
  void loadPropTag(TaggedReader treader)
    throws IOException
  {
    // Dispatches on the tag the reader is currently positioned at. Tags 10 to 26 and 54 to 57 are
    // handled here, and any other tag, such as 30, falls to the superclass. A new tag added here
    // must not reuse a number the superclass reads, or the superclass would never see it.
    switch (treader.getCurrentTag())
    {
      case  10: color.loadTaggedContent(treader); break;
      case  11: headerColor.loadTaggedContent(treader); break;
      case  12: indicatorColor.loadTaggedContent(treader); break;
      case  13: currentBorderColor.loadTaggedContent(treader); break;
      case  14: currentCellColor.loadTaggedContent(treader); break;
      case  15: currentRowColor.loadTaggedContent(treader); break;
      case  16: highlightCurrentCell.loadTaggedContent(treader); break;
      case  17: highlightCurrentRow.loadTaggedContent(treader); break;
      case  18: selectedGradient.loadTaggedContent(treader); break;
      case  19: fastFilterText.loadTaggedContent(treader); break;
      case  20: fastFilterColor.loadTaggedContent(treader); break;
      case  21: fastFilterTextColor.loadTaggedContent(treader); break;
      case  22: fastFilterBooleanHint.loadTaggedContent(treader); break;
      case  23: currentCellTextColor.loadTaggedContent(treader); break;
      case  24: currentRowTextColor.loadTaggedContent(treader); break;
      case  25: borderRadius.loadTaggedContent(treader); break;
      case  26: borderColor.loadTaggedContent(treader); break;
      // The header padding tags jump from 26 to 54, and each must match the number used for the
      // same field in storeProps.
      case  54: headerLeftPadding.loadTaggedContent(treader); break;
      case  55: headerRightPadding.loadTaggedContent(treader); break;
      case  56: headerTopPadding.loadTaggedContent(treader); break;
      case  57: headerBottomPadding.loadTaggedContent(treader); break;
      default: super.loadPropTag(treader); break;
    }
  }

  protected
  void storeProps(TaggedWriter twriter) throws IOException
  {
    // The superclass properties are written first and this class's tags follow. Loading dispatches
    // on each tag rather than on its position, so this order shapes the written bytes but not how
    // they are read back.
    super.storeProps(twriter);
    color.storeTaggedContentAs(10, twriter);
    headerColor.storeTaggedContentAs(11, twriter);
    indicatorColor.storeTaggedContentAs(12, twriter);
    currentBorderColor.storeTaggedContentAs(13, twriter);
    currentCellColor.storeTaggedContentAs(14, twriter);
    currentRowColor.storeTaggedContentAs(15, twriter);
    highlightCurrentCell.storeTaggedContentAs(16, twriter);
    highlightCurrentRow.storeTaggedContentAs(17, twriter);
    selectedGradient.storeTaggedContentAs(18, twriter);
    fastFilterText.storeTaggedContentAs(19, twriter);
    fastFilterColor.storeTaggedContentAs(20, twriter);
    fastFilterTextColor.storeTaggedContentAs(21, twriter);
    fastFilterBooleanHint.storeTaggedContentAs(22, twriter);
    currentCellTextColor.storeTaggedContentAs(23, twriter);
    currentRowTextColor.storeTaggedContentAs(24, twriter);
    borderRadius.storeTaggedContentAs(25, twriter);
    borderColor.storeTaggedContentAs(26, twriter);
    headerLeftPadding.storeTaggedContentAs(54, twriter);
    headerRightPadding.storeTaggedContentAs(55, twriter);
    headerTopPadding.storeTaggedContentAs(56, twriter);
    headerBottomPadding.storeTaggedContentAs(57, twriter);
  }

  /**
   * All eleven colour properties pass the same numeric arguments and the shared DColors value and
   * name tables, so they accept the same set of colours.
   */
  protected final DPropertyEnum color = new DPropertyEnum(this, "color", 49154, 536870911, DColors.VALUES, DColors.NAMES);
  protected final DPropertyEnum headerColor = new DPropertyEnum(this, "headerColor", 49154, 536870911, DColors.VALUES, DColors.NAMES);
  protected final DPropertyEnum indicatorColor = new DPropertyEnum(this, "indicatorColor", 49154, 536870911, DColors.VALUES, DColors.NAMES);
  protected final DPropertyEnum currentBorderColor = new DPropertyEnum(this, "currentBorderColor", 49154, 536870911, DColors.VALUES, DColors.NAMES);
  protected final DPropertyEnum currentCellColor = new DPropertyEnum(this, "currentCellColor", 49154, 536870911, DColors.VALUES, DColors.NAMES);
  protected final DPropertyEnum currentRowColor = new DPropertyEnum(this, "currentRowColor", 49154, 536870911, DColors.VALUES, DColors.NAMES);
  protected final DPropertyEnum fastFilterColor = new DPropertyEnum(this, "fastFilterColor", 49154, 536870911, DColors.VALUES, DColors.NAMES);
  protected final DPropertyEnum fastFilterTextColor = new DPropertyEnum(this, "fastFilterTextColor", 49154, 536870911, DColors.VALUES, DColors.NAMES);
  protected final DPropertyEnum currentCellTextColor = new DPropertyEnum(this, "currentCellTextColor", 49154, 536870911, DColors.VALUES, DColors.NAMES);
  protected final DPropertyEnum currentRowTextColor = new DPropertyEnum(this, "currentRowTextColor", 49154, 536870911, DColors.VALUES, DColors.NAMES);
  protected final DPropertyEnum borderColor = new DPropertyEnum(this, "borderColor", 49154, 536870911, DColors.VALUES, DColors.NAMES);
  /**
   * The three highlight and gradient flags start as false.
   */
  protected final DPropertyBool highlightCurrentCell = new DPropertyBool(this, "highlightCurrentCell", 32770, false);
  protected final DPropertyBool highlightCurrentRow = new DPropertyBool(this, "highlightCurrentRow", 32770, false);
  protected final DPropertyBool selectedGradient = new DPropertyBool(this, "selectedGradient", 32770, false);
  /**
   * Border radius and the four header paddings start at 0 and are stored under tags 25 and 54 to
   * 57.
   */
  protected final DPropertyInt borderRadius = new DPropertyInt(this, "borderRadius", 32770, 0);
  protected final DPropertyInt headerLeftPadding = new DPropertyInt(this, "headerLeftPadding", 32770, 0);
  protected final DPropertyInt headerRightPadding = new DPropertyInt(this, "headerRightPadding", 32770, 0);
  protected final DPropertyInt headerTopPadding = new DPropertyInt(this, "headerTopPadding", 32770, 0);
  protected final DPropertyInt headerBottomPadding = new DPropertyInt(this, "headerBottomPadding", 32770, 0);
  /**
   * The two filter text properties get no initial value argument, unlike the flag and number
   * properties.
   */
  protected final DPropertyString fastFilterText = new DPropertyString(this, "fastFilterText", 2097154);
  protected final DPropertyString fastFilterBooleanHint = new DPropertyString(this, "fastFilterBooleanHint", 2097154);
}
