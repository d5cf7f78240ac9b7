/*
 * Defines the integer codes of a form-style description: one ID per style class (root, scrollbar
 * and each kind of control), tags for the parts of a style node, tags for the parts of a font
 * value, and a property-tag group per style class. Most class groups start at 10 and reuse the
 * same numbers, so a property tag has a definite meaning only together with the style class ID it
 * is read under. Every field is a public static final int with a constant initializer, so Java
 * inlines each value into the classes that use it, and changing a number means recompiling them.
 */
package inform.agent.mtd.obj.formstyle;

/**
 * Holds no state and no methods; the constants are reached statically as FormStyleTags.NAME.
 */
public class FormStyleTags {
	/**
	 * The two negative IDs cannot equal any of the positive control IDs below, so the root and
	 * scrollbar styles stay apart from every control class.
	 */
	public static final int ROOT_STYLE_CLASS_ID = -1;
	public static final int SCROLLBAR_STYLE_CLASS_ID = -2;

	/**
	 * The control IDs are unique but are not declared in numeric order (checkbox 1025 follows
	 * radiobutton 1027, edit 1022 follows checkbox), and the 1021–1037 range has gaps at 1023,
	 * 1030 and 1034, so nothing may rely on field order or on contiguous values.
	 */
	public static final int LABEL_STYLE_CLASS_ID = 1021;
	public static final int BUTTON_STYLE_CLASS_ID = 1024;
	public static final int PANEL_STYLE_CLASS_ID = 1026;
	public static final int RADIOBUTTON_STYLE_CLASS_ID = 1027;
	public static final int CHECKBOX_STYLE_CLASS_ID = 1025;
	public static final int EDIT_STYLE_CLASS_ID = 1022;
	public static final int PAGES_STYLE_CLASS_ID = 1028;
	public static final int TABS_STYLE_CLASS_ID = 1036;
	public static final int NAV_STYLE_CLASS_ID = 1031;
	public static final int SPLITTER_STYLE_CLASS_ID = 1033;
	public static final int GRID_STYLE_CLASS_ID = 1029;
	/**
	 * Column styles sit outside the main block (grid column 3004, tree column 1056) and have their
	 * own property groups further down.
	 */
	public static final int GRID_COLUMN_STYLE_CLASS_ID = 3004;
	public static final int TREE_STYLE_CLASS_ID = 1035;
	public static final int TREE_COLUMN_STYLE_CLASS_ID = 1056;
	public static final int DEPRECATED_STYLE_CLASS_ID = 3779;
	public static final int MODAL_WINDOW_STYLE_CLASS_ID = 1051;
	public static final int FLOATING_WINDOW_STYLE_CLASS_ID = 1032;
	public static final int POPUP_MENU_STYLE_CLASS_ID = 1052;
	public static final int CALENDAR_STYLE_CLASS_ID = 3790;
	public static final int PIVOT_STYLE_CLASS_ID = 1037;

	/**
	 * Node tags 1–4 are numbered separately from property tags: TAG_FS_NODE has the same value 1
	 * as TAG_FS_PROP_FONT and TAG_FS_STYLE_FONT_STANDARD, so a reader must know which level of the
	 * structure it is on.
	 */
	public static final int TAG_FS_NODE = 1;
	public static final int TAG_FS_NODE_PROPS = 2;
	public static final int TAG_FS_NODE_ID = 3;
	public static final int TAG_FS_NODE_DESCR = 4;

	/**
	 * Values 1–3 and 130 are not reused by any class-specific group, whose numbers run from 10 to
	 * 57, so these tags never clash by value with a class's own properties.
	 */
	public static final int TAG_FS_PROP_FONT = 1;
	public static final int TAG_FS_PROP_PARENT_FONT = 2;
	public static final int TAG_FS_PROP_DEFAULT_STYLE = 3;
	/**
	 * The constant expression 110+20 is folded to 130 at compile time; it is still a compile-time
	 * constant and is inlined like the rest.
	 */
	public static final int TAG_FS_PROP_STYLE_FONT = 110+20;

