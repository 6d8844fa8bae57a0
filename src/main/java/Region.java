import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite sheet: a grid of equal frames. Animation a plays animLength cells from cell a on.
 */
public final class Region {
    public final Image image;
    public final int frameWidth;
    public final int frameHeight;
    public final int animCount;
    public final int animLength;
    private final short[] parts = new short[4];

    public Region(String name, int frameWidth, int frameHeight, int animCount, int animLength) {
        this.image = name == null ? null : Geometry.loadImage(name);
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.animCount = animCount;
        this.animLength = animLength;
    }

    /** Draws frame of anim centred on x, y; flip mirrors it. */
    public void drawFrame(Graphics g, int anim, int frame, int x, int y, boolean flip) {
        if (image == null || anim < 0 || anim >= animCount) {
            return;
        }
        int cols = image.getWidth() / frameWidth;
        int cell = (anim + frame) % (cols * (image.getHeight() / frameHeight));
        g.drawRegion(image, cell % cols * frameWidth, cell / cols * frameHeight, frameWidth, frameHeight,
                flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.VCENTER | Graphics.HCENTER);
    }

    /** Draws the frame in state[0] and steps it; state[1] counts the ticks of a frame. */
    public void drawFrame(Graphics g, int anim, short[] state, int x, int y, boolean flip) {
        drawFrame(g, anim, state[0], x, y, flip);
        if (++state[1] >= 2) {
            state[1] = 0;
            state[0] = (short) ((state[0] + 1) % animLength);
        }
    }

    /** Writes the frame size of anim into out; an anim the sheet lacks gives 0, 0. */
    public void getFrameInfo(short anim, short[] out) {
        boolean has = anim >= 0 && anim < animCount;
        out[0] = (short) (has ? frameWidth : 0);
        out[1] = (short) (has ? frameHeight : 0);
    }

    public boolean isComplete(int anim, int frame) {
        return frame >= animLength - 1;
    }

    /** A copy of the sheet's part table, for a unit that changes its parts. */
    public short[] copyParts() {
        short[] copy = new short[parts.length];
        System.arraycopy(parts, 0, copy, 0, parts.length);
        return copy;
    }
}
