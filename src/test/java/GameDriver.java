import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays the game as the host does: keys through GameCore's own key handling, frames through its
 * loop step and paint.
 */
public class GameDriver {
    /**
     * The key codes passed to keyPressed in these tests.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7, CLEAR = -8;
    /**
     * The character codes of the digits 1, 3 and 7.
     */
    static final int KEY1 = 49, KEY3 = 51, KEY7 = 55;

    static GameCore core;
    static Graphics graphics;

    /**
     * A new game of hero 1, on the field, with no menu or dialog left from another test.
     */
    static void newGame() {
        TestHost.start();
        // One GameCore and one 320x240 canvas serve every test. Static state outlives each test,
        // which is why the resets below are needed.
        if (core == null) {
            core = new GameCore();
            graphics = Image.createImage(320, 240).getGraphics();
        }
        if (GameMenu.active) {
            // A notice left open: answered, so that its screen clears its flags.
            answer(SOFT1);
        }
        // The bag tabs keep their cursor between visits.
        ((byte[]) get("modeBuf"))[0] = 0;
        set("lastMode", Byte.valueOf((byte) 0));
        // Clears up to 15 saved menu states left over from earlier tests.
        for (int i = 0; i < 15; i++) {
            GameMenu.popState();
        }
        // Drops any keys still recorded as held.
        Input.clear();
        GameCore.changeScene((byte) 2);
        // One frame on the title scene, then two FIREs start a game with the first hero.
        frame();
        press(FIRE);
        press(FIRE);
    }

    static void frame() {
        core.step();
        core.paint(graphics);
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    static void press(int key) {
        // Press and release come before the frame, so the key is read during that frame.
        core.keyPressed(key);
        core.keyReleased(key);
        frame();
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /**
     * From the field: opens the main menu, waits out its animation and picks entry choice from
     * wherever its cursor was left.
     */
    static void menu(int choice) {
        press(FIRE);
        frames(5);
        // The cursor wraps over 5 entries. For example, going from entry 3 to entry 1 takes (1 - 3
        // + 5) % 5 = 3 presses of DOWN.
        press(DOWN, (choice - ((byte[]) get("menuBuf"))[0] + 5) % 5);
        press(FIRE);
    }

    /**
     * Lets a dialog grow open, answers it with the key and lets the screen read the answer.
     */
    static void answer(int key) {
        // Six frames let the dialog grow open. The frame after the key lets the screen take the
        // answer.
        frames(6);
        press(key);
        frame();
    }

    private static Field field(String name) {
        try {
            Field field = GameMenu.class.getDeclaredField(name);
            // The GameMenu fields read here are private statics.
            field.setAccessible(true);
            return field;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(String name) {
        try {
            return field(name).get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(String name, Object value) {
        try {
            field(name).set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int state() {
        return ((Integer) get("state")).intValue();
    }

    static String dialogText() {
        // null whenever no dialog is open.
        return GameMenu.active ? (String) get("title") : null;
    }

    static Item item(String name) {
        for (int i = 0; i < Item.all.length; i++) {
            if (Item.all[i].name().equals(name)) {
                return Item.all[i];
            }
        }
        // An unknown name throws, so a misspelt item name fails the test.
        throw new IllegalArgumentException(name);
    }
}
