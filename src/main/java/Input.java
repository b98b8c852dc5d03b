import javax.microedition.lcdui.Canvas;

/**
 * Key state read by the menus as bit masks: 1 UP, 2 DOWN, 4 LEFT, 8 RIGHT, 16 key 1, 32 key 3,
 * 64 key 7, 128 key 5, 4096 left soft key, 8192 right soft key, 16384 FIRE, 32768 clear key.
 */
public final class Input {
    /**
     * The keys that went down this frame; held is the keys down now.
     */
    private static int pressed;
    private static int held;

    /**
     * The mask of a key code, 0 for a key the game does not use.
     */
    private static int maskOf(int keyCode) {
        switch(keyCode) {
            // These are raw key codes, not game actions: -1 to -4 the arrows, -5 FIRE, -6 and -7
            // the soft keys, -8 clear.
            case -1: {
                return 1;
            }
            case -2: {
                return 2;
            }
            case -3: {
                return 4;
            }
            case -4: {
                return 8;
            }
            case Canvas.KEY_NUM1: {
                return 16;
            }
            case Canvas.KEY_NUM3: {
                return 32;
            }
            case Canvas.KEY_NUM7: {
                return 64;
            }
            case Canvas.KEY_NUM5: {
                return 128;
            }
            case -5: {
                return 16384;
            }
            case -6: {
                return 4096;
            }
            case -7: {
                return 8192;
            }
            case -8: {
                return 32768;
            }
            default: {
                return 0;
            }
        }
    }

    public static synchronized void keyDown(int keyCode) {
        // A key pressed and released within one frame still counts as pressed, because keyUp
        // clears only held.
        Input.pressed |= Input.maskOf(keyCode);
        Input.held |= Input.maskOf(keyCode);
    }

    public static synchronized void keyUp(int keyCode) {
        Input.held &= ~Input.maskOf(keyCode);
    }

    /**
     * Ends a frame: a press counts for the frame that follows it only.
     */
    public static synchronized void endFrame() {
        // Held keys stay held.
        Input.pressed = 0;
    }

    /**
     * A key of the mask went down since the last frame ended.
     */
    public static boolean isPressed(int mask) {
        return (Input.pressed & mask) != 0;
    }

    /**
     * A key of the mask is being held down.
     */
    public static boolean isHeld(int mask) {
        return (Input.held & mask) != 0;
    }

    public static synchronized void clear() {
        Input.pressed = 0;
        Input.held = 0;
    }
}
