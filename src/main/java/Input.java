import javax.microedition.lcdui.Canvas;

/**
 * Key state as bit masks: UP/2 = 1, DOWN/8 = 2, LEFT/4 = 4, RIGHT/6 = 8, 5 = 16, 1 = 32, 3 = 64,
 * 0 = 128, 7 = 256, 9 = 512, * = 1024, # = 2048, left soft = 4096, right soft = 8192,
 * SELECT = 16384, CLEAR = 32768.
 */
public final class Input {
    /** The presses this frame reads: those made before it started. */
    public static int pressed;
    /** Presses made while a frame runs, handed on to the next frame. */
    private static int next;
    /** Keys still down. */
    public static int held;

    private Input() {
    }

    /** Maps a canvas key code to its mask; gameAction is the canvas's action for the code. */
    public static int toMask(int keyCode, int gameAction) {
        switch (keyCode) {
            case '0': return 128;
            case '1': return 32;
            case '2': return 1;
            case '3': return 64;
            case '4': return 4;
            case '5': return 16;
            case '6': return 8;
            case '7': return 256;
            case '8': return 2;
            case '9': return 512;
            case '*': return 1024;
            case '#': return 2048;
            case -6: return 4096;
            case -7: return 8192;
            case -8: return 32768;
            default:
                break;
        }
        switch (gameAction) {
            case Canvas.UP: return 1;
            case Canvas.DOWN: return 2;
            case Canvas.LEFT: return 4;
            case Canvas.RIGHT: return 8;
            case Canvas.FIRE: return 16384;
            default: return 0;
        }
    }

    public static synchronized void press(int mask) {
        next |= mask;
        held |= mask;
    }

    /** Starts a frame with the presses made since the previous frame started. */
    public static synchronized void nextFrame() {
        pressed = next;
        next = 0;
    }

    public static void release(int mask) {
        held &= ~mask;
    }

    /** A press of any key of the mask before this frame. */
    public static boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    /** Any key of the mask still down. */
    public static boolean isHeld(int mask) {
        return (held & mask) != 0;
    }

    /** Every key of the mask down (or pressed this frame) at once. */
    public static boolean isDown(int mask) {
        return ((held | pressed) & mask) == mask;
    }

    /** Drops the presses at once, so that a page changed in this frame does not read them. */
    public static void clearKeys() {
        pressed = 0;
    }
}
