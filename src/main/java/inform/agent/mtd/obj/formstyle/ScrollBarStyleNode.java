/*
 * Holds scroll bar style properties (colours, widths, margins, a border radius and two named
 * choices) and moves them to and from tagged streams. loadPropTag sends each tag from 5 to 18 to
 * its field and anything else to DStyleNode. storeProps writes the superclass properties and then
 * every field here under the same numbers. The two methods must agree on each tag number for a
 * stored style to reload into the right fields.
 */
package inform.agent.mtd.obj.formstyle;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DColors;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyInt;

import java.io.IOException;

/*
The Scroll Bar Style Node contains style states for a ScrollBar
*/
public final
class ScrollBarStyleNode
  extends DStyleNode
{
  /**
   * Public name lists for the two enum properties below: navButtonImage takes its names from the
   * first array and scrollBarBehavior from the second.
   */
  public static final String[] NAV_BUTTON_IMAGE =  { "triangle", "jackdaw", "none" };
  public static final String[] SCROLL_BAR_BEHAVIOR = { "dynamic", "alwaysFullVisible", "alwaysMinimized" };

  public
  ScrollBarStyleNode(DProperty p_parent, int p_propId, int p_options)
  {
    super(p_parent, p_propId, p_options);
  }

  /*
  Protected Attributes
  */
  protected final DPropertyEnum navButtonImage = new DPropertyEnum(this, "navButtonImage", 32768, 1, NAV_BUTTON_IMAGE);
  protected final DPropertyEnum scrollBarBehavior = new DPropertyEnum(this, "scrollBarBehavior", 32768, SCROLL_BAR_BEHAVIOR);
  /**
   * The border radius, width, image size and margin properties all start at 0.
   */
  protected final DPropertyInt  borderRadius = new DPropertyInt(this, "borderRadius", 32770, 0);
  protected final DPropertyInt  navButtonWidth = new DPropertyInt(this, "navButtonWidth", 32770, 0);
  protected final DPropertyInt  scrollerWidth = new DPropertyInt(this, "scrollerWidth", 32770, 0);
  protected final DPropertyInt  triangleImageSize = new DPropertyInt(this, "triangleImageSize", 32770, 0);

  protected final DPropertyInt topAndBottomSliderMargins = new DPropertyInt(this, "topAndBottomSliderMargins", 32770, 0);
  protected final DPropertyInt leftAndRightSliderMargins = new DPropertyInt(this, "leftAndRightSliderMargins", 32770, 0);
  protected final DPropertyInt sliderMarginFromButtons = new DPropertyInt(this, "sliderMarginFromButtons", 32770, 0);
  protected final DPropertyInt topAndBottomButtonsMargins = new DPropertyInt(this, "topAndBottomButtonsMargins", 32770, 0);
  protected final DPropertyInt leftAndRightButtonsMargins = new DPropertyInt(this, "leftAndRightButtonsMargins", 32770, 0);

  /**
   * The colour properties use the shared DColors tables with the same arguments as the colour
   * properties of the tree style node.
   */
  protected final DPropertyEnum color = new DPropertyEnum(this, "color", 49154, 536870911, DColors.VALUES, DColors.NAMES);
  protected final DPropertyEnum navButtonColor = new DPropertyEnum(this, "navButtonColor", 49154, 536870911, DColors.VALUES, DColors.NAMES);
  protected final DPropertyEnum sliderColor = new DPropertyEnum(this, "sliderColor", 49154, 536870911, DColors.VALUES, DColors.NAMES);

  /*
  Operations
  */
  public
  void loadPropTag(TaggedReader treader)
    throws IOException
  {
    // Dispatches on the reader's current tag. For example, tag 12 loads navButtonImage, while tag
    // 3, being outside 5 to 18, goes to DStyleNode.loadPropTag. Each field is chosen by its tag,
    // so this switch does not depend on the order in which tags arrive.
    switch (treader.getCurrentTag())
    {
      case  5: color.loadTaggedContent(treader); break;
      case  6: navButtonColor.loadTaggedContent(treader); break;
      case  7: sliderColor.loadTaggedContent(treader); break;
      case  8: scrollerWidth.loadTaggedContent(treader); break;
      case  9: navButtonWidth.loadTaggedContent(treader); break;
      case  10: triangleImageSize.loadTaggedContent(treader); break;
      case  11: borderRadius.loadTaggedContent(treader); break;
      case  12: navButtonImage.loadTaggedContent(treader); break;
      case  13: scrollBarBehavior.loadTaggedContent(treader); break;
      case  14: sliderMarginFromButtons.loadTaggedContent(treader); break;
      case  15: topAndBottomSliderMargins.loadTaggedContent(treader); break;
      case  16: leftAndRightSliderMargins.loadTaggedContent(treader); break;
      case  17: topAndBottomButtonsMargins.loadTaggedContent(treader); break;
      case  18: leftAndRightButtonsMargins.loadTaggedContent(treader); break;
      default: super.loadPropTag(treader); break;
    }
  }

  public
  void storeProps(TaggedWriter twriter)
    throws IOException
  {
    // navButtonImage is written under 12 ahead of tags 10 and 11, so the output is not strictly in
    // tag order. Reading is unaffected because loadPropTag picks each field by its tag.
    super.storeProps(twriter);
    color.storeTaggedContentAs(5, twriter);
    navButtonColor.storeTaggedContentAs(6, twriter);
    sliderColor.storeTaggedContentAs(7, twriter);
    scrollerWidth.storeTaggedContentAs(8, twriter);
    navButtonWidth.storeTaggedContentAs(9, twriter);
    navButtonImage.storeTaggedContentAs(12, twriter);
    triangleImageSize.storeTaggedContentAs(10, twriter);
    borderRadius.storeTaggedContentAs(11, twriter);
    scrollBarBehavior.storeTaggedContentAs(13, twriter);
    sliderMarginFromButtons.storeTaggedContentAs(14, twriter);
    topAndBottomSliderMargins.storeTaggedContentAs(15, twriter);
    leftAndRightSliderMargins.storeTaggedContentAs(16, twriter);
    topAndBottomButtonsMargins.storeTaggedContentAs(17, twriter);
    leftAndRightButtonsMargins.storeTaggedContentAs(18, twriter);
  }
}
