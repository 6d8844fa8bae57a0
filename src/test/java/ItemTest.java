/*
 * Checks worn equipment, the equipment and material bag tabs, upgrades, selling, and buying from
 * the shop and the merchant, by pressing keys and reading the hero's fields. Each test starts from
 * newGame, so the hero wears the five start items plus whatever give adds. As the asserts show,
 * kind 0 items end up in equipments and kind 1 items in inventory. openTab presses the left soft
 * key, moves down to a tab and selects it, and both tab 1 and tab 2 land on page 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ItemTest extends GameHarness {
    private Player2 hero;

    @Before
    public void start() {
        hero = newGame();
    }

    /**
     * Builds an item from kind and id, sets its stack count and adds it without the pickup path's
     * second flag.
     */
    private Item give(int kind, int id, int count) {
        Item item = Item.create((short) kind, (short) id);
        item.setCount((short) count);
        hero.addItem(item, false);
        return item;
    }

    /** Opens tab number tab of page 0. */
    private static void openTab(int tab) {
        tap(SOFT_L);
        for (int i = 0; i < tab; i++) {
            tap(DOWN);
        }
        tap(FIRE);
        assertEquals(2, GameMenu.currentPage);
    }

    @Test
    public void aNewHeroWearsTheFiveStartItems() {
        assertEquals(5, hero.equipments.size());
        for (int slot = 0; slot < 5; slot++) {
            Item item = (Item) hero.equipments.elementAt(slot);
            assertTrue(item.equipped);
            // Each worn item's uid is stored in the hero's stats at the index that equipSlotIndex
            // gives for its slot.
            assertEquals(item.getUid(), hero.stats[Player2.equipSlotIndex[slot]]);
        }
        assertEquals("level 1 damage 5 and the sword's 5", 10, hero.getDamage());
    }

    @Test
    public void anEquippedItemRefusesAndASpareOneEquips() {
        Item spare = give(0, 5, 1);
        openTab(1);
        // The first grid cell is a worn item, which answers only with a refusal message; the next
        // FIRE dismisses that message.
        tap(FIRE);
        assertEquals("当前装备无法操作！", dialog());
        tap(FIRE);
        // Five RIGHT moves pass the five worn items and reach the spare in the sixth cell.
        for (int i = 0; i < 5; i++) {
            tap(RIGHT);
        }
        tap(FIRE);
        assertTrue(GameMenu.showingItemMenu);
        tap(FIRE);
        assertTrue(spare.equipped);
        assertFalse(((Item) hero.equipments.elementAt(0)).equipped);
        // Level 1 base damage of 5 plus the spare's 12 replaces the start sword's 5.
        assertEquals(5 + 12, hero.getDamage());
    }

    @Test
    public void upgradeNeedsMaterialsThenRaisesTheLevelAndTakesThem() {
        Item spare = give(0, 0, 1);
        openTab(1);
        for (int i = 0; i < 5; i++) {
            tap(RIGHT);
        }
        tap(FIRE);
        // DOWN then FIRE picks the item menu's second entry, the upgrade.
        tap(DOWN);
        tap(FIRE);
        assertEquals("缺少材料！", dialog());
        tap(FIRE);
        // Two ore, kind 1 id 22, pay the first upgrade, and the emptied stack leaves the
        // inventory; value 0 rises from 5 to 8.
        Item ore = give(1, 22, 2);
        tap(FIRE);
        tap(DOWN);
        tap(FIRE);
        assertEquals("确认升级？", dialog());
        tap(FIRE);
        assertEquals(2, spare.getLevel());
        assertEquals(5 + 3, spare.values[0]);
        assertFalse(hero.inventory.contains(ore));
        // A 50-ore stack pays the next upgrade and keeps 48, so that step also costs 2.
        Item fullStack = give(1, 22, 50);
        for (int i = 0; i < 5; i++) {
            tap(RIGHT);
        }
        tap(FIRE);
        tap(DOWN);
        tap(FIRE);
        assertEquals("a full stack counts", "确认升级？", dialog());
        tap(FIRE);
        assertEquals(3, spare.getLevel());
        assertEquals(48, fullStack.getCount());
    }

    @Test
    public void sellingEquipmentAsksHalfThePriceAndAddsTheGold() {
        Item spare = give(0, 5, 1);
        for (int i = 0; i < 3; i++) {
            give(0, 6, 1);
        }
        int gold = hero.getGold();
        openTab(1);
        for (int i = 0; i < 5; i++) {
            tap(RIGHT);
        }
        // The first pass answers '0', which dismisses the question without selling; the second
        // answers FIRE and sells. The list must still take FIRE after the dismissed question.
        for (int answer = 0; answer < 2; answer++) {
            tap(FIRE);
            assertTrue("the list answers after a dismissed question", GameMenu.showingItemMenu);
            tap(DOWN);
            tap(DOWN);
            tap(FIRE);
            assertEquals("确认出售？400金", dialog());
            tap(answer == 0 ? '0' : FIRE);
        }
        // Only the second pass sold, so gold rises by one price of 400.
        assertEquals(gold + 400, hero.getGold());
        assertFalse(hero.equipments.contains(spare));
        tap(DOWN);
        // The cursor is on cell 4 after the sale, and DOWN adds the grid's row width of 6.
        assertEquals("a row of the 6-column grid", (short) (4 + 6), get(GameMenu.class, "selectedSlot"));
    }

    @Test
    public void theMaterialBagSellsAStackRefusesQuestItemsAndDrinksPotions() {
        // Three potions (kind 1 id 20) to sell, then an item the bag refuses to sell, then item
        // 21, which is used at the end.
        Item potions = give(1, 20, 3);
        give(1, 25, 1);
        give(1, 21, 1);
        int gold = hero.getGold();
        openTab(2);
        tap(FIRE);
        tap(DOWN);
        tap(FIRE);
        // Holding UP for six frames tries to raise the sale quantity past 3, but the picker stops
        // at the stack count.
        hold(UP, 6);
        assertEquals("the picker stops at the count", (short) 3, get(GameMenu.class, "tradeQty"));
        tap(FIRE);
        // Three potions at 25 gold each give 75.
        assertEquals("确认出售？(75金)", dialog());
        tap(FIRE);
        assertEquals(gold + 75, hero.getGold());
        assertFalse(hero.inventory.contains(potions));
        tap(FIRE);
        tap(DOWN);
        tap(FIRE);
        assertEquals("任务物品无法出售", dialog());
        tap(FIRE);
        // MP is zeroed so that using item 21 shows its effect, stats[7] becoming 30.
        hero.stats[7] = 0;
        tap(RIGHT);
        tap(FIRE);
        tap(FIRE);
        assertEquals(30, hero.stats[7]);
    }

    @Test
    public void theShopListsFiveCategoriesAndSellsForGold() {
        // shopIndex 0 selects which offer the '0' key opens, here page 10; four DOWN moves and
        // FIRE open the shop page 7.
        GameMenu.shopIndex = 0;
        tap('0');
        assertEquals(10, GameMenu.currentPage);
        for (int i = 0; i < 4; i++) {
            tap(DOWN);
        }
        tap(FIRE);
        assertEquals(7, GameMenu.currentPage);
        // Every one of the five categories lists at least one item; after the five RIGHT presses
        // tradeState reads 2.
        for (int i = 0; i < 5; i++) {
            assertTrue(GameMenu.itemList.size() > 0);
            tap(RIGHT);
        }
        assertEquals((byte) 2, get(GameMenu.class, "tradeState"));
        tap(LEFT);
        tap(LEFT);
        frames(1);
        int gold = hero.getGold();
        tap(FIRE);
        // Holding UP for two frames raises the quantity from 1 to 3, bought at 50 each for 150.
        hold(UP, 2);
        tap(FIRE);
        tap(FIRE);
        assertEquals("购买成功！", dialog());
        assertEquals(gold - 3 * 50, hero.getGold());
        assertEquals(3, hero.findItem((byte) 1, (short) 20).getCount());
        tap(FIRE);
        // Two more RIGHT moves reach an equipment priced 300, which lands in equipments and makes
        // six.
        tap(RIGHT);
        tap(RIGHT);
        frames(1);
        tap(FIRE);
        assertEquals("确认购买？300金", dialog());
        tap(FIRE);
        assertEquals(gold - 150 - 300, hero.getGold());
        assertEquals(6, hero.equipments.size());
        tap(FIRE);
        // Gold is forced to 100, below the 300 price, so the purchase fails and gold stays at 100.
        hero.stats[11] = 100;
        tap(FIRE);
        tap(FIRE);
        assertEquals("购买失败！金额不足", dialog());
        assertEquals(100, hero.getGold());
        tap(FIRE);
        tap(FIRE);
        // The question is dismissed with '0'; SOFT_R must still leave the page and return to play
        // state 4.
        tap('0');
        tap(SOFT_R);
        assertEquals("a dismissed question leaves the page working", 4, GameCanvas.gameState);
    }

    @Test
    public void theMerchantOpensItsPageOfGemsAndSellsOne() {
        // Centre of tile (2, 9) on the 16-pixel grid, from where FIRE reaches the merchant.
        hero.setPosition(2 * 16 + 8, 9 * 16 + 8);
        frames(1);
        tap(FIRE);
        assertEquals(7, GameMenu.currentPage);
        // The merchant opens page 7 with tradeState 5; its first gem costs 500 and arrives as kind
        // 1 id 24.
        assertEquals((byte) 5, get(GameMenu.class, "tradeState"));
        frames(1);
        tap(FIRE);
        assertEquals("确认购买？500金", dialog());
        tap(FIRE);
        assertEquals("购买成功！", dialog());
        assertEquals(1, hero.findItem((byte) 1, (short) 24).getCount());
    }

    @Test
    public void doubleExpAnswersOnlyOnceBought() {
        // shopIndex 3 makes '0' open the double experience offer; FIRE on it shows nothing unless
        // hasDoubleExp is set, and the finally block clears it again for the other tests.
        GameMenu.shopIndex = 3;
        tap('0');
        tap(FIRE);
        assertNull("no purchase exists in this game", dialog());
        Player2.hasDoubleExp = true;
        try {
            tap(FIRE);
            assertEquals("您已购买双倍经验", dialog());
        } finally {
            Player2.hasDoubleExp = false;
        }
    }
}
