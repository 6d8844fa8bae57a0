/**
 * A pick-up lying in the world; the hero walking on it takes the item.
 */
public final class Spawner extends Unit {
    private short kind;
    private short itemId;
    private short count;

    /** Puts count of the item in the world; the caller places it. */
    public static Unit spawn(byte kind, int itemId, int count) {
        Spawner pickUp = new Spawner();
        pickUp.attrs[0] = 7;
        pickUp.kind = kind;
        pickUp.itemId = (short) itemId;
        pickUp.count = (short) count;
        pickUp.init();
        return GameCanvas.addUnit(pickUp) ? pickUp : null;
    }

    public boolean update() {
        if (!hasFlag(FLAG_REMOVED) && Geometry.contains(GameCanvas.player.getX(), GameCanvas.player.getY(), getBounds())) {
            Item item = Item.create(kind, itemId);
            item.setCount(count);
            GameCanvas.player.addItem(item, false);
            finish();
        }
        return false;
    }
}
