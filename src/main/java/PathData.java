/**
 * Paths for PathActor: per path, segments of direction, repeats and animation.
 */
public final class PathData {
    public static final short[][][] paths = {
            {{1, 4, 1}, {3, 2, 1}, {0, 4, 1}, {2, 2, 1}}, {{1, 3, 1}, {0, 3, 1}}, {{3, 3, 1}, {2, 3, 1}}
    };
    /** Per direction, node offsets from a tile centre; node 0 is the centre itself. */
    public static final short[][] offsets = {
            {0, 0, -16, 0}, {0, 0, 16, 0}, {0, 0, 0, -16}, {0, 0, 0, 16},
            {0, 0, -16, -16}, {0, 0, 16, -16}, {0, 0, -16, 16}, {0, 0, 16, 16}
    };

    private PathData() {
    }
}
