import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * 保存游戏.
 * 用于保存游戏的记录
 */
public final class SaveGameScreen extends Unit {
    /**
     * 进入存盘动作
     */
    private static boolean saving = false;

    /**
     * A save point. Pressing 20480 inside its bounds opens the prompt, and this always returns
     * false.
     */
    public final boolean update() {
        if (saving) {
            // Leaving the bounds, or a game state other than 4, closes the prompt.
            if (!MathUtil.contains(Game.hero.getX(), Game.hero.getY(), this.getBounds()) || Game.gameState != 4) {
                MessageBox.visible = false;	//关闭对话框
                saving = false;
            }

            if (MessageBox.result == 1) // yes
            {
                // While vars[60] is not 0, a yes answer saves nothing and the prompt stays
                // pending.
                if (Globals.vars[60] == 0) {

                    if (Game.saveRecord("StarCraft_RMS_GAME", 1)) {
                        //save success
                        Game.markSaved(1);
                        MessageBox.show("保存成功", "确定", null, 0);

                        //提示成功
                        saving = false;
                    } else {
                        MessageBox.show("保存时出现错误", "确定", null, 0);
                    }
                    saving = false;
                }
            } else if (MessageBox.result == 2) // no
            {
                saving = false;
            }
            return false;
        }

        if (MathUtil.contains(Game.hero.getX(), Game.hero.getY(), this.getBounds()) && Keys.isPressed(20480)) {
            saving = true;
            attrs[7] = 1;

            // Save slot 0 existing switches the prompt to overwrite.
            if (Game.saveExists[0]) {
                MessageBox.show("是否覆盖游历？", "是",
                        "否", 1);
            } else {
                MessageBox.show("是否记录游历？", "是", "否",
                        1);
            }
            Keys.clear();
            return false;
        }
        // attrs[7] is 1 only while the prompt opens and resets on the next update.
        if (attrs[7] == 1) {
            attrs[7] = 0;
        }

        return false;
    }

    public final Animation draw(Graphics g,
                                         int x, int y) {
        final Animation ret =  super.draw(g, x, y);
        return ret;
    }

    public final void prepare() {
        super.prepare();
    }

    public final void release() {
    }

    public final void write(DataOutputStream out) {
    }

    public final void read(DataInputStream in) {
    }
}
