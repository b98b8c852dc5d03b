/*
 * Draws the menu pages from a fixed layout table: each row gives a page, a part, style bits and a
 * rect, and a second table adds label text to some of those rows. The static block turns both
 * tables into arrays indexed like the layout rows, and every method reaches them through a linear
 * search on page and part. drawWidget draws a part's frame by its style bits and then its label as
 * tabs, as a vertical list or as one centred line; the other draw methods put the caller's text
 * inside a part's rect. The ink set by setInk is shared state, read by MARK outlines and
 * drawItemText until it is set again.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Draws the parts of the UI pages from one layout: each part has a rect on the 320x240 screen, a
 * style and, where it has one, a label. A label of entries separated by '|' is drawn as a list.
 */
public final class Painter {
    private static final int FILL = 1;     // a panel with a double border
    private static final int TABS = 2;     // the label's entries side by side along the top
    private static final int MARK = 4;     // an outline in the ink colour
    private static final int BOX = 8;      // a small box, its label centred
    private static final int OPEN = 16;    // the panel of part 1 growing open
    private static final int CLOSE = 32;   // the panel of part 1 closing
    private static final int RED = 64;     // an outline in red
    private static final int FRAME = 128;  // a plain dark outline
    /**
     * An animated part's height steps through frame/5 of its full height: a 112 px panel opens at
     * 22, 44, 67, 89 and 112 px and closes at 89, 67, 44, 22 and 0.
     */
    private static final int ANIM_FRAMES = 5;
    /**
     * Default colour of label text and of drawLabel; visible to the whole package.
     */
    static final int TEXT_COLOR = 4725504;

