/*
 * Keeps the music switch and a single looping MIDI player, made on first need from a bundled
 * resource; every call that uses the player does nothing while it is null.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The music setting and the background music. Missing music leaves the player null, and the
 * game goes on without it.
 */
public final class Config {
    public static boolean musicOn = false;
    private static Player music;

    private Config() {
    }

    public static boolean isPrepared() {
        return music != null;
    }

    public static void prepare() {
        // The class of a string literal gives access to the jar's resources; a null stream means
        // there is no music file, and the player stays null.
        InputStream in = "是".getClass().getResourceAsStream("/bin/gp.mid");
        if (in == null) {
            return;
        }
        try {
            music = Manager.createPlayer(in, "audio/midi");
            // A loop count of -1 repeats the tune without end, and prefetch acquires what the
            // player needs before the first start.
            music.setLoopCount(-1);
            music.prefetch();
        } catch (Exception e) {
            music = null;
        }
    }

    public static void playMusic(int track) {
        if (!musicOn) {
            return;
        }
        if (music == null) {
            prepare();
        }
        try {
            if (music != null) {
                music.start();
            }
        } catch (Exception e) {
        }
    }

    public static void stopMusic() {
        try {
            if (music != null) {
                music.stop();
            }
        } catch (Exception e) {
        }
    }
}
