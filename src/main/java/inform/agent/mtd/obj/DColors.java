package inform.agent.mtd.obj;

/*
 * Colors as the client stores them (Delphi TColor): $00BBGGRR for RGB, the system colors
 * with the high byte $FF, clNone and clDefault. The names are the VCL ones without the prefix "cl",
 * as the other enums of the model drop theirs.
 */
public class DColors {

    public static final int[] VALUES = {
        0x000000, 0x000080, 0x008000, 0x008080, 0x800000, 0x800080, 0x808000, 0x808080,
        0xC0C0C0, 0x0000FF, 0x00FF00, 0x00FFFF, 0xFF0000, 0xFF00FF, 0xFFFF00, 0xFFFFFF,
        0xC0DCC0, 0xF0CAA6, 0xF0FBFF, 0xA4A0A0,
        0xFF000000, 0xFF000001, 0xFF000002, 0xFF000003, 0xFF000004, 0xFF000005, 0xFF000006,
        0xFF000007, 0xFF000008, 0xFF000009, 0xFF00000A, 0xFF00000B, 0xFF00000C, 0xFF00000D,
        0xFF00000E, 0xFF00000F, 0xFF000010, 0xFF000011, 0xFF000012, 0xFF000013, 0xFF000014,
        0xFF000015, 0xFF000016, 0xFF000017, 0xFF000018, 0xFF00001A, 0xFF00001B, 0xFF00001C,
        0xFF00001D, 0xFF00001E,
        0x1FFFFFFF, 0x20000000
    };

    public static final String[] NAMES = {
        "black", "maroon", "green", "olive", "navy", "purple", "teal", "gray",
        "silver", "red", "lime", "yellow", "blue", "fuchsia", "aqua", "white",
        "moneyGreen", "skyBlue", "cream", "medGray",
        "scrollBar", "background", "activeCaption", "inactiveCaption", "menu", "window", "windowFrame",
        "menuText", "windowText", "captionText", "activeBorder", "inactiveBorder", "appWorkSpace", "highlight",
        "highlightText", "btnFace", "btnShadow", "grayText", "btnText", "inactiveCaptionText", "btnHighlight",
        "3DDkShadow", "3DLight", "infoText", "infoBk", "hotLight", "gradientActiveCaption", "gradientInactiveCaption",
        "menuHighlight", "menuBar",
        "none", "default"
    };
}
