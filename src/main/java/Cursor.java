/*
 * Plays one animation of a shared region. Each draw shows the current frame, and every second draw
 * moves to the next one. When the frame index wraps to 0, finished is set, and it stays set until
 * reset.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One animation played from a Region of Sprites.regions.
 */
public final class Cursor {
    private final Region region;
    private final int anim;
    private short[] frames;
    private int frame;
    private int tick;
    private boolean finished;
    private int width;
    private int height;

    public Cursor(int region, int anim) {
        this.region = Sprites.regions[region];
        this.anim = anim;
    }

    /** Plays these frames instead of the animation's own. */
    public void setFrames(short[] frames) {
        // A frame list replaces the region's own sequence, and playback starts again from its
        // first entry.
        this.frames = frames;
        reset();
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Draws in the middle of the area set by setSize. */
    public void draw(Graphics g) {
        draw(g, width >> 1, height >> 1);
    }

    public void draw(Graphics g, int x, int y) {
        region.drawFrame(g, anim, frames == null ? frame : frames[frame], x, y, false);
        // Two draws per frame: with a four-entry list the cycle ends after 8 draws, when the frame
        // index wraps and finished turns true.
        if (++tick >= 2) {
            tick = 0;
            if (++frame >= (frames == null ? region.animLength : frames.length)) {
                frame = 0;
                finished = true;
            }
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public void reset() {
        frame = 0;
        tick = 0;
        finished = false;
    }

    public int getFrame() {
        return frame;
    }

    public Region currentAnimation() {
        return region;
    }
}
