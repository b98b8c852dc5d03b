/*
 * Runs the game on a full-screen canvas: a thread calls step about every 60 ms, then repaints and
 * waits for that paint to finish. step gives the keys first to an open dialog, then to the
 * GameMenu screens, and only when no menu screen holds them to the current scene's own handling,
 * which changes scene, opens menu states or starts a game. The static fields hold the shared state
 * that menus and scenes read: player, scene, cursor, task table and save-slot summaries. Saves go
 * to one record store, records 1 and 2, in a fixed binary order that loadSlot reads back in the
 * same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen game canvas and its loop; the scenes (2 title, 3 hero choice, 4 field, 7 system
 * menu, 13 load screen), the tasks and the saves.
 */
public final class GameCore extends Canvas implements Runnable {
    /**
     * The hero in play; null until a new game is chosen or a slot is loaded, and replaced whole by
     * either.
     */
    public static Player player;
    /**
     * Indexed by hero number 1 or 2, the same number Player is built with; entry 0 stays null.
     */
    public static SpriteSet[] sprites;
    /**
     * Set only through changeScene, so the menu flag and the cursor are reset with every change.
     */
    public static byte sceneId;
    // The scene that opened a shop or the save screen; leaving them returns there.
    public static byte homeScene;
    // The entry of the title or the system menu, or the hero chosen less one.
    public static int cursor;
    /**
     * Counts step calls; it goes up once per frame, after the keys are handled.
     */
    public static int frameCount;
    /**
     * Index is the record number less one; true when that record holds a non-empty save.
     */
    public static boolean[] slotUsed = new boolean[2];
    /**
     * Filled by refreshSlot with the summary string at the head of each record, or a fixed text
     * for an empty or unreadable one.
     */
    private static String[] slotNames = new String[]{"空档", "空档"};
    // Name at 2*id, description at 2*id+1.
    public static String[] taskNames = new String[]{
        "送信", "把村长的信交给村东的铁匠。",
        "猎狼", "猎户要三颗狼牙，狼牙已经凑齐，回去交给猎户吧。",
        "寻药", "替药铺老板采回灵芝。",
        "除妖", "后山出现了妖怪，去找村长问问。",
        "修桥", "帮渔夫找来木材修好小桥。",
        "护送", "护送商队穿过山道。",
        "访友", "去镇上拜访师父的老友。"
    };
    // Per task: 0 not taken, 1-98 under way, 99 done but not handed in, 100 completed.
    public static int[] taskStatus;
    /**
     * Starting status of each task, one per name pair in taskNames; each new game copies it into
     * taskStatus.
     */
    private static final int[] NEW_TASKS = new int[]{40, 99, 100, 0, 10, 100, 70};
    // A GameMenu screen has the keys; the scene reads none.
    private static boolean menu;

    public GameCore() {
        this.setFullScreenMode(true);
        GameCore.sprites = new SpriteSet[]{null, new SpriteSet("hero1"), new SpriteSet("hero2")};
        GameMenu.loadExpImage();
        // Starts on the title screen with the cursor on its first entry.
        GameCore.changeScene((byte)2);
    }

    public void start() {
        new Thread(this).start();
    }

    /**
     * Runs until the thread is interrupted during its sleep; serviceRepaints waits for the
     * requested paint before the sleep, so each step is followed by its own frame.
     */
    public void run() {
        while(true) {
            this.step();
            this.repaint();
            this.serviceRepaints();
            try {
                Thread.sleep(60);
            }
            catch(InterruptedException e) {
                return;
            }
        }
    }

    /**
     * One frame: the dialog while one is up, else the menus and then the scene's own keys.
     */
    public void step() {
        if(GameMenu.active) {
            GameMenu.updateDialog();
        }
        else {
            // Read before tick: if tick hands the keys back by changing scene, the scene still
            // skips this frame, so the press that closed the menu is not read a second time.
            boolean sceneKeys = !GameCore.menu;
            GameMenu.tick();
            if(sceneKeys) {
                GameCore.sceneKeys();
            }
        }

        ++GameCore.frameCount;
        // Must come after every isPressed read of the frame; presses that arrive later are kept
        // for the next step.
        Input.endFrame();
    }

    protected void keyPressed(int keyCode) {
        Input.keyDown(keyCode);
    }

    protected void keyReleased(int keyCode) {
        Input.keyUp(keyCode);
    }

    protected void paint(Graphics graphics) {
        graphics.setClip(0, 0, 320, 240);
        // While a menu screen holds the keys it covers the scene, so the scene is not drawn; the
        // menu stack is always drawn and an open dialog goes on top of it.
        if(!GameCore.menu) {
            GameCore.paintScene(graphics);
        }

        GameMenu.paintStack(graphics);
        if(GameMenu.active) {
            GameMenu.paintDialog(graphics);
        }
    }