    // page, part, style, x, y, w, h
    private static final short[][] PARTS = new short[][]{
        {0, 1, FILL | TABS, 10, 8, 300, 224}, {0, 2, 0, 20, 36, 200, 20}, {0, 3, 0, 20, 62, 200, 20}, {0, 4, 0, 20, 88, 200, 20},
        {0, 5, 0, 230, 36, 70, 20}, {0, 6, 0, 230, 62, 70, 20}, {0, 7, 0, 230, 88, 70, 20}, {0, 8, 0, 20, 116, 280, 84},
        {1, 1, FILL | TABS, 10, 8, 300, 224}, {1, 2, 0, 20, 36, 200, 20}, {1, 3, 0, 20, 62, 200, 20}, {1, 4, 0, 20, 88, 200, 20},
        {1, 5, 0, 230, 36, 70, 20}, {1, 6, 0, 230, 62, 70, 20}, {1, 7, 0, 230, 88, 70, 20},
        {2, 1, FILL | TABS, 10, 8, 300, 224}, {2, 2, 0, 20, 36, 280, 20}, {2, 3, 0, 20, 62, 280, 20}, {2, 4, 0, 20, 88, 280, 20},
        {2, 8, 0, 20, 116, 280, 84},
        {3, 1, FILL, 10, 8, 300, 224}, {3, 2, MARK, 30, 30, 260, 38}, {3, 3, MARK, 30, 70, 260, 38}, {3, 4, MARK, 30, 110, 260, 38},
        {3, 5, MARK, 30, 150, 260, 38}, {3, 6, FRAME, 40, 54, 160, 10}, {3, 7, FRAME, 40, 94, 160, 10}, {3, 8, FRAME, 40, 134, 160, 10},
        {3, 9, FRAME, 40, 174, 160, 10}, {3, 10, 0, 40, 34, 120, 18}, {3, 11, 0, 40, 74, 120, 18}, {3, 12, 0, 40, 114, 120, 18},
        {3, 13, 0, 40, 154, 120, 18}, {3, 14, 0, 80, 192, 60, 18},
        {4, 1, FILL, 10, 8, 300, 224}, {4, 2, 0, 20, 36, 200, 20}, {4, 3, 0, 20, 62, 200, 20}, {4, 4, 0, 20, 88, 200, 20},
        {4, 5, 0, 230, 36, 70, 20}, {4, 6, 0, 230, 62, 70, 20}, {4, 7, 0, 230, 88, 70, 20}, {4, 8, 0, 20, 116, 280, 84},
        {4, 10, 0, 80, 211, 100, 18},
        {6, 0, BOX, 40, 60, 110, 120}, {6, 7, BOX | RED, 40, 60, 110, 120}, {6, 4, BOX | RED, 40, 60, 110, 120},
        {6, 2, BOX, 170, 60, 110, 120}, {6, 9, BOX | RED, 170, 60, 110, 120}, {6, 11, BOX | RED, 170, 60, 110, 120},
        {7, 1, FILL, 74, 18, 172, 204}, {7, 2, 0, 84, 24, 152, 20}, {7, 3, 0, 84, 52, 152, 64}, {7, 4, 0, 84, 126, 152, 64},
        {7, 5, 0, 92, 58, 136, 52}, {7, 6, 0, 92, 132, 136, 52}, {7, 7, 0, 80, 198, 60, 20}, {7, 8, 0, 180, 198, 60, 20},
        {9, 0, FILL, 236, 56, 72, 74}, {9, 1, 0, 236, 58, 72, 18}, {9, 2, RED, 240, 80, 64, 20}, {9, 3, RED, 240, 104, 64, 20},
        {9, 4, 0, 240, 80, 64, 20}, {9, 5, 0, 240, 104, 64, 20},
        {10, 0, FILL, 80, 70, 160, 100}, {10, 1, 0, 88, 80, 60, 18}, {10, 2, 0, 88, 116, 60, 18}, {10, 3, 0, 150, 80, 16, 18},
        {10, 4, 0, 214, 80, 16, 18}, {10, 5, TABS, 80, 148, 160, 18}, {10, 6, 0, 174, 80, 40, 18}, {10, 7, 0, 150, 116, 80, 18},
        {11, 1, BOX, 4, 4, 36, 36}, {11, 2, BOX, 4, 4, 36, 36}, {11, 8, 0, 4, 42, 36, 14}, {11, 10, FRAME, 43, 5, 102, 28},
        {11, 11, FRAME, 150, 4, 9, 35}, {11, 12, 0, 44, 6, 101, 8}, {11, 13, 0, 44, 16, 101, 8}, {11, 14, 0, 44, 26, 101, 6},
        {11, 15, 0, 151, 5, 8, 34},
        {13, 1, FILL, 150, 30, 160, 190}, {13, 2, 0, 156, 40, 148, 18}, {13, 3, 0, 156, 60, 148, 18}, {13, 4, 0, 156, 80, 148, 18},
        {13, 5, 0, 156, 100, 148, 18}, {13, 6, 0, 156, 126, 148, 88},
        {14, 1, FILL | TABS, 10, 8, 300, 224}, {14, 4, 0, 20, 206, 60, 18}, {14, 5, 0, 240, 206, 60, 18},
        {14, 6, MARK, 18, 34, 284, 26}, {14, 7, MARK, 18, 66, 284, 26}, {14, 8, MARK, 18, 98, 284, 26}, {14, 9, MARK, 18, 130, 284, 26},
        {14, 10, MARK, 18, 162, 284, 26}, {14, 11, 0, 22, 38, 276, 18}, {14, 12, 0, 22, 70, 276, 18}, {14, 13, 0, 22, 102, 276, 18},
        {14, 14, 0, 22, 134, 276, 18}, {14, 15, 0, 22, 166, 276, 18}, {14, 17, FILL, 16, 32, 288, 170}, {14, 18, 0, 24, 40, 272, 154},
        {15, 1, FILL, 220, 40, 90, 112}, {15, 2, OPEN, 220, 40, 90, 112}, {15, 3, CLOSE, 220, 40, 90, 112},
        {16, 1, FILL, 10, 8, 300, 224}, {16, 2, 0, 200, 40, 100, 110}, {16, 3, 0, 70, 32, 110, 18}, {16, 4, 0, 70, 52, 110, 18},
        {16, 5, 0, 70, 72, 110, 18}, {16, 6, 0, 70, 92, 110, 18}, {16, 7, 0, 70, 112, 110, 18}, {16, 8, 0, 70, 132, 110, 18},
        {16, 9, 0, 70, 152, 110, 18}, {16, 10, 0, 70, 172, 110, 18}, {16, 11, 0, 70, 192, 110, 18}, {16, 12, 0, 70, 212, 110, 18},
        {17, 1, FILL, 10, 8, 300, 224}, {17, 2, 0, 60, 112, 80, 18}, {17, 3, 0, 60, 132, 80, 18}, {17, 4, 0, 60, 152, 80, 18},
        {17, 5, 0, 60, 172, 80, 18}, {17, 6, 0, 60, 192, 80, 18}, {17, 7, 0, 60, 212, 80, 18}, {17, 8, 0, 200, 212, 100, 18},
        {17, 9, 0, 60, 32, 130, 18}, {17, 10, 0, 60, 52, 130, 18}, {17, 11, 0, 60, 72, 130, 18}, {17, 12, 0, 60, 92, 130, 18},
        {17, 13, 0, 200, 30, 100, 80}, {17, 14, 0, 200, 112, 100, 18}, {17, 15, 0, 196, 134, 108, 72},
        {19, 1, FILL, 32, 80, 256, 80}, {19, 2, RED, 36, 84, 248, 18}, {19, 3, RED, 36, 104, 248, 18}, {19, 4, RED, 36, 124, 248, 18}
    };

