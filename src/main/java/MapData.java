/**
 * Item, class and growth tables, and the one level: its tiles and unit placements.
 */
public final class MapData {
    /** Per equipment id: columns 3 equip slot and 4 grid value (999 for none). */
    public static final short[][] itemTable = {
            {0, 0, 0, 0, 999}, {0, 0, 0, 1, 0}, {0, 0, 0, 2, 999}, {0, 0, 0, 3, 999},
            {0, 0, 0, 4, 999}, {0, 0, 0, 0, 999}, {0, 0, 0, 1, 0}, {0, 0, 0, 4, 999}
    };
    /** The gear each class starts wearing, one per slot. */
    public static final short[][] startItems = {{0, 1, 2, 3, 4}};
    /** Per class: column 2 is the top level. */
    public static final short[][] classTable = {{0, 0, 18}};
    /**
     * Per class, per Player2.levelStatIndices entry, coefficients times 100 of a·L² + b·L² + c·L + d:
     * damage, defence, accuracy, max hp, max mp and the exp a level needs.
     */
    public static final short[][][] growthTable = {{
            {0, 0, 0, 0}, {0, 0, 200, 300}, {0, 0, 100, 100}, {0, 0, 100, 0}, {0, 0, 0, 0}, {0, 0, 2000, 8000},
            {0, 0, 0, 0}, {0, 0, 1000, 4000}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {1000, 0, 0, 1000}
    }};

    /** '.' floor, '#' wall, 'v' the exit slide. */
    public static final String[] tiles = {
            "########################",
            "#......................#",
            "#......................#",
            "#..######....######....#",
            "#..#....#....#....#....#",
            "#..#....#....#....#....#",
            "#..##.###....#....#....#",
            "#............###.##....#",
            "#......................#",
            "#...............vvv....#",
            "#...............vvv....#",
            "#......................#",
            "#......................#",
            "#......................#",
            "#......................#",
            "#......................#",
            "#......................#",
            "#......................#",
            "#......................#",
            "########################"
    };
    /**
     * Units in update order: type, id, tile x, tile y, facing, quest index, then attrs 16 to 24
     * (script trigger, stop, wait, unit, -, animation, marker region and animation, path; for an
     * NPC, attrs[16] above 0 makes it a merchant of that trade mode).
     */
    public static final short[][] units = {
            {4, 3, 3, 13, 0, 0},
            {3, 2, 5, 9, 3, 0},
            {0, 0, 6, 11, 3, 0},
            {1, 1, 4, 11, 3, 0, 0, 0, 0, -1, 0, -1, -1, -1, -1},
            {5, 4, 9, 12, 0, 0},
            {2, 5, 13, 14, 1, 1, 4, 1, 20, -1, 0, -1, -1, -1, 0},
            {2, 6, 19, 17, 0, 2, 0, 0, 0, -1, 0, -1, -1, -1, -1},
            {3, 8, 1, 9, 3, 0, 5},
            {2, 9, 10, 5, 3, 0, 1, 0, 20, 0, 0, 1, -1, -1, 2},
            {2, 10, 6, 17, 3, 0, 2, 0, 0, -1, 0, -1, 3, 0, 1},
            {2, 11, 14, 4, 3, 0, 3, 0, 0, 1, 0, -1, -1, -1, 1},
            {2, 12, 20, 2, 3, 0, 5, 1, 40, -1, 0, 1, -1, -1, -1},
            {2, 13, 2, 17, 3, 0, 6, 0, 0, -1, 0, -1, -1, -1, -1}
    };
    /** The town, a box x1, y1, x2, y2 in pixels: there the hero's attack shoots and skills are off. */
    public static final short[] town = {16, 128, 96, 240};
    /** The bubble that the first skill copies. */
    public static final short[] bubble = {6, 7, 0, 0, 0, 0};

    private MapData() {
    }
}
