import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text drawing in the one font of Metrics: outlined text, wrapped text, text that scrolls in a
 * box, and the notice box with its soft-key labels.
 */
public final class Widgets {
    // drawTextIn's position: the first row shown, and the frames it has been shown.
    public static int scrollRow;
    /**
     * Shared by every drawTextIn call, so two scrolling boxes drawn in one frame move each other
     * on.
     */
    public static int scrollCol;

    /**
     * The outline is drawn one pixel below and to the right, which keeps the small CJK strokes
     * readable; an outline colour of -1 draws none.
     */
    public static void drawText(Graphics graphics, String text, int x, int y, int anchor, int color, int outline) {
        if(text == null) {
            return;
        }

        // The font is set on every call, because the Graphics state is shared with other drawing.
        graphics.setFont(Metrics.font);
        if(outline != -1) {
            graphics.setColor(outline);
            // The outline is drawn first so the text lies on top of it.
            graphics.drawString(text, x + 1, y + 1, anchor);
        }

        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Lines of text no wider than width, broken at '\n' too.
     */
    private static Vector wrapLines(String text, int width) {
        Vector lines = new Vector();
        if(text == null) {
            return lines;
        }

        int start = 0;
        int lineW = 0;
        int i = 0; while(i < text.length()) {
            char c = text.charAt(i);
            int cw = Metrics.font.charWidth(c);
            // The '\n' ends the line and is not itself drawn or counted in any width.
            if(c == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                lineW = 0;
            }
            else if(lineW + cw > width && i > start) {
                lines.addElement(text.substring(start, i));
                start = i;
                lineW = cw;
            }
            else {
                lineW += cw;
            }

            ++i;
        }

        // Text ending in '\n' adds no empty last line, and empty text gives no lines at all.
        if(start < text.length()) {
            lines.addElement(text.substring(start));
        }

        return lines;
    }

    /**
     * Draws lines from the given one on, clipped to the box; the horizontal part of the anchor
     * places each line in the box.
     */
    private static void drawLines(Graphics graphics, Vector lines, int first, int top, int x, int y, int w, int h, int anchor, int color, int outline) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        // clipRect narrows the current clip. The old clip is put back at the end, so the caller's
        // clip is left as it was.
        graphics.clipRect(x, y, w, h);
        int lineX = x;
        // HCENTER wins over RIGHT, and LEFT is the default.
        if((anchor & Graphics.HCENTER) != 0) {
            lineX = x + w / 2;
        }
        else if((anchor & Graphics.RIGHT) != 0) {
            lineX = x + w;
        }

        int i = first; while(i < lines.size()) {
            int lineY = top + (i - first) * Metrics.lineHeight;
            // Lines below the box are skipped. Lines above it, from a negative scroll, are drawn
            // but clipped away.
            if(lineY < y + h) {
                // Any vertical anchor bits are replaced by TOP.
                Widgets.drawText(graphics, (String)lines.elementAt(i), lineX, lineY, (anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) | Graphics.TOP, color, outline);
            }

            ++i;
        }

        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Returns the height of all the wrapped lines; scroll (0 or negative) moves them up.
     */
    public static int wrapText(Graphics graphics, String text, int scroll, int x, int y, int w, int h, int anchor, int color, int outline) {
        Vector lines = Widgets.wrapLines(text, w);
        Widgets.drawLines(graphics, lines, 0, y + scroll, x, y, w, h, anchor, color, outline);
        // The height counts every line, whatever the scroll or box height, so callers can work out
        // how far scrolling may go.
        return lines.size() * Metrics.lineHeight;
    }

    public static int wrapText(Graphics graphics, String text, int scroll, int x, int y, int w, int h, int anchor) {
        // Uses the current colour and draws no outline.
        return Widgets.wrapText(graphics, text, scroll, x, y, w, h, anchor, graphics.getColor(), -1);
    }

    public static int wrapTextIn(Graphics graphics, String text, int scroll, short[] rect, int anchor, int color, int outline) {
        return Widgets.wrapText(graphics, text, scroll, rect[0], rect[1], rect[2], rect[3], anchor, color, outline);
    }

    /**
     * Text that does not fit the rect moves on one row every 20 drawings and starts again after
     * its last row.
     */
    public static void drawTextIn(Graphics graphics, String text, short[] rect, int anchor, int color, int outline) {
        Vector lines = Widgets.wrapLines(text, rect[2]);
        // A box shorter than one line still shows one row.
        int rows = rect[3] / Metrics.lineHeight;
        if(rows < 1) {
            rows = 1;
        }

        if(lines.size() <= rows) {
            Widgets.scrollRow = 0;
        }
        else if(++Widgets.scrollCol >= 20) {
            Widgets.scrollCol = 0;
            // For example, 7 lines in 3 rows show rows 0 to 4 at the top, then start again at 0.
            if(++Widgets.scrollRow > lines.size() - rows) {
                Widgets.scrollRow = 0;
            }
        }

        Widgets.drawLines(graphics, lines, Widgets.scrollRow, rect[1], rect[0], rect[1], rect[2], rect[3], anchor, color, outline);
    }

    /**
     * A notice box in the middle of the screen with a soft-key label, where given, in each of its
     * bottom corners.
     */
    public static void drawSoftKeys(Graphics graphics, String message, String leftLabel, String rightLabel, int color, int textColor) {
        int x = 40;
        int y = 70;
        int w = 240;
        int h = 100;
        GameMenu.fillRectColor(graphics, x, y, w, h, color);
        GameMenu.drawRectColor(graphics, x, y, w, h, 9496760);
        GameMenu.drawRectColor(graphics, x + 1, y + 1, w - 2, h - 2, 1341075);
        // The bottom line-height of the box is left free for the soft-key labels.
        Widgets.wrapText(graphics, message, 0, x + 6, y + 8, w - 12, h - 16 - Metrics.lineHeight, Graphics.TOP | Graphics.HCENTER, textColor, -1);
        Widgets.drawText(graphics, leftLabel, x + 4, y + h - 2, Graphics.BOTTOM | Graphics.LEFT, textColor, -1);
        Widgets.drawText(graphics, rightLabel, x + w - 4, y + h - 2, Graphics.BOTTOM | Graphics.RIGHT, textColor, -1);
    }

    /**
     * Loads /name.png, or gives null when it is missing.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        }
        catch(Exception e) {
            // Any failure to load gives null. SpriteSet, for one, then draws nothing.
            return null;
        }
    }
}