    /**
     * Opens a GameMenu screen, which has the keys until it hands them back.
     */
    private static void openMenu(int state) {
        GameCore.menu = true;
        GameMenu.pushState(state);
    }

    public static void changeScene(byte scene) {
        GameCore.sceneId = scene;
        // Every scene change hands the keys back from any menu screen and puts the cursor on entry
        // 0.
        GameCore.menu = false;
        GameCore.cursor = 0;
        if(scene == 7) {
            // Starts the system-menu panel that case 7 of sceneKeys grows each frame.
            GameMenu.initPanel(256, 80);
        }
        else if(scene == 13) {
            // The load screen is itself a menu screen, so entering scene 13 hands the keys to it
            // at once.
            GameCore.openMenu(13);
        }
    }

    /**
     * Enters the field with the player, new or loaded.
     */
    public static void startGame() {
        // GameMenu gets the current player before the field scene opens, so player must already be
        // set.
        GameMenu.setGame(GameCore.player);
        GameCore.changeScene((byte)4);
    }

    private static void sceneKeys() {
        // 20480 is FIRE plus the left soft key, so either one confirms; back is the right soft key
        // or the clear key.
        boolean confirm = Input.isPressed(20480);
        boolean back = Input.isPressed(8192) || Input.isPressed(32768);
        switch(GameCore.sceneId) {
            case 2: {
                if(Input.isPressed(1) || Input.isPressed(2)) {
                    // Two entries, so UP or DOWN flips the cursor between 0 and 1.
                    GameCore.cursor = 1 - GameCore.cursor;
                }

                if(confirm) {
                    // Entry 0 goes to hero choice, entry 1 to the load screen.
                    GameCore.changeScene((byte)(GameCore.cursor == 0 ? 3 : 13));
                }

                break;
            }
            case 3: {
                if(Input.isPressed(4) || Input.isPressed(8)) {
                    GameCore.cursor = 1 - GameCore.cursor;
                }

                if(confirm) {
                    // Cursor 0 or 1 becomes hero number 1 or 2, the index into sprites.
                    GameCore.player = new Player(GameCore.cursor + 1);
                    // A fresh copy, so tasks changed in play never touch NEW_TASKS and a second
                    // new game starts from the same values.
                    GameCore.taskStatus = new int[GameCore.NEW_TASKS.length];
                    System.arraycopy(GameCore.NEW_TASKS, 0, GameCore.taskStatus, 0, GameCore.NEW_TASKS.length);
                    GameCore.startGame();
                }
                else if(back) {
                    GameCore.changeScene((byte)2);
                }

                break;
            }
            case 4: {
                if(confirm) {
                    GameCore.openMenu(9);
                }
                else if(Input.isPressed(16)) {
                    GameCore.openMenu(8);
                }
                else if(Input.isPressed(32) || Input.isPressed(64)) {
                    // Recorded so that state 12 can return to the field; key 3 picks sub mode 0
                    // and key 7 sub mode 1.
                    GameCore.homeScene = 4;
                    GameMenu.setSubMode((byte)(Input.isPressed(32) ? 0 : 1));
                    GameCore.openMenu(12);
                }

                break;
            }
            case 7: {
                // The panel grows open first; its entries take keys once it is full.
                if(GameMenu.growPanel()) {
                    if(GameMenu.isPanelFull()) {
                        GameMenu.pushState(14);
                    }

                    break;
                }

                if(Input.isPressed(1)) {
                    // (cursor + 2) % 3 steps back one entry with wrap-around: 0 goes to 2, and 2
                    // goes to 1.
                    GameCore.cursor = (GameCore.cursor + 2) % 3;
                }

                if(Input.isPressed(2)) {
                    GameCore.cursor = (GameCore.cursor + 1) % 3;
                }

                // Each choice first pops the panel's menu state, pushed when the panel filled,
                // before opening the next screen or returning to the field.
                if(confirm && GameCore.cursor == 0) {
                    GameMenu.popState();
                    GameCore.homeScene = 7;
                    // Marks the system menu as the scene to come back to from state 111.
                    GameCore.openMenu(111);
                }
                else if(confirm && GameCore.cursor == 1) {
                    GameMenu.popState();
                    GameCore.openMenu(13);
                }
                else if(confirm || back) {
                    GameMenu.popState();
                    GameCore.changeScene((byte)4);
                }

                break;
            }
        }
    }