	/**
	 * This group runs 4–18 and overlaps the control groups: 10 is the scrollbar triangle width
	 * here but also the button color, panel color and others. These values are told apart from
	 * control tags only by the style class they are read under.
	 */
	public static final int TAG_FS_PROP_FORM_COLOR = 4;
	public static final int TAG_FS_PROP_FORM_SCROLLBAR_COLOR = 5;
	public static final int TAG_FS_PROP_FORM_SCROLLBAR_BUTTON_COLOR = 6;
	public static final int TAG_FS_PROP_FORM_SCROLLBAR_SLIDER_COLOR = 7;
	public static final int TAG_FS_PROP_FORM_SCROLLBAR_WIDTH = 8;
	public static final int TAG_FS_PROP_FORM_SCROLLBAR_BUTTON_WIDTH = 9;
	public static final int TAG_FS_PROP_FORM_SCROLLBAR_TRIANGLE_WIDTH = 10;
	public static final int TAG_FS_PROP_FORM_SCROLLBAR_SLIDER_ROUND = 11;
	public static final int TAG_FS_PROP_FORM_SCROLLBAR_BUTTONS_ICON = 12;
	public static final int TAG_FS_PROP_FORM_SCROLLBAR_BEHAVIOR = 13;
	public static final int TAG_FS_PROP_FORM_SCROLLBAR_SLIDER_MARGIN = 14;
	public static final int TAG_FS_PROP_FORM_SCROLLBAR_TOP_AND_BOTTOM_MARGINS = 15;
	public static final int TAG_FS_PROP_FORM_SCROLLBAR_LEFT_AND_RIGHT_MARGINS = 16;
	public static final int TAG_FS_PROP_FORM_SCROLLBAR_BUTTONS_TOP_AND_BOTTOM_MARGINS = 17;
	public static final int TAG_FS_PROP_FORM_SCROLLBAR_BUTTONS_LEFT_AND_RIGHT_MARGINS = 18;

	//button props
	public static final int TAG_FS_PROP_BUTTON_COLOR = 10;
	public static final int TAG_FS_PROP_BUTTON_HOVER_COLOR = 11;
	public static final int TAG_FS_PROP_BUTTON_HOVER_EDGE_COLOR = 12;
	public static final int TAG_FS_PROP_BUTTON_PUSH_COLOR = 13;
	public static final int TAG_FS_PROP_BUTTON_PUSH_EDGE_COLOR = 14;
	public static final int TAG_FS_PROP_BUTTON_FOCUS_COLOR = 15;
	public static final int TAG_FS_PROP_BUTTON_FOCUS_EDGE_COLOR = 16;

	public static final int TAG_FS_PROP_BUTTON_BORDER_RADIUS = 17;
	/**
	 * Value 18 is skipped between border radius 17 and this tag, so no button property uses 18.
	 */
	public static final int TAG_FS_PROP_BUTTON_DROWN_ANIMATION = 19;
	public static final int TAG_FS_PROP_BUTTON_SHADOW_PERCENT = 20;
	public static final int TAG_FS_PROP_BUTTON_DISABLED_COLOR = 21;
	public static final int TAG_FS_PROP_BUTTON_DISABLED_EDGE_COLOR = 22;
	public static final int TAG_FS_PROP_BUTTON_EDGE_COLOR = 23;
	public static final int TAG_FS_PROP_BUTTON_HOVER_FONT_COLOR = 24;
	public static final int TAG_FS_PROP_BUTTON_PUSH_FONT_COLOR = 25;
	public static final int TAG_FS_PROP_BUTTON_DISABLED_FONT_COLOR = 26;
	public static final int TAG_FS_PROP_BUTTON_FOCUSED_FONT_COLOR = 27;

	//panel props
	public static final int TAG_FS_PROP_PANEL_COLOR = 10;
	public static final int TAG_FS_PROP_PANEL_EDGE_COLOR = 11;

	public static final int TAG_FS_PROP_PANEL_BOX_ROUND = 12;
	public static final int TAG_FS_PROP_PANEL_BORDER_RADIUS = 13;

	//checkbox props
	public static final int TAG_FS_PROP_CHECKBOX_BOX_COLOR = 10;
	public static final int TAG_FS_PROP_CHECKBOX_MARK_COLOR = 11;
	public static final int TAG_FS_PROP_CHECKBOX_EDGE_COLOR = 12;
	public static final int TAG_FS_PROP_CHECKBOX_BOX_ROUND = 13;
	public static final int TAG_FS_PROP_CHECKBOX_HOVER_EDGE_COLOR = 14;
	public static final int TAG_FS_PROP_CHECKBOX_PUSH_EDGE_COLOR = 15;
	public static final int TAG_FS_PROP_CHECKBOX_BORDER_RADIUS = 16;

