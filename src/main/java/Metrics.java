import javax.microedition.lcdui.Font;

/**
 * Size of one CJK character of the font that Widgets draws with.
 */
public final class Metrics {
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int lineHeight = Metrics.font.getHeight();
    /**
     * Measured once at class load on one CJK glyph, and used as the width of every character.
     */
    public static int cellWidth = Metrics.font.charWidth('宲');
}
