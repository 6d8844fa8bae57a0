/*
 * Holds the menu layout as a table of panels, each an array of elements x, y, width, height,
 * style, and draws or places those elements. getRect copies a rect, and getAnchoredRect and layout
 * shift it so a reference element lands on an anchor point. draw paints the fill, then the
 * outline, then the matching entry of labels. drawElement on element 1 also paints every element
 * that has style bit 4, so a panel's fixed parts come with its frame.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The rectangles of the menu panels 0 to 15 for the 176 x 220 screen. An element is x, y, width,
 * height and a style: 1 outline, 2 fill, 4 drawn with the panel's element 1, 8 label on the left.
 */
public final class LayoutHelper {
    /**
     * Indexed [panel][element]. Element 0 of each panel is null, and element() gives null for
     * missing panels or elements. Style 13 is outline, drawn with element 1 and label on the left
     * (1 + 4 + 8); 5 is outline and drawn with element 1; 3 is outline and fill.
     */
    private static final short[][][] panels = {
            {null, {28, 40, 120, 130, 0}, {28, 40, 120, 130, 1}, null,
                    {38, 60, 100, 22, 0}, {38, 86, 100, 22, 0}, {38, 112, 100, 22, 0}, {38, 138, 100, 22, 0}},
            null,
            {null, {0, 0, 176, 28, 3}, {0, 0, 84, 24, 3}, {24, 4, 56, 6, 0}, {24, 14, 56, 6, 0},
                    {63, 8, 24, 18, 0}, {89, 8, 24, 18, 0}, {2, 2, 20, 20, 0},
                    {3, 8, 24, 18, 0}, {33, 8, 24, 18, 0}, {119, 8, 24, 18, 0}, {149, 8, 24, 18, 0},
                    {2, 2, 172, 3, 0}, {0, 0, 24, 18, 1}, {0, 0, 24, 18, 1}, {0, 0, 24, 18, 1},
                    {0, 0, 24, 18, 1}, {0, 0, 24, 18, 1}, {0, 0, 24, 18, 1}},
            null,
            {null, {0, 0, 176, 220, 1}, null, {6, 22, 84, 32, 13}, {6, 56, 84, 32, 13}, {6, 90, 84, 32, 13},
                    {6, 124, 84, 32, 13}, {10, 42, 60, 6, 0}, {10, 76, 60, 6, 0}, {10, 110, 60, 6, 0},
                    {10, 144, 60, 6, 0}, {72, 38, 16, 12, 0}, {72, 72, 16, 12, 0}, {72, 106, 16, 12, 0},
                    {72, 140, 16, 12, 0}, {4, 164, 168, 18, 0}, {104, 24, 68, 16, 13}, {104, 42, 68, 16, 13},
                    {104, 60, 68, 16, 13}, {104, 78, 68, 16, 13}, {0, 0, 176, 220, 0}},
            {null, {0, 0, 176, 220, 1}, {20, 22, 24, 26, 0}, {168, 22, 4, 86, 0},
                    {20, 22, 24, 26, 5}, {44, 22, 24, 26, 5}, {68, 22, 24, 26, 5}, {92, 22, 24, 26, 5},
                    {116, 22, 24, 26, 5}, {140, 22, 24, 26, 5}, {20, 52, 24, 26, 5}, {44, 52, 24, 26, 5},
                    {68, 52, 24, 26, 5}, {92, 52, 24, 26, 5}, {116, 52, 24, 26, 5}, {140, 52, 24, 26, 5},
                    {20, 82, 24, 26, 5}, {44, 82, 24, 26, 5}, {68, 82, 24, 26, 5}, {92, 82, 24, 26, 5},
                    {116, 82, 24, 26, 5}, {140, 82, 24, 26, 5}, {18, 20, 154, 90, 0}, {4, 176, 168, 16, 0},
                    {40, 198, 96, 16, 13}, {0, 0, 176, 220, 0}},
            {null, {0, 0, 176, 220, 1}, null, {4, 22, 168, 16, 0}, {20, 48, 136, 26, 0}, null,
                    {20, 80, 136, 26, 0}, null, null, {20, 80, 136, 26, 1}, {20, 112, 136, 26, 5},
                    {20, 80, 136, 26, 1}, {4, 150, 168, 16, 0}, null, {20, 48, 136, 26, 3},
                    {20, 48, 136, 26, 3}, {0, 0, 176, 220, 0}},
            {null, {0, 0, 176, 220, 1}, {4, 20, 168, 100, 0}, {4, 124, 168, 72, 0},
                    {8, 22, 160, 16, 0}, {8, 38, 160, 16, 0}, {8, 54, 160, 16, 0}, {8, 70, 160, 16, 0},
                    {8, 86, 160, 16, 0}, {8, 102, 160, 16, 0}, null, null, null, {8, 146, 160, 16, 0},
                    {8, 168, 160, 16, 0}, {4, 124, 168, 18, 1}, {0, 0, 176, 220, 0}},
            null,
            {null, {28, 36, 120, 150, 3}, {38, 58, 100, 20, 0}, {38, 82, 100, 20, 0}, {38, 106, 100, 20, 0},
                    {38, 130, 100, 20, 0}, {38, 154, 100, 20, 0}, {38, 58, 100, 20, 0}, {38, 82, 100, 20, 0},
                    {38, 106, 100, 20, 0}, {38, 130, 100, 20, 0}, {38, 154, 100, 20, 0},
                    {0, 0, 100, 20, 1}, {0, 0, 100, 20, 3}},
            {null, {38, 80, 100, 64, 3}, {48, 100, 80, 14, 0}, {48, 120, 80, 14, 0},
                    {42, 98, 40, 16, 8}, {42, 118, 40, 16, 8}, {38, 80, 100, 64, 3}},
            {null, {38, 22, 100, 152, 1}, {38, 22, 100, 152, 0}},
            {null, {0, 0, 38, 50, 3}, {0, 0, 38, 50, 3}, {0, 0, 38, 50, 3}, {0, 0, 38, 34, 3}, {0, 0, 38, 34, 3}},
            {null, {40, 198, 96, 16, 0}, {168, 40, 4, 120, 0}, {0, 0, 176, 220, 5}, {0, 0, 176, 220, 5},
                    {0, 0, 176, 220, 5}, {0, 0, 176, 220, 5}, {0, 0, 176, 220, 5}, {0, 0, 176, 220, 5},
                    {0, 0, 176, 220, 5}, null, null, null, null, null,
                    {8, 36, 24, 24, 5}, {8, 66, 24, 24, 5}, {8, 96, 24, 24, 5}, {8, 126, 24, 24, 5},
                    {36, 36, 84, 12, 0}, {36, 66, 84, 12, 0}, {36, 96, 84, 12, 0}, {36, 126, 84, 12, 0},
                    {120, 36, 44, 24, 0}, {120, 66, 44, 24, 0}, {120, 96, 44, 24, 0}, {120, 126, 44, 24, 0},
                    {4, 164, 168, 16, 0}, {2, 2, 16, 16, 0}, {158, 2, 16, 16, 0}, null, {0, 0, 176, 220, 0}},
            null,
            {null, {16, 72, 144, 76, 0}, {16, 72, 144, 76, 1}, {22, 78, 132, 64, 0}}
    };
    /**
     * Parallel to panels: labels[panel][element] is drawn inside that element, and a row shorter
     * than its panel leaves the later elements unlabelled. A newline starts a new line, as in
     * panel 12's option lists, where > marks the chosen entry.
     */
    private static final String[][] labels = {
            {null, null, "菜单"},
            null,
            {null, null, null, null, null, null, null, null, null, null, null, null, null,
                    "1", "3", "7", "9", "*", "#"},
            null,
            {null, "属性", null, "1键技能", "3键技能", "7键技能", "9键技能", null, null, null, null, null, null, null, null,
                    null, "攻击", "防御", "生命", "魔法"},
            {null, "背包", null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                    null, null, null, null, null, null, null, null, "金币"},
            {null, "宠物", null, null, null, null, null, null, null, "战斗中", "维修", "待命中", null, null,
                    "治疗形态", "战斗形态"},
            {null, "任务", null, null, null, null, null, null, null, null, null, null, null, null, null, "任务详情"},
            null,
            {null, "商店"},
            {null, "出售数量", null, null, "数量", "金额", "购买数量"},
            {null, "选项"},
            {null, ">使用\n 升级\n 出售", " 使用\n>升级\n 出售", " 使用\n 升级\n>出售", ">使用\n 出售", " 使用\n>出售"},
            {null, null, null, "武器", "防具", "宝石", "材料", "药水", "饰品", "武器", null, null, null, null, null,
                    null, null, null, null, null, null, null, null, null, null, null, null, null, "<", ">"},
            null,
            null
    };