	//radiobutton props
	public static final int TAG_FS_PROP_RADIOBUTTON_BOX_COLOR = 10;
	public static final int TAG_FS_PROP_RADIOBUTTON_MARK_COLOR = 11;
	public static final int TAG_FS_PROP_RADIOBUTTON_EDGE_COLOR = 12;
	public static final int TAG_FS_PROP_RADIOBUTTON_HOVER_EDGE_COLOR = 13;
	public static final int TAG_FS_PROP_RADIOBUTTON_PUSH_EDGE_COLOR = 14;

	//edit props
	public static final int TAG_FS_PROP_EDIT_COLOR = 10;
	public static final int TAG_FS_PROP_EDIT_DISABLED_COLOR = 11;
	public static final int TAG_FS_PROP_EDIT_READONLY_COLOR = 12;
	public static final int TAG_FS_PROP_EDIT_EDGE_COLOR = 13;
	public static final int TAG_FS_PROP_EDIT_HOVER_EDGE_COLOR = 14;
	public static final int TAG_FS_PROP_EDIT_FOCUS_EDGE_COLOR = 15;
	public static final int TAG_FS_PROP_EDIT_BORDER_RADIUS = 16;

	//for several styles
	public static final int TAG_FS_PROP_PADDING_LEFT = 50;
	public static final int TAG_FS_PROP_PADDING_RIGHT = 51;
	public static final int TAG_FS_PROP_PADDING_TOP = 52;
	public static final int TAG_FS_PROP_PADDING_BOTTOM = 53;
	/**
	 * Header padding 54–57 keeps the left, right, top, bottom order of the body padding 50–53,
	 * offset by 4.
	 */
	public static final int TAG_FS_HEADER_PROP_PADDING_LEFT = 54;
	public static final int TAG_FS_HEADER_PROP_PADDING_RIGHT = 55;
	public static final int TAG_FS_HEADER_PROP_PADDING_TOP = 56;
	public static final int TAG_FS_HEADER_PROP_PADDING_BOTTOM = 57;

	//tabbedpane (Pages) props
	public static final int TAG_FS_PROP_PAGES_COLOR = 10;
	public static final int TAG_FS_PROP_PAGES_HEADER_COLOR = 11;
	public static final int TAG_FS_PROP_PAGES_DISABLED_HEADER_COLOR = 12;
	public static final int TAG_FS_PROP_PAGES_ACTIVE_PAGE_EDGE_COLOR = 13;
	public static final int TAG_FS_PROP_PAGES_LINE_COLOR = 14;
	public static final int TAG_FS_PROP_PAGES_TOP_MARGIN_HEADER_COLOR = 15;
	public static final int TAG_FS_PROP_PAGES_LINE_WIDTH = 16;
	public static final int TAG_FS_PROP_PAGES_ALL_CAPS = 17;
	public static final int TAG_FS_PROP_PAGES_BOLD_ACTIVE = 18;
	public static final int TAG_FS_PROP_PAGES_TOP_MARGIN_HEADER = 19;
	public static final int TAG_FS_PROP_PAGES_HEADER_BOTTOM_LINE_COLOR = 20;
	public static final int TAG_FS_PROP_PAGES_HEADER_BOTTOM_LINE_WIDTH = 21;
	public static final int TAG_FS_PROP_PAGES_BORDER_RADIUS = 22;
	public static final int TAG_FS_PROP_PAGES_DISABLED_EDGE_COLOR = 23;
	public static final int TAG_FS_PROP_PAGES_DONT_DRAW_BOTTOM_LINES = 24;
	public static final int TAG_FS_PROP_PAGES_ACTIVE_PAGE_TEXT_COLOR = 25;
	public static final int TAG_FS_PROP_PAGES_HOVERED_PAGE_EDGE_COLOR = 26;

