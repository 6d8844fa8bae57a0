import javax.microedition.lcdui.Font;

/**
 * Measures of the font the game draws with.
 */
public final class FontMetrics {
    public static final Font font = Font.getDefaultFont();
    public static final int lineHeight = font.getHeight();
    public static final int charWidth = font.charWidth('国');

    private FontMetrics() {
    }
}
