/**
 * An enemy: walks its script and path, then chases and hits the hero. Killed, it gives exp, and
 * comes back to its start after a while.
 */
public final class Enemy extends PathActor {
    private static final int RESPAWN_TICKS = 150;
    private int startX;
    private int startY;
    private int timer;
    private int hits;

    public void init() {
        stats = new int[24];
        super.init();
        startX = attrs[8];
        startY = attrs[9];
    }

    public boolean update() {
        if (hasFlag(FLAG_REMOVED)) {
            if (++timer >= RESPAWN_TICKS) {
                timer = 0;
                stats[5] = stats[6];
                clearFlag(FLAG_REMOVED | FLAG_DEAD);
                setPosition(startX, startY);
                prepare();
                setState((short) 0);
                popupTimer = new int[4];
            }
            return true;
        }
        if (hasFlag(FLAG_DEAD)) {
            if (++timer >= 8) {
                timer = 0;
                finish();
            }
            return true;
        }
        if (super.update()) {
            return true;
        }
        fight();
        return false;
    }

    /** Chases the hero when near, shooting at it, and hits it when close. */
    private void fight() {
        Player2 hero = GameCanvas.player;
        int dx = hero.getX() - attrs[8];
        int dy = hero.getY() - attrs[9];
        if (timer > 0) {
            timer--;
        }
        if (hero.hasFlag(FLAG_DEAD) || Math.abs(dx) > 80 || Math.abs(dy) > 80) {
            if (!inState((short) 0)) {
                setState((short) 0);
            }
        } else if (Math.abs(dx) < 18 && Math.abs(dy) < 18) {
            attrs[15] = directionOf(dx, dy);
            if (timer <= 0) {
                timer = 30;
                if (hero.takeHit(this, stats[18] - hero.getDefense()) && !Player2.boltActive && ++hits % 3 == 0) {
                    Player2.startBolt(16384, 0);
                    Flags.boltHint = true;
                }
            }
        } else {
            attrs[15] = directionOf(dx, dy);
            if (timer <= 0) {
                timer = 30;
                Effect.spawn(hero, 20, 0, 0, 0, attrs[8], attrs[9], 0, 0, Geometry.angle(dx, -dy), 4,
                        stats[18] - hero.getDefense(), this, true);
            }
            if (!inState((short) 3)) {
                setState((short) 3);
            }
            if (!moveBy(attrs[15], params[16])) {
                moveBy(directionOf(dx, 0), params[16]);
                moveBy(directionOf(0, dy), params[16]);
            }
        }
    }

    /** A living enemy; a removed one is always dead too. */
    public static boolean isLiving(Unit u) {
        return u instanceof Enemy && !u.hasFlag(FLAG_DEAD);
    }

    /** The hero's attack reached this enemy. */
    public void onPlayerHit() {
        hurt(GameCanvas.player.getDamage());
    }

    /** Takes damage less defence, at least 1; at 0 hp it dies and the hero gets its exp. */
    public void hurt(int damage) {
        if (hasFlag(FLAG_DEAD)) {
            return;
        }
        int n = Math.max(1, damage - stats[19]);
        stats[5] -= n;
        addPopup(-n, null, (byte) 1);
        if (stats[5] <= 0) {
            stats[5] = 0;
            timer = 0;
            die();
            GameCanvas.player.gainExpFrom(this);
        }
    }
}
