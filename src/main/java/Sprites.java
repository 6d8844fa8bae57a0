/**
 * The sprite sheets: regions by a unit's attrs[6], iconSheets for item icons.
 */
public final class Sprites {
    /**
     * Indexed by a unit's attrs[6], which UnitData.stats column 0 sets. Entry 4 has no image and
     * an animLength of 1, so drawing it does nothing and its frame stays 0.
     */
    public static final Region[] regions = {
            new Region("hero", 16, 24, 132, 4),
            new Region("bolt", 16, 16, 1, 4),
            new Region("enemy", 16, 20, 12, 4),
            new Region("effect", 32, 32, 3, 6),
            new Region(null, 0, 0, 0, 1),
            new Region("pet", 12, 12, 2, 2),
            new Region("npc", 16, 24, 1, 2),
            new Region("savepoint", 16, 16, 1, 2),
            new Region("crate", 16, 16, 1, 1),
            new Region("bubble", 24, 24, 1, 2),
            new Region("pickup", 10, 10, 1, 1)
    };
    /**
     * A single sheet of 16-pixel icons, whose 40 animations are one cell each.
     */
    public static final Region[] iconSheets = {new Region("icons", 16, 16, 40, 1)};

    private Sprites() {
    }
}
