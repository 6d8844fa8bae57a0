import java.util.Hashtable;

/**
 * Talking to the NPC: it gives the kill quest first, then, once that is done, the collect quest.
 * A merchant opens its trade page instead.
 */
public final class Prompt {
    /** The hero stands next to the NPC. */
    public static boolean available;
    /** The NPC's words are shown. */
    public static boolean active;

    private Prompt() {
    }

    public static void open() {
        if (Player2.npcDialog.attrs[16] > 0) {
            GameMenu.tradeMode = (byte) Player2.npcDialog.attrs[16];
            GameMenu.openPage(7);
            return;
        }
        active = true;
        Hashtable quests = GameCanvas.player.quests;
        int id = 1;
        while (id < QuestData.keys.length && quests.containsKey(QuestData.keys[id])
                && ((Quest) quests.get(QuestData.keys[id])).getStatus() == 99) {
            id++;
        }
        if (id < QuestData.keys.length) {
            if (!quests.containsKey(QuestData.keys[id])) {
                quests.put(QuestData.keys[id], new Quest(id));
            }
            Player2.npcDialog.text = new StringBuffer("新任务【").append(QuestData.titles[id]).append("】")
                    .append(QuestData.descriptions[id]).toString();
        } else {
            Player2.npcDialog.text = "谢谢你帮我清理这里！";
        }
    }

    public static void close() {
        active = false;
    }
}
