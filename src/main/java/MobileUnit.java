import javax.microedition.lcdui.Graphics;

/**
 * A unit that moves and animates. attrs[3] is its state, attrs[7] its animation and attrs[15] its
 * facing: 0 left, 1 right, 2 up, 3 down, 4 up-left, 5 up-right, 6 down-left, 7 down-right.
 */
public class MobileUnit extends Unit {
    public static final int ADVENTURE_AI_NORMAL = 32;
    public static final int ADVENTURE_SPR_FOLLOW = 64;
    public static final int ADVENTURE_SPR_SELECTED = 128;
    public static final byte[] DX = {-1, 1, 0, 0, -1, 1, -1, 1};
    public static final byte[] DY = {0, 0, -1, 1, -1, -1, 1, 1};

    /** Animation per state row and facing. */
    public short[][] frames;
    /** The point one step ahead, set by setDirection. */
    public int tileX;
    public int tileY;
    public short prevDirection;
    private int animSpeed = 50;
    private int animTimer;
    private boolean animDone;
    private final String[] popupText = new String[4];
    private final int[] popupColor = new int[4];
    protected int[] popupTimer = new int[4];

    /** The direction of a step of dx, dy; 15 for none. */
    public static short directionOf(int dx, int dy) {
        for (short d = 0; d < 8; d++) {
            if (DX[d] == sign(dx) && DY[d] == sign(dy)) {
                return d;
            }
        }
        return 15;
    }

    private static int sign(int v) {
        return v > 0 ? 1 : v < 0 ? -1 : 0;
    }

    public void setState(short state) {
        attrs[3] = state;
        restartAnimation();
    }

    public final boolean inState(short state) {
        return attrs[3] == state;
    }

    public final void setAnimation(short anim) {
        if (attrs[7] != anim) {
            attrs[7] = anim;
            restartAnimation();
        }
    }

    private void restartAnimation() {
        frame = 0;
        animTimer = 0;
        animDone = false;
    }

    public final Region getAnimation() {
        return attrs[6] >= 0 ? Sprites.regions[attrs[6]] : null;
    }

    /** Percent of a frame that one tick plays: 50 shows each frame for two ticks. */
    public final void setAnimSpeed(short speed) {
        animSpeed = speed;
    }

    private int animLength() {
        Region region = getAnimation();
        return region == null ? 1 : region.animLength;
    }

    /** The animation has played to its end at least once. */
    public final boolean isAnimFinished() {
        return animDone;
    }

    public final boolean isLastFrame() {
        return frame == animLength() - 1;
    }

    /** Faces d and aims tileX, tileY one step that way. */
    public void setDirection(int d) {
        if (d < 0 || d > 7) {
            tileX = attrs[8];
            tileY = attrs[9];
            return;
        }
        prevDirection = attrs[15];
        attrs[15] = (short) d;
        tileX = attrs[8] + DX[d] * params[16];
        tileY = attrs[9] + DY[d] * params[16];
    }

    public final void setFacing(short facing) {
        attrs[15] = facing;
    }

    /** The direction to x, y; 15 when both are within near. */
    public final int directionTo(int x, int y, int near) {
        int dx = x - attrs[8];
        int dy = y - attrs[9];
        return directionOf(Math.abs(dx) > near ? dx : 0, Math.abs(dy) > near ? dy : 0);
    }

    /** Moves px towards d when the new place is floor. */
    public final boolean moveBy(int d, int px) {
        if (d < 0 || d > 7) {
            return false;
        }
        int x = attrs[8] + DX[d] * px;
        int y = attrs[9] + DY[d] * px;
        if (GameCanvas.map.getTileType(x, y) != 0) {
            return false;
        }
        release();
        setPosition(x, y);
        prepare();
        return true;
    }

    public void addPopup(int value, String text) {
        addPopup(value, text, (byte) (value < 0 ? 1 : 0));
    }

    /** Shows text, or the value when text is null, rising over the unit; type 1 is damage, 4 healing. */
    public void addPopup(int value, String text, byte type) {
        int slot = 0;
        for (int i = 1; i < 4; i++) {
            if (popupTimer[i] < popupTimer[slot]) {
                slot = i;
            }
        }
        popupText[slot] = text == null ? String.valueOf(value) : text;
        popupColor[slot] = type == 1 ? 0xff4040 : type == 4 ? 0x40ff40 : 0xffffff;
        popupTimer[slot] = 20;
    }

    /** The default sprite: the frames row of the state at the facing. */
    public void updateSprite() {
        if (frames != null && attrs[3] >= 0 && attrs[3] < frames.length && frames[attrs[3]].length > attrs[15]) {
            setAnimation(frames[attrs[3]][attrs[15]]);
        }
    }

    /** Steps the animation and the popups. */
    public boolean update() {
        animTimer += animSpeed;
        while (animTimer >= 100) {
            animTimer -= 100;
            if (++frame >= animLength()) {
                frame = 0;
                animDone = true;
            }
        }
        for (int i = 0; i < 4; i++) {
            if (popupTimer[i] > 0) {
                popupTimer[i]--;
            }
        }
        updateSprite();
        return false;
    }

    public Region draw(Graphics g, int x, int y) {
        Region region = super.draw(g, x, y);
        for (int i = 0; i < 4; i++) {
            if (popupTimer[i] > 0) {
                Geometry.drawOutlinedText(g, popupText[i], x, y - 30 + popupTimer[i], Graphics.BOTTOM | Graphics.HCENTER, popupColor[i], 0);
            }
        }
        return region;
    }
}