    private LayoutHelper() {
    }

    private static short[] element(int panel, int element) {
        short[][] p = panels[panel];
        // A missing panel, a negative index or one past the end all give null rather than
        // throwing.
        return p == null || element < 0 || element >= p.length ? null : p[element];
    }

    /** The rect x, y, width, height of an element; 0, 0, 0, 0 for one the panel lacks. */
    public static short[] getRect(int panel, int element) {
        short[] e = element(panel, element);
        // A new array on each call, so callers may shift or change it without altering the shared
        // table.
        return e == null ? new short[4] : new short[]{e[0], e[1], e[2], e[3]};
    }

    /** The element's rect, placed as the reference element's is when that one is anchored at x, y. */
    public static short[] getAnchoredRect(int panel, int element, int refPanel, int refElement, int x, int y, int anchor) {
        short[] ref = getRect(refPanel, refElement);
        short[] r = getRect(panel, element);
        // The shift is where the reference's top-left goes under the anchor, less where it sits in
        // the table. Example: reference (28, 40, 120, 130) with HCENTER at x 88 and TOP at y 0
        // gives shifts 0 and -40, so an element at (38, 60) moves to (38, 20).
        r[0] += Geometry.anchorX(x, ref[2], anchor) - ref[0];
        r[1] += Geometry.anchorY(y, ref[3], anchor) - ref[1];
        return r;
    }

