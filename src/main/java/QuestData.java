/**
 * The quests: 1 kill enemies, 2 collect their drops. Index 0 is none.
 */
public final class QuestData {
    public static final String[] keys = {"", "q1", "q2"};
    /** Per quest: 0 enemy type, 1 kills needed, 4 item dropped, 5 items to collect. */
    public static final short[][] table = {{0, 0, 0, 0, 0, 0}, {2, 2, 0, 0, 0, 0}, {2, 0, 0, 0, 25, 2}};
    public static final String[] titles = {"", "清除机械虫", "收集零件"};
    public static final String[] descriptions = {"", "消灭2只机械虫。", "从机械虫身上收集2个机械零件。"};

    private QuestData() {
    }

    /** Shows a message over play for a moment. */
    public static void showMessage(String message) {
        GameMenu.showDialog(message, null, null, 0);
    }
}
