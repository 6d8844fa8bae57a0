/**
 * The part of the map on screen. It follows the hero and stops at the map's edges.
 */
public final class Camera {
    /** The seen part of the map as a box x1, y1, x2, y2. */
    public final short[] viewRect = new short[4];
    /** A tapped point on the map, or null; dropped after each frame. */
    public short[] pointer;
    private int offsetX;
    private int offsetY;

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public void follow(Unit unit, int viewWidth, int viewHeight) {
        TileGrid map = GameCanvas.map;
        offsetX = Math.max(0, Math.min(unit.getX() - (viewWidth >> 1), map.width * map.tileWidth - viewWidth));
        offsetY = Math.max(0, Math.min(unit.getY() - (viewHeight >> 1), map.height * map.tileHeight - viewHeight));
        viewRect[0] = (short) offsetX;
        viewRect[1] = (short) offsetY;
        viewRect[2] = (short) (offsetX + viewWidth);
        viewRect[3] = (short) (offsetY + viewHeight);
    }
}
