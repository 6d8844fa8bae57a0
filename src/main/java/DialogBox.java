import javax.microedition.lcdui.Graphics;

/**
 * An NPC and what it says. Standing next to it makes the Prompt available; a merchant has its
 * trade mode in attrs[16].
 */
public final class DialogBox extends Unit {
    public String text = "";

    /** The NPC the hero stands next to, or came from last, is the one that talks. */
    public boolean update() {
        boolean near = Math.abs(GameCanvas.player.getX() - attrs[8]) <= 24
                && Math.abs(GameCanvas.player.getY() - attrs[9]) <= 24;
        if (near || Player2.npcDialog == this) {
            Prompt.available = near;
            Player2.npcDialog = this;
        }
        return false;
    }

    public boolean isClosed() {
        return !Prompt.active;
    }

    /** Draws the text in a box at the bottom of the screen. */
    public void drawText(Graphics g) {
        short[] box = {4, (short) (GameCanvas.screenHeight - 96), (short) (GameCanvas.screenWidth - 8), 60};
        Geometry.fillPanel(g, box, 0x102040);
        g.setColor(0xffffff);
        g.drawRect(box[0], box[1], box[2], box[3]);
        box[0] += 4;
        box[2] -= 8;
        Geometry.drawTextInRect(g, UnitData.names[attrs[0]][0] + "：" + text, box, Graphics.TOP | Graphics.LEFT);
    }
}
