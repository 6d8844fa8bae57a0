/*
 * Acts as a save point on the map: when the player stands inside its bounds and presses 20480, it
 * opens a yes/no dialog and, on yes, writes the game to save slot 1.
 */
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
    private boolean saving = false;

    public final boolean update() {
        if (saving) {
            // Leaving the bounds or a gameState other than 4 closes the dialog and ends saving.
            if (!Geometry.contains(GameCanvas.player.getX(), GameCanvas.player.getY(), this.getBounds()) || GameCanvas.gameState != 4) {
                GameMenu.dialogActive = false;	//关闭对话框
                saving = false;
            }

            if (GameMenu.dialogResult == 1) // yes
            {
                // A yes saves only when Flags.values[60] is 0; otherwise saving stays true and the
                // check repeats on the next update.
                if (Flags.values[60] == 0) {

                    // saveGame's result picks the success or error dialog; saving ends in both
                    // cases.
                    if (GameCanvas.saveGame("StarCraft_RMS_GAME", 1)) {
                        //save success
                        GameCanvas.setSaveSlot(1);
                        GameMenu.showDialog("保存成功", "确定", null, 0);

                        //提示成功
                        saving = false;
                    } else {
                        GameMenu.showDialog("保存时出现错误", "确定", null, 0);
                    }
                    saving = false;
                }
            } else if (GameMenu.dialogResult >= 2) // no, or dismissed
            {
                saving = false;
            }
            return false;
        }

        if (Geometry.contains(GameCanvas.player.getX(), GameCanvas.player.getY(), this.getBounds()) && Input.isPressed(20480)) {
            saving = true;
            attrs[7] = 1;

            // The question asks to overwrite when slot 0 already holds a save, otherwise to record
            // a new one.
            if (GameCanvas.slotHasSave[0]) {
                GameMenu.showDialog("是否覆盖游历？", "是",
                        "否", 1);
            } else {
                GameMenu.showDialog("是否记录游历？", "是", "否",
                        1);
            }
            Input.clearKeys();
            return false;
        }
        // attrs[7] stays 1 while the dialog is open and drops back to 0 on the first update after
        // saving ends.
        if (attrs[7] == 1) {
            attrs[7] = 0;
        }

        return false;
    }

    public final Region draw(Graphics g, int x, int y) {
        return super.draw(g, x, y);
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
