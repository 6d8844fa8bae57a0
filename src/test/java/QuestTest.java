/*
 * Checks scripted actors, a path-walking enemy, kill and drop quests, the NPC who gives quests in
 * order, and the pet page, each from a fresh newGame. Units are looked up by id. Actors 9 to 13
 * each wait on a different condition before finished turns true: the hero walking, a tap, the pet
 * following, a Flags value, or being killed. attrs[3] is read as the unit's current action: 9 once
 * an actor starts, 0 once it stops.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class QuestTest extends GameHarness {
    private Player2 hero;

    @Before
    public void start() {
        hero = newGame();
    }

    @Test
    public void anActorWaitsForTheHeroToWalkThenPlaysItsAnimationAndWalks() {
        // Actor 9 stays unfinished through ten idle frames; one frame of walking right sets it
        // going.
        Enemy actor = enemy(9);
        frames(10);
        assertFalse(actor.finished);
        hold(RIGHT, 1);
        frames(20);
        assertTrue(actor.finished);
        // Even after finished is set, the actor waits on awaitingTarget for its animation, then
        // walks down and its y rises.
        assertTrue("the animation wait", actor.awaitingTarget);
        int y = actor.getY();
        frames(10);
        assertFalse(actor.awaitingTarget);
        assertTrue(actor.getY() > y);
    }

    @Test
    public void aTappedActorShowsItsMarkerUntilItsAnimationIsDoneAndWalks() {
        Enemy actor = enemy(10);
        frames(5);
        assertFalse(actor.finished);
        // The tap point is the actor's map position less the camera offset, which gives screen
        // coordinates.
        canvas.pointerPressed(actor.getX() - GameCanvas.camera.getOffsetX(), actor.getY() - GameCanvas.camera.getOffsetY());
        frames(1);
        assertEquals(9, actor.attrs[3]);
        assertEquals(Boolean.TRUE, get(actor, "showMarker"));
        frames(20);
        assertEquals(Boolean.FALSE, get(actor, "showMarker"));
        // Once the marker is gone the actor has walked right past 104, the centre of tile column
        // 6.
        assertTrue(actor.getX() > 6 * 16 + 8);
    }

    @Test
    public void anActorWaitsForThePetToFollow() {
        Unit pet = GameCanvas.findUnit(1);
        // With the follow flag cleared actor 11 waits; setting the flag again starts it on the
        // next frame.
        pet.clearFlag(MobileUnit.ADVENTURE_SPR_FOLLOW);
        frames(3);
        assertFalse(enemy(11).finished);
        pet.setFlag(MobileUnit.ADVENTURE_SPR_FOLLOW);
        frames(1);
        assertEquals(9, enemy(11).attrs[3]);
    }

    @Test
    public void anActorWaitsForItsVariableThenPlaysItsAnimationAndStops() {
        Enemy actor = enemy(12);
        // Flags value 40 at -1 holds actor 12; at 0 it runs and stops at 328, the centre of tile
        // column 20, with its selected flag set.
        Flags.values[40] = -1;
        frames(3);
        assertFalse(actor.finished);
        Flags.values[40] = 0;
        frames(10);
        assertTrue(actor.finished);
        assertTrue("the stop action", actor.hasFlag(MobileUnit.ADVENTURE_SPR_SELECTED));
        assertEquals(0, actor.attrs[3]);
        assertEquals(20 * 16 + 8, actor.getX());
    }

    @Test
    public void aHoldingActorWaitsUntilKilledMidScript() {
        Enemy actor = enemy(13);
        frames(30);
        assertFalse(actor.finished);
        // Killing actor 13 in the middle of its script finishes it and clears scriptTimer from 5
        // to 0.
        GameCanvas.scriptTimer = 5;
        actor.hurt(999);
        assertTrue(actor.finished);
        assertEquals(0, GameCanvas.scriptTimer);
    }

    @Test
    public void thePathEnemyWalksEverySegmentItsRepeatsAndStops() {
        Enemy walker = enemy(5);
        int maxX = 0;
        int maxY = 0;
        // Tracks the farthest tile over 300 frames: four columns right and two rows down of the
        // start (13, 14), then back at the start with params[45] at -1 and action 0.
        for (int i = 0; i < 300; i++) {
            canvas.frame();
            maxX = Math.max(maxX, walker.getX() / 16);
            maxY = Math.max(maxY, walker.getY() / 16);
        }
        assertEquals("four tiles right", 13 + 4, maxX);
        assertEquals("two tiles down", 14 + 2, maxY);
        assertEquals(13, walker.getX() / 16);
        assertEquals(14, walker.getY() / 16);
        assertEquals(-1, walker.params[45]);
        assertEquals(0, walker.attrs[3]);
    }

    @Test
    public void theNpcGivesTheCollectQuestOnlyOnceTheKillQuestIsDone() {
        // Next to the NPC, six FIRE taps step through the talk and hand over quest 1 only.
        hero.setPosition(104, 172);
        for (int i = 0; i < 6; i++) {
            tap(FIRE);
        }
        assertTrue(hero.quests.containsKey(QuestData.keys[1]));
        assertFalse(hero.quests.containsKey(QuestData.keys[2]));
        assertEquals("新任务【清除机械虫】消灭2只机械虫。", Player2.npcDialog.text);
        // Enemy 5 is killed, comes back within 160 frames and is killed again, completing the
        // two-kill quest; one more FIRE then gives quest 2.
        enemy(5).hurt(999);
        frames(160);
        enemy(5).hurt(999);
        frames(20);
        tap(FIRE);
        assertTrue(hero.quests.containsKey(QuestData.keys[2]));
        tap(FIRE);
        tap(SOFT_L);
        // With quests held the third tab is 3; two DOWN moves and FIRE open quest page 4, and DOWN
        // moves menuIndex to 1.
        assertEquals(3, GameMenu.tabOrder[2]);
        tap(DOWN);
        tap(DOWN);
        tap(FIRE);
        assertEquals(4, GameMenu.currentPage);
        tap(DOWN);
        assertEquals((byte) 1, get(GameMenu.class, "menuIndex"));
    }

    @Test
    public void killsCountUpToTheQuestsNumber() {
        Quest quest = new Quest(1);
        hero.quests.put(QuestData.keys[1], quest);
        enemy(5).hurt(999);
        // Each kill updates the count in a message; the second of two sets status 99.
        assertEquals("已消灭机械虫：1/2", dialog());
        frames(160);
        assertFalse("it came back", enemy(5).hasFlag(Unit.FLAG_DEAD));
        enemy(5).hurt(999);
        assertEquals("任务完成", dialog());
        assertEquals(99, quest.getStatus());
        assertEquals("已消灭机械虫：2/2 完成", quest.getProgressText());
    }

    @Test
    public void dropsCountUpToTheCapAndMoreAreRefused() {
        Quest quest = new Quest(2);
        hero.quests.put(QuestData.keys[2], quest);
        for (int kill = 1; kill <= 2; kill++) {
            Enemy e = enemy(6);
            e.hurt(999);
            // The drop is the first unit after the map's own units, a Spawner; standing on it
            // collects it on the next frame.
            Unit drop = GameCanvas.units[MapData.units.length];
            assertTrue(drop instanceof Spawner);
            hero.setPosition(drop.getX(), drop.getY());
            frames(1);
            assertEquals("已获得机械零件：" + kill + "/2", dialog());
            frames(160);
        }
        assertEquals(99, quest.getStatus());
        // At the cap of 2 a further item is refused and the count stays at 2.
        hero.addItem(Item.create((short) 1, (short) 25), false);
        assertEquals("你不能携带更多此类物品了", dialog());
        assertEquals(2, hero.findItem((byte) 1, (short) 25).getCount());
        Quest next = new Quest(2);
        hero.quests.put(QuestData.keys[2], next);
        Item stack = Item.create((short) 1, (short) 25);
        stack.setCount((short) 3);
        // A fresh quest also reaches 99 when a stack of 3 arrives in one go, past the cap of 2.
        hero.addItem(stack, false);
        assertEquals("a stack past the cap completes it", 99, next.getStatus());
    }

    @Test
    public void thePetPageSwitchesFormAndBattleAndRepairsWithFood() {
        Companion pet = (Companion) hero.levelListener;
        tap(SOFT_L);
        tap(DOWN);
        tap(DOWN);
        tap(FIRE);
        assertEquals(5, GameMenu.currentPage);
        // On page 5 the first entry sets the heal form, the second toggles battle off then on, and
        // the third feeds the pet.
        tap(FIRE);
        assertFalse("heal form", Player2.petFightForm);
        tap(DOWN);
        tap(FIRE);
        assertFalse("out of battle", Player2.petInBattle);
        tap(FIRE);
        assertTrue(Player2.petInBattle);
        tap(DOWN);
        tap(FIRE);
        assertEquals("宠物口粮不足！", dialog());
        tap(FIRE);
        // Food is kind 1 id 26; without it the feed entry shows a message, with it pet stats[5]
        // goes from 0 to 20.
        hero.addItem(Item.create((short) 1, (short) 26), false);
        pet.stats[5] = 0;
        tap(FIRE);
        assertEquals(20, pet.stats[5]);
        tap(SOFT_R);
        tap(SOFT_R);
        // With the pet in battle and in heal form, 41 frames raise the hero's stats[5] from 10 to
        // 15.
        hero.stats[5] = 10;
        frames(41);
        assertEquals("the pet repairs the hero", 15, hero.stats[5]);
    }
}
