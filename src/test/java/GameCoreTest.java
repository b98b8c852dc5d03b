/*
 * Exercises the title, main menu, task list, system menu and save slots end to end, through
 * GameDriver's presses and GameMenu fields read by reflection. Setup deletes the save record
 * store, so each test begins with no slots in use, then starts a new game of hero 1 on the field.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class GameCoreTest extends GameDriver {
    @Before
    public void setUp() {
        try {
            RecordStore.deleteRecordStore("szsg_Name");
        } catch (Exception e) {
            // no saves yet
        }
        newGame();
    }

    @Test
    public void newGameOfTheSecondHeroEntersTheField() {
        // Scene 2 is the title screen; RIGHT moves the hero choice from 1 to 2 before FIRE starts
        // the game.
        GameCore.changeScene((byte) 2);
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        assertEquals(4, GameCore.sceneId);
        assertEquals(2, GameCore.player.iconIds[6]);
        assertEquals(-1, state());
    }

    @Test
    public void mainMenuOpensEachScreenAndSystem() {
        // Main-menu entries 0 to 3 open the states listed here; SOFT2 returns to state 9, and
        // after five frames a second SOFT2 closes the menu back to the field.
        int[] screens = {3, 5, 4, 7};
        for (int i = 0; i < screens.length; i++) {
            menu(i);
            assertEquals(screens[i], state());
            press(SOFT2);
            assertEquals(9, state());
            frames(5);
            press(SOFT2);
            frames(5);
            assertEquals(4, GameCore.sceneId);
        }
        menu(4);
        assertEquals(7, GameCore.sceneId);
    }

    @Test
    public void tasksListTakenAndCompletedWithDescriptions() {
        // KEY1 opens the task list straight from the field, each name carrying its status; RIGHT
        // switches to the second list, where DOWN and FIRE open entry 1's description.
        press(KEY1);
        String[][] list = (String[][]) get("taskList");
        assertEquals(6, list.length);
        assertEquals("送信(未完成)", list[0][0]);
        assertEquals("猎狼(未提交)", list[1][0]);
        assertEquals("寻药(已完成)", list[2][0]);
        press(RIGHT);
        list = (String[][]) get("taskList");
        assertEquals(2, list.length);
        assertEquals("护送(已完成)", list[1][0]);
        press(DOWN);
        press(FIRE);
        assertTrue(((Boolean) get("viewing")).booleanValue());
        assertEquals(1, get("viewIndex"));
        // The first SOFT2 leaves the description, the second leaves the list.
        press(SOFT2);
        press(SOFT2);
        assertEquals(4, GameCore.sceneId);
        assertEquals(-1, state());
    }

    @Test
    public void systemMenuTakesKeysOnceItsPanelIsFull() {
        menu(4);
        press(DOWN);
        assertEquals("no key while the panel grows", 0, GameCore.cursor);
        frames(4);
        assertTrue(GameMenu.isPanelFull());
        assertEquals(14, state());
        // The third entry of the full panel returns to the field.
        press(DOWN, 2);
        press(FIRE);
        assertEquals(4, GameCore.sceneId);

        menu(4);
        frames(5);
        press(SOFT2);
        assertEquals(4, GameCore.sceneId);
        assertEquals(-1, state());
    }

    private void openSave() {
        menu(4);
        frames(5);
        // The first system entry opens the save screen, state 111.
        press(FIRE);
        assertEquals(111, state());
    }

    @Test
    public void saveWritesAnEmptySlotAndAsksBeforeOverwriting() {
        openSave();
        // An empty slot is written at once; its name is built from level 3 and gold 300, the new
        // hero's starting stats.
        press(FIRE);
        assertEquals("保存成功！", dialogText());
        answer(SOFT1);
        assertTrue(GameCore.slotUsed[0]);
        assertEquals("少侠 等级3 金币300", ((String[]) get("slotNames"))[0]);

        GameCore.player.stats[11] = 5;
        press(FIRE);
        assertEquals("是否覆盖存档？", dialogText());
        answer(SOFT2);
        // Rereading the slots from the store proves that answering SOFT2 wrote nothing.
        GameCore.scanSlots();
        assertEquals("取消 keeps it", "少侠 等级3 金币300", GameCore.slotNames()[0]);
        press(FIRE);
        answer(SOFT1);
        assertEquals("保存成功！", dialogText());
        answer(SOFT1);
        assertEquals("少侠 等级3 金币5", ((String[]) get("slotNames"))[0]);

        press(SOFT2);
        assertEquals(7, GameCore.sceneId);
    }

    @Test
    public void loadFromTitleAndSystemMenu() throws Exception {
        assertTrue(GameCore.saveSlot("szsg_Name", 1));
        GameCore.player.stats[11] = 1;
        GameCore.changeScene((byte) 2);
        press(DOWN);
        // The title's second entry opens the load list, state 13; the first slot holds what
        // saveSlot wrote to record 1, so loading restores gold from 1 back to 300.
        press(FIRE);
        assertEquals(13, state());
        press(FIRE);
        assertEquals(4, GameCore.sceneId);
        assertEquals(300, GameCore.player.stats[11]);

        menu(4);
        frames(5);
        press(DOWN);
        press(FIRE);
        assertEquals(13, state());
        press(DOWN);
        press(FIRE);
        assertEquals("没有有效的存档！", dialogText());
        answer(SOFT1);

        RecordStore store = RecordStore.openRecordStore("szsg_Name", false);
        // A short record written over slot 2, refreshed so the list sees it, must fail to load
        // with the read-error notice rather than the empty-slot one.
        store.setRecord(2, new byte[]{0, 2, 65, 66, 7}, 0, 5);
        store.closeRecordStore();
        GameCore.refreshSlot(2);
        press(FIRE);
        assertEquals("存档读取错误！", dialogText());
        answer(SOFT1);
        press(SOFT2);
        assertEquals(2, GameCore.sceneId);
    }

    @Test
    public void saveRoundTripKeepsEveryPartOfTheGame() {
        Player saved = GameCore.player;
        saved.toggleEquip(GameDriver.item("布衣"));
        saved.stats[53] = 4;
        GameDriver.item("狼牙").data[2] = 9;
        GameCore.taskStatus[3] = 55;
        // The stats are copied after equipping, so they already hold the equipped items' bonuses,
        // and loading must put both items back on without adding those bonuses twice.
        int[] stats = (int[]) saved.stats.clone();
        int[] tasks = (int[]) GameCore.taskStatus.clone();
        assertTrue(GameCore.saveSlot("szsg_Name", 2));

        GameDriver.newGame();
        // A hero-2 game is started first so that loading is seen to bring back hero 1.
        GameCore.changeScene((byte) 2);
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        assertTrue(GameCore.loadSlot("szsg_Name", 2));
        assertEquals(1, GameCore.player.iconIds[6]);
        assertArrayEquals(stats, GameCore.player.stats);
        assertArrayEquals(tasks, GameCore.taskStatus);
        assertEquals(9, GameDriver.item("狼牙").data[2]);
        assertTrue(GameCore.player.isEquipped(GameDriver.item("布衣")));
        assertTrue(GameCore.player.isEquipped(GameDriver.item("木剑")));
    }

    @Test
    public void unreadableRecordLeavesTheGameAsItWas() throws Exception {
        GameCore.scanSlots();
        assertFalse(GameCore.slotUsed[0]);
        assertFalse(GameCore.slotUsed[1]);
        assertEquals("空档", GameCore.slotNames()[1]);
        RecordStore store = RecordStore.openRecordStore("szsg_Name", false);
        store.setRecord(1, new byte[]{0, 1, 65, 0, 1}, 0, 5);
        store.closeRecordStore();
        Player player = GameCore.player;
        int held = GameDriver.item("小还丹").data[2];
        assertFalse(GameCore.loadSlot("szsg_Name", 1));
        // A failed load keeps the same Player object and leaves held counts as they were.
        assertTrue(player == GameCore.player);
        assertEquals(held, GameDriver.item("小还丹").data[2]);
    }

    @Test
    public void activeAndDoneTasksFollowStatus() {
        // Statuses 1, 98, 99 and 100 count as active, giving tasks 1 to 4, while only status 100
        // counts as done, giving task 4.
        GameCore.taskStatus = new int[]{0, 1, 98, 99, 100, 0};
        assertArrayEquals(new int[]{1, 2, 3, 4}, GameCore.activeTasks());
        assertArrayEquals(new int[]{4}, GameCore.doneTasks());
    }
}
