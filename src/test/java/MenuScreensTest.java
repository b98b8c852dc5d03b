/*
 * Drives the menu screens through GameDriver's key presses on a fresh game per test, then checks
 * the screen state number, ItemBag's cursor and contents, the player's stats array and screen
 * fields read by name through get. The starting counts and the gold of 300 that the sums rely on
 * come from setUp's newGame, so no test depends on another. ItemBag.instance is one shared bag
 * whose list and cursor follow whichever tab or screen is open. painted sends one frame through
 * PayGateTest.Recorder so that tests can search the drawn text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.eldato.extra.PayGateTest;

public class MenuScreensTest extends GameDriver {
    /**
     * One static reference to the shared bag; it is read after each press and never reset here.
     */
    private static ItemBag bag = ItemBag.instance;
    private int[] stats;

    @Before
    public void setUp() {
        newGame();
        // Read again after each newGame, so the asserts look at the current player's array.
        stats = GameCore.player.stats;
    }

    @Test
    public void statusShowsThePlayersStats() {
        menu(0);
        assertEquals(3, state());
        String[] labels = (String[]) get("statLabels");
        assertEquals("3", labels[6]);
        assertEquals("80/120", labels[8]);
        assertEquals("45/100", labels[7]);
        assertEquals("50/100", labels[12]);
        assertEquals("300", labels[5]);
        press(SOFT2);
        assertEquals(9, state());
    }

    @Test
    public void itemsTabScrollsUsesSellsAndSwitchesTabs() {
        menu(2);
        assertEquals(4, state());
        assertEquals(6, bag.count());
        // The cursor counts from topIndex: after six DOWNs, 3 + 2 = 5 is the last of the six
        // items.
        press(DOWN, 6);
        assertEquals(2, bag.cursor());
        assertEquals(3, bag.topIndex());
        assertSame(item("铁矿石"), bag.current());
        // Three UPs bring the cursor to row 0 and then scroll the top back one, to 2; the next two
        // UPs return to the first item.
        press(UP, 3);
        assertEquals(0, bag.cursor());
        assertEquals(2, bag.topIndex());
        press(UP, 2);

        // The first FIRE opens the item and the second uses it: stats[4] reaches 120 and the held
        // count drops to 4.
        press(FIRE);
        press(FIRE);
        assertEquals(120, stats[4]);
        assertEquals(4, item("小还丹").data[2]);

        press(DOWN);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        // Three RIGHTs ask for more than the two held, so the quantity stops at 2; the sale adds 2
        // * 60 / 2 = 60 gold to 300.
        press(RIGHT, 3);
        assertEquals("no more than held", 2, get("quantity"));
        press(FIRE);
        assertEquals(0, item("大还丹").data[2]);
        assertEquals(300 + 2 * 60 / 2, stats[11]);

        press(DOWN, 2);
        assertSame(item("兽皮"), bag.current());
        press(FIRE);
        assertTrue("不能使用", ((Boolean) get("cannotUseOpen")).booleanValue());
        press(SOFT2);

        // RIGHT cycles the tabs from state 4 to 10, then 6, then back to 4.
        press(RIGHT);
        assertEquals(10, state());
        press(RIGHT);
        assertEquals(6, state());
        press(RIGHT);
        assertEquals(4, state());
    }

    @Test
    public void equipmentTabEquipsRefusesTakesOffAndSells() {
        menu(2);
        press(RIGHT);
        assertEquals(3, bag.count());
        press(DOWN, 2);
        assertSame(item("布衣"), bag.current());
        press(FIRE);
        press(FIRE);
        assertTrue(GameCore.player.isEquipped(item("布衣")));
        assertEquals(12, stats[9]);

        press(UP);
        press(FIRE);
        press(FIRE);
        assertTrue("等级不够", ((Boolean) get("equipFail")).booleanValue());
        press(SOFT2);

        // On an item that is already worn, FIRE opens the take-off question rather than equipping
        // it again.
        press(UP);
        press(FIRE);
        assertTrue("已装备物品，是否卸载？", ((Boolean) get("unequipOpen")).booleanValue());
        press(FIRE);
        assertFalse(GameCore.player.isEquipped(item("木剑")));
        assertEquals(12, stats[8]);

        press(DOWN);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        assertEquals(0, item("青钢剑").data[2]);
        // Selling 青钢剑 adds 150 to the starting 300 gold.
        assertEquals(300 + 150, stats[11]);
    }

    @Test
    public void specialTabListsTheTaskItems() {
        menu(2);
        press(LEFT);
        assertEquals(6, state());
        assertEquals(2, bag.count());
        assertSame(item("村长的信"), bag.current());
    }

    @Test
    public void equipmentScreenPicksPerSlot() {
        menu(1);
        assertEquals(5, state());
        press(FIRE);
        assertSame("the equipped item first", item("木剑"), bag.itemAt(0));
        assertTrue("the detail follows the highlight", painted().indexOf("练习用的木剑") >= 0);
        press(DOWN);
        assertEquals("the bonus follows the highlight", 20, ((short[]) get("bonus"))[2]);
        assertTrue(painted().indexOf("锋利的长剑") >= 0);
        press(FIRE);
        assertTrue(((Boolean) get("equipFail")).booleanValue());
        press(SOFT2);
        // The first SOFT2 closes the refusal and the second closes the picker; the bonus preview
        // falls back to 0.
        press(SOFT2);
        assertEquals(0, ((short[]) get("bonus"))[2]);

        press(DOWN);
        press(FIRE);
        assertNull("an empty slot", bag.itemAt(0));
        assertEquals("no detail on 返回", -1, painted().indexOf("普通的布衣"));
        press(DOWN);
        assertTrue(painted().indexOf("普通的布衣") >= 0);
        press(FIRE);
        assertEquals(12, stats[9]);
        assertEquals("12", ((String[]) get("statLabels"))[1]);
        assertSame(item("布衣"), bag.current());
        press(SOFT2);
        assertEquals(9, state());
    }

    /** The text of one frame, painted as the game paints it. */
    private static String painted() {
        PayGateTest.Recorder recorder = new PayGateTest.Recorder();
        core.paint(recorder);
        return recorder.text.toString();
    }

    @Test
    public void skillsLevelUpAndSayWhyNot() {
        menu(3);
        assertEquals(7, state());
        press(FIRE);
        assertEquals("技能提升一级", dialogText());
        assertEquals(2, stats[50]);
        assertEquals(10, stats[27]);
        answer(SOFT1);

        press(DOWN);
        press(FIRE);
        assertEquals("已经到达技能上限", dialogText());
        answer(SOFT1);
        press(DOWN);
        press(FIRE);
        assertEquals("技能还未学习", dialogText());
        answer(SOFT1);

        // With one point left, the refusal still spends it: stats[27] drops to 0 and stats[57]
        // rises from 5 to 6.
        stats[27] = 1;
        press(DOWN);
        press(FIRE);
        assertEquals("没有足够的技能点", dialogText());
        assertEquals(0, stats[27]);
        assertEquals(5 + 1, stats[57]);
    }

    @Test
    public void heldConfirmSpendsMoreAndReturnsTheOverflow() {
        menu(3);
        // Holding FIRE across a frame before release spends more than one press would; per the
        // message, 3 of the 12 points go in and 1 comes back, leaving 10.
        core.keyPressed(FIRE);
        frame();
        core.keyReleased(FIRE);
        assertEquals(2, stats[50]);
        assertEquals(0, stats[54]);
        assertEquals("12 - 3 spent + 1 over", 10, stats[27]);
    }

    @Test
    public void skillStopsAtItsTopLevel() {
        // Level 10 with stats[57] at 79: one confirm reaches level 11, which isMaxed(3) reports as
        // the top, and skillExp for level 11 is 0.
        stats[53] = 10;
        stats[57] = 79;
        menu(3);
        press(UP);
        press(FIRE);
        assertEquals(11, stats[53]);
        assertTrue(Skills.isMaxed(3));
        assertEquals(0, Skills.skillExp(3, 11));
        answer(SOFT1);
        press(FIRE);
        assertEquals("已经到达技能上限", dialogText());
    }

    @Test
    public void shopBuysChargesAndRefusesShortFunds() {
        // KEY3 opens the shop straight from the map.
        press(KEY3);
        assertEquals(12, state());
        press(FIRE);
        press(RIGHT, 2);
        press(FIRE);
        assertEquals(8, item("小还丹").data[2]);
        // Three bought at 20 each: 300 - 60 = 240 gold, and the count goes from 5 to 8.
        assertEquals(300 - 3 * 20, stats[11]);

        press(DOWN, 7);
        assertSame(item("玄铁甲"), bag.current());
        press(FIRE);
        press(FIRE);
        // The refusal adds no armour and leaves gold at 240.
        assertTrue("金币不足", ((Boolean) get("noGoldOpen")).booleanValue());
        assertEquals(0, item("玄铁甲").data[2]);
        assertEquals(240, stats[11]);
        press(SOFT2);
        press(SOFT2);
        // Two SOFT2s leave the shop for scene 4 with state -1.
        assertEquals(4, GameCore.sceneId);
        assertEquals(-1, state());

        press(KEY7);
        assertSame(item("小还丹"), bag.current());
        press(FIRE);
        press(FIRE);
        assertEquals(7, item("小还丹").data[2]);
        assertEquals(220, stats[11]);
    }
}