	//tabbedpane (Tabs) props
	public static final int TAG_FS_PROP_TABS_COLOR = 10;
	public static final int TAG_FS_PROP_TABS_HEADER_COLOR = 11;
	public static final int TAG_FS_PROP_TABS_DISABLED_HEADER_COLOR = 12;
	public static final int TAG_FS_PROP_TABS_ACTIVE_TAB_EDGE_COLOR = 13;
	public static final int TAG_FS_PROP_TABS_LINE_COLOR = 14;
	public static final int TAG_FS_PROP_TABS_TOP_MARGIN_HEADER_COLOR = 15;
	public static final int TAG_FS_PROP_TABS_LINE_WIDTH = 16;
	public static final int TAG_FS_PROP_TABS_ALL_CAPS = 17;
	public static final int TAG_FS_PROP_TABS_BOLD_ACTIVE = 18;
	public static final int TAG_FS_PROP_TABS_TOP_MARGIN_HEADER = 19;
	public static final int TAG_FS_PROP_TABS_HEADER_BOTTOM_LINE_COLOR = 20;
	public static final int TAG_FS_PROP_TABS_HEADER_BOTTOM_LINE_WIDTH = 21;
	public static final int TAG_FS_PROP_TABS_BORDER_RADIUS = 22;
	public static final int TAG_FS_PROP_TABS_DISABLED_EDGE_COLOR = 23;
	public static final int TAG_FS_PROP_TABS_DONT_DRAW_BOTTOM_LINES = 24;
	public static final int TAG_FS_PROP_TABS_ACTIVE_TAB_TEXT_COLOR = 25;
	public static final int TAG_FS_PROP_TABS_HOVERED_TAB_EDGE_COLOR = 26;

	// Navigate props
	public static final int TAG_FS_PROP_NAV_BUTTON_COLOR = 10;
	public static final int TAG_FS_PROP_NAV_BUTTON_HOVER_COLOR = 11;
	public static final int TAG_FS_PROP_NAV_BUTTON_HOVER_EDGE_COLOR = 12;
	public static final int TAG_FS_PROP_NAV_BUTTON_PUSH_COLOR = 13;
	public static final int TAG_FS_PROP_NAV_BUTTON_PUSH_EDGE_COLOR = 14;
	public static final int TAG_FS_PROP_NAV_BUTTON_CHECK_COLOR = 15;
	public static final int TAG_FS_PROP_NAV_BUTTON_CHECK_EDGE_COLOR = 16;

	// Navigate props
	public static final int TAG_FS_PROP_NAV_SEPARATOR_COLOR = 17;
	public static final int TAG_FS_PROP_NAV_BGCOLOR = 18;
	public static final int TAG_FS_PROP_NAV_BUTTON_EDGE_COLOR = 19;
	public static final int TAG_FS_PROP_NAV_EDGE_BUTTONS_EXTERNAL_BORDER_RADIUS = 20;
	public static final int TAG_FS_PROP_NAV_BUTTONS_INTERNAL_BORDER_RADIUS = 21;
	public static final int TAG_FS_PROP_NAV_BUTTONS_INTERVAL = 22;

	// Splitter props
	public static final int TAG_FS_PROP_SPLITTER_COLOR = 10;
	public static final int TAG_FS_PROP_SPLITTER_HOVER_COLOR = 11;
	public static final int TAG_FS_PROP_SPLITTER_GRAB_COLOR = 12;
	public static final int TAG_FS_PROP_SPLITTER_SIZE = 13;

	// Grid props
	public static final int TAG_FS_PROP_GRID_COLOR = 10;
	public static final int TAG_FS_PROP_GRID_HEADER_COLOR = 11;
	public static final int TAG_FS_PROP_GRID_INDICATOR_COLOR = 12;
	public static final int TAG_FS_PROP_GRID_CURRENT_BORDER_COLOR = 13;
	public static final int TAG_FS_PROP_GRID_CURRENT_CELL_COLOR = 14;
	public static final int TAG_FS_PROP_GRID_CURRENT_ROW_COLOR = 15;
	public static final int TAG_FS_PROP_GRID_HILIGHT_CURRENT_CELL = 16;
	public static final int TAG_FS_PROP_GRID_HILIGHT_CURRENT_ROW = 17;
	public static final int TAG_FS_PROP_GRID_SELECTED_GRADIENT = 18;
	public static final int TAG_FS_PROP_GRID_FAST_FILTER_TEXT = 19;
	public static final int TAG_FS_PROP_GRID_FAST_FILTER_COLOR = 20;
	public static final int TAG_FS_PROP_GRID_FAST_FILTER_TEXT_COLOR = 21;
	public static final int TAG_FS_PROP_GRID_FAST_FILTER_BOOLEAN_HINT = 22;
	public static final int TAG_FS_PROP_GRID_CURRENT_CELL_TEXT_COLOR = 23;
	public static final int TAG_FS_PROP_GRID_CURRENT_ROW_TEXT_COLOR = 24;
	/**
	 * COLOR2 (25) is separate from the base color 10 and follows the current-cell and current-row
	 * text colors 23/24.
	 */
	public static final int TAG_FS_PROP_GRID_COLOR2 = 25;
	public static final int TAG_FS_PROP_GRID_SELECTED_ROW_COLOR = 26;
	public static final int TAG_FS_PROP_GRID_SELECTED_ROW_TEXT_COLOR = 27;

