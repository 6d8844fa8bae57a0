/*
 * Drives the intro game state (1) through the harness canvas: the timed sound question, the frames
 * that lead on to the title state (2), and the exit question reached from the title.
 * NAME_ASCENDING fixes the run order a, b, c, d. chooseExit leaves the intro's own state at 3, and
 * the two quit tests branch from there on the soft keys. The quit tests set GameCanvas.running
 * back to true first, because boot cleared it, so the last tap can be seen to clear it again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IntroTest extends GameHarness {
    @Test
    public void a_soundChoiceAfter30FramesThenLogoThenTitle() {
        GameCanvas.setState((byte) 1);
        // With the timer at 0, 29 frames run here, so this tap's frame is the 30th and is still
        // refused; the second tap's frame is the 31st and is accepted.
        frames(29 - ((Short) get(IntroScreen.class, "timer")).intValue());
        tap(SOFT_R);
        assertEquals("too early for the choice", 0, get(IntroScreen.class, "state"));
        tap(SOFT_R);
        assertEquals(2, get(IntroScreen.class, "state"));
        // Counts the frames spent in game state 1 after the choice; exactly 34 pass before the
        // title state takes over.
        int rows = 0;
        while (GameCanvas.gameState == 1) {
            canvas.frame();
            rows++;
        }
        assertEquals(34, rows);
        assertEquals(2, GameCanvas.gameState);
        // musicOn is forced true first, so only reading back config record 1 can turn it false.
        Config.musicOn = true;
        assertTrue(GameCanvas.loadGame("StarCraft_RMS_CONFIG", 1));
        assertFalse("sound off is written to the config record", Config.musicOn);
    }

    private static void chooseExit() {
        GameCanvas.setState((byte) 2);
        // One UP and a FIRE on the title reopen game state 1, with the intro's own state at 3 for
        // the exit question.
        tap(UP);
        tap(FIRE);
        assertEquals(1, GameCanvas.gameState);
        assertEquals(3, get(IntroScreen.class, "state"));
    }

    @Test
    public void b_exitNoReturnsToTitle() {
        chooseExit();
        tap(SOFT_L);
        assertEquals(2, GameCanvas.gameState);
    }

    @Test
    public void d_exitYesThenRightSoftQuits() {
        chooseExit();
        tap(SOFT_R);
        assertTrue((Boolean) get(IntroScreen.class, "exiting"));
        // running was cleared at boot, so it is raised again here for the next tap to show that it
        // is cleared.
        GameCanvas.running = true;
        tap(SOFT_R);
        assertFalse(GameCanvas.running);
    }

    @Test
    public void c_exitYesThenLeftSoftOpensTheAddressAndQuits() throws InterruptedException {
        chooseExit();
        tap(SOFT_R);
        GameCanvas.running = true;
        final StringBuffer seen = new StringBuffer();
        LoggerAppender appender = new LoggerAppender() {
            public void append(LoggingEvent event) {
                seen.append(event.getMessage());
            }
        };
        Logger.addAppender(appender);
        try {
            tap(SOFT_L);
            // the emulator logs the request from a thread of its own
            for (int i = 0; i < 100 && seen.toString().indexOf("http:") < 0; i++) {
                Thread.sleep(50);
            }
        } finally {
            Logger.removeAppender(appender);
        }
        assertTrue(seen.toString(), seen.toString().contains("http://games.example/gamecms/go/jpgd"));
        assertFalse(GameCanvas.running);
    }
}
