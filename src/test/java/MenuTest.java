/*
 * Checks the play-state menus: the left soft tab page and the attribute page, the right soft main
 * menu with continue, sound, help and return to title, the self-closing message dialog, key timing
 * across frames, and one pixel of the drawn bottom bar. Each test starts a new game in play state
 * 4. The left soft key moves to state 120 with page 0 open, and the right soft key opens page 1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class MenuTest extends GameHarness {
    @Before
    public void start() {
        newGame();
    }

    @Test
    public void aPressMadeWhileAFrameRunsIsSeenByTheNextFrame() {
        // The unit presses and releases SOFT_L inside its own update, then marks itself removed so
        // that it acts once.
        GameCanvas.addUnit(new Unit() {
            public boolean update() {
                canvas.keyPressed(SOFT_L);
                canvas.keyReleased(SOFT_L);
                setFlag(FLAG_REMOVED);
                return false;
            }
        });
        frames(1);
        assertEquals("play read its keys before the press", 4, GameCanvas.gameState);
        // The first frame had already read its keys before the press, so the menu opens only on
        // this second frame.
        frames(1);
        assertEquals(0, GameMenu.currentPage);
    }

    @Test
    public void theBottomBarIsDrawnWholeAfterTheHpAndMpBars() {
        frames(2);
        int[] pixel = new int[1];
        ((Image) get(canvas, "buffer")).getRGB(pixel, 0, 1, GameCanvas.centerX, GameCanvas.screenHeight - 22, 1, 1);
        assertEquals(0x14304f, pixel[0] & 0xffffff);
    }

    @Test
    public void leftSoftListsTabsAndOpensTheAttributePage() {
        tap(SOFT_L);
        assertEquals(120, GameCanvas.gameState);
        assertEquals(0, GameMenu.currentPage);
        // Only three tabs here; QuestTest shows tab 3 joining as the third entry once a quest is
        // held.
        assertArrayEquals("属性, 装备背包, 宠物", new byte[]{0, 1, 4}, GameMenu.tabOrder);
        tap(FIRE);
        assertEquals(3, GameMenu.currentPage);
        frames(1);
        // The attribute page's pointer starts at slot 3, UP wraps it to slot 6, and DOWN brings it
        // back to 3.
        assertEquals((short) 3, get(GameMenu.class, "selectedSlot"));
        tap(UP);
        assertEquals("the pointer wraps to the fourth skill", (short) 6, get(GameMenu.class, "selectedSlot"));
        tap(DOWN);
        assertEquals((short) 3, get(GameMenu.class, "selectedSlot"));
        tap(SOFT_R);
        assertEquals(0, GameMenu.currentPage);
        tap(SOFT_R);
        assertEquals(4, GameCanvas.gameState);
    }

    @Test
    public void mainMenuContinuesTogglesSoundScrollsHelpAndReturnsToTitle() {
        tap(SOFT_R);
        assertEquals(1, GameMenu.currentPage);
        tap(FIRE);
        assertEquals("继续游戏", 4, GameCanvas.gameState);
        tap(SOFT_R);
        tap(DOWN);
        boolean music = Config.musicOn;
        // DOWN and FIRE on the second entry toggle the sound; the FIRE after the message closes
        // toggles it back.
        tap(FIRE);
        assertNotEquals(music, Config.musicOn);
        assertEquals(Config.musicOn ? "音乐已打开" : "音乐已关闭", dialog());
        tap(FIRE);
        assertNull("select closes the message", dialog());
        tap(FIRE);
        assertEquals(music, Config.musicOn);
        // The second toggle's message closes itself after 17 frames, the same count tested at the
        // end of this class.
        frames(17);
        tap(DOWN);
        tap(FIRE);
        assertTrue((Boolean) get(GameMenu.class, "showingInfo"));
        int y = GameCanvas.helpScrollY;
        // Help scrolls one pixel a frame, so five frames lower helpScrollY by 5.
        frames(5);
        assertEquals(y - 5, GameCanvas.helpScrollY);
        tap(FIRE);
        assertTrue("only the right soft key ends the help", (Boolean) get(GameMenu.class, "showingInfo"));
        tap(SOFT_R);
        assertFalse((Boolean) get(GameMenu.class, "showingInfo"));
        tap(DOWN);
        tap(FIRE);
        // The return question answered with SOFT_R keeps menu state 120; FIRE twice goes on to the
        // title state 2.
        assertEquals("返回主菜单？", dialog());
        tap(SOFT_R);
        assertEquals(120, GameCanvas.gameState);
        tap(FIRE);
        tap(FIRE);
        assertEquals(2, GameCanvas.gameState);
    }

    @Test
    public void aMessageDialogClosesItselfAfter17Frames() {
        GameMenu.showDialog("x", null, null, 0);
        frames(16);
        assertTrue(GameMenu.dialogActive);
        // The 17th frame closes the dialog, leaving dialogResult at 3.
        frames(1);
        assertNull(dialog());
        assertEquals(3, GameMenu.dialogResult);
    }
}
