import javax.microedition.lcdui.Graphics;

/**
 * The level's tiles: types (0 floor, 1 wall, 128 the exit slide) and three layers of bytes;
 * layer 2 holds the id of the unit standing on each tile, -1 for none.
 */
public final class TileGrid {
    public final int width;
    public final int height;
    public final int tileWidth = 16;
    public final int tileHeight = 16;
    private final short[] types;
    private final byte[][] layers;

    /** Reads rows of '.' floor, '#' wall and 'v' exit slide. */
    public TileGrid(String[] rows) {
        width = rows[0].length();
        height = rows.length;
        types = new short[width * height];
        layers = new byte[3][width * height];
        for (int i = 0; i < types.length; i++) {
            char c = rows[i / width].charAt(i % width);
            types[i] = (short) (c == '#' ? 1 : c == 'v' ? 128 : 0);
            layers[0][i] = layers[1][i] = layers[2][i] = -1;
        }
    }

    /** The tile index of a pixel position of the current map. */
    public static int toIndex(int x, int y) {
        return GameCanvas.map.cell(x, y);
    }

    private int cell(int x, int y) {
        if (x < 0 || y < 0 || x >= width * tileWidth || y >= height * tileHeight) {
            return -1;
        }
        return y / tileHeight * width + x / tileWidth;
    }

    /** The type of the tile at a pixel position; outside the map is wall. */
    public int getTileType(int x, int y) {
        int i = cell(x, y);
        return i < 0 ? 1 : types[i];
    }

    public int getLayer(byte layer, int x, int y) {
        int i = cell(x, y);
        return i < 0 ? -1 : layers[layer][i];
    }

    public void setLayer(byte layer, int x, int y, byte value) {
        int i = cell(x, y);
        if (i >= 0) {
            layers[layer][i] = value;
        }
    }

    /** The direction from one tile index to another, 15 for the same tile. */
    public short directionBetween(int from, int to) {
        return MobileUnit.directionOf(to % width - from % width, to / width - from / width);
    }

    /** Draws the tiles seen from the camera offset. */
    public void draw(Graphics g, int offX, int offY, int viewWidth, int viewHeight) {
        for (int ty = offY / tileHeight; ty <= (offY + viewHeight) / tileHeight && ty < height; ty++) {
            for (int tx = offX / tileWidth; tx <= (offX + viewWidth) / tileWidth && tx < width; tx++) {
                int type = types[ty * width + tx];
                g.setColor(type == 1 ? 0x5a5a66 : type == 128 ? 0x2d6ec8 : 0x2f5a2a);
                g.fillRect(tx * tileWidth - offX, ty * tileHeight - offY, tileWidth, tileHeight);
                g.setColor(0x23451f);
                g.drawRect(tx * tileWidth - offX, ty * tileHeight - offY, tileWidth - 1, tileHeight - 1);
            }
        }
    }
}