    /**
     * Draws the current scene, under the menus.
     */
    public static void paintScene(Graphics graphics) {
        switch(GameCore.sceneId) {
            case 2: {
                graphics.setColor(1056816);
                graphics.fillRect(0, 0, 320, 240);
                Widgets.drawText(graphics, "游侠传说", 160, 60, Graphics.TOP | Graphics.HCENTER, 16776960, 6961408);
                Widgets.drawText(graphics, "新游戏", 160, 130, Graphics.TOP | Graphics.HCENTER, GameCore.cursor == 0 ? 0xff0000 : 16777215, -1);
                Widgets.drawText(graphics, "读取记录", 160, 160, Graphics.TOP | Graphics.HCENTER, GameCore.cursor == 1 ? 0xff0000 : 16777215, -1);
                break;
            }
            case 3: {
                graphics.setColor(1056816);
                graphics.fillRect(0, 0, 320, 240);
                Widgets.drawText(graphics, "选择角色", 160, 24, Graphics.TOP | Graphics.HCENTER, 16777215, -1);
                GameMenu.paintCharTab(graphics, GameCore.cursor == 0 ? 131584 : 131587);
                break;
            }
            case 4:
            case 7: {
                graphics.setColor(7383600);
                graphics.fillRect(0, 0, 320, 240);
                graphics.setColor(9474112);
                graphics.fillRect(0, 160, 320, 80);
                GameMenu.paintStatBars(graphics);
                Widgets.drawText(graphics, "确定:菜单 1:任务 3:商店 7:丢弃", 160, 228, Graphics.BOTTOM | Graphics.HCENTER, 16777215, -1);
                // The panel's current size is filled here only while it grows; once it is full
                // this scene draws no panel.
                if(GameCore.sceneId == 7 && !GameMenu.isPanelFull()) {
                    GameMenu.fillRectColor(graphics, GameMenu.panelX, GameMenu.panelY, GameMenu.curW, GameMenu.curH, 15786160);
                }

                break;
            }
        }
    }

    /**
     * Draws a region of the image, cut back to the image's bounds.
     */
    public static void blit(Graphics graphics, Image image, int sx, int sy, int w, int h, int dx, int dy, int anchor, int transform) {
        // Cuts the size so the region ends at the image's right and bottom edges: for a 100 px
        // wide image, sx 90 and w 20 give w 10. A start past an edge leaves w or h at zero or
        // below, and nothing is drawn.
        w = Math.min(w, image.getWidth() - sx);
        h = Math.min(h, image.getHeight() - sy);
        if(w <= 0 || h <= 0) {
            return;
        }

        graphics.drawRegion(image, sx, sy, w, h, transform, dx, dy, anchor);
    }

    /**
     * Ids of tasks whose status lies in low..high, both ends included, in ascending order; a first
     * pass counts them so the array is exactly that long, and empty when none match. taskStatus
     * must already be set by a new or loaded game. With the new-game table {40, 99, 100, 0, 10,
     * 100, 70}, 1..100 gives {0, 1, 2, 4, 5, 6} and 100..100 gives {2, 5}.
     */
    private static int[] tasksWith(int low, int high) {
        int n = 0;
        int i = 0; while(i < GameCore.taskStatus.length) {
            if(GameCore.taskStatus[i] >= low && GameCore.taskStatus[i] <= high) {
                ++n;
            }

            ++i;
        }

        int[] ids = new int[n];
        n = 0;
        i = 0; while(i < GameCore.taskStatus.length) {
            if(GameCore.taskStatus[i] >= low && GameCore.taskStatus[i] <= high) {
                ids[n++] = i;
            }

            ++i;
        }

        return ids;
    }

    /**
     * Every task taken, completed ones included.
     */
    public static int[] activeTasks() {
        return GameCore.tasksWith(1, 100);
    }

    /**
     * Only status 100 counts: tasks handed in, not those still at 99.
     */
    public static int[] doneTasks() {
        return GameCore.tasksWith(100, 100);
    }

    private static final String STORE = "szsg_Name";