	/**
	 * From 28 on, grid tags give the border radius, the outer edge, then the four header-cell
	 * borders (30–33) and the four body-cell borders (34–37), each in left, top, right, bottom
	 * order.
	 */
	public static final int TAG_FS_PROP_GRID_BORDER_RADIUS = 28;
	public static final int TAG_FS_PROP_GRID_EDGE_COLOR = 29;
	public static final int TAG_FS_PROP_GRID_HEADER_CELL_LEFT_BORDER_COLOR = 30;
	public static final int TAG_FS_PROP_GRID_HEADER_CELL_TOP_BORDER_COLOR = 31;
	public static final int TAG_FS_PROP_GRID_HEADER_CELL_RIGHT_BORDER_COLOR = 32;
	public static final int TAG_FS_PROP_GRID_HEADER_CELL_BOTTOM_BORDER_COLOR = 33;
	public static final int TAG_FS_PROP_GRID_CELL_LEFT_BORDER_COLOR = 34;
	public static final int TAG_FS_PROP_GRID_CELL_TOP_BORDER_COLOR = 35;
	public static final int TAG_FS_PROP_GRID_CELL_RIGHT_BORDER_COLOR = 36;
	public static final int TAG_FS_PROP_GRID_CELL_BOTTOM_BORDER_COLOR = 37;
	public static final int TAG_FS_PROP_GRID_CELL_HEADER_FONT = 38;
	public static final int TAG_FS_PROP_GRID_HIDE_SELECTION = 39;

	// Grid column props
	public static final int TAG_FS_PROP_GRID_COLUMN_COLOR = 10;
	public static final int TAG_FS_PROP_GRID_COLUMN_HEADER_COLOR = 11;
	public static final int TAG_FS_PROP_GRID_COLUMN_FOOTER_COLOR = 12;
	/**
	 * The column group jumps from 12 to 30, so its border and header-font tags (30–38) have
	 * exactly the values of the grid-level tags with the same meaning. For example, 33 is the
	 * header-cell bottom border color in both groups.
	 */
	public static final int TAG_FS_PROP_GRID_COLUMN_HEADER_CELL_LEFT_BORDER_COLOR = 30;
	public static final int TAG_FS_PROP_GRID_COLUMN_HEADER_CELL_TOP_BORDER_COLOR = 31;
	public static final int TAG_FS_PROP_GRID_COLUMN_HEADER_CELL_RIGHT_BORDER_COLOR = 32;
	public static final int TAG_FS_PROP_GRID_COLUMN_HEADER_CELL_BOTTOM_BORDER_COLOR = 33;
	public static final int TAG_FS_PROP_GRID_COLUMN_CELL_LEFT_BORDER_COLOR = 34;
	public static final int TAG_FS_PROP_GRID_COLUMN_CELL_TOP_BORDER_COLOR = 35;
	public static final int TAG_FS_PROP_GRID_COLUMN_CELL_RIGHT_BORDER_COLOR = 36;
	public static final int TAG_FS_PROP_GRID_COLUMN_CELL_BOTTOM_BORDER_COLOR = 37;
	public static final int TAG_FS_PROP_GRID_COLUMN_CELL_HEADER_FONT = 38;