    /** As getAnchoredRect, anchored at the point of a width x height area that the anchor names. */
    public static short[] layout(int panel, int element, int refPanel, int refElement, int width, int height, int anchor) {
        // The anchor point of the area is its centre for HCENTER or VCENTER, its right or bottom
        // edge for RIGHT or BOTTOM, and 0 otherwise; width 176 with HCENTER gives x 88.
        int x = (anchor & Graphics.HCENTER) != 0 ? width >> 1 : (anchor & Graphics.RIGHT) != 0 ? width : 0;
        int y = (anchor & Graphics.VCENTER) != 0 ? height >> 1 : (anchor & Graphics.BOTTOM) != 0 ? height : 0;
        return getAnchoredRect(panel, element, refPanel, refElement, x, y, anchor);
    }

    /** Draws the element; element 1 brings the panel's fixed elements with it. */
    public static void drawElement(Graphics g, int panel, int element) {
        drawElementAt(g, panel, element, getRect(panel, element));
        short[][] p = panels[panel];
        // The loop runs only for element 1 and skips element 1 itself, so the frame is not drawn
        // twice.
        for (int i = 0; element == 1 && p != null && i < p.length; i++) {
            if (i != 1 && p[i] != null && (p[i][4] & 4) != 0) {
                drawElementAt(g, panel, i, getRect(panel, i));
            }
        }
    }

    public static void drawAnchored(Graphics g, int panel, int element, int x, int y, int anchor) {
        // The element is used as its own reference, so its own anchor point lands on x, y.
        drawElementAt(g, panel, element, getAnchoredRect(panel, element, panel, element, x, y, anchor));
    }

