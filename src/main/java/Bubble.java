/**
 * The first skill's bubble. It floats where it was made and bursts when an enemy touches it, when
 * the hero hits it later than its cast, or when it is old, hurting the enemies in its reach.
 */
public final class Bubble extends Entity {
    private int life = 100;

    public void enlarge() {
        attrs[10] <<= 1;
    }

    public boolean update() {
        if (hasFlag(FLAG_REMOVED)) {
            return true;
        }
        if (--life <= 0 || hurtEnemies(getBounds(), 0) > 0) {
            burst();
        }
        return super.update();
    }

    public boolean attackTarget(Entity attacker) {
        if (attacker.phase == 5) {
            return false;
        }
        burst();
        return true;
    }

    private void burst() {
        short[] reach = getBounds();
        reach[0] -= 16;
        reach[1] -= 16;
        reach[2] += 16;
        reach[3] += 16;
        hurtEnemies(reach, GameCanvas.player.getDamage());
        finish();
    }

    /** Hurts the living enemies inside box by damage and counts them. */
    private static int hurtEnemies(short[] box, int damage) {
        int n = 0;
        for (int i = 0; i < GameCanvas.unitCount; i++) {
            Unit u = GameCanvas.units[i];
            if (Enemy.isLiving(u) && Geometry.intersects(box, u.getBounds())) {
                if (damage > 0) {
                    ((Enemy) u).hurt(damage);
                }
                n++;
            }
        }
        return n;
    }
}
