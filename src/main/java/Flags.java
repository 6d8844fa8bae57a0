/**
 * Game variables and switches that scripts, saving and the hero read.
 */
public final class Flags {
    /** Script variables; values[60] other than 0 forbids saving. */
    public static int[] values = new int[64];
    /** Switch 15 unlocks the full combo, switch 80 makes skills free. */
    public static byte[] switches = new byte[96];
    /** Frames of the bolt sign, per bolt index. */
    public static final short[][] boltFrames = {{0, 1, 2, 3}};
    /** Where the bolt sign is drawn from the hero, per bolt index. */
    public static final short[][] boltOffsets = {{0, -28}};
    /** True while a bolt waits for its key. */
    public static boolean boltHint;

    private Flags() {
    }

    public static void setEvent(int event) {
        values[event] = 1;
    }

    public static void reset() {
        values = new int[64];
        switches = new byte[96];
        boltHint = false;
    }
}
