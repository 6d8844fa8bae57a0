/*
 * Checks play on the map: walking, walls and the camera, combo length by level, skill cooldown and
 * energy, potions, enemy melee and shots, experience and levels, town rules, exit tiles, the crate
 * and the bolt that holds the hero. Each test starts from newGame. place moves the hero between
 * release and prepare, the same order the tests use when they move enemies. Tiles are 16 pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class WorldTest extends GameHarness {
    private Player2 hero;

    @Before
    public void start() {
        hero = newGame();
    }

    private void place(int x, int y) {
        hero.release();
        hero.setPosition(x, y);
        hero.prepare();
    }

    @Test
    public void arrowsWalkWallsStopAndTheCameraFollows() {
        int y = hero.getY();
        // The hero walks 2 pixels a frame: 60 frames right take it from 16 to 136, and five
        // diagonal frames add 10 to x and take 10 from y.
        hold(LEFT, 50);
        assertEquals("the wall at column 0 stops the hero", 16, hero.getX());
        assertEquals(y, hero.getY());
        hold(RIGHT, 60);
        assertEquals(16 + 120, hero.getX());
        // The camera keeps the hero centred, so its offset is 136 less half the screen width.
        assertEquals(136 - GameCanvas.screenWidth / 2, GameCanvas.camera.getOffsetX());
        canvas.keyPressed(UP);
        hold(RIGHT, 5);
        canvas.keyReleased(UP);
        assertEquals("two keys walk diagonally", 146, hero.getX());
        assertEquals(y - 10, hero.getY());
    }

    private int bestComboPhase() {
        int best = 0;
        canvas.keyPressed(FIRE);
        // Holding FIRE for 40 frames records the highest phase; ten frames after release end the
        // combo before the next call.
        for (int i = 0; i < 40; i++) {
            canvas.frame();
            best = Math.max(best, hero.phase);
        }
        canvas.keyReleased(FIRE);
        frames(10);
        return best;
    }

    @Test
    public void aHeldAttackChainsTheComboAsFarAsTheLevelAllows() {
        // Highest phase by level: level 1 gives 0, 3 gives 1, 7 gives 2, 12 gives 3, 18 gives 4.
        assertEquals(0, bestComboPhase());
        hero.setLevel(3);
        assertEquals(1, bestComboPhase());
        hero.setLevel(7);
        assertEquals(2, bestComboPhase());
        hero.setLevel(12);
        assertEquals(3, bestComboPhase());
        hero.setLevel(17);
        // Experience is set to the threshold in stats[37], and processLevelUp raises level 17 to
        // 18.
        hero.stats[10] = hero.stats[37];
        hero.processLevelUp();
        frames(30);
        assertEquals("level 18 is reached", 4, bestComboPhase());
    }

    @Test
    public void skillsCheckCooldownAndEnergy() {
        int mp = hero.stats[7];
        tap('1');
        assertEquals(mp - 10, hero.stats[7]);
        // Skill 1 costs 10 MP, sets a 40-frame cooldown and places a Bubble at the hero's x.
        assertEquals(40, hero.skillCooldowns[0]);
        Unit bubble = GameCanvas.findUnit(MapData.bubble[1]);
        assertTrue(bubble instanceof Bubble);
        assertEquals(hero.getX(), bubble.getX());
        frames(10);
        tap('1');
        // Ten frames later the cooldown is still running, so the cast is refused with a popup and
        // no MP is spent.
        assertTrue(popups(hero).contains("技能未就绪"));
        assertEquals(mp - 10, hero.stats[7]);
        hero.stats[7] = 5;
        // Skill 3 with 5 MP is refused for energy, and MP stays at 5.
        tap('3');
        assertTrue(popups(hero).contains("能量不足"));
        assertEquals(5, hero.stats[7]);
        hero.stats[7] = 50;
        tap('7');
        assertTrue(hero.auraOn);
        // With the aura on, takeHit returns false.
        assertFalse("the aura keeps hits off", hero.takeHit(hero, 5));
    }

    @Test
    public void theBubbleOutlastsItsCastAndBurstsOnAnEnemy() {
        tap('1');
        Unit bubble = GameCanvas.findUnit(MapData.bubble[1]);
        frames(20);
        assertFalse("the cast's own swing leaves it", bubble.hasFlag(Unit.FLAG_REMOVED));
        Enemy enemy = enemy(5);
        enemy.release();
        // The enemy placed 10 pixels from the bubble bursts it on the next frame and loses HP,
        // stats[5] falling below stats[6].
        enemy.setPosition(bubble.getX() + 10, bubble.getY());
        frames(1);
        assertTrue(bubble.hasFlag(Unit.FLAG_REMOVED));
        assertTrue(enemy.stats[5] < enemy.stats[6]);
    }

    @Test
    public void starAndPoundDrinkPotionsOrSaySoWhenThereAreNone() {
        tap('*');
        assertEquals("治疗药水不足！", dialog());
        tap('#');
        assertEquals("魔法药水不足！", dialog());
        Item potion = Item.create((short) 1, (short) 20);
        hero.addItem(potion, false);
        hero.stats[5] = 20;
        tap('*');
        // The potion restores 50, from 20 to 70.
        assertEquals(70, hero.stats[5]);
    }

    @Test
    public void enemiesHurtTheHeroAndDeathEndsTheGame() {
        Enemy enemy = enemy(6);
        enemy.release();
        enemy.setPosition(hero.getX() + 10, hero.getY());
        int hp = hero.stats[5];
        frames(2);
        // Adjacent enemy 6 deals 8 damage against the hero's defence of 6, so HP drops by 2.
        assertEquals("8 damage less 6 defence", hp - 2, hero.stats[5]);
        hero.stats[5] = 1;
        frames(60);
        // At 1 HP, 60 frames reach state 5, and FIRE returns to title state 2.
        assertEquals(5, GameCanvas.gameState);
        tap(FIRE);
        assertEquals(2, GameCanvas.gameState);
    }

    @Test
    public void killsGiveExpAndEnoughExpRaisesTheLevel() {
        enemy(5).hurt(999);
        assertEquals(12, hero.stats[10]);
        assertEquals(1, hero.stats[9]);
        enemy(6).hurt(999);
        assertEquals(2, hero.stats[9]);
        // Kills of enemies 5 and 6 give 12 each; 20 is needed for level 2, so 24 - 20 = 4 is left
        // over.
        assertEquals("exp left over", 24 - 20, hero.stats[10]);
        assertTrue(popups(hero).contains("升至2级"));
        // Base damage is 2 * level + 3, so level 2 gives 7 plus the sword's 5.
        assertEquals(2 * 2 + 3 + 5, hero.getDamage());
    }

    @Test
    public void inTownSkillsAreOffAndTheAttackShootsEnemies() {
        // At (56, 200) the hero is in town: skill 1 spends nothing, and FIRE held 40 frames shoots
        // enemy 6, 50 pixels above.
        place(56, 200);
        Enemy enemy = enemy(6);
        enemy.release();
        enemy.setPosition(56, 150);
        int mp = hero.stats[7];
        tap('1');
        assertTrue(GameCanvas.inTown);
        assertEquals(mp, hero.stats[7]);
        hold(FIRE, 40);
        assertTrue(enemy.hasFlag(Unit.FLAG_DEAD));
    }

    @Test
    public void enemyShotsHurtMissACastingHeroAndBreakOnHisAttack() {
        Enemy enemy = enemy(6);
        enemy.release();
        enemy.setPosition(hero.getX() - 60, hero.getY());
        int hp = hero.stats[5];
        int x = hero.getX();
        frames(16);
        // Enemy 6, 60 pixels to the left, shoots within 16 frames for 2 damage; in the next 20
        // frames the hero enters state 11 and is pushed right.
        assertEquals("a shot from afar, 8 less 6 defence", hp - 2, hero.stats[5]);
        boolean struck = false;
        for (int i = 0; i < 20; i++) {
            canvas.frame();
            struck |= hero.inState((short) 11);
        }
        assertTrue("hit type 2 strikes the hero back", struck);
        assertTrue("away from the shooter", hero.getX() > x);
        // State 5 with phase 5 counts as casting, so the spawned shot passes the hero;
        // attackNearby then breaks it, setting data[9] to -1.
        hero.setState((short) 5);
        hero.phase = 5;
        Effect shot = Effect.spawn(hero, 20, 0, 0, 0, hero.getX(), hero.getY(), 0, 0, 0, 0, 2, enemy, true);
        Effect.updateAll();
        assertEquals("the shot passes a casting hero", hp - 2, hero.stats[5]);
        hero.attackNearby();
        assertEquals(-1, shot.data[9]);
    }

    @Test
    public void theExitTilesSlideTheHeroDown() {
        // At (264, 152) the exit tiles slide the hero down to y 176 within five frames, ending in
        // action 0.
        place(264, 152);
        frames(5);
        assertEquals(176, hero.getY());
        assertEquals(0, hero.attrs[3]);
    }

    @Test
    public void theCrateIsPushedAndPulledAlongItsAxis() {
        // hero.blocker is the crate; with the hero placed at x 130 on its row, holding RIGHT
        // pushes it in action 13, LEFT pulls it 10 pixels, UP does nothing, and FIRE lets go.
        Interactable crate = hero.blocker;
        place(130, crate.getY());
        hold(RIGHT, 10);
        assertEquals(13, hero.attrs[3]);
        int x = crate.getX();
        assertTrue(x > 152);
        hold(LEFT, 5);
        assertEquals(x - 10, crate.getX());
        hold(UP, 3);
        assertEquals("keys off the axis do nothing", x - 10, crate.getX());
        tap(FIRE);
        assertEquals(0, hero.attrs[3]);
    }

    @Test
    public void aBoltHoldsTheHeroUntilItsKey() {
        // startBolt(16384, 0) holds the hero in place; FIRE and 30 frames free it.
        Player2.startBolt(16384, 0);
        int x = hero.getX();
        hold(RIGHT, 5);
        assertEquals(x, hero.getX());
        tap(FIRE);
        frames(30);
        hold(RIGHT, 5);
        assertTrue(hero.getX() > x);
    }

    @Test
    public void hitsWhileHeldDoNotCountTowardTheNextBolt() {
        Enemy enemy = enemy(6);
        enemy.release();
        enemy.setPosition(hero.getX() + 10, hero.getY());
        // In 62 frames next to enemy 6 the third hit starts the bolt; after freeing, 40 more
        // frames and walking down 40 frames do not hold the hero again.
        frames(62);
        assertTrue("the third hit holds the hero", Player2.boltActive);
        frames(60);
        tap(FIRE);
        frames(40);
        assertFalse("freed, the hero is not held again at once", Player2.boltActive);
        hold(DOWN, 40);
        assertTrue("and walks away", hero.getY() - enemy.getY() > 18 && !Player2.boltActive);
    }
}
