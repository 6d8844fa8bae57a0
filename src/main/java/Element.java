/**
 * Directions of the four axes: 0 left, 1 right, 2 up, 3 down.
 */
public final class Element {
    private Element() {
    }

    /** The opposite direction on the same axis. */
    public static byte opposite(byte dir) {
        return (byte) (dir ^ 1);
    }
}
