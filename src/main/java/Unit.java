import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A thing on the map. attrs: 0 unit type, 1 id, 2 flags, 3 state, 6 sprite region, 7 animation,
 * 8 and 9 position, 10 half size, 15 facing, 16 to 24 the level's script values, 25 quest index.
 */
public class Unit {
    public static final int FLAG_ACTIVE = 1;
    public static final int FLAG_ATTACKABLE = 2;
    public static final int FLAG_DEAD = 4;
    public static final int FLAG_ENEMY = 8;
    public static final int FLAG_REMOVED = 16;
    /** Unit and MobileUnit flags use the bits below this one. */
    public static final int FLAG_BITS = 8;
    /** The one target marker, shared by all units. */
    public static Cursor marker;

    public short[] attrs = new short[32];
    public short[] params;
    public int[] stats;
    public short[] gridData;
    /** The frame of the animation. */
    public int frame;
    /** Not written with the level's units: the hero is saved on its own. */
    public boolean hidden;

    /** Takes the unit type's values from UnitData; a unit with stats gets hp, damage, defence and exp. */
    public void init() {
        short[] type = UnitData.stats[attrs[0]];
        params = new short[48];
        params[9] = attrs[0];
        params[16] = type[2];
        params[26] = attrs[25];
        attrs[2] = type[1];
        attrs[6] = type[0];
        attrs[10] = type[8];
        if (stats != null) {
            stats[6] = stats[5] = type[3];
            stats[18] = type[4];
            stats[19] = type[5];
            stats[10] = type[6];
        }
    }

    public final boolean hasFlag(int flag) {
        return (attrs[2] & flag) == flag;
    }

    public final void setFlag(int flag) {
        attrs[2] |= flag;
    }

    public final void clearFlag(int flag) {
        attrs[2] &= ~flag;
    }

    public final boolean isActive() {
        return hasFlag(FLAG_ACTIVE);
    }

    public final int getX() {
        return attrs[8];
    }

    public final int getY() {
        return attrs[9];
    }

    public void setPosition(int x, int y) {
        attrs[8] = (short) x;
        attrs[9] = (short) y;
    }

    /** The unit's box, x1, y1, x2, y2, around its position. */
    public short[] getBounds() {
        return new short[]{(short) (attrs[8] - attrs[10]), (short) (attrs[9] - attrs[10]),
                (short) (attrs[8] + attrs[10]), (short) (attrs[9] + attrs[10])};
    }

    /** How the unit's hits push: 2 strikes hard, others swing. */
    public int getHitType() {
        return UnitData.stats[attrs[0]][7];
    }

    /** One frame of the unit's own logic; true when it did everything for this frame. */
    public boolean update() {
        return false;
    }

    /** Draws the unit's frame at screen position x, y and returns its sheet. */
    public Region draw(Graphics g, int x, int y) {
        Region region = attrs[6] >= 0 ? Sprites.regions[attrs[6]] : null;
        if (region != null) {
            region.drawFrame(g, attrs[7], frame, x, y, false);
        }
        return region;
    }

    /** Draws the unit where the camera shows it. */
    public void paint(Graphics g) {
        draw(g, attrs[8] - GameCanvas.camera.getOffsetX(), attrs[9] - GameCanvas.camera.getOffsetY());
    }

    public void die() {
        setFlag(FLAG_DEAD);
        release();
    }

    /** Takes the unit off the map. */
    public void finish() {
        setFlag(FLAG_REMOVED);
        release();
    }

    /** Puts the unit's id on the map's layer 2. */
    public void prepare() {
        GameCanvas.map.setLayer((byte) 2, attrs[8], attrs[9], (byte) attrs[1]);
    }

    /** Clears the unit's cell of the map's layer 2. */
    public void release() {
        GameCanvas.map.setLayer((byte) 2, attrs[8], attrs[9], (byte) -1);
    }

    public void write(DataOutputStream out) {
        try {
            Geometry.write(attrs, out);
            Geometry.write(stats, out);
        } catch (Exception e) {
        }
    }

    public void read(DataInputStream in) {
        try {
            attrs = Geometry.readShorts(in);
            stats = Geometry.readInts(in);
        } catch (Exception e) {
        }
    }
}
