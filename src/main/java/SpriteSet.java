import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite sheet: one row of frames for each action, each frame four drawings long.
 */
public final class SpriteSet {
    private static final int FRAMES = 4;
    private static final int ACTIONS = 3;
    private Image image;
    private int frameW;
    private int frameH;
    private int tick;

    public SpriteSet(String name) {
        this.image = Widgets.loadImage(name);
        if(this.image != null) {
            // Integer division drops any pixels left over. With no image, both sizes stay 0 and
            // draw does nothing.
            this.frameW = this.image.getWidth() / FRAMES;
            this.frameH = this.image.getHeight() / ACTIONS;
        }
    }

    /**
     * out[0] is the frame of the action to draw now; each call advances the animation.
     */
    public void frameInfo(short action, short[] out) {
        // The frame changes every 4 calls: ticks 0-3 give frame 0, 4-7 give frame 1, and tick 16
        // is back to frame 0. The action is not used, and every caller of this set shares the one
        // tick.
        out[0] = (short)(this.tick++ / 4 % FRAMES);
    }

    /**
     * Draws the frame anchored bottom-centre at x, y; spriteData[0] 1 turns it round, as flip does.
     */
    public void draw(Graphics graphics, int action, int frame, int x, int y, boolean flip, short[] spriteData) {
        if(this.image == null) {
            return;
        }

        // Flip and facing cancel out: if both are set, the sprite is drawn unturned.
        int transform = (flip != (spriteData[0] == 1)) ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        GameCore.blit(graphics, this.image, frame * this.frameW, action * this.frameH, this.frameW, this.frameH, x, y, Graphics.BOTTOM | Graphics.HCENTER, transform);
    }
}
