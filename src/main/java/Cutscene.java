/**
 * A running scripted scene; current is null while none runs.
 */
public class Cutscene {
    public static Cutscene current;

    /** Ends the scene at once. */
    public void skip() {
        if (current == this) {
            current = null;
        }
    }
}