	//tree props
	public static final int TAG_FS_PROP_TREE_COLOR = 10;
	public static final int TAG_FS_PROP_TREE_HEADER_COLOR = 11;
	public static final int TAG_FS_PROP_TREE_INDICATOR_COLOR = 12;
	public static final int TAG_FS_PROP_TREE_CURRENT_BORDER_COLOR = 13;
	public static final int TAG_FS_PROP_TREE_CURRENT_CELL_COLOR = 14;
	public static final int TAG_FS_PROP_TREE_CURRENT_ROW_COLOR = 15;
	public static final int TAG_FS_PROP_TREE_HILIGHT_CURRENT_CELL = 16;
	public static final int TAG_FS_PROP_TREE_HILIGHT_CURRENT_ROW = 17;
	public static final int TAG_FS_PROP_TREE_SELECTED_GRADIENT = 18;
	public static final int TAG_FS_PROP_TREE_FAST_FILTER_TEXT = 19;
	public static final int TAG_FS_PROP_TREE_FAST_FILTER_COLOR = 20;
	public static final int TAG_FS_PROP_TREE_FAST_FILTER_TEXT_COLOR = 21;
	public static final int TAG_FS_PROP_TREE_FAST_FILTER_BOOLEAN_HINT = 22;
	public static final int TAG_FS_PROP_TREE_CURRENT_CELL_TEXT_COLOR = 23;
	public static final int TAG_FS_PROP_TREE_CURRENT_ROW_TEXT_COLOR = 24;
	/**
	 * From 25 the tree and grid numbering diverge: 25 is the border radius here but COLOR2 in the
	 * grid group, and the grid radius is 28. A value above 24 cannot be carried between the two
	 * groups.
	 */
	public static final int TAG_FS_PROP_TREE_BORDER_RADIUS = 25;
	public static final int TAG_FS_PROP_TREE_EDGE_COLOR = 26;
	public static final int TAG_FS_PROP_TREE_HEADER_CELL_EDGE_COLOR = 27;
	public static final int TAG_FS_PROP_TREE_CELL_EDGE_COLOR = 28;

	//tree column props
	public static final int TAG_FS_PROP_TREE_COLUMN_COLOR = 10;
	public static final int TAG_FS_PROP_TREE_COLUMN_HEADER_COLOR = 11;
	public static final int TAG_FS_PROP_TREE_COLUMN_FOOTER_COLOR = 12;

	/**
	 * 27 and 28 equal the tree-level header-cell and cell edge colors. 29 has no tree-level
	 * counterpart, because the tree group ends at 28.
	 */
	public static final int TAG_FS_PROP_TREE_COLUMN_HEADER_EDGE_COLOR = 27;
	public static final int TAG_FS_PROP_TREE_COLUMN_CELL_EDGE_COLOR = 28;
	public static final int TAG_FS_PROP_TREE_HEADER_TEXT = 29;

	//modal window props
	public static final int TAG_FS_PROP_MODAL_WINDOW_BACK_COLOR = 10;
	public static final int TAG_FS_PROP_MODAL_WINDOW_EDGE_COLOR = 11;
	public static final int TAG_FS_PROP_MODAL_WINDOW_BORDER_RADIUS = 12;

	//floating window props
	public static final int TAG_FS_PROP_FLOATING_WINDOW_BACK_COLOR = 10;
	public static final int TAG_FS_PROP_FLOATING_WINDOW_EDGE_COLOR = 11;
	public static final int TAG_FS_PROP_FLOATING_WINDOW_BORDER_RADIUS = 12;

	//popup menu props
	public static final int TAG_FS_PROP_POPUP_MENU_BACK_COLOR = 10;
	public static final int TAG_FS_PROP_POPUP_MENU_EDGE_COLOR = 11;
	public static final int TAG_FS_PROP_POPUP_MENU_BORDER_RADIUS = 12;

	// Font styles
	public static final int TAG_FS_STYLE_FONT_STANDARD = 1;
	public static final int TAG_FS_STYLE_FONT_NAME = 2;
	public static final int TAG_FS_STYLE_FONT_COLOR = 3;
	public static final int TAG_FS_STYLE_FONT_SIZE = 4;
	public static final int TAG_FS_STYLE_FONT_STYLE = 5;