    /**
     * Page and part are stored as strings and parsed once in the static block; each pair must
     * appear in PARTS, or find returns -1 and class set-up fails with an index error. Empty
     * entries between bars act as spacers: the ten entries of page 3's label put its last word at
     * entry 9, 6 + 20 * 9 = 186 px below the panel's top.
     */
    private static final String[][] LABELS = new String[][]{
        {"0", "1", "【物品】|装备|特殊"}, {"1", "1", "物品|【装备】|特殊"}, {"2", "1", "物品|装备|【特殊】"},
        {"3", "1", "技能|||||||||技能点"}, {"4", "1", "商店||||||||||金币"},
        {"6", "0", "少侠"}, {"6", "7", "少侠"}, {"6", "4", "少侠"}, {"6", "2", "女侠"}, {"6", "9", "女侠"}, {"6", "11", "女侠"},
        {"7", "7", "确定"}, {"7", "8", "返回"},
        {"9", "1", "选择"}, {"9", "4", "使用"}, {"9", "5", "出售"},
        {"10", "1", "数量"}, {"10", "2", "金额"}, {"10", "3", "<"}, {"10", "4", ">"}, {"10", "5", "确定|返回"},
        {"11", "1", "少侠"}, {"11", "2", "女侠"},
        {"14", "1", "任务|已完成"}, {"15", "1", "属性|装备|背包|技能|系统"},
        {"16", "1", "属性|等级|生命|法力|攻击|防御|速度|经验|暴击|怒气|金币"},
        {"17", "1", "装备|武器|衣服|饰品|鞋子|攻击|防御|速度|暴击|生命|法力"},
        {"19", "1", "保存|读取|返回"}
    };

    /**
     * rects, labels and animFrame all share the PARTS row index; labels stays null for a part with
     * no label.
     */
    private static final short[][] rects = new short[PARTS.length][];
    private static final String[] labels = new String[PARTS.length];
    private static final int[] animFrame = new int[PARTS.length];
    /**
     * Outline colour for MARK parts and for the selection in drawItemText, kept until the next
     * setInk.
     */
    private static int ink;

    static {
        int i = 0; while(i < PARTS.length) {
            Painter.rects[i] = new short[]{PARTS[i][3], PARTS[i][4], PARTS[i][5], PARTS[i][6]};
            ++i;
        }

        i = 0; while(i < LABELS.length) {
            Painter.labels[Painter.find(Integer.parseInt(LABELS[i][0]), Integer.parseInt(LABELS[i][1]))] = LABELS[i][2];
            ++i;
        }
    }