    /**
     * Creates the store and its two records when missing, then reads both slots.
     */
    public static void scanSlots() {
        try {
            // Opened with create, so a first run makes the store; empty records are then added
            // until ids 1 and 2 exist. If this fails the error is printed and both slots still get
            // read, which leaves them empty.
            RecordStore store = RecordStore.openRecordStore(GameCore.STORE, true);
            while(store.getNumRecords() < 2) {
                store.addRecord(new byte[0], 0, 0);
            }

            store.closeRecordStore();
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        GameCore.refreshSlot(1);
        GameCore.refreshSlot(2);
    }

    public static String[] slotNames() {
        return GameCore.slotNames;
    }

    /**
     * Opened without create, so a missing store throws; the store is closed even when the read
     * fails, and the failure reaches the caller.
     */
    private static byte[] readRecord(String name, int record) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            return store.getRecord(record);
        }
        finally {
            store.closeRecordStore();
        }
    }

    /**
     * Re-reads record 1 or 2: a used slot is named by the summary at its head.
     */
    public static void refreshSlot(int record) {
        // Any read failure leaves data null, so a missing store or record counts as an empty slot,
        // just as the zero-length records made by scanSlots do.
        byte[] data = null;
        try {
            data = GameCore.readRecord(GameCore.STORE, record);
        }
        catch(Exception e) {
        }

        GameCore.slotUsed[record - 1] = data != null && data.length > 0;
        // Reset first, so a slot that held a save and is now empty loses its old name.
        GameCore.slotNames[record - 1] = "空档";
        if(GameCore.slotUsed[record - 1]) {
            try {
                GameCore.slotNames[record - 1] = new DataInputStream(new ByteArrayInputStream(data)).readUTF();
            }
            catch(Exception e) {
                GameCore.slotNames[record - 1] = "存档损坏";
            }
        }
    }

    /**
     * Writes the whole game: summary, hero, stats, items held and worn, tasks.
     */
    public static boolean saveSlot(String name, int record) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            int[] stats = GameCore.player.stats;
            // The summary comes first because it is the only part refreshSlot reads: the hero word
            // chosen by iconIds[6], the level from stats[0] and the coins from stats[11].
            out.writeUTF(new StringBuffer().append(GameCore.player.iconIds[6] == 1 ? "少侠" : "女侠").append(" 等级").append(stats[0]).append(" 金币").append(stats[11]).toString());
            // After the summary come the hero number, the stat count and stats, each item's count
            // and worn flag, then the task count and statuses; loadSlot reads them in this same
            // order.
            out.writeShort(GameCore.player.iconIds[6]);
            out.writeShort(stats.length);
            int i = 0; while(i < stats.length) {
                out.writeInt(stats[i]);
                ++i;
            }

            // No item count is written, so a save loads correctly only while Item.all keeps the
            // same length and order; the counts live in the shared Item table, not in the player.
            i = 0; while(i < Item.all.length) {
                out.writeInt(Item.all[i].data[2]);
                out.writeBoolean(GameCore.player.isEquipped(Item.all[i]));
                ++i;
            }

            out.writeShort(GameCore.taskStatus.length);
            i = 0; while(i < GameCore.taskStatus.length) {
                out.writeInt(GameCore.taskStatus[i]);
                ++i;
            }

            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                // Pads with empty records so that setRecord finds the id; record must be 1 or
                // more.
                while(store.getNumRecords() < record) {
                    store.addRecord(new byte[0], 0, 0);
                }

                store.setRecord(record, data, 0, data.length);
            }
            finally {
                store.closeRecordStore();
            }

            return true;
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Restores a saved game; false, with the game unchanged, when the record cannot be read.
     */
    public static boolean loadSlot(String name, int record) {
        try {
            // The whole record is parsed into locals before any shared state changes, so a short
            // or broken record fails here and the game is left as it was.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameCore.readRecord(name, record)));
            // The summary is skipped; only refreshSlot uses it.
            in.readUTF();
            short hero = in.readShort();
            int[] stats = new int[in.readShort()];
            int i = 0; while(i < stats.length) {
                stats[i] = in.readInt();
                ++i;
            }

            int[] counts = new int[Item.all.length];
            boolean[] worn = new boolean[Item.all.length];
            i = 0; while(i < Item.all.length) {
                counts[i] = in.readInt();
                worn[i] = in.readBoolean();
                ++i;
            }

            int[] tasks = new int[in.readShort()];
            i = 0; while(i < tasks.length) {
                tasks[i] = in.readInt();
                ++i;
            }

            // Worn items are put on before the saved stats, which hold their bonuses, replace the
            // new hero's.
            Player loaded = new Player(hero);
            // Counts go back into the shared Item table; an item's worn state is toggled only
            // where the new hero's state differs from the save.
            i = 0; while(i < Item.all.length) {
                Item.all[i].data[2] = counts[i];
                if(worn[i] != loaded.isEquipped(Item.all[i])) {
                    loaded.toggleEquip(Item.all[i]);
                }

                ++i;
            }

            loaded.stats = stats;
            // Player and tasks are replaced together, and only after every read has succeeded.
            GameCore.player = loaded;
            GameCore.taskStatus = tasks;
            return true;
        }
        catch(Exception e) {
            return false;
        }
    }
}
