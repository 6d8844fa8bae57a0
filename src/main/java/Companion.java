/**
 * The pet. It follows the hero; in battle it shoots at enemies in its fight form or repairs the
 * hero in its heal form, each act costing one energy (stats[5]), which pet food refills.
 */
public final class Companion extends PathActor implements LevelListener {
    /** True while the pet flies into or out of battle. */
    public static boolean active;
    private int flyTimer;
    private int actTimer;

    public void init() {
        stats = new int[24];
        super.init();
        setFlag(ADVENTURE_SPR_FOLLOW);
        applyForm((short) 0);
    }

    public boolean update() {
        if (super.update()) {
            return true;
        }
        Player2 hero = GameCanvas.player;
        int dx = hero.getX() - 18 - attrs[8];
        int dy = hero.getY() - 14 - attrs[9];
        release();
        setPosition(attrs[8] + Math.max(-2, Math.min(2, dx)), attrs[9] + Math.max(-2, Math.min(2, dy)));
        prepare();
        if (flyTimer > 0 && --flyTimer == 0) {
            active = false;
        }
        if (Player2.petInBattle && stats[5] > 0 && ++actTimer >= 40) {
            actTimer = 0;
            if (Player2.petFightForm) {
                Enemy target = nearestEnemy();
                if (target != null) {
                    target.hurt(stats[18]);
                    stats[5]--;
                }
            } else if (hero.stats[5] < hero.getMaxHp()) {
                hero.adjustHp(5);
                hero.addPopup(5, null, (byte) 4);
                stats[5]--;
            }
        }
        return false;
    }

    private Enemy nearestEnemy() {
        Enemy best = null;
        int bestDistance = 64;
        for (int i = 0; i < GameCanvas.unitCount; i++) {
            Unit u = GameCanvas.units[i];
            if (Enemy.isLiving(u)) {
                int distance = Math.max(Math.abs(u.getX() - attrs[8]), Math.abs(u.getY() - attrs[9]));
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = (Enemy) u;
                }
            }
        }
        return best;
    }

    public void onLevelUp(int level) {
        stats[18]++;
    }

    /** Shows the form that Player2.petFightForm holds: fight when true, heal when false. */
    public void applyForm(short form) {
        setAnimation((short) (form + (Player2.petFightForm ? 0 : 1)));
    }

    /** Sends the pet into battle or out of it. */
    public void toggleBattle() {
        Player2.petInBattle = !Player2.petInBattle;
        active = true;
        flyTimer = 10;
    }
}
