/*
 * Static helpers for drawing, box tests, angles and array streams. drawNumber and the LayoutHelper
 * code use anchorX and anchorY to turn an anchored point into a top-left corner, and
 * drawTextInRect wraps text with the font already set on the Graphics. The write and read methods
 * are pairs: each array is written with its length first, or -1 for null, and must be read back
 * with the matching method in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Drawing, box and stream helpers. Boxes are x1, y1, x2, y2; rects are x, y, width, height.
 */
public final class Geometry {
    private Geometry() {
    }

    /** Loads /bin/NAME.png; a missing image gives null. */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/bin/" + name + ".png");
        } catch (Exception e) {
            // Any failure to create the image lands here, so callers must treat null as no image.
            return null;
        }
    }

    public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int anchor, int transform) {
        // Nothing is drawn when there is no image or the source region runs past the image's right
        // or bottom edge, instead of drawRegion throwing.
        if (img == null || sx + w > img.getWidth() || sy + h > img.getHeight()) {
            return;
        }
        g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
    }

    /** Draws the digits of text from a strip of digitCount digits, gap px apart. */
    public static void drawNumber(Graphics g, Image strip, String text, int x, int y, int anchor, int gap, int rows, int digitCount) {
        if (strip == null || text == null) {
            return;
        }
        // The strip is split into digitCount columns and rows rows, and only the top row is drawn.
        // Example: a 100 px strip of 10 digits gives cw 10, so "42" with gap 2 is 2 * 12 - 2 = 22
        // px wide, and HCENTER at x 88 starts it at 77.
        int cw = strip.getWidth() / digitCount;
        int ch = strip.getHeight() / rows;
        int width = text.length() * (cw + gap) - gap;
        x = anchorX(x, width, anchor);
        y = anchorY(y, ch, anchor);
        for (int i = 0; i < text.length(); i++) {
            // A character other than 0 to 9 draws nothing but still takes a cell, so the digits
            // after it keep their places.
            int d = text.charAt(i) - '0';
            if (d >= 0 && d <= 9) {
                g.drawRegion(strip, d * cw, 0, cw, ch, Sprite.TRANS_NONE, x + i * (cw + gap), y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public static int anchorX(int x, int width, int anchor) {
        // HCENTER is tested before RIGHT, and any other anchor leaves x as the left edge; width 22
        // centred at 88 gives 77.
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - (width >> 1);
        }
        return (anchor & Graphics.RIGHT) != 0 ? x - width : x;
    }

    public static int anchorY(int y, int height, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - (height >> 1);
        }
        return (anchor & Graphics.BOTTOM) != 0 ? y - height : y;
    }

    public static void fillPanel(Graphics g, short[] rect, int color) {
        g.setColor(color);
        g.fillRect(rect[0], rect[1], rect[2], rect[3]);
    }

    /** Fills the rect with an ARGB colour over what is drawn. */
    public static void fillTranslucent(Graphics g, short[] rect, int argb) {
        // A zero or negative size would need an empty or negative-sized buffer, so nothing is
        // drawn.
        if (rect[2] <= 0 || rect[3] <= 0) {
            return;
        }
        int[] rgb = new int[rect[2] * rect[3]];
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = argb;
        }
        // The last argument turns alpha processing on, so the colour blends with what is already
        // drawn.
        g.drawRGB(rgb, 0, rect[2], rect[0], rect[1], rect[2], rect[3], true);
    }

    /** Draws text in color with a one-pixel outline; an outline of -1 draws none. */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color, int outline) {
        if (text == null) {
            return;
        }
        if (outline != -1) {
            // Four copies shifted one pixel left, right, up and down form the outline; the main
            // text is drawn last so it sits on top, and the Graphics is left in color.
            g.setColor(outline);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** Breaks text into lines that fit the rect's width and draws them from its top. */
    public static void drawTextInRect(Graphics g, String text, short[] rect, int anchor) {
        Font font = g.getFont();
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        // Greedy wrap by character: a character joins the line while the line with it still fits
        // the width. A newline or a character that does not fit closes the line, and a newline
        // itself is dropped.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\n' && font.stringWidth(line.toString() + c) <= rect[2]) {
                line.append(c);
                continue;
            }
            lines.addElement(line.toString());
            line = new StringBuffer();
            if (c != '\n') {
                line.append(c);
            }
        }
        lines.addElement(line.toString());
        // Only HCENTER moves x to the rect's middle; other anchors draw from its left edge, with
        // lines one font height apart from the top.
        int x = (anchor & Graphics.HCENTER) != 0 ? rect[0] + (rect[2] >> 1) : rect[0];
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), x, rect[1] + i * font.getHeight(), anchor);
        }
    }

    public static boolean contains(int x, int y, short[] box) {
        // x2 and y2 lie outside the box, and a null box holds no point.
        return box != null && x >= box[0] && x < box[2] && y >= box[1] && y < box[3];
    }

    /** A tapped point inside the box. */
    public static boolean hits(short[] point, short[] box) {
        return point != null && contains(point[0], point[1], box);
    }

    public static boolean intersects(short[] a, short[] b) {
        // The comparisons are strict, so boxes that only touch do not intersect: (0, 0, 10, 10)
        // and (10, 0, 20, 10) give false.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    public static void offset(short[] box, int dx, int dy) {
        box[0] += dx;
        box[2] += dx;
        box[1] += dy;
        box[3] += dy;
    }

    /** The angle in degrees, 0 to 359, of the vector (dx, dy) with y pointing up. */
    public static int angle(int dx, int dy) {
        // Each whole degree is tried, and the one whose unit vector has the largest dot product
        // with (dx, dy) is kept. Example: (0, 5) gives 90 and (-3, 0) gives 180. For (0, 0) every
        // dot is 0, so the strict test keeps 0.
        int best = 0;
        double bestDot = -Double.MAX_VALUE;
        for (int a = 0; a < 360; a++) {
            double r = Math.toRadians(a);
            double dot = dx * Math.cos(r) + dy * Math.sin(r);
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    public static int projectX(int length, int angle) {
        // Rounds half up through floor(v + 0.5): length 3 at angle 180 gives -3, and length 10 at
        // 90 gives 0.
        return (int) Math.floor(length * Math.cos(Math.toRadians(angle)) + 0.5);
    }

    public static int projectY(int length, int angle) {
        return (int) Math.floor(length * Math.sin(Math.toRadians(angle)) + 0.5);
    }

    public static void write(byte[] a, DataOutputStream out) throws IOException {
        out.writeInt(a == null ? -1 : a.length);
        for (int i = 0; a != null && i < a.length; i++) {
            out.writeByte(a[i]);
        }
    }

    public static void write(short[] a, DataOutputStream out) throws IOException {
        out.writeInt(a == null ? -1 : a.length);
        for (int i = 0; a != null && i < a.length; i++) {
            out.writeShort(a[i]);
        }
    }

    public static void write(int[] a, DataOutputStream out) throws IOException {
        out.writeInt(a == null ? -1 : a.length);
        for (int i = 0; a != null && i < a.length; i++) {
            out.writeInt(a[i]);
        }
    }

    public static byte[] readBytes(DataInputStream in) throws IOException {
        int n = in.readInt();
        // A negative length gives null and the loop does not run, which matches the -1 that write
        // uses for null.
        byte[] a = n < 0 ? null : new byte[n];
        for (int i = 0; i < n; i++) {
            a[i] = in.readByte();
        }
        return a;
    }

    public static short[] readShorts(DataInputStream in) throws IOException {
        int n = in.readInt();
        short[] a = n < 0 ? null : new short[n];
        for (int i = 0; i < n; i++) {
            a[i] = in.readShort();
        }
        return a;
    }

    public static int[] readInts(DataInputStream in) throws IOException {
        int n = in.readInt();
        int[] a = n < 0 ? null : new int[n];
        for (int i = 0; i < n; i++) {
            a[i] = in.readInt();
        }
        return a;
    }
}
