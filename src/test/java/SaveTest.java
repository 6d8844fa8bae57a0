/*
 * Checks the save point, the save page on key 5, and loading through the title's continue page
 * (page 8), all backed by the record store "StarCraft_RMS_GAME". Each test starts a new game with
 * the hero at the centre of tile (3, 13), from where FIRE reaches the save point. The save
 * question's wording depends on whether slot 0 already holds a save. continueFromTitle goes from
 * the title to page 8 with one DOWN and a FIRE.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class SaveTest extends GameHarness {
    private Player2 hero;

    @Before
    public void start() {
        hero = newGame();
        hero.setPosition(3 * 16 + 8, 13 * 16 + 8);
    }

    private static void continueFromTitle() {
        GameCanvas.setState((byte) 2);
        tap(DOWN);
        tap(FIRE);
        assertEquals(8, GameMenu.currentPage);
    }

    @Test
    public void theSavePointSavesAPlayedGameThatContinueBringsBack() {
        // Gold, experience from two kills, a potion, quest 1, the pet's battle toggle and enemy
        // 6's death are all changed before saving, so the loaded game can be checked field by
        // field.
        hero.stats[11] = 1234;
        hero.gainExpFrom(enemy(5));
        hero.gainExpFrom(enemy(6));
        hero.addItem(Item.create((short) 1, (short) 20), false);
        hero.quests.put(QuestData.keys[1], new Quest(1));
        hero.levelListener.toggleBattle();
        enemy(6).hurt(999);
        String question = GameCanvas.slotHasSave[0] ? "是否覆盖游历？" : "是否记录游历？";
        tap(FIRE);
        assertEquals(question, dialog());
        tap(FIRE);
        assertEquals("保存成功", dialog());
        assertTrue(GameCanvas.slotHasSave[0]);
        int x = hero.getX();
        newGame();
        continueFromTitle();
        tap(FIRE);
        assertEquals(4, GameCanvas.gameState);
        Player2 loaded = GameCanvas.player;
        assertEquals(x, loaded.getX());
        assertEquals(1234, loaded.getGold());
        assertEquals(2, loaded.stats[9]);
        // Five start items plus the potion make six.
        assertEquals(6, loaded.inventory.size() + loaded.equipments.size());
        assertTrue(loaded.quests.containsKey(QuestData.keys[1]));
        assertFalse("the pet left battle", Player2.petInBattle);
        assertTrue(enemy(6).hasFlag(Unit.FLAG_DEAD));
        assertNotNull(loaded.skills[3]);
    }

    @Test
    public void walkingAwayClosesTheQuestionAndAnotherSavePointLeavesItOpen() {
        SaveGameScreen other = new SaveGameScreen();
        // A second save point copies unit 3's attrs and stands at tile column 20; ten frames of
        // walking right still close the open question.
        System.arraycopy(GameCanvas.findUnit(3).attrs, 0, other.attrs, 0, other.attrs.length);
        other.init();
        other.setPosition(20 * 16 + 8, 13 * 16 + 8);
        GameCanvas.addUnit(other);
        tap(FIRE);
        frames(1);
        assertNotNull(dialog());
        hold(RIGHT, 10);
        assertNull(dialog());
    }

    @Test
    public void key5SavesThroughPage9() {
        tap('5');
        assertEquals(9, GameMenu.currentPage);
        tap(FIRE);
        assertEquals("保存成功", dialog());
        assertEquals(4, GameCanvas.gameState);
        assertTrue(GameCanvas.slotHasSave[0]);
    }

    private static void writeRecord2(byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("StarCraft_RMS_GAME", true);
        // Adds empty records until id 2 exists, since setRecord needs an existing record id.
        while (rs.getNextRecordID() <= 2) {
            rs.addRecord(new byte[0], 0, 0);
        }
        rs.setRecord(2, data, 0, data.length);
        rs.closeRecordStore();
    }

    @Test
    public void anEmptySlotAndABrokenSlotAreRefused() throws Exception {
        // An empty record and a six-byte record are each refused, with different messages.
        writeRecord2(new byte[0]);
        continueFromTitle();
        tap(RIGHT);
        tap(FIRE);
        assertEquals("没有有效的存档！", dialog());
        tap(FIRE);
        writeRecord2(new byte[]{0, 0, 0, 40, 1, 2});
        // resetSaveState is called after the record is rewritten and before the slot is tried
        // again.
        GameMenu.resetSaveState();
        tap(RIGHT);
        tap(FIRE);
        assertEquals("存档读取错误！", dialog());
        tap(FIRE);
        // SOFT_R on the continue page returns to title state 2.
        tap(SOFT_R);
        assertEquals(2, GameCanvas.gameState);
    }
}
