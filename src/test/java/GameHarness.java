import java.lang.reflect.Field;

import org.junit.BeforeClass;

/**
 * Starts the MIDlet once per JVM the way MicroEmulator's Headless does, stops the frame thread and
 * lets tests run frames and press keys through the canvas.
 */
public abstract class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;
    static GameCanvas canvas;

    @BeforeClass
    public static void boot() throws Exception {
        if (canvas != null) {
            return;
        }
        // Returns once the MIDlet's startApp has run, which starts the frame thread.
        org.microemu.app.Headless.main(new String[]{"--quiet", "--appclassloader", "system", "CMIDlet"});
        GameCanvas.running = false;
        GameCanvas.thread.join();
        canvas = GameCanvas.instance;
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            canvas.frame();
        }
    }

    static void tap(int key) {
        canvas.keyPressed(key);
        canvas.frame();
        canvas.keyReleased(key);
    }

    static void hold(int key, int n) {
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
    }

    /** A new game in play, with no dialog or page open. */
    static Player2 newGame() {
        GameMenu.dialogActive = false;
        while (GameMenu.currentPage >= 0) {
            GameMenu.popPage();
        }
        Input.held = 0;
        GameCanvas.resetGame();
        GameCanvas.setState((byte) 4);
        return GameCanvas.player;
    }

    static Object get(Object owner, String name) {
        try {
            Class c = owner instanceof Class ? (Class) owner : owner.getClass();
            for (; ; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(owner);
                } catch (NoSuchFieldException e) {
                    if (c.getSuperclass() == null) {
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The open dialog's message, or null. */
    static String dialog() {
        return GameMenu.dialogActive ? (String) get(GameMenu.class, "dialogMsg") : null;
    }

    /** The unit's popups, joined. */
    static String popups(MobileUnit u) {
        StringBuffer b = new StringBuffer();
        String[] texts = (String[]) get(u, "popupText");
        for (int i = 0; i < texts.length; i++) {
            b.append(texts[i]).append('|');
        }
        return b.toString();
    }

    static Enemy enemy(int id) {
        return (Enemy) GameCanvas.findUnit(id);
    }
}