    public static void drawElementAt(Graphics g, int panel, int element, short[] rect) {
        draw(g, panel, element, rect, 0x14304f, 0x7fb2e5);
    }

    /**
     * Uses a second colour pair, always at the table rect, whereas drawElementAt takes any rect.
     */
    public static void drawHighlighted(Graphics g, int panel, int element) {
        draw(g, panel, element, getRect(panel, element), 0x6a4c00, 0xffd966);
    }

    private static void draw(Graphics g, int panel, int element, short[] rect, int fill, int outline) {
        short[] e = element(panel, element);
        if (e == null) {
            return;
        }
        // The caller's colour is saved here and restored at the end, so drawing an element leaves
        // the Graphics colour unchanged.
        int color = g.getColor();
        if ((e[4] & 2) != 0) {
            g.setColor(fill);
            g.fillRect(rect[0], rect[1], rect[2], rect[3]);
        }
        if ((e[4] & 1) != 0) {
            g.setColor(outline);
            // Width and height less one make the outline cover exactly the width by height pixels
            // that fillRect fills.
            g.drawRect(rect[0], rect[1], rect[2] - 1, rect[3] - 1);
        }
        // A null label row, or an element past the row's end, has no label.
        String label = labels[panel] != null && element < labels[panel].length ? labels[panel][element] : null;
        if (label != null) {
            boolean left = (e[4] & 8) != 0;
            // The label box is inset 3 px at each side and 1 px from the top. Bit 8 left-aligns
            // the text, otherwise it is centred, and drawTextInRect wraps it to the inset width.
            short[] box = {(short) (rect[0] + 3), (short) (rect[1] + 1), (short) (rect[2] - 6), rect[3]};
            g.setColor(0xffffff);
            Geometry.drawTextInRect(g, label, box, Graphics.TOP | (left ? Graphics.LEFT : Graphics.HCENTER));
        }
        g.setColor(color);
    }

    /** Draws text in the element's color over an outline of bg: centred when it fits, else moving left. */
    public static int drawScrollingText(Graphics g, String text, int panel, int element, int anchor, int color, int bg, int offset, int speed) {
        short[] r = getRect(panel, element);
        int width = g.getFont().stringWidth(text);
        // The clip to the element cuts the text at its edges. Afterwards the clip is set to the
        // whole screen, not back to any earlier clip.
        g.setClip(r[0], r[1], r[2], r[3]);
        // Text that fits is drawn at the element's horizontal centre with the caller's anchor, and
        // the offset resets so any later scroll starts fresh.
        if (width <= r[2]) {
            offset = 0;
            Geometry.drawOutlinedText(g, text, r[0] + (r[2] >> 1), r[1], anchor, color, bg);
        } else {
            // Text that does not fit starts at the right edge and moves left by speed on each
            // call, so the caller must pass the returned offset back next time. Example: an
            // element 100 wide and text 150 wide let the offset run up to 250; once it passes 250
            // the text has left the box and the offset returns to 0.
            Geometry.drawOutlinedText(g, text, r[0] + r[2] - offset, r[1], Graphics.TOP | Graphics.LEFT, color, bg);
            offset += speed;
            if (offset > r[2] + width) {
                offset = 0;
            }
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        return offset;
    }

    /** Draws text at the element's point that the anchor names. */
    public static void drawLabel(Graphics g, String text, int panel, int element, int anchor, int color, int bg) {
        short[] r = getRect(panel, element);
        // x is the centre, right edge or left edge as the anchor says; y is the bottom for BOTTOM,
        // otherwise the top.
        int x = (anchor & Graphics.HCENTER) != 0 ? r[0] + (r[2] >> 1) : (anchor & Graphics.RIGHT) != 0 ? r[0] + r[2] : r[0];
        int y = (anchor & Graphics.BOTTOM) != 0 ? r[1] + r[3] : r[1];
        Geometry.drawOutlinedText(g, text, x, y, anchor, color, bg);
    }
}