    /**
     * Linear scan: the first row with the page and part wins, and -1 comes back when there is
     * none.
     */
    private static int find(int page, int part) {
        int i = 0; while(i < PARTS.length) {
            if(PARTS[i][0] == page && PARTS[i][1] == part) {
                return i;
            }

            ++i;
        }

        return -1;
    }

    /**
     * The part's rect {x, y, w, h}, shared: callers must not change it.
     */
    public static short[] pageRect(short page, short part) {
        // An unknown part makes find return -1 and this throws, unlike drawWidget, which skips
        // such a part.
        return Painter.rects[Painter.find(page, part)];
    }

    public static short[] cellRect(int page, int part) {
        short[] rect = Painter.rects[Painter.find(page, part)];
        // A fresh copy, which the caller may change.
        return new short[]{rect[0], rect[1], rect[2], rect[3]};
    }

    public static void setInk(int color) {
        Painter.ink = color;
    }

    private static void panel(Graphics graphics, int x, int y, int w, int h, int color) {
        GameMenu.fillRectColor(graphics, x, y, w, h, color);
        // An outer border on the edge, then a second one 2 px in, both drawn over the fill.
        GameMenu.drawRectColor(graphics, x, y, w, h, 6303760);
        GameMenu.drawRectColor(graphics, x + 2, y + 2, w - 4, h - 4, 12619856);
    }

    /**
     * Draws the part's frame and its label; entry sel of a list is highlighted, -1 for none.
     */
    public static void drawWidget(Graphics graphics, int page, int part, int sel) {
        int i = Painter.find(page, part);
        if(i < 0) {
            return;
        }

        int style = PARTS[i][2];
        short[] rect = Painter.rects[i];
        // Animated parts draw only the growing or shrinking panel: no other style bits and no
        // label.
        if((style & (OPEN | CLOSE)) != 0) {
            // Each drawing shows the next frame; a finished animation starts again.
            if(Painter.animFrame[i] >= ANIM_FRAMES) {
                Painter.animFrame[i] = 0;
            }

            // The frame runs from 1 to 5, so after five draws animDone turns true and stays so
            // until the next draw restarts it at 1.
            int frame = ++Painter.animFrame[i];
            int h = rect[3] * ((style & OPEN) != 0 ? frame : ANIM_FRAMES - frame) / ANIM_FRAMES;
            // Heights of 4 px or less are skipped, so the last closing frame, at height 0, draws
            // nothing.
            if(h > 4) {
                Painter.panel(graphics, rect[0], rect[1], rect[2], h, 15786160);
            }

            return;
        }

        // Fill and box are drawn before the outlines, so MARK, RED and FRAME lie over them.
        if((style & FILL) != 0) {
            Painter.panel(graphics, rect[0], rect[1], rect[2], rect[3], 15786160);
        }

        if((style & BOX) != 0) {
            Painter.panel(graphics, rect[0], rect[1], rect[2], rect[3], 14729344);
        }

        if((style & MARK) != 0) {
            GameMenu.drawRectColor(graphics, rect[0], rect[1], rect[2], rect[3], Painter.ink);
        }

        if((style & RED) != 0) {
            // Two outlines 1 px apart make a 2 px red border.
            GameMenu.drawRectColor(graphics, rect[0], rect[1], rect[2], rect[3], 0xff0000);
            GameMenu.drawRectColor(graphics, rect[0] + 1, rect[1] + 1, rect[2] - 2, rect[3] - 2, 0xff0000);
        }

        if((style & FRAME) != 0) {
            GameMenu.drawRectColor(graphics, rect[0], rect[1], rect[2], rect[3], 2303268);
        }

        String label = Painter.labels[i];
        if(label == null) {
            return;
        }

        // Each '|' adds an entry, so a label with n bars has n + 1 entries, empty ones included.
        int count = 1;
        int k = 0; while(k < label.length()) {
            if(label.charAt(k) == '|') {
                ++count;
            }

            ++k;
        }

        int start = 0;
        int entry = 0; while(entry < count) {
            int end = label.indexOf('|', start);
            if(end < 0) {
                end = label.length();
            }

            // sel -1, or any number past the last entry, leaves every entry in the text colour.
            int color = (entry == sel) ? 0xff0000 : TEXT_COLOR;
            String text = label.substring(start, end);
            if((style & TABS) != 0) {
                // Tabs are centred in equal shares of the width: for page 0's x 10, w 300 and
                // three entries, the centres fall at 60, 160 and 260.
                Widgets.drawText(graphics, text, rect[0] + rect[2] * (2 * entry + 1) / (2 * count), rect[1] + 4, Graphics.TOP | Graphics.HCENTER, color, -1);
            }
            else if((style & FILL) != 0) {
                // A FILL list runs down the left, 20 px per entry; TABS wins when both bits are
                // set.
                Widgets.drawText(graphics, text, rect[0] + 8, rect[1] + 6 + 20 * entry, Graphics.TOP | Graphics.LEFT, color, -1);
            }
            else {
                // Otherwise every entry is centred in the rect at the same point; each label of
                // this kind in the layout holds one entry.
                Widgets.drawText(graphics, text, rect[0] + rect[2] / 2, rect[1] + (rect[3] - Metrics.lineHeight) / 2, Graphics.TOP | Graphics.HCENTER, color, -1);
            }

            // Steps past the bar; after the last entry, start runs past the end and the loop stops
            // on count.
            start = end + 1;
            ++entry;
        }
    }

