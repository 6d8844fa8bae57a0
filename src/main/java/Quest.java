/*
 * Holds one quest the hero has taken: a fixed id, a status byte where 99 means done, and progress
 * counters. getProgressText reports progress against the quest's QuestData.table row. save and
 * load handle status and then progress in the same order. The id is not stored, so a loaded quest
 * has to be constructed with its id first.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * A quest the hero took; status 99 is done. progress[3] counts kills, progress[4] collected items.
 */
public final class Quest {
    private final short id;
    private byte status;
    public short[] progress = new short[6];

    public Quest(int id) {
        this.id = (short) id;
    }

    public short getId() {
        return id;
    }

    public byte getStatus() {
        return status;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    public String getProgressText() {
        short[] row = QuestData.table[id];
        StringBuffer text = new StringBuffer();
        // A kill target above 0 chooses the kill line. Quest 2's row has 0 there, so it shows item
        // 25 collected out of 2.
        if (row[1] > 0) {
            text.append("已消灭").append(UnitData.names[row[0]][0]).append("：").append(progress[3]).append("/").append(row[1]);
        } else {
            text.append("已获得").append(Item.names[row[4]]).append("：").append(progress[4]).append("/").append(row[5]);
        }
        return status == 99 ? text.append(" 完成").toString() : text.toString();
    }

    public void save(DataOutputStream out) throws Exception {
        out.writeByte(status);
        Geometry.write(progress, out);
    }

    public void load(DataInputStream in) throws Exception {
        status = in.readByte();
        progress = Geometry.readShorts(in);
    }
}
