/*
 * Drives GameMenu's dialog and main menu through GameDriver's key presses and frames, reading
 * GameMenu's private fields by reflection. Each test starts a fresh game on the field and relies
 * on keys being dropped until an opening animation has run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class DialogTest extends GameDriver {
    @Before
    public void setUp() {
        newGame();
    }

    @Test
    public void dialogGrowsOpenThenTakesEachAnswer() {
        GameMenu.showDialog("保存成功！", "确定", "取消", 0);
        press(SOFT1);
        assertTrue("keys are dropped while the dialog grows", GameMenu.active);
        // Five frames let the box finish growing; after that the same SOFT1 closes it and leaves
        // 1, while SOFT2 leaves 2 and FIRE 3.
        frames(5);
        press(SOFT1);
        assertFalse(GameMenu.active);
        assertEquals(1, get("dialogResult"));

        GameMenu.showDialog("是否覆盖存档？", "覆盖", "取消", 0);
        answer(SOFT2);
        assertEquals(2, get("dialogResult"));

        GameMenu.showDialog("是否覆盖存档？", "覆盖", "取消", 0);
        answer(FIRE);
        assertEquals(3, get("dialogResult"));

        GameMenu.showDialog("是否覆盖存档？", "覆盖", "取消", 3);
        answer(FIRE);
        assertTrue("type 3 ignores FIRE", GameMenu.active);
        press(SOFT1);
        assertEquals(1, get("dialogResult"));
    }

    @Test
    public void longTextScrollsToItsEndAndNoFurther() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 40; i++) {
            text.append("很长的对话文字，一行又一行。");
        }
        GameMenu.showDialog(text.toString(), "确定", null, 0);
        frames(6);
        // One UP or DOWN moves the text by a line plus two pixels; the loop presses DOWN until the
        // offset stops changing, starting last at 1 so it runs at least once, with 200 presses as
        // a bound.
        int step = Metrics.lineHeight + 2;
        press(UP);
        assertEquals(0, get("scrollOffset"));
        int moves = 0;
        int last = 1;
        while (moves < 200 && last != ((Integer) get("scrollOffset")).intValue()) {
            last = ((Integer) get("scrollOffset")).intValue();
            press(DOWN);
            moves++;
        }
        int end = ((Integer) get("scrollOffset")).intValue();
        int height = ((Integer) get("contentHeight")).intValue();
        // The text area is the dialog height less 22, so at the end offset the last line fits and
        // one more step would overshoot.
        int shown = ((Integer) get("dialogH")).intValue() - 22;
        assertTrue("the last line is shown", -end + shown >= height);
        assertTrue("no step past it", -end - step + shown < height);
        press(DOWN);
        assertEquals(end, get("scrollOffset"));
        // The offset is zero or negative, so UP from the end adds the step back.
        press(UP);
        assertEquals(end + step, get("scrollOffset"));
    }

    @Test
    public void mainMenuWaitsForItsOpeningAndClosingAnimations() {
        press(FIRE);
        assertEquals(9, state());
        press(FIRE);
        assertEquals("no key is read while it opens", 9, state());
        frames(4);
        press(SOFT2);
        assertEquals("back waits for the closing animation", 9, state());
        // State 9 lasts through four closing frames and gives way to -1 and the field on the
        // fifth.
        frames(4);
        assertEquals(9, state());
        frame();
        assertEquals(-1, state());
        assertEquals(4, GameCore.sceneId);
    }
}
