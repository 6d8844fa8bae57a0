/**
 * A crate. Walked into, it is taken hold of; held, it moves with the hero along its axis.
 */
public final class Interactable extends Unit {
    public boolean active = true;

    /** False when x, y is inside the crate, and the hero then takes hold of it. */
    public boolean canEnter(Player2 hero, int x, int y) {
        if (!Geometry.contains(x, y, getBounds())) {
            return true;
        }
        hero.setInteractTarget(this);
        return false;
    }

    /** Pushes or pulls the crate one step towards dir, with the hero. */
    public void interact(Player2 hero, byte dir) {
        int dx = MobileUnit.DX[dir] * 2;
        int dy = MobileUnit.DY[dir] * 2;
        short[] box = getBounds();
        Geometry.offset(box, dx, dy);
        TileGrid map = GameCanvas.map;
        if (map.getTileType(box[0], box[1]) != 0 || map.getTileType(box[2] - 1, box[3] - 1) != 0
                || map.getTileType(box[0], box[3] - 1) != 0 || map.getTileType(box[2] - 1, box[1]) != 0
                || map.getTileType(hero.getX() + dx, hero.getY() + dy) != 0) {
            return;
        }
        release();
        setPosition(attrs[8] + dx, attrs[9] + dy);
        prepare();
        hero.setPosition(hero.getX() + dx, hero.getY() + dy);
    }
}