    /**
     * True once an animated part has been drawn through all its frames.
     */
    public static boolean animDone(int page, int part) {
        // Reads only the counter that drawWidget advances, so it stays false until the part has
        // been drawn five times since its last restart.
        return Painter.animFrame[Painter.find(page, part)] >= ANIM_FRAMES;
    }

    /**
     * One line of text in the part; -1 for dx, dy or anchor takes the layout's default: 2 px in,
     * centred on the part's height, top-left.
     */
    public static void drawRow(Graphics graphics, int page, int part, int dx, int dy, int color, String text, int anchor) {
        short[] rect = Painter.rects[Painter.find(page, part)];
        int x = rect[0] + (dx == -1 ? 2 : dx);
        // Given dx and dy are offsets from the rect's corner; the default y for a 20 px part and a
        // 12 px line is (20 - 12) / 2 = 4.
        int y = rect[1] + (dy == -1 ? (rect[3] - Metrics.lineHeight) / 2 : dy);
        Widgets.drawText(graphics, text, x, y, anchor == -1 ? Graphics.TOP | Graphics.LEFT : anchor, color, -1);
    }

    /**
     * Text wrapped in the part; selected 1 also marks the part in the ink colour.
     */
    public static void drawItemText(Graphics graphics, String text, int page, int part, int color, int outline, int selected) {
        short[] rect = Painter.rects[Painter.find(page, part)];
        if(selected == 1) {
            GameMenu.drawRectColor(graphics, rect[0], rect[1], rect[2], rect[3], Painter.ink);
        }

        // Text is inset 3 px from the left and top, and the wrap area is 6 px narrower and 4 px
        // shorter than the rect; the 0 and outline are passed to Widgets.wrapText as they stand.
        Widgets.wrapText(graphics, text, 0, rect[0] + 3, rect[1] + 3, rect[2] - 6, rect[3] - 4, Graphics.TOP | Graphics.LEFT, color, outline);
    }

    /**
     * Text centred in the rect, drawn in the rect's own clip; align 1 is the only alignment the
     * callers use.
     */
    public static void drawLabel(Graphics graphics, String text, short[] rect, int align) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        // The clip is set to the rect so that text wider than it is cut at its edges; the caller's
        // clip is restored afterwards.
        graphics.setClip(rect[0], rect[1], rect[2], rect[3]);
        Widgets.drawText(graphics, text, rect[0] + rect[2] / 2, rect[1] + (rect[3] - Metrics.lineHeight) / 2, Graphics.TOP | Graphics.HCENTER, TEXT_COLOR, -1);
        graphics.setClip(clipX, clipY, clipW, clipH);
    }
}
