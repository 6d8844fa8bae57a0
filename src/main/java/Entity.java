/**
 * A unit that fights: hp in stats[5] of stats[6] (+ stats[22] from gear), mp in stats[7] of
 * stats[8] (+ stats[23]), damage stats[18] + stats[20], defence stats[19] + stats[21], the exp it
 * gives in stats[10]. Its update calls the hook of its state: 0 and 3 onIdle, 5 updateLogic,
 * 6 onAnimDone, 8 onDeath.
 */
public class Entity extends MobileUnit {
    /** Frames a landed hit holds the entity still. */
    public static final int HIT_STOP = 2;
    public int attackDelay;
    public boolean auraOn;
    /** The crate that can stand in the way. */
    public Interactable blocker;
    public short castTime;
    /** 0 unused, 1 the frames spent swinging. */
    public short[] cooldowns = new short[2];
    /** The facing of the last attacker, the way a hit pushes. */
    public short facing;
    public int phase;
    public int subIndex;
    public Entity hitTarget;
    private boolean struck;

    public void init() {
        if (stats == null) {
            stats = new int[24];
        }
        super.init();
    }

    public void setState(short state) {
        struck = false;
        super.setState(state);
    }

    public boolean update() {
        if (hasFlag(FLAG_REMOVED)) {
            return true;
        }
        if (attackDelay > 0) {
            attackDelay--;
            return true;
        }
        super.update();
        switch (attrs[3]) {
            case 0:
            case 3:
                onIdle();
                break;
            case 5:
                updateLogic();
                break;
            case 6:
                onAnimDone();
                break;
            case 8:
                onDeath();
                break;
            default:
                break;
        }
        cleanup();
        return false;
    }

    public void onIdle() {
    }

    public void updateLogic() {
    }

    public void onAnimDone() {
        if (isAnimFinished()) {
            setState((short) 0);
        }
    }

    public void onDeath() {
        if (isAnimFinished()) {
            getCurrentObject().finish();
        }
    }

    public void cleanup() {
    }

    /** The unit the entity's current action belongs to: itself. */
    public Unit getCurrentObject() {
        return this;
    }

    public int getMaxHp() {
        return stats[6] + stats[22];
    }

    public int getMaxMp() {
        return stats[8] + stats[23];
    }

    public int getDamage() {
        return stats[18] + stats[20];
    }

    public int getDefense() {
        return stats[19] + stats[21];
    }

    /** Changes hp within 0 and the maximum; at 0 the entity is dead. */
    public void adjustHp(int n) {
        stats[5] = Math.max(0, Math.min(getMaxHp(), stats[5] + n));
        if (stats[5] <= 0) {
            setFlag(FLAG_DEAD);
        }
    }

    public void adjustMp(int n) {
        stats[7] = Math.max(0, Math.min(getMaxMp(), stats[7] + n));
    }

    /** Takes damage less defence, at least 1. */
    public void takeDamage(int damage, int defense, Entity source) {
        int n = Math.max(1, damage - defense);
        adjustHp(-n);
        addPopup(-n, null, (byte) 1);
    }

    /** Turns to the attacker; hit type 2 strikes harder. */
    public void applyHit(Unit source, byte hitType) {
        facing = source.attrs[15];
        subIndex = hitType == 2 ? 1 : 0;
    }

    /** Is hit by attacker; true when the hit counts. */
    public boolean attackTarget(Entity attacker) {
        takeDamage(attacker.getDamage(), getDefense(), attacker);
        return true;
    }

    /** Alive and inside the effect's box. */
    public boolean isHitBy(Effect effect) {
        short[] box = effect.getBox();
        Geometry.offset(box, effect.data[3], effect.data[4]);
        return !hasFlag(FLAG_DEAD) && Geometry.intersects(box, getBounds());
    }

    /** The box in front of the entity that its attack reaches. */
    public short[] getAttackBox() {
        int d = attrs[15] & 7;
        int x = attrs[8] + DX[d] * 12;
        int y = attrs[9] + DY[d] * 12;
        return new short[]{(short) (x - 12), (short) (y - 12), (short) (x + 12), (short) (y + 12)};
    }

    /** The side of target seen from here: 0 left, 1 right, 2 up, 3 down. */
    public byte sideOf(Interactable target, int unused) {
        if (target == null) {
            return -1;
        }
        int dx = target.getX() - attrs[8];
        int dy = target.getY() - attrs[9];
        if (Math.abs(dx) >= Math.abs(dy)) {
            return (byte) (dx < 0 ? 0 : 1);
        }
        return (byte) (dy < 0 ? 2 : 3);
    }

    /** True while a landed hit holds the entity. */
    public boolean isHitStopped() {
        return attackDelay > 0;
    }

    /** The frames a landed hit holds the entity. */
    public int hitStopFrames() {
        return HIT_STOP;
    }

    /** The attack's striking frame is showing and has not struck yet. */
    public boolean isStrikeFrame() {
        return frame == 1 && !struck;
    }

    public void markStruck() {
        struck = true;
    }

    /** A hard push away from the attacker. */
    public void strike() {
        moveBy(facing, 2);
    }

    /** A light push away from the attacker. */
    public void swing() {
        moveBy(facing, 1);
    }

    public boolean isVisible() {
        return Geometry.contains(attrs[8], attrs[9], GameCanvas.camera.viewRect);
    }
}
