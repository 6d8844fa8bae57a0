import javax.microedition.lcdui.Graphics;

/**
 * A projectile from a pool of 40. data: 0 region, 1 side (1 the hero's, 0 an enemy's), 2 flags
 * (0x200 an attack can destroy it), 3 and 4 position, 5 and 6 speed, 7 damage, 8 animation,
 * 9 pool slot or -1 when free, 10 ticks left.
 */
public final class Effect {
    public static final Effect[] pool = new Effect[40];
    public final short[] data = new short[11];
    private Unit owner;

    static {
        for (int i = 0; i < pool.length; i++) {
            pool[i] = new Effect();
            pool[i].data[9] = -1;
        }
    }

    /** Starts a projectile at x, y flying at angle (y up) with speed; hostile ones hurt the hero. */
    public static Effect spawn(Unit target, int life, int region, int anim, int hitAnim, int x, int y,
                               int dx, int dy, int angle, int speed, int damage, Unit owner, boolean hostile) {
        for (int i = 0; i < pool.length; i++) {
            Effect e = pool[i];
            if (e.data[9] < 0) {
                short[] d = e.data;
                d[0] = (short) region;
                d[1] = (short) (hostile ? 0 : 1);
                d[2] = (short) (hostile ? 0x200 : 0);
                d[3] = (short) (x + dx);
                d[4] = (short) (y + dy);
                d[5] = (short) Geometry.projectX(speed, angle);
                d[6] = (short) -Geometry.projectY(speed, angle);
                d[7] = (short) damage;
                d[8] = (short) anim;
                d[9] = (short) i;
                d[10] = (short) life;
                e.owner = owner;
                return e;
            }
        }
        return null;
    }

    /** The projectile's box around its position. */
    public short[] getBox() {
        return new short[]{-2, -4, 2, 4};
    }

    public void destroy() {
        data[9] = -1;
    }

    /** Moves every projectile and lets it hit. */
    public static void updateAll() {
        for (int i = 0; i < pool.length; i++) {
            Effect e = pool[i];
            short[] d = e.data;
            if (d[9] < 0) {
                continue;
            }
            d[3] += d[5];
            d[4] += d[6];
            if (--d[10] <= 0 || GameCanvas.map.getTileType(d[3], d[4]) == 1) {
                e.destroy();
            } else if (d[1] == 0 && GameCanvas.player.isHitBy(e)) {
                GameCanvas.player.takeHit(e.owner, d[7]);
                e.destroy();
            } else if (d[1] == 1) {
                for (int j = 0; j < GameCanvas.unitCount; j++) {
                    Unit u = GameCanvas.units[j];
                    if (Enemy.isLiving(u) && Geometry.contains(d[3], d[4], u.getBounds())) {
                        ((Enemy) u).hurt(d[7]);
                        e.destroy();
                        break;
                    }
                }
            }
        }
    }

    public static void drawAll(Graphics g, int offsetX, int offsetY) {
        g.setColor(0xffff60);
        for (int i = 0; i < pool.length; i++) {
            short[] d = pool[i].data;
            if (d[9] >= 0) {
                g.fillRect(d[3] - offsetX - 2, d[4] - offsetY - 4, 4, 8);
            }
        }
    }
}
