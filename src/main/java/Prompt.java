import java.util.Hashtable;

/**
 * Talking to the NPC: it gives the kill quest first, then the collect quest.
 */
public final class Prompt {
    /** The hero stands next to the NPC. */
    public static boolean available;
    /** The NPC's words are shown. */
    public static boolean active;

    private Prompt() {
    }

    public static void open() {
        active = true;
        Hashtable quests = GameCanvas.player.materialStock;
        int id = !quests.containsKey(QuestData.keys[1]) ? 1 : !quests.containsKey(QuestData.keys[2]) ? 2 : 0;
        if (id > 0) {
            quests.put(QuestData.keys[id], new Quest(id));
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