	//calendar props
	public static final int TAG_FS_PROP_CALENDAR_DAY_BORDER_RADIUS = 11;
	public static final int TAG_FS_PROP_CALENDAR_EVENT_BORDER_RADIUS = 12;
	public static final int TAG_FS_PROP_CALENDAR_HIDDEN_EVENTS_BORDER_RADIUS = 13;
	/**
	 * Color tags from 16 to 27 come in fill/edge pairs, fill on the even value: current period
	 * 16/17, external period 18/19, current day 20/21, hovered 22/23, pushed 24/25, focused 26/27.
	 */
	public static final int TAG_FS_PROP_CALENDAR_DEFAULT_EVENT_PRIMARY_COLOR = 14;
	public static final int TAG_FS_PROP_CALENDAR_DEFAULT_EVENT_SECONDARY_COLOR = 15;
	public static final int TAG_FS_PROP_CALENDAR_CURRENT_PERIOD_COLOR = 16;
	public static final int TAG_FS_PROP_CALENDAR_CURRENT_PERIOD_EDGE_COLOR = 17;
	public static final int TAG_FS_PROP_CALENDAR_EXTERNAL_PERIOD_COLOR = 18;
	public static final int TAG_FS_PROP_CALENDAR_EXTERNAL_PERIOD_EDGE_COLOR = 19;
	public static final int TAG_FS_PROP_CALENDAR_CURRENT_DAY_COLOR = 20;
	public static final int TAG_FS_PROP_CALENDAR_CURRENT_DAY_EDGE_COLOR = 21;
	public static final int TAG_FS_PROP_CALENDAR_DAY_HOVERED_COLOR = 22;
	public static final int TAG_FS_PROP_CALENDAR_DAY_HOVERED_EDGE_COLOR = 23;
	public static final int TAG_FS_PROP_CALENDAR_DAY_PUSHED_COLOR = 24;
	public static final int TAG_FS_PROP_CALENDAR_DAY_PUSHED_EDGE_COLOR = 25;
	public static final int TAG_FS_PROP_CALENDAR_DAY_FOCUSED_COLOR = 26;
	public static final int TAG_FS_PROP_CALENDAR_DAY_FOCUSED_EDGE_COLOR = 27;

	/**
	 * Padding and focused shadow (28/29) break the color run, which resumes at 30.
	 */
	public static final int TAG_FS_PROP_CALENDAR_DAY_PADDING = 28;
	public static final int TAG_FS_PROP_CALENDAR_DAY_FOCUSED_SHADOW = 29;

	public static final int TAG_FS_PROP_CALENDAR_HIDDEN_EVENTS_COLOR = 30;
	public static final int TAG_FS_PROP_CALENDAR_HIDDEN_EVENTS_EDGE_COLOR = 31;
	/**
	 * Flag-like tags (draw events border, dot uses primary color, draw holiday caption and border)
	 * are mixed in with color tags, so the value alone does not show the kind of data a tag
	 * carries.
	 */
	public static final int TAG_FS_PROP_CALENDAR_DRAW_EVENTS_BORDER = 32;
	public static final int TAG_FS_PROP_CALENDAR_DOT_USE_PRIMARY_COLOR = 33;
	public static final int TAG_FS_PROP_CALENDAR_WEEKEND_COLOR = 34;
	public static final int TAG_FS_PROP_CALENDAR_WEEKEND_EDGE_COLOR = 35;
	public static final int TAG_FS_PROP_CALENDAR_WEEKEND_TITLE_COLOR = 36;
	public static final int TAG_FS_PROP_CALENDAR_DRAW_HOLIDAY_CAPTION = 37;
	public static final int TAG_FS_PROP_CALENDAR_DRAW_HOLIDAY_BORDER = 38;
	public static final int TAG_FS_PROP_CALENDAR_EVENT_HOVER_COLOR = 39;
	public static final int TAG_FS_PROP_CALENDAR_EVENT_HOVER_EDGE_COLOR = 40;

	//pivot table props
	public static final int TAG_FS_PROP_PIVOT_DESCRIPTOR_GAP = 10;

	/**
	 * Colors 11–17 follow the grid pattern of current border, cell and row with text colors, plus
	 * a selected pair 16/17. The values differ from the grid ones, though: grid current border is
	 * 13, pivot is 11.
	 */
	public static final int TAG_FS_PROP_PIVOT_CURRENT_BORDER_COLOR = 11;
	public static final int TAG_FS_PROP_PIVOT_CURRENT_CELL_COLOR = 12;
	public static final int TAG_FS_PROP_PIVOT_CURRENT_CELL_TEXT_COLOR = 13;
	public static final int TAG_FS_PROP_PIVOT_CURRENT_ROW_COLOR = 14;
	public static final int TAG_FS_PROP_PIVOT_CURRENT_ROW_TEXT_COLOR = 15;
	public static final int TAG_FS_PROP_PIVOT_SELECTED_COLOR = 16;
	public static final int TAG_FS_PROP_PIVOT_SELECTED_TEXT_COLOR = 17;

