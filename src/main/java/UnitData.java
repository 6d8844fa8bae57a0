/**
 * Unit types: 0 hero, 1 pet, 2 enemy, 3 NPC, 4 save point, 5 crate, 6 bubble, 7 pick-up.
 */
public final class UnitData {
    public static final String[][] names = {
            {"主角"}, {"飞行器"}, {"机械虫"}, {"老技师"}, {"记录点"}, {"箱子"}, {"泡泡"}, {"物品"}
    };
    /** Per type: region, flags, speed, hp, damage, defence, exp given, hit type, half size. */
    public static final short[][] stats = {
            {0, 1, 2, 0, 0, 0, 0, 0, 8},
            {5, 1, 2, 20, 6, 0, 0, 0, 6},
            {2, 11, 1, 30, 8, 1, 12, 2, 8},
            {6, 1, 0, 0, 0, 0, 0, 0, 8},
            {7, 1, 0, 0, 0, 0, 0, 0, 12},
            {8, 1, 0, 0, 0, 0, 0, 0, 14},
            {9, 1, 0, 1, 0, 0, 0, 0, 12},
            {10, 1, 0, 0, 0, 0, 0, 0, 10}
    };

    private UnitData() {
    }
}
