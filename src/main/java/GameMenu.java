/*
 * Runs the in-game menu screens as a stack of integer screen ids: pushState and popState maintain
 * stateStack, tick handles input for the top screen once per frame, and paintStack redraws every
 * stacked screen from the bottom up. The screens share one ItemBag cursor model, the Player held
 * in game, and static flags (menuOpen, quantityOpen, equipping, the notice flags) that lay prompts
 * over a screen and block its normal input until dismissed. Modal text boxes go through
 * showDialog, which resets the box to zero size; updateDialog grows it before it takes keys,
 * paintDialog draws it, and waiting screens poll dialogResult. Small byte arrays serve as
 * selectors (cursor, count, orientation) read by readNavInput, and as a pager for the task list.
 * pushState runs per-screen setup such as rebuilding stat labels or setting the bag mode, so
 * screens are entered through it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu {
    /**
     * Shared list model for every item screen: pushState sets its mode for the screen being
     * entered, tick calls refresh before reading current(), and the painters read visible(),
     * topIndex() and cursor() from it.
     */
    private static ItemBag bag = ItemBag.instance;

    /**
     * Three-entry tab selector over tabNames with orientation 0, so keys 4 and 8 move its cursor;
     * handleBack turns a change of that cursor into a screen change.
     */
    private static byte[] modeBuf;
    /**
     * Tab last acted on by handleBack; a screen switch happens only when modeBuf[0] differs from
     * this value, so each tab change switches once rather than every frame.
     */
    private static byte lastMode = 0;
    /**
     * Only the length of this array is read, to size the tab selector.
     */
    private static String[] tabNames = new String[]{"物品", "装备", "特殊"};

    // Dialog state.
    public static boolean active;

    // Dialog layout.
    private static int dialogW;       // 弹窗宽度
    /**
     * Current drawn size of the box; showDialog sets both sizes to 0 and updateDialog widens them
     * toward minW and minH.
     */
    private static int dialogH;
    /**
     * 0 while the box is open; updateDialog sets 1 for key 4096, 2 for key 8192 and 3 for keys 128
     * or 16384, and screens waiting on a notice poll it for a value above 0.
     */
    private static int dialogResult;      // 弹窗按钮
    /**
     * Target size chosen by showDialog from the dialog type; the box draws its text and accepts
     * buttons only once dialogW and dialogH have both reached these.
     */
    private static int minW;
    private static int minH;
    /**
     * Whole body text of the box, wrapped by Widgets.wrapText inside it and scrollable when taller
     * than the text area.
     */
    private static String title;  //标题
    /**
     * Null hides the bottom-left label and disables keys 4096, 128 and 16384 in updateDialog.
     */
    private static String confirmText;  //左边
    /**
     * Null hides the bottom-right label and disables key 8192.
     */
    private static String cancelText;  //右边

    /**
     * Vertical offset passed to wrapText; it stays at or below 0 and moves by Metrics.lineHeight +
     * 2 per scroll key.
     */
    private static int scrollOffset;
    /**
     * Height reported by the last wrapText call in paintDialog; updateDialog compares it with the
     * text area height dialogH - 22 to decide whether scrolling is possible.
     */
    private static int contentHeight;
    /**
     * Type 0 is a short notice, 1 and 4 a 290x145 box, 3 a 318x238 box whose text starts 12 px
     * lower and which ignores keys 128 and 16384; type 4 draws its text left-aligned without the
     * two colour arguments.
     */
    private static int dialogType;  //弹窗类型

    // Shared panel geometry.
    public static int panelX;
    /**
     * panelX and panelY are recomputed by growPanel so the curW by curH panel stays centred on the
     * 320x240 screen.
     */
    public static int panelY;
    public static int curW;
    public static int curH;
    /**
     * Size that growPanel grows curW and curH toward; initPanel fixes the width at 256.
     */
    public static int targetW;
    public static int targetH;


    /**
     * Id of the entry just below the top of stateStack, or -1 when the stack holds one entry or
     * fewer.
     */
    private static int prevState;
    /**
     * Id of the screen on top of stateStack; tick and the entry setup in pushState switch on it,
     * and popState sets it to -1 once the stack empties.
     */
    private static int state;
    /**
     * Screen ids from bottom to top; paintStack draws every one of them in that order each frame.
     */
    private static int[] stateStack; //场景堆栈
    /**
     * Index of the top entry, -1 when the stack is empty.
     */
    private static int stackTop; //场景堆栈指针

    /**
     * Player whose stats are shown; syncGame and the entry setup for states 7 and 9 point it at
     * GameCore.player.
     */
    private static Player game;
    /**
     * Scratch rectangle {x, y, w, h} from Painter.pageRect or cellRect, replaced before each draw
     * step that needs one.
     */
    private static short[] rectCache;


    /**
     * Counts 0 to 6 and wraps, advanced once per tick.
     */
    private static int frameTick;
    /**
     * Filled by buildStatLabels at slots 0 to 9 and 12, so the status and equip painters show
     * values from the last rebuild rather than live stats.
     */
    private static String[] statLabels;   // Formatted status-screen labels.


    private static short[] frameBuf;

    /**
     * Phase of the equip screen (state 5): false while a slot is being picked, true while a
     * candidate item for that slot is being picked.
     */
    private static boolean equipping;
    /**
     * Set when Player.tryEquip refuses an item; in states 5 and 10 it blocks all other input until
     * key 8192 clears it, and the painters show the notice meanwhile.
     */
    private static boolean equipFail;
    /**
     * Stat changes previewed for the highlighted equipment, replaced each frame by Player.bonusOf
     * and zeroed in place by clearBonus; paintEquip reads indices 2, 4, 5, 6, 9 and 0.
     */
    private static short[] bonus;
    /**
     * Notice on the items tab, opened instead of the action menu when a type-1 item is confirmed.
     */
    private static boolean cannotUseOpen;
    private static String cannotUseMsg;
    /**
     * Two-option popup on the item and equipment tabs; menuIndex 0 is the use or equip action and
     * 1 opens the quantity popup.
     */
    private static boolean menuOpen;
    private static int menuIndex;
    /**
     * Quantity popup for selling items for gold; quantity stays between 1 and the item's maxQty.
     */
    private static boolean quantityOpen;
    private static int quantity;

    // Unequip prompt state.
    private static boolean unequipOpen;
    private static String unequipPrompt;



    // Skill menu state.
    private static byte[] skillBuf;
    /**
     * Mirrors skillBuf[0] on each skill-screen tick; stays -1 until the skill screen first reads
     * input.
     */
    private static int skillId; // -1 不在选中
    /**
     * After a shortfall it holds the amount actually spent, so the next held frame counts up from
     * there: a spend cut to 3 becomes 4 on the following held frame.
     */
    private static int spendAmount;
    /**
     * One flag per skill notice (short of points, maxed, upgraded, not learned); while any is set
     * the skill screen only waits for dialogResult to rise above 0 and then clears all four.
     */
    private static boolean pointsShort;
    private static boolean skillMaxed;
    private static boolean skillUpgraded;
    private static boolean skillNoLearn;

    /**
     * Four-entry vertical selector set up on entering state 23; tick takes no action for that
     * state.
     */
    private static byte[] saveBuf;

    /**
     * Two-tab horizontal selector on the task screen: cursor 0 lists active tasks, 1 lists
     * finished ones.
     */
    private static byte[] taskTabBuf;
    /**
     * One row per task: [0] the title with a status suffix, [1] the description shown in the
     * detail view.
     */
    private static String[][] taskList;
    /**
     * Nine-byte pager for taskList: [0] row offset, [1] page, [2] page count, [3] page size 5, [4]
     * entries on the last page, [7] the extra value from initPager and [8] a second offset added
     * into the cursor index.
     */
    private static byte[] listBuf;
    /**
     * True while the task detail view covers the list; viewIndex is the taskList row it shows.
     */
    private static boolean viewing;
    private static int viewIndex;

    /**
     * Five-entry vertical selector for the main menu, sized from menuLabels.
     */
    private static byte[] menuBuf;
    /**
     * Only its length is read, to size menuBuf.
     */
    private static String[] menuLabels;
    /**
     * Copy of menuBuf[0] taken on each menu tick; paintStack passes it to the menu widget as the
     * highlighted entry.
     */
    private static int menuChoice;
    /**
     * Set on entering state 9 and cleared by paintStack when the opening animation ends.
     */
    private static boolean menuOpening;
    /**
     * Set by the back key on the menu; tick then waits for the closing animation before leaving.
     */
    private static boolean menuClosing;


    /**
     * Stored by setTab and returned by getTab; nothing else in this class reads it.
     */
    private static byte lastTab;
    /**
     * Shop direction set through setSubMode: 0 adds bought items to the player, 1 removes them; it
     * also picks bag mode 9 or 10 when state 12 is entered.
     */
    private static byte subMode;
    /**
     * Count popup in the shop; buyCount stays between 1 and 999.
     */
    private static boolean buyOpen;
    private static boolean noGoldOpen;
    private static String noGoldMsg;
    private static int buyCount;

    private static boolean noSave;        // No valid save dialog flag.
    private static boolean loadFailed;    // Load failure flag.
    private static boolean saveConfirm;   // Overwrite flag.
    private static boolean saveFailed;    // Save failure flag.
    private static boolean unusedFlag;
    private static boolean saveOk;        // Save success flag.
    /**
     * Selected save slot, 0 or 1; GameCore calls receive slotIndex + 1.
     */
    private static int slotIndex;

    // Save/load runtime state.
    private static String[] slotNames;

    // Skill experience bar image.
    public static Image expImage;
    public static boolean ready;

    static {
        // Orientation 0 makes keys 4 and 8 move the tab cursor.
        initSelector(modeBuf = new byte[3], tabNames.length, 0);
        dialogType = 0;
        // Room for up to 15 stacked screens.
        stateStack = new int[15];
        // -1 marks an empty stack.
        stackTop = -1;
        statLabels = new String[13];
        frameBuf = new short[2];
        equipping = false;
        equipFail = false;
        bonus = new short[12];
        cannotUseOpen = false;
        cannotUseMsg = "不能使用";
        quantity = 1;
        unequipOpen = false;
        unequipPrompt = "已装备物品，是否卸载？";
        skillBuf = new byte[3];
        // -1 until the skill screen copies its cursor in.
        skillId = -1;
        spendAmount = 1;
        saveBuf = new byte[3];
        taskTabBuf = new byte[3];
        // Nine bytes because initPager writes indices 0 through 8.
        listBuf = new byte[9];
        viewIndex = 0;
        menuLabels = new String[]{"属性", "装备", "背包", "技能", "系统"};
        // Orientation 1 makes keys 1 and 2 move the menu cursor.
        initSelector(menuBuf = new byte[3], menuLabels.length, 1);
        menuOpening = false;
        menuClosing = false;
        subMode = 0;
        buyOpen = false;
        noGoldOpen = false;
        noGoldMsg = "金币不足";
        buyCount = 1;
        ready = false;
    }

    /**
     * Lays out count entries in pages of five: [2] is the page count rounded up and [4] the size
     * of the last page, which is 5 rather than 0 when count is a non-zero multiple of five. For 12
     * entries that gives 3 pages with 2 on the last, for 10 it gives 2 and 5, and for 0 it gives 0
     * and 0. Cursor [0], page [1] and offset [8] restart at 0, extra goes to [7], and the unused,
     * unusedA and unusedB arguments are not read.
     */
    private static void initPager(byte[] pager, int count, int unused, byte unusedA, byte unusedB, int extra) {
        pager[0] = 0;
        pager[1] = 0;
        pager[7] = (byte)extra;
        byte rows = (byte)(count / 5);
        if(count % 5 != 0) {
            rows = (byte)(rows + 1);
        }

        pager[2] = rows;
        pager[3] = 5;
        byte lastRow = (byte)(count % 5);
        // The non-zero test keeps an empty list at a last-page size of 0 instead of 5.
        if(count != 0 && count % 5 == 0) {
            lastRow = pager[3];
        }

        pager[4] = lastRow;
        pager[5] = (byte)(-1);
        pager[6] = 2;
        pager[8] = 0;
    }

    /**
     * Total entries rebuilt from the layout: (pages - 1) * 5 + last page size, so 3 pages with 2
     * on the last gives 12. An empty pager returns 0 directly rather than computing (0 - 1) * 5 +
     * 0 = -5.
     */
    private static int entryCount(byte[] pager) {
        if(pager[2] == 0) {
            return 0;
        }

        return (pager[2] - 1) * pager[3] + pager[4];
    }

    /**
     * Rows on the page held in [1]: the last page holds [4] entries, every other page [3], and an
     * empty pager none.
     */
    private static byte itemsOnPage(byte[] pager) {
        if(pager[2] == 0) {
            return 0;
        }

        if(pager[1] == pager[2] - 1) {
            return pager[4];
        }

        return pager[3];
    }

    /**
     * Absolute taskList index of the cursor: page * page size + [8] + [0]; page 1 with [8] = 1 and
     * [0] = 2 gives 5 + 1 + 2 = 8. The sum is cast to byte, so the result is meaningful only below
     * 128 entries.
     */
    private static byte cursorIndex(byte[] pager) {
        return (byte)(pager[1] * pager[3] + pager[8] + pager[0]);
    }

    /**
     * Same sum as cursorIndex without the row, i.e. the absolute index of the first drawn row.
     * paintTasks adds its row counter to this.
     */
    private static byte pageOffset(byte[] pager) {
        return (byte)(pager[1] * pager[3] + pager[8]);
    }

    /**
     * Resets the cursor in [0] to 0 and stores the count in [1] and the orientation in [2], as
     * readNavInput reads them: initSelector(skillBuf, 4, 1) makes a 4-entry selector driven by
     * masks 1 and 2.
     */
    private static void initSelector(byte[] selector, int count, int orientation) {
        selector[0] = 0;
        selector[1] = (byte)count;
        selector[2] = (byte)orientation;
    }

    // Moves the cursor of a selector ([0] cursor, [1] count, [2] orientation) and returns a navigation code.
    private static int readNavInput(byte[] pager) {
        // -3 is returned when no mapped key is pressed.
        int nav = -3;
        if(pager[2] == 0 && Input.isPressed(4) || pager[2] == 1 && Input.isPressed(1)) {
            // Stepping back from 0 wraps to count - 1; three tabs at cursor 0 go to 2.
            pager[0] = (--pager[0] < 0) ? ((byte)(pager[1] - 1)) : pager[0];
            if(pager[2] == 0) {
                nav = -7;
            }

            if(pager[2] == 1) {
                nav = -4;
            }
        }

        if(pager[2] == 0 && Input.isPressed(8) || pager[2] == 1 && Input.isPressed(2)) {
            // Stepping past count - 1 wraps to 0.
            pager[0] = (++pager[0] > pager[1] - 1) ? ((byte)0) : pager[0];
            if(pager[2] == 0) {
                nav = -6;
            }

            if(pager[2] == 1) {
                nav = -5;
            }
        }

        // The cross-axis keys report a code without moving the cursor, so in both orientations key
        // 1 yields -4, key 2 -5, key 4 -7 and key 8 -6; the orientation only decides which pair
        // moves the cursor.
        if(pager[2] == 0 && Input.isPressed(1) || pager[2] == 1 && Input.isPressed(4)) {
            if(pager[2] == 0) {
                nav = -4;
            }

            if(pager[2] == 1) {
                nav = -7;
            }
        }

        if(pager[2] == 0 && Input.isPressed(2) || pager[2] == 1 && Input.isPressed(8)) {
            if(pager[2] == 0) {
                nav = -5;
            }

            if(pager[2] == 1) {
                nav = -6;
            }
        }

        // Confirm (mask 20480, which is 4096 + 16384) and back (8192 or 32768) override any
        // direction code, and confirm wins when both are pressed.
        if(Input.isPressed(20480)) {
            nav = -1;
        }
        else if(Input.isPressed(8192) || Input.isPressed(32768)) {
            nav = -2;
        }

        return nav;
    }

    /**
     * Handles the tab row and back key shared by the items (4), equipment (10) and special (6)
     * tabs. A change of the modeBuf cursor replaces the top screen with 4, 10 or 6 for tab 0, 1 or
     * 2, and back replaces it with the main menu (9). It returns true when it switched screen, and
     * the items and equipment tabs then skip their own list input for that frame.
     */
    private static boolean handleBack() {
        int nav = GameMenu.readNavInput(GameMenu.modeBuf);
        byte mode;
        // Comparing with lastMode instead of acting on the nav code means only a real change of
        // tab switches screens; a wrap from tab 2 to 0 counts as a change too.
        if((mode = GameMenu.modeBuf[0]) != GameMenu.lastMode) {
            GameMenu.lastMode = mode;
            switch(mode) {
                case 0: {
                    GameMenu.popState();
                    GameMenu.pushState(4);
                    break;
                }
                case 1: {
                    GameMenu.popState();
                    GameMenu.pushState(10);
                    break;
                }
                case 2: {
                    GameMenu.popState();
                    GameMenu.pushState(6);
                    break;
                }
            }

            Input.clear();
            return true;
        }

        // Back leaves the tab row for the main menu even when no tab changed this frame.
        if(nav == -2) {
            GameMenu.popState();
            GameMenu.pushState(9);
            Input.clear();
            return true;
        }

        return false;
    }

    /**
     * Opens the modal box. Empty confirm or cancel labels become null, which hides that label and
     * disables its keys in updateDialog. Size, result and scroll restart at 0 so the box grows
     * again from nothing, and the type picks minW and minH; a type other than 0, 1, 3 or 4 keeps
     * the previous target size.
     */
    public static void showDialog(String newTitle, String newConfirm, String newCancel, int newType) {
        GameMenu.title = newTitle;
        GameMenu.confirmText = newConfirm;
        GameMenu.cancelText = newCancel;
        if(newConfirm == "") {
            GameMenu.confirmText = null;
        }

        if(newCancel == "") {
            GameMenu.cancelText = null;
        }

        GameMenu.dialogW = 0;
        GameMenu.dialogH = 0;
        GameMenu.dialogResult = 0;
        GameMenu.active = true;
        GameMenu.scrollOffset = 0;
        GameMenu.dialogType = newType;
        switch(newType) {
            case 0: {
                GameMenu.minW = 290;
                // The shift applies to the whole sum, so this is (lineHeight + 2) * 4 + 3; with
                // lineHeight 16 it is 18 * 4 + 3 = 75.
                GameMenu.minH = (Metrics.lineHeight + 2 << 2) + 3;
                break;
            }
            case 3: {
                GameMenu.minW = 318;
                GameMenu.minH = 238;
                break;
            }
            case 1:
            case 4: {
                GameMenu.minW = 290;
                GameMenu.minH = 145;
                break;
            }
        }
    }

    /**
     * Draws the box centred on the 320x240 screen as a fill and three nested outlines at its
     * current size, so the frame shows while it grows; text and button labels appear only at full
     * size. A 290x75 box lands at left 15, top 82.
     */
    public static void paintDialog(Graphics graphics) {
        int left = (320 - GameMenu.dialogW) / 2;
        int top = (240 - GameMenu.dialogH) / 2;
        GameMenu.fillRectColor(graphics, left + 3, top + 3, GameMenu.dialogW - 4, GameMenu.dialogH - 4, 7400946);
        GameMenu.drawRectColor(graphics, left, top, GameMenu.dialogW, GameMenu.dialogH, 2303268);
        GameMenu.drawRectColor(graphics, left + 1, top + 1, GameMenu.dialogW - 2, GameMenu.dialogH - 2, 9496760);
        GameMenu.drawRectColor(graphics, left + 2, top + 2, GameMenu.dialogW - 4, GameMenu.dialogH - 4, 1341075);
        // The text area is dialogW - 8 wide and dialogH - 22 high, minus the type-3 offset,
        // leaving the bottom strip for the button labels.
        if(GameMenu.dialogW >= GameMenu.minW && GameMenu.dialogH >= GameMenu.minH) {
            graphics.setColor(15132164);
            if(GameMenu.title != null) {
                int titleOffset = 0;
                if(GameMenu.dialogType == 3) {
                    titleOffset += 12;
                }

                // contentHeight is refreshed on every paint, so updateDialog's scroll limits use
                // the height measured on the previous frame.
                if(GameMenu.dialogType == 4) {
                    GameMenu.contentHeight = Widgets.wrapText(graphics, GameMenu.title, GameMenu.scrollOffset, left + 3, top + titleOffset + 5, GameMenu.dialogW - 8, GameMenu.dialogH - 22 - titleOffset, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    GameMenu.contentHeight = Widgets.wrapText(graphics, GameMenu.title, GameMenu.scrollOffset, left + 3, top + titleOffset + 5, GameMenu.dialogW - 8, GameMenu.dialogH - 22 - titleOffset, Graphics.TOP | Graphics.HCENTER, 6961408, 16777215);
                }
            }

            // Labels sit in the bottom corners, confirm on the left and cancel on the right, 2 px
            // above the bottom edge.
            if(GameMenu.confirmText != null) {
                Widgets.drawText(graphics, GameMenu.confirmText, left + 4, top + GameMenu.dialogH - 2, Graphics.BOTTOM | Graphics.LEFT, 16777215, 0);
            }

            if(GameMenu.cancelText != null) {
                Widgets.drawText(graphics, GameMenu.cancelText, left + GameMenu.dialogW - 4, top + GameMenu.dialogH - 2, Graphics.BOTTOM | Graphics.RIGHT, 16777215, 0);
            }
        }
    }

    /**
     * Advances the box one frame. Until both sizes reach their targets it only grows them by 50
     * per call and clears input, so keys pressed during the animation are dropped; a 290-wide
     * type-0 box takes six calls (50, 100, 150, 200, 250, then clamped to 290). At full size key
     * 4096 confirms, 8192 cancels and 128 or 16384 gives result 3, each only when the matching
     * label exists, and keys 1 and 2 scroll.
     */
    public static void updateDialog() {
        if(GameMenu.dialogW >= GameMenu.minW && GameMenu.dialogH >= GameMenu.minH) {
            if(Input.isPressed(4096) && GameMenu.confirmText != null) {
                GameMenu.dialogResult = 1;
                GameMenu.active = false;
            }
            else if(Input.isPressed(8192) && GameMenu.cancelText != null) {
                GameMenu.dialogResult = 2;
                GameMenu.active = false;
            }
            else {
                // Type 3 boxes stay open on these keys and return before the input is cleared.
                if((Input.isPressed(128) || Input.isPressed(16384)) && GameMenu.confirmText != null) {
                    if(GameMenu.dialogType == 3) {
                        return;
                    }

                    GameMenu.dialogResult = 3;
                    GameMenu.active = false;
                }
                else {
                    // Key 1 scrolls back toward the start, and the offset never rises above 0;
                    // scrolling happens only when the content is at least as tall as the text
                    // area.
                    if(Input.isPressed(1)) {
                        if(GameMenu.contentHeight >= GameMenu.dialogH - 22) {
                            GameMenu.scrollOffset += Metrics.lineHeight + 2;
                            if(GameMenu.scrollOffset > 0) {
                                GameMenu.scrollOffset = 0;
                            }
                        }

                        return;
                    }

                    // Key 2 scrolls further only while text remains below the area: with dialogH
                    // 145 (area 123), contentHeight 200 and lineHeight 16, offsets go 0, -18, -36,
                    // -54, -72, -90 and stop because 90 + 123 is not below 200.
                    if(Input.isPressed(2) && GameMenu.contentHeight >= GameMenu.dialogH - 22 && Math.abs(GameMenu.scrollOffset) + (GameMenu.dialogH - 22) < GameMenu.contentHeight) {
                        GameMenu.scrollOffset -= Metrics.lineHeight + 2;
                    }

                    return;
                }
            }
        }
        else {
            GameMenu.dialogW += 50;
            if(GameMenu.dialogW > GameMenu.minW) {
                GameMenu.dialogW = GameMenu.minW;
            }

            GameMenu.dialogH += 50;
            if(GameMenu.dialogH > GameMenu.minH) {
                GameMenu.dialogH = GameMenu.minH;
            }
        }

        // Reached after a button closes the box or during growth; the scroll branches and type 3
        // return earlier and skip this clear.
        Input.clear();
    }

    /**
     * Starts a panel animation from zero size; the width target is always 256 and the first
     * argument is not read.
     */
    public static void initPanel(int unused, int newH) {
        GameMenu.targetW = 256;
        GameMenu.targetH = newH;
        GameMenu.panelX = 0;
        GameMenu.panelY = 0;
        GameMenu.curW = 0;
        GameMenu.curH = 0;
    }

    /**
     * Grows the panel by 60 in each direction per call, clamped to the target, and recentres it;
     * once both sizes are reached it returns false and changes nothing. A 256-wide panel goes 60,
     * 120, 180, 240, 256 and ends at panelX 32.
     */
    public static boolean growPanel() {
        if(GameMenu.curW >= GameMenu.targetW && GameMenu.curH >= GameMenu.targetH) {
            return false;
        }

        GameMenu.curW += 60;
        GameMenu.curH += 60;
        if(GameMenu.curW > GameMenu.targetW) {
            GameMenu.curW = GameMenu.targetW;
        }

        if(GameMenu.curH > GameMenu.targetH) {
            GameMenu.curH = GameMenu.targetH;
        }

        GameMenu.panelX = (320 - GameMenu.curW) / 2;
        GameMenu.panelY = (240 - GameMenu.curH) / 2;
        return true;
    }

    /**
     * Exact equality can be reached because growPanel clamps both sizes to their targets.
     */
    public static boolean isPanelFull() {
        if(GameMenu.curW == GameMenu.targetW && GameMenu.curH == GameMenu.targetH) {
            return true;
        }

        return false;
    }

    /**
     * Replaced again whenever syncGame runs or states 7 and 9 are entered.
     */
    public static void setGame(Player player) {
        GameMenu.game = player;
    }

    /**
     * Converts the player's stats into the strings drawn by paintStatus and paintEquip; slots 7,
     * 8, 9 and 12 are current/max pairs such as "30/120". It must run again after stats change, as
     * tick does after a successful equip, or the screens keep the old values.
     */
    private static void buildStatLabels() {
        GameMenu.statLabels[0] = String.valueOf(GameMenu.game.stats[8]);
        GameMenu.statLabels[1] = String.valueOf(GameMenu.game.stats[9]);
        GameMenu.statLabels[2] = String.valueOf(GameMenu.game.stats[40]);
        GameMenu.statLabels[3] = String.valueOf(GameMenu.game.stats[2]);
        GameMenu.statLabels[4] = String.valueOf(GameMenu.game.stats[36]);
        GameMenu.statLabels[5] = String.valueOf(GameMenu.game.stats[11]);
        GameMenu.statLabels[6] = String.valueOf(GameMenu.game.stats[0]);
        GameMenu.statLabels[7] = GameMenu.game.stats[10] + "/" + GameMenu.game.stats[26];
        GameMenu.statLabels[8] = GameMenu.game.stats[4] + "/" + GameMenu.game.stats[5];
        GameMenu.statLabels[9] = GameMenu.game.stats[6] + "/" + GameMenu.game.stats[7];
        GameMenu.statLabels[12] = GameMenu.game.stats[44] + "/" + GameMenu.game.stats[45];
    }

    /**
     * Runs one frame of input for the screen on top of the stack; screens lower in the stack are
     * only drawn. States 0, 1, 2, 23 and any id without a case take no action, and frameTick
     * advances first on every call.
     */
    public static void tick() {
        if(++GameMenu.frameTick > 6) {
            GameMenu.frameTick = 0;
        }

        switch(GameMenu.state) {
            case 0: {
                return;
            }
            case 1: {
                return;
            }
            case 2: {
                return;
            }
            case 3: {
                // Status screen: its only input is key 8192, which swaps it for the main menu.
                if(Input.isPressed(8192)) {
                    GameMenu.popState();
                    GameMenu.pushState(9);
                }

                return;
            }
            case 4: {
                // Items tab. Overlays are checked first and each blocks those below it: the
                // cannot-use notice, then the quantity popup, then the action menu, and only then
                // the tab row and the list.
                if(!GameMenu.cannotUseOpen) {
                    if(!GameMenu.quantityOpen) {
                        if(!GameMenu.menuOpen) {
                            if(!GameMenu.handleBack()) {
                                GameMenu.bag.refresh();
                                Item item = GameMenu.bag.current();
                                // Confirm needs a non-empty bag; a type-1 item opens the
                                // cannot-use notice and any other opens the action menu at option
                                // 0.
                                if(Input.isPressed(20480) && GameMenu.bag.count() > 0) {
                                    if(item.type() == 1) {
                                        GameMenu.cannotUseOpen = true;
                                    }
                                    else {
                                        GameMenu.menuOpen = true;
                                        GameMenu.menuIndex = 0;
                                    }
                                }
                            }

                            return;
                        }

                        // With two options, either vertical key toggles between them.
                        if(Input.isPressed(1) || Input.isPressed(2)) {
                            GameMenu.menuIndex = (GameMenu.menuIndex == 0) ? 1 : 0;
                        }

                        // Option 0 applies the item through Player.useItem and clears the bag's
                        // pick; option 1 closes the menu and opens the quantity popup at 1.
                        if(Input.isPressed(20480)) {
                            switch(GameMenu.menuIndex) {
                                case 0: {
                                    GameMenu.menuOpen = false;
                                    GameCore.player.useItem(GameMenu.bag.current());
                                    GameMenu.bag.clearPick();
                                    break;
                                }
                                case 1: {
                                    GameMenu.menuOpen = false;
                                    GameMenu.quantityOpen = true;
                                    GameMenu.quantity = 1;
                                    break;
                                }
                            }
                        }

                        if(Input.isPressed(8192)) {
                            GameMenu.menuOpen = false;
                        }

                        return;
                    }

                    // Quantity popup: key 4 lowers the count to a floor of 1, key 8 raises it to
                    // the item's maxQty, confirm sells and back closes.
                    if(!Input.isPressed(4)) {
                        if(!Input.isPressed(8)) {
                            if(Input.isPressed(20480)) {
                                // Removes the stack first and then pays half of quantity * price,
                                // rounded down: 4 items priced 30 give 120 / 2 = 60 gold.
                                GameMenu.game.removeStack(GameMenu.bag.current(), GameMenu.quantity);
                                int total = GameMenu.quantity * GameMenu.bag.current().price();
                                GameMenu.game.addGold(total / 2);
                                GameMenu.quantityOpen = false;
                                GameMenu.bag.clearPick();
                                return;
                            }

                            if(Input.isPressed(8192)) {
                                GameMenu.quantityOpen = false;
                            }

                            return;
                        }

                        if(GameMenu.quantity < GameMenu.bag.current().maxQty()) {
                            ++GameMenu.quantity;
                            return;
                        }

                        GameMenu.quantity = GameMenu.bag.current().maxQty();
                        return;
                    }

                    if(GameMenu.quantity <= 1) {
                        GameMenu.quantity = 1;
                        return;
                    }

                    --GameMenu.quantity;
                    return;
                }

                if(Input.isPressed(8192)) {
                    GameMenu.cannotUseOpen = false;
                }

                return;
            }
            case 5: {
                // Equipment screen. The failure notice blocks everything else; otherwise the slot
                // list runs while equipping is false and the candidate list while it is true.
                if(!GameMenu.equipFail) {
                    if(!GameMenu.equipping) {
                        // The bonus preview is recomputed every frame for the highlighted entry,
                        // and an empty entry zeroes it.
                        GameMenu.bag.refresh();
                        if(GameMenu.bag.current() != null) {
                            GameMenu.bonus = Player.bonusOf(GameMenu.bag.current());
                        }
                        else {
                            GameMenu.clearBonus();
                        }

                        if(Input.isPressed(20480)) {
                            int mode = 2;
                            // Slot rows 0 to 3 select bag modes 1, 2, 4 and 3, and any other
                            // cursor keeps the default mode 2; the bag is switched to that mode
                            // for the candidate phase.
                            switch(GameMenu.bag.cursor()) {
                                case 0: {
                                    mode = 1;
                                    break;
                                }
                                case 1: {
                                    mode = 2;
                                    break;
                                }
                                case 2: {
                                    mode = 4;
                                    break;
                                }
                                case 3: {
                                    mode = 3;
                                    break;
                                }
                            }

                            GameMenu.bag.setMode(mode, true);
                            GameMenu.equipping = true;
                            return;
                        }

                        if(Input.isPressed(8192)) {
                            GameMenu.popState();
                            GameMenu.pushState(9);
                            return;
                        }

                        return;
                    }

                    // Candidate phase: confirm on a null entry returns to the slot list, on an
                    // item it tries to equip it.
                    GameMenu.bag.refresh();
                    if(GameMenu.bag.current() != null) {
                        GameMenu.bonus = Player.bonusOf(GameMenu.bag.current());
                    }
                    else {
                        GameMenu.clearBonus();
                    }

                    if(Input.isPressed(20480)) {
                        GameMenu.clearBonus();
                        if(GameMenu.bag.current() != null) {
                            // A successful equip rebuilds the labels so paintEquip shows new
                            // totals and returns to the slot list in bag mode 0; a refusal raises
                            // the notice and stays in the candidate phase, so dismissing it comes
                            // back here.
                            boolean equipped = GameCore.player.tryEquip(GameMenu.bag.current());
                            if(equipped) {
                                GameMenu.buildStatLabels();
                                GameMenu.bag.setMode(0, false);
                                GameMenu.equipping = false;
                            }
                            else {
                                GameMenu.equipFail = true;
                            }
                        }
                        else {
                            GameMenu.bag.setMode(0, false);
                            GameMenu.clearBonus();
                            GameMenu.equipping = false;
                        }
                    }

                    // Back leaves the candidate phase without equipping and drops the preview.
                    if(Input.isPressed(8192)) {
                        GameMenu.bag.setMode(0, false);
                        GameMenu.clearBonus();
                        GameMenu.equipping = false;
                    }

                    return;
                }

                if(Input.isPressed(8192)) {
                    GameMenu.equipFail = false;
                }

                return;
            }
            case 6: {
                // Special tab: the bag is refreshed and handleBack handles tabs and back; there is
                // no item action here.
                GameMenu.bag.refresh();
                GameMenu.handleBack();

                return;
            }
            case 7: {
                // Any dialog button (dialogResult above 0) clears all four notice flags together.
                if(GameMenu.pointsShort || GameMenu.skillMaxed || GameMenu.skillUpgraded || GameMenu.skillNoLearn) {
                    if(GameMenu.dialogResult > 0) {
                        GameMenu.pointsShort = false;
                        GameMenu.skillMaxed = false;
                        GameMenu.skillUpgraded = false;
                        GameMenu.skillNoLearn = false;
                    }

                    return;
                }

                // The amount grows by one on every frame where isHeld(20480) holds and falls
                // back to 2 on any other frame. It is read below in the same frame.
                if(Input.isHeld(20480)) {
                    ++GameMenu.spendAmount;
                }
                else {
                    GameMenu.spendAmount = 2;
                }

                // skillBuf is a four-entry vertical selector, so keys 1 and 2 move between skills.
                int nav = GameMenu.readNavInput(GameMenu.skillBuf);
                GameMenu.skillId = GameMenu.skillBuf[0];
                // Points are spent on a confirm press and again on every frame the confirm keys
                // are held, so holding keeps spending with a growing amount.
                if(nav == -1 || Input.isHeld(20480)) {
                    switch(GameMenu.skillId) {
                        case 0:
                        case 1:
                        case 2:
                        case 3: {
                            // The not-learned check comes before the maxed check, and each returns
                            // before any points are taken.
                            if(!Skills.isLearned(GameMenu.skillId)) {
                                GameMenu.skillNoLearn = true;
                                GameMenu.showDialog("技能还未学习", "确定", "", 0);
                                return;
                            }

                            if(Skills.isMaxed(GameMenu.skillId)) {
                                GameMenu.skillMaxed = true;
                                GameMenu.showDialog("已经到达技能上限", "确定", "", 0);
                                return;
                            }

                            // Spending is capped by the skill points in stats[27]. If they fall
                            // short, stats[27] becomes 0, everything available is spent and a
                            // notice opens, yet those points are still applied. For example, 3
                            // available against 5 requested leaves stats[27] at 0 and adds 3.
                            int requested = GameMenu.spendAmount;
                            int available = GameMenu.game.stats[27];
                            int remaining = available - requested;
                            int spend;
                            if(remaining < 0) {
                                GameMenu.game.stats[27] = 0;
                                spend = available;
                            }
                            else {
                                GameMenu.game.stats[27] = remaining;
                                spend = requested;
                            }

                            // After a shortfall spendAmount holds what was really spent, and that
                            // is the amount added to the skill below.
                            if(GameMenu.spendAmount != spend) {
                                GameMenu.spendAmount = spend;
                                GameMenu.pointsShort = true;
                                GameMenu.showDialog("没有足够的技能点", "确定", "", 0);
                            }

                            // Skill progress lives in stats[54..57] for skills 0..3. Reaching
                            // skillExp(id, 11) levels the skill up and passes the excess have-need
                            // to addSkillPoints. The level-up notice replaces any earlier one, but
                            // all notice flags clear together.
                            GameMenu.game.stats[54 + GameMenu.skillId] += GameMenu.spendAmount;
                            int have = GameMenu.game.stats[54 + GameMenu.skillId];
                            int need = Skills.skillExp(GameMenu.skillId, Skills.TOP);
                            if(have >= need) {
                                GameMenu.game.addSkillPoints(have - need);
                                Skills.levelUp(((byte)GameMenu.skillId));
                                GameMenu.skillUpgraded = true;
                                GameMenu.showDialog("技能提升一级", "确定", "", 0);
                            }

                            return;
                        }
                    }

                    return;
                }

                // Back is checked only when confirm is neither pressed nor held this frame.
                if(nav == -2) {
                    GameMenu.popState();
                    GameMenu.pushState(9);
                    Input.clear();
                }

                return;
            }
            case 8: {
                byte[] pager;
                int navCode;
                // The detail view reads only key 8192, which returns to the list.
                if(GameMenu.viewing) {
                    if(Input.isPressed(8192)) {
                        GameMenu.viewing = false;
                    }

                    return;
                }

                // Keys 4 and 8 switch tabs (codes -7 and -6); the list is rebuilt from GameCore
                // and the pager restarts, so the cursor goes back to the first task.
                int nav = GameMenu.readNavInput(GameMenu.taskTabBuf);
                if(nav == -7 || nav == -6) {
                    if(GameMenu.taskTabBuf[0] == 0) {
                        int[] ids = GameCore.activeTasks();
                        GameMenu.taskList = new String[ids.length][2];
                        int row = 0;
                        while(row < ids.length) {
                            // taskNames holds two strings per task id, the title at id * 2 and the
                            // description at id * 2 + 1, so id 3 uses entries 6 and 7. Status 99
                            // and 100 pick their own suffixes and any other status a third.
                            GameMenu.taskList[row][0] = GameCore.taskNames[ids[row] << 1];
                            if(GameCore.taskStatus[ids[row]] == 99) {
                                GameMenu.taskList[row][0] += "(未提交)";
                            }
                            else if(GameCore.taskStatus[ids[row]] == 100) {
                                GameMenu.taskList[row][0] += "(已完成)";
                            }
                            else {
                                GameMenu.taskList[row][0] += "(未完成)";
                            }

                            GameMenu.taskList[row][1] = GameCore.taskNames[(ids[row] << 1) + 1];
                            ++row;
                        }
                    }
                    else if(GameMenu.taskTabBuf[0] == 1) {
                        int[] ids = GameCore.doneTasks();
                        GameMenu.taskList = new String[ids.length][2];
                        int row = 0;
                        while(row < ids.length) {
                            GameMenu.taskList[row][0] = GameCore.taskNames[ids[row] << 1] + "(已完成)";
                            GameMenu.taskList[row][1] = GameCore.taskNames[(ids[row] << 1) + 1];
                            ++row;
                        }
                    }

                    GameMenu.listBuf[0] = 0;
                    GameMenu.listBuf[1] = 0;
                    // The extra value stored in [7] is Metrics.lineHeight; the 5, -1 and 2
                    // arguments are not read by initPager.
                    GameMenu.initPager(GameMenu.listBuf, GameMenu.taskList.length, 5, ((byte)(-1)), ((byte)2), Metrics.lineHeight);
                }
                else if(nav == -2) {
                    GameMenu.popState();
                    GameCore.changeScene(((byte)4));
                    Input.clear();
                    return;
                }

                // The list moves on keys 2 and 1 through its own paging rules rather than
                // readNavInput. With 12 entries, down presses walk the index from 0 to 11 one step
                // at a time: [0] first climbs to the page's last row, then [8] climbs, then the
                // page turns with [8] reset, and from 11 it wraps to 0.
                pager = GameMenu.listBuf;
                if(Input.isPressed(2)) {
                    if(pager[2] <= 0) {
                        navCode = -3;
                    }
                    else {
                        // [0] above itemsOnPage - 2 means the cursor is on the last row of a full
                        // page.
                        if(pager[0] > GameMenu.itemsOnPage(pager) - 2) {
                            if(pager[8] > GameMenu.itemsOnPage(pager) - 2) {
                                pager[8] = 0;
                                ++pager[1];
                                // Turning past the last page wraps the whole cursor to the first
                                // entry.
                                if(GameMenu.cursorIndex(pager) >= GameMenu.entryCount(pager)) {
                                    pager[0] = 0;
                                    pager[8] = 0;
                                    pager[1] = 0;
                                }
                            }
                            else if(pager[2] != 1 && GameMenu.cursorIndex(pager) < GameMenu.entryCount(pager) - 1) {
                                ++pager[8];
                            }
                            else {
                                pager[0] = 0;
                                pager[8] = 0;
                                pager[1] = 0;
                            }
                        }
                        else if(GameMenu.cursorIndex(pager) >= GameMenu.entryCount(pager) - 1) {
                            pager[0] = 0;
                            pager[8] = 0;
                            pager[1] = 0;
                        }
                        else {
                            ++pager[0];
                        }

                        navCode = -5;
                    }
                }
                else if(Input.isPressed(1)) {
                    if(pager[2] <= 0) {
                        navCode = -3;
                    }
                    else {
                        if(pager[0] > 0) {
                            --pager[0];
                        }
                        else if(pager[8] > 0) {
                            --pager[8];
                        }
                        else {
                            --pager[1];
                            // Going back past the first page wraps to the last entry: one page
                            // gives [0] = its size - 1, while with more pages the cursor sits on
                            // the second-last page with [0] 4 and [8] = [4], so 12 entries land on
                            // 5 + 2 + 4 = 11.
                            if(pager[1] < 0) {
                                if(pager[2] == 1) {
                                    pager[1] = ((byte)(pager[2] - 1));
                                    pager[0] = ((byte)(GameMenu.itemsOnPage(pager) - 1));
                                    pager[8] = 0;
                                }
                                else {
                                    pager[1] = ((byte)(pager[2] - 2));
                                    pager[0] = ((byte)(GameMenu.itemsOnPage(pager) - 1));
                                    pager[8] = pager[4];
                                }
                            }
                            else {
                                pager[8] = ((byte)(GameMenu.itemsOnPage(pager) - 1));
                            }
                        }

                        navCode = -4;
                    }
                }
                else if(Input.isPressed(20480)) {
                    navCode = -1;
                }
                else {
                    navCode = (!Input.isPressed(8192) && !Input.isPressed(32768)) ? (-3) : (-2);
                }

                // Opening the detail view needs a non-empty list. viewIndex keeps the absolute row
                // so paintTasks can read taskList[viewIndex][1].
                if(navCode == -1 && GameMenu.entryCount(GameMenu.listBuf) > 0) {
                    GameMenu.viewIndex = GameMenu.cursorIndex(GameMenu.listBuf);
                    GameMenu.viewing = true;
                }

                return;
            }
            // The main menu reads no input while its opening animation runs; menuOpening is
            // cleared in paintStack. Choices 0 to 3 replace the menu with states 3, 5, 4 and 7,
            // and choice 4 changes to scene 7.
            case 9: {
                if(!GameMenu.menuOpening) {
                    if(!GameMenu.menuClosing) {
                        // The cursor is copied to menuChoice before acting on it, so the painter
                        // highlights the same entry that was chosen.
                        int nav = GameMenu.readNavInput(GameMenu.menuBuf);
                        GameMenu.menuChoice = GameMenu.menuBuf[0];
                        if(nav == -1) {
                            switch(GameMenu.menuChoice) {
                                case 0: {
                                    GameMenu.popState();
                                    GameMenu.pushState(3);
                                    break;
                                }
                                case 1: {
                                    GameMenu.popState();
                                    GameMenu.pushState(5);
                                    break;
                                }
                                case 2: {
                                    GameMenu.popState();
                                    GameMenu.pushState(4);
                                    break;
                                }
                                case 3: {
                                    GameMenu.popState();
                                    GameMenu.pushState(7);
                                    break;
                                }
                                case 4: {
                                    GameMenu.popState();
                                    GameCore.changeScene(((byte)7));
                                    break;
                                }
                            }

                            Input.clear();
                            return;
                        }

                        // Back does not leave at once. menuClosing holds the menu until
                        // Painter.animDone(15, 3) reports the closing animation finished, then the
                        // scene changes.
                        if(nav == -2) {
                            GameMenu.menuClosing = true;
                        }

                        return;
                    }

                    if(!Painter.animDone(15, 3)) {
                        return;
                    }

                    GameMenu.menuClosing = false;
                    GameMenu.popState();
                    GameCore.changeScene(((byte)4));
                    Input.clear();
                }

                return;
            }
            case 10: {
                // Equipment tab, checked in priority order: unequip prompt, failure notice,
                // quantity popup, action menu, then the tab row and list. In the prompt, confirm
                // calls toggleEquip on the highlighted item, and either key closes it.
                if(GameMenu.unequipOpen) {
                    if(Input.isPressed(20480)) {
                        GameCore.player.toggleEquip(GameMenu.bag.current());
                        GameMenu.unequipOpen = false;
                    }

                    if(Input.isPressed(8192)) {
                        GameMenu.unequipOpen = false;
                    }

                    return;
                }

                if(GameMenu.equipFail) {
                    if(Input.isPressed(8192)) {
                        GameMenu.equipFail = false;
                    }

                    return;
                }

                if(!GameMenu.quantityOpen) {
                    if(!GameMenu.menuOpen) {
                        if(!GameMenu.handleBack()) {
                            GameMenu.bag.refresh();
                            Item item = GameMenu.bag.current();
                            // Confirm on an item that is already equipped asks about unequipping;
                            // otherwise the action menu opens at option 0.
                            if(Input.isPressed(20480) && GameMenu.bag.count() > 0) {
                                if(GameCore.player.isEquipped(item)) {
                                    GameMenu.unequipOpen = true;
                                }
                                else {
                                    GameMenu.menuOpen = true;
                                    GameMenu.menuIndex = 0;
                                }
                            }
                        }

                        return;
                    }

                    if(Input.isPressed(1) || Input.isPressed(2)) {
                        GameMenu.menuIndex = (GameMenu.menuIndex == 0) ? 1 : 0;
                    }

                    if(Input.isPressed(20480)) {
                        switch(GameMenu.menuIndex) {
                            case 0: {
                                GameMenu.menuOpen = false;
                                // The bag's pick is cleared whether or not the equip succeeded.
                                if(!GameCore.player.tryEquip(GameMenu.bag.current())) {
                                    GameMenu.equipFail = true;
                                }

                                GameMenu.bag.clearPick();
                                break;
                            }
                            case 1: {
                                GameMenu.menuOpen = false;
                                GameMenu.quantityOpen = true;
                                GameMenu.quantity = 1;
                                break;
                            }
                        }
                    }

                    if(Input.isPressed(8192)) {
                        GameMenu.menuOpen = false;
                    }

                    return;
                }

                // Same quantity popup and half-price sale as on the items tab.
                if(!Input.isPressed(4)) {
                    if(!Input.isPressed(8)) {
                        if(Input.isPressed(20480)) {
                            GameMenu.game.removeStack(GameMenu.bag.current(), GameMenu.quantity);
                            int total = GameMenu.quantity * GameMenu.bag.current().price();
                            GameMenu.game.addGold(total / 2);
                            GameMenu.quantityOpen = false;
                            GameMenu.bag.clearPick();
                        }
                        else if(Input.isPressed(8192)) {
                            GameMenu.quantityOpen = false;
                        }
                    }
                    else if(GameMenu.quantity < GameMenu.bag.current().maxQty()) {
                        ++GameMenu.quantity;
                    }
                    else {
                        GameMenu.quantity = GameMenu.bag.current().maxQty();
                    }
                }
                else if(GameMenu.quantity <= 1) {
                    GameMenu.quantity = 1;
                }
                else {
                    --GameMenu.quantity;
                }

                return;
            }
            // Shop screen: the list phase opens the count popup or leaves, the popup adjusts
            // buyCount, and its confirm settles the purchase.
            case 12: {
                // noGoldOpen is the shortage notice; it blocks all other shop input until 8192
                // dismisses it.
                if(GameMenu.noGoldOpen) {
                    if(Input.isPressed(8192)) {
                        GameMenu.noGoldOpen = false;
                    }

                    return;
                }

                // List phase: confirm opens the count popup at 1, and back pops the shop and
                // changes to GameCore.homeScene.
                if(!GameMenu.buyOpen) {
                    GameMenu.bag.refresh();
                    if(Input.isPressed(20480)) {
                        GameMenu.buyCount = 1;
                        GameMenu.buyOpen = true;
                    }

                    if(Input.isPressed(8192)) {
                        GameMenu.popState();
                        GameCore.changeScene(GameCore.homeScene);
                        Input.clear();
                    }

                    return;
                }

                // Key 4 lowers the count to a floor of 1 and key 8 raises it to a ceiling of 999.
                if(!Input.isPressed(4)) {
                    if(!Input.isPressed(8)) {
                        // The popup closes before the price check, so a shortfall replaces it with
                        // the notice. Cost is buyCount * price against stats[11]: 3 items at 40
                        // need 120, and with 100 available nothing is added and no gold moves.
                        if(Input.isPressed(20480)) {
                            GameMenu.buyOpen = false;
                            int cost = GameMenu.buyCount * GameMenu.bag.current().price();
                            if(GameMenu.game.stats[11] < cost) {
                                GameMenu.noGoldOpen = true;
                                return;
                            }

                            // Items are added or removed one call per unit, and addGold(-cost)
                            // follows whatever subMode is.
                            switch(GameMenu.subMode) {
                                case 0: {
                                    int idx = 0; while(idx < GameMenu.buyCount) {
                                        GameMenu.game.addItem(GameMenu.bag.current());
                                        ++idx;
                                    }

                                    break;
                                }
                                case 1: {
                                    int idx = 0; while(idx < GameMenu.buyCount) {
                                        GameMenu.game.removeItem(GameMenu.bag.current());
                                        ++idx;
                                    }

                                    break;
                                }
                            }

                            GameMenu.game.addGold(-cost);
                        }
                        else if(Input.isPressed(8192)) {
                            GameMenu.buyOpen = false;
                        }
                    }
                    else if(GameMenu.buyCount < 999) {
                        ++GameMenu.buyCount;
                    }
                    else {
                        GameMenu.buyCount = 999;
                    }
                }
                else if(GameMenu.buyCount <= 1) {
                    GameMenu.buyCount = 1;
                }
                else {
                    --GameMenu.buyCount;
                }

                return;
            }
            case 13: {
                // Load screen: a pending no-save or load-error notice blocks input until any
                // dialog button gives a result above 0.
                if(GameMenu.noSave) {
                    if(GameMenu.dialogResult > 0) {
                        GameMenu.noSave = false;
                    }

                    return;
                }

                if(GameMenu.loadFailed) {
                    if(GameMenu.dialogResult > 0) {
                        GameMenu.loadFailed = false;
                    }

                    return;
                }

                // Confirm on a used slot loads it with its 1-based slot number; success pops this
                // screen and starts the game, failure raises the load-error box, and an empty slot
                // raises the no-save box.
                if(Input.isPressed(20480)) {
                    if(GameCore.slotUsed[GameMenu.slotIndex]) {
                        if(!GameCore.loadSlot("szsg_Name", GameMenu.slotIndex + 1)) {
                            GameMenu.loadFailed = true;
                            GameMenu.showDialog("存档读取错误！", "确认", null, 0);
                        }
                        else {
                            GameMenu.popState();
                            GameCore.startGame();
                        }
                    }
                    else {
                        GameMenu.noSave = true;
                        GameMenu.showDialog("没有有效的存档！", "确认", null, 0);
                    }

                    Input.clear();
                    return;
                }

                if(Input.isPressed(8192)) {
                    GameMenu.popState();
                    GameCore.changeScene(((byte)2));
                    Input.clear();
                    return;
                }

                // Only two slots exist: key 2 picks the second and key 1 the first, and each
                // resets Widgets.scrollCol and scrollRow.
                if(Input.isPressed(2)) {
                    GameMenu.slotIndex = 1;
                    Input.clear();
                    Widgets.scrollCol = 0;
                    Widgets.scrollRow = 0;
                    return;
                }

                if(Input.isPressed(1)) {
                    Widgets.scrollCol = 0;
                    Widgets.scrollRow = 0;
                    GameMenu.slotIndex = 0;
                    Input.clear();
                }

                return;
            }
            case 23: {
                return;
            }
            case 111: {
                // Save screen. Pending states are handled in order: success notice, overwrite
                // question, error notice, then slot choice.
                if(GameMenu.saveOk) {
                    if(GameMenu.dialogResult > 0) {
                        GameMenu.saveOk = false;
                    }

                    return;
                }

                if(GameMenu.saveConfirm) {
                    // Results 1 and 3 (the confirm keys) overwrite, 2 cancels, and 0 means the box
                    // is still open.
                    if(GameMenu.dialogResult != 1 && GameMenu.dialogResult != 3) {
                        if(GameMenu.dialogResult == 2) {
                            GameMenu.saveConfirm = false;
                        }

                        return;
                    }

                    // Either outcome reloads that slot's name so slotNames reflects the slot after
                    // the attempt.
                    if(GameCore.saveSlot("szsg_Name", GameMenu.slotIndex + 1)) {
                        GameMenu.saveConfirm = false;
                        GameMenu.saveOk = true;
                        GameMenu.showDialog("保存成功！", "确定", null, 0);
                        GameMenu.reloadSlots(GameMenu.slotIndex + 1);
                    }
                    else {
                        GameMenu.saveFailed = true;
                        GameMenu.showDialog("保存时出现错误！", "确认", null, 0);
                        GameMenu.reloadSlots(GameMenu.slotIndex + 1);
                    }

                    return;
                }

                if(GameMenu.saveFailed) {
                    if(GameMenu.dialogResult > 0) {
                        GameMenu.saveFailed = false;
                    }

                    return;
                }

                if(Input.isPressed(2)) {
                    Widgets.scrollCol = 0;
                    Widgets.scrollRow = 0;
                    GameMenu.slotIndex = 1;
                    Input.clear();
                }

                if(Input.isPressed(1)) {
                    Widgets.scrollCol = 0;
                    Widgets.scrollRow = 0;
                    GameMenu.slotIndex = 0;
                    Input.clear();
                }

                // A used slot asks before overwriting; an empty one is saved at once, with the
                // same success and error notices.
                if(Input.isPressed(20480)) {
                    if(GameCore.slotUsed[GameMenu.slotIndex]) {
                        GameMenu.saveConfirm = true;
                        GameMenu.showDialog("是否覆盖存档？", "覆盖", "取消", 0);
                    }
                    else {
                        if(GameCore.saveSlot("szsg_Name", GameMenu.slotIndex + 1)) {
                            GameMenu.reloadSlots(GameMenu.slotIndex + 1);
                            GameMenu.saveOk = true;
                            GameMenu.showDialog("保存成功！", "确定", null, 0);
                        }
                        else {
                            GameMenu.saveFailed = true;
                            GameMenu.showDialog("保存时出现错误！", "确认", null, 0);
                        }
                    }

                    return;
                }

                // Back (8192 or 32768) pops the save screen and returns to GameCore.homeScene.
                if(Input.isPressed(8192) || Input.isPressed(32768)) {
                    GameMenu.popState();
                    GameCore.changeScene(GameCore.homeScene);
                }

                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Draws every stacked screen from the bottom up each frame. Most cases first call
     * GameCore.paintScene, so each layer repaints the scene behind its own widgets; case 14 draws
     * widget 19 with part 2 + GameCore.cursor.
     */
    public static void paintStack(Graphics graphics) {
        int idx = 0;
        while(idx <= GameMenu.stackTop) {
            int id = GameMenu.stateStack[idx];
            switch(id) {
                case 3: {
                    GameMenu.paintStatus(graphics);
                    break;
                }
                case 4: {
                    GameCore.paintScene(graphics);
                    Painter.drawWidget(graphics, 0, 1, -1);
                    // Items tab list: visible() rows from topIndex(), the cursor row in the
                    // highlight colour with style 1, each count from data[2] in part i + 5, and
                    // after the rows the description of current() in part 8.
                    if(GameMenu.bag.count() > 0) {
                        int i = 0; while(true) {
                            if(i < GameMenu.bag.visible()) {
                                if(i == GameMenu.bag.cursor()) {
                                    Painter.setInk(0xff0000);
                                    Painter.drawItemText(graphics, GameMenu.bag.itemAt(GameMenu.bag.topIndex() + i).name(), 0, i + 2, 15335567, -1, 1);
                                    Painter.drawRow(graphics, 0, i + 5, -1, -1, 15335567, String.valueOf(GameMenu.bag.itemAt(GameMenu.bag.topIndex() + i).data[2]), -1);
                                }
                                else {
                                    Painter.setInk(0);
                                    Painter.drawItemText(graphics, GameMenu.bag.itemAt(GameMenu.bag.topIndex() + i).name(), 0, i + 2, Painter.TEXT_COLOR, -1, 0);
                                    Painter.drawRow(graphics, 0, i + 5, -1, -1, Painter.TEXT_COLOR, String.valueOf(GameMenu.bag.itemAt(GameMenu.bag.topIndex() + i).data[2]), -1);
                                }

                                ++i;
                                continue;
                            }

                            Painter.drawItemText(graphics, GameMenu.bag.current().detail(), 0, 8, 6961408, 16777215, 0);
                            break;
                        }
                    }

                    // The action menu draws widget 9 parts 0 to 5 minus one: part 3 is left out
                    // when option 0 is selected and part 2 when option 1 is.
                    if(GameMenu.menuOpen) {
                        int i = 0; while(i <= 5) {
                            if(GameMenu.menuIndex == 0 && i == 3) {
                                ++i;
                                continue;
                            }

                            if(GameMenu.menuIndex == 1 && i == 2) {
                                ++i;
                                continue;
                            }

                            Painter.drawWidget(graphics, 9, i, -1);
                            ++i;
                        }
                    }

                    // Quantity popup: widget 10 parts 0 to 5, the count in part 6 and the sale
                    // value in part 7.
                    if(GameMenu.quantityOpen) {
                        int i = 0; while(i <= 6) {
                            if(i != 6) {
                                Painter.drawWidget(graphics, 10, i, -1);
                            }
                            else {
                                Painter.drawRow(graphics, 10, 6, -1, -1, 0, String.valueOf(GameMenu.quantity), -1);
                            }

                            ++i;
                        }

                        GameMenu.rectCache = Painter.pageRect((short)10, (short)7);
                        // Shows (price >> 1) * quantity, halving before multiplying: price 25 and
                        // 3 items give 12 * 3 = 36.
                        Painter.drawLabel(graphics, String.valueOf((GameMenu.bag.current().price() >> 1) * GameMenu.quantity), GameMenu.rectCache, 1);
                    }

                    if(!GameMenu.cannotUseOpen) {
                        break;
                    }

                    // The cannot-use notice is drawn last so it lies over the list and popups.
                    Widgets.drawSoftKeys(graphics, GameMenu.cannotUseMsg, null, "返回", 0, 16777215);
                    break;
                }
                case 5: {
                    GameMenu.paintEquip(graphics);
                    break;
                }
                case 6: {
                    GameMenu.paintBag(graphics);
                    break;
                }
                case 7: {
                    GameMenu.paintSkills(graphics);
                    break;
                }
                case 8: {
                    GameMenu.paintTasks(graphics);
                    break;
                }
                case 9: {
                    GameCore.paintScene(graphics);
                    // menuOpening is cleared here, in paint, once the opening animation ends; tick
                    // reads no menu input until then.
                    if(GameMenu.menuOpening) {
                        Painter.drawWidget(graphics, 15, 2, -1);
                        if(Painter.animDone(15, 2)) {
                            GameMenu.menuOpening = false;
                        }

                        break;
                    }

                    if(GameMenu.menuClosing) {
                        Painter.drawWidget(graphics, 15, 3, -1);
                        break;
                    }

                    // Settled menu, with menuChoice as the highlighted entry.
                    Painter.drawWidget(graphics, 15, 1, GameMenu.menuChoice);
                    break;
                }
                case 10: {
                    GameCore.paintScene(graphics);
                    Painter.drawWidget(graphics, 1, 1, -1);
                    if(GameMenu.bag.count() > 0) {
                        int i = 0; while(i < GameMenu.bag.visible()) {
                            String label = GameMenu.bag.itemAt(GameMenu.bag.topIndex() + i).name();
                            // Items the player has equipped get a suffix on their label.
                            if(GameCore.player.isEquipped(GameMenu.bag.itemAt(GameMenu.bag.topIndex() + i))) {
                                label += "（已装备）";
                            }

                            if(i == GameMenu.bag.cursor()) {
                                Painter.drawItemText(graphics, label, 1, i + 2, 15335567, -1, 1);
                                Painter.drawRow(graphics, 1, i + 5, -1, -1, 15335567, String.valueOf(GameMenu.bag.itemAt(GameMenu.bag.topIndex() + i).data[2]), -1);
                                Painter.setInk(0xff0000);
                            }
                            else {
                                Painter.setInk(0);
                                Painter.drawItemText(graphics, label, 1, i + 2, Painter.TEXT_COLOR, -1, 0);
                                Painter.drawRow(graphics, 1, i + 5, -1, -1, Painter.TEXT_COLOR, String.valueOf(GameMenu.bag.itemAt(GameMenu.bag.topIndex() + i).data[2]), -1);
                            }

                            ++i;
                        }

                        Painter.drawItemText(graphics, GameMenu.bag.current().detail(), 4, 8, 6961408, 16777215, 0);
                    }

                    if(GameMenu.unequipOpen) {
                        Widgets.drawSoftKeys(graphics, GameMenu.unequipPrompt, "是", "否", 0, 16777215);
                    }

                    if(GameMenu.equipFail) {
                        Widgets.drawSoftKeys(graphics, "等级不够,无法装备", null, "返回", 0, 16777215);
                    }

                    if(GameMenu.menuOpen) {
                        int i = 0; while(i <= 5) {
                            if(GameMenu.menuIndex == 0 && i == 3) {
                                ++i;
                                continue;
                            }

                            if(GameMenu.menuIndex == 1 && i == 2) {
                                ++i;
                                continue;
                            }

                            Painter.drawWidget(graphics, 9, i, -1);
                            ++i;
                        }
                    }

                    if(GameMenu.quantityOpen) {
                        int i = 0; while(i <= 6) {
                            if(i != 6) {
                                Painter.drawWidget(graphics, 10, i, -1);
                            }
                            else {
                                Painter.drawRow(graphics, 10, 6, -1, -1, 0, String.valueOf(GameMenu.quantity), -1);
                            }

                            ++i;
                        }

                        GameMenu.rectCache = Painter.pageRect((short)10, (short)7);
                        Painter.drawLabel(graphics, String.valueOf((GameMenu.bag.current().price() >> 1) * GameMenu.quantity), GameMenu.rectCache, 1);
                    }

                    break;
                }
                case 12: {
                    GameMenu.paintShop(graphics);
                    break;
                }
                case 13: {
                    GameMenu.paintLoadSlots(graphics);
                    break;
                }
                case 14: {
                    GameCore.paintScene(graphics);
                    Painter.drawWidget(graphics, 19, 1, -1);
                    Painter.drawWidget(graphics, 19, 2 + GameCore.cursor, -1);
                    break;
                }
                case 111: {
                    GameMenu.paintSaveSlots(graphics);
                    break;
                }
            }

            ++idx;
        }
    }

    /**
     * Makes stateId the current screen. If it is already on the stack, everything above it is
     * dropped and it becomes the top instead of appearing twice: pushing 9 onto [9, 4] leaves [9].
     * Otherwise it is pushed. Either way the entry setup below runs, so a screen is reset each
     * time it is reached, and callers pair popState with pushState to replace the top screen.
     */
    public static void pushState(int stateId) {
        int found = 0;
        int i = 0;
        while(i <= GameMenu.stackTop) {
            if(GameMenu.stateStack[i] != stateId) {
                ++i;
                continue;
            }

            found = 1;
            GameMenu.stackTop = i;
            GameMenu.state = GameMenu.stateStack[GameMenu.stackTop];
            if(GameMenu.stackTop > 0) {
                GameMenu.prevState = GameMenu.stateStack[GameMenu.stackTop - 1];
            }
            else {
                GameMenu.prevState = -1;
            }

            break;
        }

        // prevState takes the old top only on a real push.
        if(found == 0) {
            GameMenu.prevState = GameMenu.state;
            GameMenu.state = stateId;
            GameMenu.stackTop++;
            GameMenu.stateStack[GameMenu.stackTop] = GameMenu.state;
        }

        switch(GameMenu.state) {
            case 0: {
                return;
            }
            case 1: {
                return;
            }
            case 2: {
                return;
            }
            case 3: {
                // The status screen reads fresh stats on entry.
                GameMenu.syncGame();
                return;
            }
            case 4: {
                // The items tab opens with no popup showing.
                GameMenu.menuOpen = false;
                GameMenu.quantityOpen = false;
                GameMenu.bag.setMode(5, true);
                return;
            }
            case 5: {
                // The equipment screen restarts in the slot phase with no preview and no notice.
                GameMenu.clearBonus();
                GameMenu.equipping = false;
                GameMenu.equipFail = false;
                GameMenu.syncGame();
                GameMenu.bag.setMode(0, true);
                return;
            }
            case 6: {
                GameMenu.bag.setMode(8, true);
                return;
            }
            case 7: {
                // The skill screen starts with its cursor on the first of four skills.
                GameMenu.game = GameCore.player;
                GameMenu.initSelector(GameMenu.skillBuf, 4, 1);
                return;
            }
            case 8: {
                // The task screen always starts on the active-task tab, and its list is built the
                // same way as the tab switch in tick.
                GameMenu.initSelector(GameMenu.taskTabBuf, 2, 0);
                int[] ids = GameCore.activeTasks();
                GameMenu.taskList = new String[ids.length][2];
                int row = 0;
                while(row < ids.length) {
                    GameMenu.taskList[row][0] = GameCore.taskNames[ids[row] << 1];
                    if(GameCore.taskStatus[ids[row]] == 99) {
                        GameMenu.taskList[row][0] += "(未提交)";
                    }
                    else if(GameCore.taskStatus[ids[row]] == 100) {
                        GameMenu.taskList[row][0] += "(已完成)";
                    }
                    else {
                        GameMenu.taskList[row][0] += "(未完成)";
                    }

                    GameMenu.taskList[row][1] = GameCore.taskNames[(ids[row] << 1) + 1];
                    ++row;
                }

                GameMenu.initPager(GameMenu.listBuf, GameMenu.taskList.length, 5, ((byte)(-1)), ((byte)2), Metrics.lineHeight);
                GameMenu.viewing = false;
                return;
            }
            case 9: {
                GameMenu.game = GameCore.player;
                // Entering the menu starts its opening animation, during which tick reads no menu
                // input.
                GameMenu.menuOpening = true;
                GameMenu.menuClosing = false;
                return;
            }
            case 10: {
                GameMenu.unequipOpen = false;
                GameMenu.equipFail = false;
                GameMenu.menuOpen = false;
                GameMenu.quantityOpen = false;
                GameMenu.bag.setMode(6, true);
                return;
            }
            case 12: {
                // subMode must be set through setSubMode before this push, since it chooses bag
                // mode 9 or 10 here.
                switch(GameMenu.subMode) {
                    case 0: {
                        GameMenu.bag.setMode(9, true);
                        return;
                    }
                    case 1: {
                        GameMenu.bag.setMode(10, true);
                        return;
                    }
                }

                return;
            }
            case 13: {
                // The load screen clears its notices, selects the first slot and rescans saves
                // before fetching slot names.
                GameMenu.noSave = false;
                GameMenu.loadFailed = false;
                GameMenu.slotIndex = 0;
                GameCore.scanSlots();
                GameMenu.slotNames = GameCore.slotNames();
                return;
            }
            case 23: {
                GameMenu.initSelector(GameMenu.saveBuf, 4, 1);
                return;
            }
            case 111: {
                // The save screen resets every flag and reloads the names of slots 1 and 2.
                GameMenu.slotIndex = 0;
                GameMenu.saveConfirm = false;
                GameMenu.saveFailed = false;
                GameMenu.unusedFlag = false;
                GameMenu.saveOk = false;
                GameMenu.reloadSlots(1);
                GameMenu.reloadSlots(2);
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Drops the top screen. The new top becomes state with prevState below it; when nothing
     * remains, state becomes -1 and stackTop is held at -1, so popping an empty stack leaves it
     * empty.
     */
    public static void popState() {
        if(--GameMenu.stackTop >= 0) {
            GameMenu.state = GameMenu.stateStack[GameMenu.stackTop];
            if(GameMenu.stackTop > 0) {
                GameMenu.prevState = GameMenu.stateStack[GameMenu.stackTop - 1];
            }
            else {
                GameMenu.prevState = -1;
            }

            return;
        }

        GameMenu.state = -1;
        if(GameMenu.stackTop < -1) {
            GameMenu.stackTop = -1;
        }
    }

    // Draws the player's sprite centred at the bottom of the given rectangle.
    private static void paintIcon(Graphics graphics, short[] rect) {
        // frameBuf is the scratch array for frameInfo, and frame[0] is the frame passed to draw.
        // The sprite is anchored at the rectangle's horizontal centre, 8 px above its bottom: rect
        // {10,20,60,80} gives (40, 92).
        short spriteId = GameMenu.game.iconIds[6];
        short[] frame = GameMenu.frameBuf;
        short[] spriteData = GameMenu.game.spriteData;
        SpriteSet sprite = GameCore.sprites[spriteId];
        sprite.frameInfo((short)2, frame);
        sprite.draw(graphics, 2, frame[0], rect[0] + (rect[2] >> 1), rect[1] + rect[3] - 8, false, spriteData);
    }

    /**
     * fillRectColor adds 1 to the size, so the fill covers the same pixels as a drawRect outline
     * of this rectangle.
     */
    private static void fillFrame(Graphics graphics, short[] rect, int color) {
        fillRectColor(graphics, rect[0], rect[1], rect[2], rect[3], color);
    }

    /**
     * Fills w + 1 by h + 1 pixels, the area Graphics.drawRect outlines for the same w and h, and
     * restores the caller's colour afterwards.
     */
    public static final void fillRectColor(Graphics graphics, int x, int y, int w, int h, int color) {
        int oldColor = graphics.getColor();
        graphics.setColor(color);
        graphics.fillRect(x, y, w + 1, h + 1);
        graphics.setColor(oldColor);
    }

    /**
     * Outline counterpart of fillRectColor, also restoring the previous colour.
     */
    public static final void drawRectColor(Graphics graphics, int x, int y, int w, int h, int color) {
        int oldColor = graphics.getColor();
        graphics.setColor(color);
        graphics.drawRect(x, y, w, h);
        graphics.setColor(oldColor);
    }

    /**
     * Status screen: widget 16, the player sprite in part 2, nine labels in cells 3 to 11 taken
     * from statLabels 6, 8, 9, 0, 1, 4, 7, 3 and 12, and statLabels[5] in part 12.
     */
    private static final void paintStatus(Graphics graphics) {
        GameCore.paintScene(graphics);
        Painter.drawWidget(graphics, 16, 1, -1);
        GameMenu.paintIcon(graphics, Painter.pageRect((short)16, (short)2));
        int row = 3; while(row <= 11) {
            GameMenu.rectCache = Painter.cellRect(16, row);
            String label = null;
            switch(row) {
                case 3: {
                    label = GameMenu.statLabels[6];
                    break;
                }
                case 4: {
                    label = GameMenu.statLabels[8];
                    break;
                }
                case 5: {
                    label = GameMenu.statLabels[9];
                    break;
                }
                case 6: {
                    label = GameMenu.statLabels[0];
                    break;
                }
                case 7: {
                    label = GameMenu.statLabels[1];
                    break;
                }
                case 8: {
                    label = GameMenu.statLabels[4];
                    break;
                }
                case 9: {
                    label = GameMenu.statLabels[7];
                    break;
                }
                case 10: {
                    label = GameMenu.statLabels[3];
                    break;
                }
                case 11: {
                    label = GameMenu.statLabels[12];
                    break;
                }
            }

            Painter.drawLabel(graphics, label, GameMenu.rectCache, 1);
            ++row;
        }

        GameMenu.rectCache = Painter.pageRect((short)16, (short)12);
        Painter.drawLabel(graphics, GameMenu.statLabels[5], GameMenu.rectCache, 1);
    }

    /**
     * Zeroes the array bonus currently refers to rather than allocating a new one, which may be
     * the array last returned by Player.bonusOf.
     */
    private static void clearBonus() {
        int idx = 0;
        while(idx < GameMenu.bonus.length) {
            GameMenu.bonus[idx] = 0;
            ++idx;
        }
    }

    /**
     * Rebinds to the current player and rebuilds the labels; entering screens 3 and 5 calls it.
     */
    private static void syncGame() {
        GameMenu.game = GameCore.player;
        GameMenu.buildStatLabels();
    }

    /**
     * Equipment screen: header, sprite, labels 6 and 5, six bonus rows, then the candidate
     * overlay, the failure notice or the slot list.
     */
    private static final void paintEquip(Graphics graphics) {
        GameCore.paintScene(graphics);
        Painter.drawWidget(graphics, 17, 1, -1);
        GameMenu.paintIcon(graphics, Painter.pageRect((short)17, (short)13));
        GameMenu.rectCache = Painter.pageRect((short)17, (short)14);
        Painter.drawLabel(graphics, GameMenu.statLabels[6], GameMenu.rectCache, 1);
        GameMenu.rectCache = Painter.pageRect((short)17, (short)8);
        Painter.drawLabel(graphics, GameMenu.statLabels[5], GameMenu.rectCache, 1);
        int row = 2; while(row <= 7) {
            GameMenu.rectCache = Painter.cellRect(17, row);
            String label = null;
            int bonusIdx = -1;
            switch(row) {
                case 2: {
                    label = "";
                    bonusIdx = 2;
                    break;
                }
                case 3: {
                    label = "";
                    bonusIdx = 4;
                    break;
                }
                case 4: {
                    label = "";
                    bonusIdx = 5;
                    break;
                }
                case 5: {
                    label = "";
                    bonusIdx = 6;
                    break;
                }
                case 6: {
                    label = "";
                    bonusIdx = 9;
                    break;
                }
                case 7: {
                    label = "";
                    bonusIdx = 0;
                    break;
                }
            }

            // Bonus values carry their sign: 3 shows "+3", -2 shows "-2" and 0 shows "+0". Each
            // row starts from an empty label, so only the number appears.
            if(bonusIdx != -1) {
                if(GameMenu.bonus[bonusIdx] > 0) {
                    label += "+" + GameMenu.bonus[bonusIdx];
                }
                else if(GameMenu.bonus[bonusIdx] < 0) {
                    label += GameMenu.bonus[bonusIdx];
                }
                else {
                    label = "+0";
                }
            }

            Painter.drawLabel(graphics, label, GameMenu.rectCache, 1);
            ++row;
        }

        // Candidate overlay in widget 13; a null entry is drawn as the back row, and the first
        // entry of the first page is marked as equipped.
        if(GameMenu.equipping) {
            Painter.drawWidget(graphics, 13, 1, -1);
            Item item = null;
            int idx = 0; while(idx < GameMenu.bag.visible()) {
                item = GameMenu.bag.itemAt(idx + GameMenu.bag.topIndex());
                String label = "返回";
                if(item != null) {
                    label = item.name();
                    if(idx == 0 && GameMenu.bag.topIndex() == 0) {
                        label += "(已装备)";
                    }
                }

                if(idx == GameMenu.bag.cursor()) {
                    Painter.setInk(0xff0000);
                    Painter.drawRow(graphics, 13, idx + 2, -1, -1, 15335567, label, -1);
                }
                else {
                    Painter.setInk(0);
                    Painter.drawRow(graphics, 13, idx + 2, -1, -1, Painter.TEXT_COLOR, label, -1);
                }

                ++idx;
            }

            if((item = GameMenu.bag.current()) != null) {
                Painter.drawItemText(graphics, item.detail(), 13, 6, 6961408, 16777215, 0);
            }
        }

        // The failure notice returns early, so the slot list is not drawn under it.
        if(GameMenu.equipFail) {
            Widgets.drawSoftKeys(graphics, "等级不够,无法装备", null, "返回", 0, 16777215);
            return;
        }

        if(GameMenu.equipping) {
            return;
        }

        // Slot list rows start at part 9; empty slots get the not-equipped label, and the
        // highlighted slot's description goes to part 15.
        int idx = 0; while(idx < GameMenu.bag.visible()) {
            Item item = GameMenu.bag.itemAt(idx + GameMenu.bag.topIndex());
            String label = "未装备";
            if(item != null) {
                label = item.name();
            }

            if(idx == GameMenu.bag.cursor()) {
                Painter.setInk(0xff0000);
                Painter.drawItemText(graphics, label, 17, idx + 9, 15335567, -1, 1);
                if(item != null) {
                    Painter.drawItemText(graphics, item.detail(), 17, 15, 6961408, 16777215, 0);
                }
            }
            else {
                Painter.setInk(0);
                Painter.drawItemText(graphics, label, 17, idx + 9, Painter.TEXT_COLOR, -1, 0);
            }

            ++idx;
        }
    }

    /**
     * Special tab list: a null entry shows a placeholder label, and the description of current()
     * goes to part 8.
     */
    private static void paintBag(Graphics graphics) {
        GameCore.paintScene(graphics);
        Painter.drawWidget(graphics, 2, 1, -1);
        if(GameMenu.bag.count() > 0) {
            int idx = 0; while(idx < GameMenu.bag.visible()) {
                Item item;
                String label;
                if((item = GameMenu.bag.itemAt(GameMenu.bag.topIndex() + idx)) == null) {
                    label = "？？？？？";
                }
                else {
                    label = item.name();
                }

                if(idx == GameMenu.bag.cursor()) {
                    Painter.setInk(0xff0000);
                    Painter.drawRow(graphics, 2, idx + 2, -1, -1, 15335567, label, -1);
                }
                else {
                    Painter.setInk(0);
                    Painter.drawRow(graphics, 2, idx + 2, -1, -1, Painter.TEXT_COLOR, label, -1);
                }

                ++idx;
            }

            Item item;
            if((item = GameMenu.bag.current()) != null) {
                Painter.drawItemText(graphics, GameMenu.bag.current().detail(), 2, 8, 6961408, 16777215, 0);
            }
        }
    }

    /**
     * Skill screen: names in parts 10 to 13, the highlighted one also drawing part 2 + cursor, the
     * point total stats[27] in part 14, and four progress bars.
     */
    private static void paintSkills(Graphics graphics) {
        GameCore.paintScene(graphics);
        Painter.drawWidget(graphics, 3, 1, -1);
        int i = 10; while(i < 14) {
            if(GameMenu.skillBuf[0] == i - 10) {
                Painter.setInk(0xff0000);
                Painter.drawWidget(graphics, 3, 2 + GameMenu.skillBuf[0], -1);
                Painter.drawRow(graphics, 3, i, -1, -1, 15335567, Skills.skillName(i - 10), -1);
                Painter.setInk(0);
            }
            else {
                Painter.drawRow(graphics, 3, i, -1, -1, Painter.TEXT_COLOR, Skills.skillName(i - 10), -1);
            }

            ++i;
        }

        GameMenu.rectCache = Painter.pageRect((short)3, (short)14);
        Painter.drawLabel(graphics, String.valueOf(GameMenu.game.stats[27]), GameMenu.rectCache, 1);
        int skill = 0; while(skill < 4) {
            int have = GameMenu.game.stats[skill + 54];
            int need;
            // When skillExp returns 0, have and need both take skillExpAlt's value, so the bar is
            // drawn at (need + 1) * w / need, at least the full cell width.
            if((need = Skills.skillExp(skill, Skills.TOP)) == 0) {
                have = (need = Skills.skillExpAlt(skill, 3, Skills.TOP));
            }

            GameMenu.rectCache = Painter.cellRect(3, skill + 6);
            // Bar width scales the cell width by (have + 1) / need: have 49, need 100 and a cell
            // 80 wide give 50 * 80 / 100 = 40 px of expImage.
            int barW = (have + 1) * GameMenu.rectCache[2] / need;
            GameCore.blit(graphics, GameMenu.expImage, 0, 0, barW, GameMenu.expImage.getHeight(), GameMenu.rectCache[0], GameMenu.rectCache[1], Graphics.TOP | Graphics.LEFT, 0);
            ++skill;
        }
    }

    /**
     * Task screen: the tab widget highlighted by taskTabBuf[0], then either the detail view of
     * taskList[viewIndex] or the current page of titles with the cursor row highlighted.
     */
    private static final void paintTasks(Graphics graphics) {
        GameCore.paintScene(graphics);
        Painter.drawWidget(graphics, 14, 1, GameMenu.taskTabBuf[0]);
        if(GameMenu.viewing) {
            Painter.drawWidget(graphics, 14, 17, -1);
            Painter.drawItemText(graphics, GameMenu.taskList[GameMenu.viewIndex][1], 14, 18, 6961408, 16777215, 0);
            Painter.drawRow(graphics, 14, 5, -1, -1, Painter.TEXT_COLOR, "返回", -1);
            return;
        }

        // Only the current page's rows are drawn, and pageOffset+row is the taskList index of
        // each.
        int row = 0; while(row < GameMenu.itemsOnPage(GameMenu.listBuf)) {
            if(GameMenu.pageOffset(GameMenu.listBuf) + row == GameMenu.cursorIndex(GameMenu.listBuf)) {
                Painter.setInk(0xff0000);
                Painter.drawWidget(graphics, 14, row + 6, -1);
                Painter.drawItemText(graphics, GameMenu.taskList[GameMenu.pageOffset(GameMenu.listBuf) + row][0], 14, row + 11, 15335567, -1, 1);
                Painter.setInk(0);
            }
            else {
                Painter.drawRow(graphics, 14, row + 11, -1, -1, Painter.TEXT_COLOR, GameMenu.taskList[GameMenu.pageOffset(GameMenu.listBuf) + row][0], -1);
            }

            ++row;
        }

        Painter.drawRow(graphics, 14, 4, -1, -1, Painter.TEXT_COLOR, "查看", -1);
        Painter.drawRow(graphics, 14, 5, -1, -1, Painter.TEXT_COLOR, "返回", -1);
    }

    /**
     * Only stores the tab; getTab hands it back unchanged.
     */
    public static void setTab(byte tab) {
        GameMenu.lastTab = tab;
    }

    public static byte getTab() {
        return GameMenu.lastTab;
    }

    /**
     * Must run before pushState(12), since the shop reads subMode when entered and on every
     * purchase.
     */
    public static void setSubMode(byte mode) {
        GameMenu.subMode = mode;
    }

    /**
     * Shop: item names and full prices in two columns, the description of current(), the balance
     * stats[11] in part 10, and the count popup showing price * buyCount, not the halved value
     * used by the sale popups.
     */
    private static void paintShop(Graphics graphics) {
        GameCore.paintScene(graphics);
        Painter.drawWidget(graphics, 4, 1, -1);
        if(GameMenu.bag.count() > 0) {
            int idx = 0; while(idx < GameMenu.bag.visible()) {
                if(idx == GameMenu.bag.cursor()) {
                    Painter.setInk(0xff0000);
                    Painter.drawRow(graphics, 4, idx + 2, -1, -1, 15335567, GameMenu.bag.itemAt(GameMenu.bag.topIndex() + idx).name(), -1);
                    Painter.drawRow(graphics, 4, idx + 5, -1, -1, 15335567, String.valueOf(GameMenu.bag.itemAt(GameMenu.bag.topIndex() + idx).price()), -1);
                }
                else {
                    Painter.setInk(0);
                    Painter.drawRow(graphics, 4, idx + 2, -1, -1, Painter.TEXT_COLOR, GameMenu.bag.itemAt(GameMenu.bag.topIndex() + idx).name(), -1);
                    Painter.drawRow(graphics, 4, idx + 5, -1, -1, Painter.TEXT_COLOR, String.valueOf(GameMenu.bag.itemAt(GameMenu.bag.topIndex() + idx).price()), -1);
                }

                ++idx;
            }

            Painter.drawItemText(graphics, GameMenu.bag.current().detail(), 4, 8, 6961408, 16777215, 0);
        }

        GameMenu.rectCache = Painter.pageRect((short)4, (short)10);
        Painter.drawLabel(graphics, String.valueOf(GameMenu.game.stats[11]), GameMenu.rectCache, 1);
        if(GameMenu.buyOpen) {
            int i = 0; while(i <= 6) {
                if(i != 6) {
                    Painter.drawWidget(graphics, 10, i, -1);
                }
                else {
                    Painter.drawRow(graphics, 10, 6, -1, -1, 0, String.valueOf(GameMenu.buyCount), -1);
                }

                ++i;
            }

            GameMenu.rectCache = Painter.pageRect((short)10, (short)7);
            Painter.drawLabel(graphics, String.valueOf(GameMenu.bag.current().price() * GameMenu.buyCount), GameMenu.rectCache, 1);
        }

        if(GameMenu.noGoldOpen) {
            Widgets.drawSoftKeys(graphics, GameMenu.noGoldMsg, null, "返回", 0, 16777215);
        }
    }

    /**
     * Load screen over the game scene, or over a full-screen fill of colour 0 when
     * GameCore.sceneId is 13; then a panel, the title centred in part 2 and the two slots.
     */
    private static void paintLoadSlots(Graphics graphics) {
        if(GameCore.sceneId != 13) {
            GameCore.paintScene(graphics);
        }
        else {
            graphics.setColor(0);
            graphics.setClip(0, 0, 320, 240);
            graphics.fillRect(0, 0, 320, 240);
        }

        graphics.setColor(592136);
        graphics.fillRect(74, 18, 172, 204);
        Painter.drawWidget(graphics, 7, 1, -1);
        Painter.drawWidget(graphics, 7, 7, -1);
        Painter.drawWidget(graphics, 7, 8, -1);
        GameMenu.rectCache = Painter.pageRect((short)7, (short)2);
        // The centring shift applies to (width - textWidth), because >> binds more loosely than -:
        // a rect at x 80, 160 wide, with text 64 wide puts the text at 80 + 48 = 128.
        Widgets.drawText(graphics, "读取记录", GameMenu.rectCache[0] + (GameMenu.rectCache[2] - graphics.getFont().stringWidth("读取记录") >> 1), GameMenu.rectCache[1] + (GameMenu.rectCache[3] - Metrics.lineHeight) / 2, Graphics.TOP | Graphics.LEFT, 16777215, 0);
        // The selected slot gets a filled background and its name via drawTextIn with an extra
        // colour; the other uses wrapText from offset 0.
        int i = 0; while(i <= 1) {
            GameMenu.rectCache = Painter.pageRect((short)7, (short)(i + 3));
            if(i == GameMenu.slotIndex) {
                GameMenu.fillFrame(graphics, GameMenu.rectCache, 1341075);
            }

            GameMenu.drawFrameLines(graphics, GameMenu.rectCache);
            GameMenu.rectCache = Painter.pageRect((short)7, (short)(i + 5));
            graphics.setColor(16777215);
            if(i == GameMenu.slotIndex) {
                graphics.setColor(0xff0000);
                Widgets.drawTextIn(graphics, GameMenu.slotNames[i], new short[]{GameMenu.rectCache[0], GameMenu.rectCache[1], GameMenu.rectCache[2], GameMenu.rectCache[3]}, Graphics.TOP | Graphics.HCENTER, 16777215, 0xff0000);
            }
            else {
                Widgets.wrapText(graphics, GameMenu.slotNames[i], 0, GameMenu.rectCache[0], GameMenu.rectCache[1], GameMenu.rectCache[2], GameMenu.rectCache[3], Graphics.TOP | Graphics.HCENTER, 6961408, 16777215);
            }

            ++i;
        }
    }

    /**
     * Loads the image once; later calls keep the first one.
     */
    public static void loadExpImage() {
        if(GameMenu.expImage == null) {
            GameMenu.expImage = Widgets.loadImage("exp");
        }
    }

    /**
     * Heads-up display: three horizontal bars and one vertical bar from the player's stats in
     * widget 11, then the stats[0] label, the player and the frame widgets. Each bar sets the clip
     * to its own area, so the clip is reset to the full 320x240 screen before the player is drawn.
     */
    public static void paintStatBars(Graphics graphics) {
        GameMenu.rectCache = Painter.pageRect((short)11, (short)12);
        short x1 = GameMenu.rectCache[0];
        short y1 = GameMenu.rectCache[1];
        short width1 = GameMenu.rectCache[2];
        short height1 = GameMenu.rectCache[3];
        // cur * width * 10 / max / 10 equals cur * width / max rounded down: 30 of 120 in 80 px
        // gives 24000 / 120 = 200, then 200 / 10 = 20.
        int w1 = GameCore.player.stats[4] * width1 * 10 / GameCore.player.stats[5] / 10;
        graphics.setColor(65280);
        graphics.setClip(x1, y1, w1, height1);
        graphics.fillRect(x1, y1, w1, height1);
        GameMenu.rectCache = Painter.pageRect((short)11, (short)15);
        short x2 = GameMenu.rectCache[0];
        short y2 = GameMenu.rectCache[1];
        short width2 = GameMenu.rectCache[2];
        short height2 = GameMenu.rectCache[3];
        // The vertical bar fills upward, its top at y + height - h2, so half of a 40 px cell
        // starts 20 px down.
        int h2 = GameCore.player.stats[44] * height2 * 10 / GameCore.player.stats[45] / 10;
        graphics.setColor(0xff0000);
        // With current equal to maximum the vertical bar changes colour on frames where
        // GameCore.frameCount is divisible by 3.
        if(GameCore.player.stats[44] == GameCore.player.stats[45] && GameCore.frameCount % 3 == 0) {
            graphics.setColor(16776960);
        }

        graphics.setClip(x2, y2 + height2 - h2, width2, h2);
        graphics.fillRect(x2, y2 + height2 - h2, width2, h2);
        GameMenu.rectCache = Painter.pageRect((short)11, (short)13);
        short x3 = GameMenu.rectCache[0];
        short y3 = GameMenu.rectCache[1];
        short width3 = GameMenu.rectCache[2];
        short height3 = GameMenu.rectCache[3];
        int w3 = GameCore.player.stats[6] * width3 * 10 / GameCore.player.stats[7] / 10;
        graphics.setColor(255);
        graphics.setClip(x3, y3, w3, height3);
        graphics.fillRect(x3, y3, w3, height3);
        GameMenu.rectCache = Painter.pageRect((short)11, (short)14);
        short x4 = GameMenu.rectCache[0];
        short y4 = GameMenu.rectCache[1];
        short width4 = GameMenu.rectCache[2];
        short height4 = GameMenu.rectCache[3];
        int w4 = GameCore.player.stats[10] * width4 * 10 / GameCore.player.stats[26] / 10;
        graphics.setColor(16776960);
        graphics.setClip(x4, y4, w4, height4);
        graphics.fillRect(x4, y4, w4, height4);
        GameMenu.rectCache = Painter.pageRect((short)11, (short)8);
        Painter.drawLabel(graphics, String.valueOf(GameCore.player.stats[0]), GameMenu.rectCache, 1);
        graphics.setClip(0, 0, 320, 240);
        GameCore.player.draw(graphics);
        if(GameCore.player.iconIds[6] == 2) {
            Painter.drawWidget(graphics, 11, 2, -1);
        }
        else {
            Painter.drawWidget(graphics, 11, 1, -1);
        }

        Painter.drawWidget(graphics, 11, 10, -1);
        Painter.drawWidget(graphics, 11, 11, -1);
    }

    /**
     * Chooses which two parts of widget 6 to draw from the tab code: 131584 gives parts 7 and 2,
     * 131585 gives 4 and 2, 131587 gives 0 and 9, 131586 gives 0 and 11, and any other code 0 and
     * 2.
     */
    public static final void paintCharTab(Graphics graphics, int tab) {
        int first = 0;
        int second = 2;
        if(tab == 131584) {
            first = 7;
        }
        else if(tab == 131585) {
            first = 4;
        }
        else if(tab == 131587) {
            second = 9;
        }
        else if(tab == 131586) {
            second = 11;
        }

        Painter.drawWidget(graphics, 6, first, -1);
        Painter.drawWidget(graphics, 6, second, -1);
    }

    /**
     * Refreshes one 1-based slot in GameCore, then re-reads both names.
     */
    private static void reloadSlots(int slot) {
        GameCore.refreshSlot(slot);
        GameMenu.slotNames = GameCore.slotNames();
    }

    /**
     * Save screen: title, two slot cells each filled and outlined four times, the selected cell
     * with drawFrameLines on top, and slot names in cells 5 and 6 with the selected one drawn
     * through drawTextIn.
     */
    private static void paintSaveSlots(Graphics graphics) {
        GameCore.paintScene(graphics);
        Painter.drawWidget(graphics, 7, 1, -1);
        Painter.drawWidget(graphics, 7, 7, -1);
        Painter.drawWidget(graphics, 7, 8, -1);
        GameMenu.rectCache = Painter.pageRect((short)7, (short)2);
        Widgets.drawText(graphics, "存档", GameMenu.rectCache[0] + (GameMenu.rectCache[2] - graphics.getFont().stringWidth("存档") >> 1), GameMenu.rectCache[1] + (GameMenu.rectCache[3] - Metrics.lineHeight) / 2, Graphics.TOP | Graphics.LEFT, 16777215, 0);
        int i = 3; while(i <= 4) {
            GameMenu.rectCache = Painter.cellRect(7, i);
            GameMenu.fillFrame(graphics, GameMenu.rectCache, 1056528);
            short[] rect = GameMenu.rectCache;
            graphics.setColor(4004106);
            graphics.drawRect(rect[0], rect[1], rect[2], rect[3]);
            graphics.setColor(2952963);
            graphics.drawRect(rect[0] + 1, rect[1] + 1, rect[2] - 2, rect[3] - 2);
            graphics.setColor(1049600);
            graphics.drawRect(rect[0] + 2, rect[1] + 2, rect[2] - 4, rect[3] - 4);
            graphics.setColor(1049600);
            graphics.drawRect(rect[0] + 3, rect[1] + 3, rect[2] - 6, rect[3] - 6);
            if(GameMenu.slotIndex == i - 3) {
                GameMenu.drawFrameLines(graphics, GameMenu.rectCache);
            }

            GameMenu.rectCache = Painter.cellRect(7, i + 2);
            graphics.setColor(16777215);
            if(GameMenu.slotIndex == i - 3) {
                Widgets.drawTextIn(graphics, GameMenu.slotNames[i - 3], GameMenu.rectCache, Graphics.TOP | Graphics.HCENTER, 16777215, 0xff0000);
            }
            else {
                Widgets.wrapTextIn(graphics, GameMenu.slotNames[i - 3], 0, GameMenu.rectCache, Graphics.TOP | Graphics.HCENTER, 6961408, 16777215);
            }

            ++i;
        }
    }

    /**
     * Two nested outlines, the second 1 px inside the first.
     */
    private static void drawFrameLines(Graphics graphics, short[] rect) {
        graphics.setColor(9496760);
        graphics.drawRect(rect[0], rect[1], rect[2], rect[3]);
        graphics.setColor(1341075);
        graphics.drawRect(rect[0] + 1, rect[1] + 1, rect[2] - 2, rect[3] - 2);
    }
}