	/**
	 * Each padding block (data 18–21, row 22–25, header 26–29) is ordered left, right, top,
	 * bottom, like the shared padding group 50–53.
	 */
	public static final int TAG_FS_PROP_PIVOT_DATA_PADDING_LEFT = 18;
	public static final int TAG_FS_PROP_PIVOT_DATA_PADDING_RIGHT = 19;
	public static final int TAG_FS_PROP_PIVOT_DATA_PADDING_TOP = 20;
	public static final int TAG_FS_PROP_PIVOT_DATA_PADDING_BOTTOM = 21;

	public static final int TAG_FS_PROP_PIVOT_ROW_PADDING_LEFT = 22;
	public static final int TAG_FS_PROP_PIVOT_ROW_PADDING_RIGHT = 23;
	public static final int TAG_FS_PROP_PIVOT_ROW_PADDING_TOP = 24;
	public static final int TAG_FS_PROP_PIVOT_ROW_PADDING_BOTTOM = 25;

	public static final int TAG_FS_PROP_PIVOT_HEADER_PADDING_LEFT = 26;
	public static final int TAG_FS_PROP_PIVOT_HEADER_PADDING_RIGHT = 27;
	public static final int TAG_FS_PROP_PIVOT_HEADER_PADDING_TOP = 28;
	public static final int TAG_FS_PROP_PIVOT_HEADER_PADDING_BOTTOM = 29;

	/**
	 * Border-color blocks are ordered left, top, right, bottom, unlike the padding blocks above.
	 * Header borders 30–33 and data borders 34–37 have the same values as the grid header-cell and
	 * cell borders. Row borders 38–41 have no grid counterpart.
	 */
	public static final int TAG_FS_PROP_PIVOT_HEADER_LEFT_BORDER_COLOR = 30;
	public static final int TAG_FS_PROP_PIVOT_HEADER_TOP_BORDER_COLOR = 31;
	public static final int TAG_FS_PROP_PIVOT_HEADER_RIGHT_BORDER_COLOR = 32;
	public static final int TAG_FS_PROP_PIVOT_HEADER_BOTTOM_BORDER_COLOR = 33;

	public static final int TAG_FS_PROP_PIVOT_DATA_LEFT_BORDER_COLOR = 34;
	public static final int TAG_FS_PROP_PIVOT_DATA_TOP_BORDER_COLOR = 35;
	public static final int TAG_FS_PROP_PIVOT_DATA_RIGHT_BORDER_COLOR = 36;
	public static final int TAG_FS_PROP_PIVOT_DATA_BOTTOM_BORDER_COLOR = 37;

	public static final int TAG_FS_PROP_PIVOT_ROW_LEFT_BORDER_COLOR = 38;
	public static final int TAG_FS_PROP_PIVOT_ROW_TOP_BORDER_COLOR = 39;
	public static final int TAG_FS_PROP_PIVOT_ROW_RIGHT_BORDER_COLOR = 40;
	public static final int TAG_FS_PROP_PIVOT_ROW_BOTTOM_BORDER_COLOR = 41;

	/**
	 * One font tag per region: data 42, header 43, row 44, in the same data, header, row order as
	 * the color tags that follow.
	 */
	public static final int TAG_FS_PROP_PIVOT_DATA_FONT = 42;
	public static final int TAG_FS_PROP_PIVOT_HEADER_FONT = 43;
	public static final int TAG_FS_PROP_PIVOT_ROW_FONT = 44;

	/**
	 * Region background colors 45–47 keep the data, header, row order, and 48 covers the regions
	 * as a whole; this is the highest class-specific value, below the shared padding group at 50.
	 */
	public static final int TAG_FS_PROP_PIVOT_DATA_COLOR = 45;
	public static final int TAG_FS_PROP_PIVOT_HEADER_COLOR = 46;
	public static final int TAG_FS_PROP_PIVOT_ROW_COLOR = 47;
	public static final int TAG_FS_PROP_PIVOT_REGIONS_COLOR = 48;
}
