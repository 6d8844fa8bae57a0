/*
 * Runs the whole game on one canvas. start loads the music setting and launches a thread that
 * calls frame about every 50 ms. Each frame reads input, then runs the logic and drawing of
 * gameState into an off-screen buffer, which paint copies to the screen. In play, the units live
 * in a shared static array that update, draw, save and load all walk: MapData's rows come first,
 * and units added later follow them. resetGame builds the map, the units and the player, so it
 * must run before play or a game load.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The one canvas: its thread runs a frame every 50 ms into a buffer. States: 1 intro and exit
 * screens, 2 title, 4 play, 5 game over, 120 a menu page. An active dialog runs over any state.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    public static Thread thread;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static int viewHeight;
    public static byte gameState;
    public static byte resumeState = 4;
    public static boolean running;
    public static boolean paused;
    /**
     * Set each play frame from whether the hero's position lies inside MapData.town.
     */
    public static boolean inTown;
    public static Player2 player;
    public static TileGrid map;
    public static final Camera camera = new Camera();
    /**
     * Fixed at 32 slots. Entries below MapData.units.length are the level's own units in MapData
     * order, and saving and loading match records to units by that order.
     */
    public static Unit[] units = new Unit[32];
    /** Indices into units, drawn in this order (by y). */
    public static final int[] unitOrder = new int[32];
    /**
     * Slots in use; every loop over units stops here.
     */
    public static int unitCount;
    /** Per unit type: 98 hero, 97 pet, 1 enemy, 2 NPC, 3 save point, 4 crate, 5 bubble, 6 pick-up. */
    public static final byte[] unitTypes = {98, 97, 1, 2, 3, 4, 5, 6};
    /** Per unit type: bit 0, the hero's attack reaches it. */
    public static final byte[] unitTypeFlags = {0, 0, 1, 0, 0, 0, 1, 0};
    /**
     * Y of the first help line, lowered by one on each drawHelp call.
     */
    public static int helpScrollY;
    public static int scriptTimer;
    /**
     * Entry i tells whether record i + 1 of the game store holds data.
     */
    public static final boolean[] slotHasSave = new boolean[2];
    /** The record of the last save or load. */
    public static int saveSlot;
    /**
     * The highlighted title entry, from 0 to 2; setState puts it back to 0.
     */
    private static byte titleIndex;
    private static final String[] titleLabels = {"新游戏", "继续游戏", "退出游戏"};
    private static final String[] helpLines = {
            "方向键：行走，两键同按斜走", "确定键：攻击，按住连击", "1 3 7 9：四种技能", "*：治疗药水 #：魔法药水",
            "左软键：角色 右软键：菜单", "0：商店 5：存档", "确定键：交谈，放开箱子", "走向箱子可推拉箱子", "右软键：返回"
    };
    private static Image logo;
    private Image buffer;

    public GameCanvas() {
        instance = this;
        setFullScreenMode(true);
        // Sets the size fields right away, so they hold values before any later sizeChanged call.
        sizeChanged(getWidth(), getHeight());
    }

    protected void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        centerX = w >> 1;
        centerY = h >> 1;
        viewHeight = h;
        // Dropping the buffer makes the next frame create one at the new size.
        buffer = null;
    }

    /** Reads the music setting, shows the intro and starts the frame thread. */
    public void start() {
        // Record 1 of the config store holds only the music flag; if the store is missing,
        // loadGame returns false and musicOn keeps its default.
        loadGame("StarCraft_RMS_CONFIG", 1);
        refreshSaveSlots();
        IntroScreen.enter(0, 2);
        setState((byte) 1);
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public void run() {
        while (running) {
            long t = System.currentTimeMillis();
            // While paused, the loop only sleeps, so play resumes exactly where it stopped.
            if (!paused) {
                frame();
                repaint();
                // serviceRepaints waits until paint has copied the buffer, so the next frame never
                // draws into it while it is being shown.
                serviceRepaints();
            }
            try {
                // The frame's own time is subtracted, so frames start about 50 ms apart; a frame
                // that takes longer still sleeps 1 ms.
                Thread.sleep(Math.max(1, 50 - (System.currentTimeMillis() - t)));
            } catch (InterruptedException e) {
                // An interrupt ends the thread for good, even though running is still true.
                return;
            }
        }
    }

    /** One frame: input, the state's logic and drawing, the dialog over it. */
    public void frame() {
        // Made here because sizeChanged clears it, so it always matches the current screen size.
        if (buffer == null) {
            buffer = Image.createImage(screenWidth, screenHeight);
        }
        Graphics g = buffer.getGraphics();
        g.setFont(FontMetrics.font);
        // Input advances once per frame, before the dialog or the state reads it.
        Input.nextFrame();
        // A dialog's logic runs first; the state below it still updates in the same frame.
        if (GameMenu.dialogActive) {
            GameMenu.updateDialog();
        }
        switch (gameState) {
            case 1:
                IntroScreen.paint(g);
                break;
            case 2:
                updateTitle();
                drawTitle(g);
                break;
            case 4:
                updatePlay();
                drawPlay(g);
                break;
            case 5:
                // Any pressed key leads from game over back to the title.
                if (Input.pressed != 0) {
                    setState((byte) 2);
                }
                drawBackground(g);
                g.setColor(0xff4040);
                g.drawString("游戏结束", centerX, centerY, Graphics.BOTTOM | Graphics.HCENTER);
                g.setColor(0xffffff);
                g.drawString("按任意键返回", centerX, centerY + 4, Graphics.TOP | Graphics.HCENTER);
                break;
            case 120:
                GameMenu.renderPage(g);
                break;
            default:
                break;
        }
        // A state may leave a smaller clip, so it is reset before the dialog is drawn across the
        // screen.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(FontMetrics.font);
        if (GameMenu.dialogActive) {
            GameMenu.drawDialog(g);
        }
        // A tap lasts only one frame; if this frame's logic did not use it, it is dropped.
        camera.pointer = null;
    }

    protected void paint(Graphics g) {
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void keyPressed(int keyCode) {
        // Input.toMask combines the raw key code and its game action into one bit mask.
        Input.press(Input.toMask(keyCode, actionOf(keyCode)));
    }

    /** The emulator reports a key pressed again before its release as a repeat. */
    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        Input.release(Input.toMask(keyCode, actionOf(keyCode)));
    }

    private int actionOf(int keyCode) {
        // getGameAction may throw for a code that maps to no key, and such keys get action 0.
        try {
            return getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }

    protected void pointerPressed(int x, int y) {
        // The tap is stored in map coordinates, using the camera offset at the moment of the tap.
        camera.pointer = new short[]{(short) (x + camera.getOffsetX()), (short) (y + camera.getOffsetY())};
    }

    protected void hideNotify() {
        // Hiding the canvas stops the frame loop's work, and showNotify resumes it.
        paused = true;
    }

    protected void showNotify() {
        paused = false;
    }

    public static void setState(byte state) {
        gameState = state;
        // Every state change returns the title highlight to its first entry.
        titleIndex = 0;
    }

    public static void quit() {
        // Clearing running lets the frame loop end after its current pass.
        running = false;
        CMIDlet.midlet.notifyDestroyed();
    }

    private static void updateTitle() {
        if (Input.isPressed(1)) {
            // Adding 2 modulo 3 is one step back with wrap: (0 + 2) % 3 = 2, so going back from
            // the first entry lands on the last.
            titleIndex = (byte) ((titleIndex + 2) % 3);
        } else if (Input.isPressed(2)) {
            titleIndex = (byte) ((titleIndex + 1) % 3);
        } else if (Input.isPressed(20480)) {
            Input.clearKeys();
            // Entry 0 starts a new game in play state, entry 1 opens menu page 8, and the last
            // goes through state 1 to the exit screen.
            switch (titleIndex) {
                case 0:
                    resetGame();
                    setState((byte) 4);
                    break;
                case 1:
                    GameMenu.openPage(8);
                    break;
                default:
                    IntroScreen.enter(3, 2);
                    setState((byte) 1);
                    break;
            }
        }
    }

    private static void drawTitle(Graphics g) {
        int index = titleIndex;
        drawBackground(g);
        // If the logo cannot be loaded, the title is drawn without it and loading is tried again
        // on the next frame.
        if (logo == null) {
            logo = Geometry.loadImage("gameLogo");
        }
        if (logo != null) {
            g.drawImage(logo, centerX, screenHeight >> 2, Graphics.VCENTER | Graphics.HCENTER);
        }
        for (int i = 0; i < titleLabels.length; i++) {
            // The selected entry is red and the others white, placed 24 pixels apart from the
            // centre down.
            g.setColor(i == index ? 0xff0000 : 0xffffff);
            g.drawString(titleLabels[i], centerX, centerY + i * 24, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** Soft keys, 0 and 5 open menu pages; otherwise every unit and projectile moves. */
    private static void updatePlay() {
        // Masks 4096, 8192, 128 and 16 are checked in that order and open pages 0, 1, 10 and 9;
        // only the first one pressed counts.
        int page = Input.isPressed(4096) ? 0 : Input.isPressed(8192) ? 1 : Input.isPressed(128) ? 10 : Input.isPressed(16) ? 9 : -1;
        if (page >= 0) {
            Input.clearKeys();
            GameMenu.openPage(page);
            // Returning skips this frame's unit updates, so the world holds still while the page
            // opens.
            return;
        }
        inTown = Geometry.contains(player.getX(), player.getY(), MapData.town);
        // Units update in array order, not draw order, and removed ones still update, which lets a
        // dead enemy count down to its return.
        for (int i = 0; i < unitCount; i++) {
            if (units[i] != null) {
                units[i].update();
            }
        }
        // Projectiles move after the units, so hits use this frame's positions; the camera follows
        // last, so drawing sees the hero's new place.
        Effect.updateAll();
        camera.follow(player, screenWidth, viewHeight);
    }

    private static void drawPlay(Graphics g) {
        map.draw(g, camera.getOffsetX(), camera.getOffsetY(), screenWidth, viewHeight);
        // Insertion sort by y, redone each frame; equal y keeps array order. With y values 40, 10
        // and 25 the order becomes 1, 2, 0, so units lower on the map draw later, over the ones
        // above them.
        for (int i = 0; i < unitCount; i++) {
            int j = i;
            for (; j > 0 && units[unitOrder[j - 1]].getY() > units[i].getY(); j--) {
                unitOrder[j] = unitOrder[j - 1];
            }
            unitOrder[j] = i;
        }
        for (int i = 0; i < unitCount; i++) {
            // A removed unit keeps its slot but is not drawn.
            if (!units[unitOrder[i]].hasFlag(Unit.FLAG_REMOVED)) {
                units[unitOrder[i]].paint(g);
            }
        }
        Effect.drawAll(g, camera.getOffsetX(), camera.getOffsetY());
        GameMenu.drawStatusBars(g, 0);
        // The clip is reset after the bars, so the NPC text, the hint and the hero's drawing can
        // use the whole screen.
        g.setClip(0, 0, screenWidth, screenHeight);
        // NPC text shows only while the prompt is active and an NPC has been met.
        if (Prompt.active && Player2.npcDialog != null) {
            Player2.npcDialog.drawText(g);
        }
        if (Player2.boltActive) {
            Geometry.drawOutlinedText(g, "按确定键挣脱！", centerX, 30, Graphics.TOP | Graphics.HCENTER, 0xffff00, 0);
        }
        player.render(g);
    }

    public static void drawBackground(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x101828);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /** The key help, scrolling up; it starts again below once it has passed the top. */
    public static void drawHelp(Graphics g) {
        g.setColor(0xffffff);
        for (int i = 0; i < helpLines.length; i++) {
            // Lines sit one line height apart below helpScrollY.
            g.drawString(helpLines[i], centerX, helpScrollY + i * FontMetrics.lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
        // Scrolling restarts at the bottom once the last line is above the top: with 9 lines of 16
        // pixels, that happens when the value passes -144.
        if (--helpScrollY < -helpLines.length * FontMetrics.lineHeight) {
            helpScrollY = screenHeight;
        }
    }

    /** A new game: the level as MapData places it, with the pet as the hero's listener. */
    public static void resetGame() {
        // All global game state returns to its start before the level is built; loadGame relies on
        // this as well.
        Flags.reset();
        Item.nextUid = 0;
        Player2.petFightForm = true;
        Player2.petInBattle = true;
        Player2.frozen = false;
        Player2.boltActive = false;
        Player2.boltFiring = false;
        Player2.keySlots = new byte[]{5, 6, 7, 8, -1, -1};
        Player2.maxLevelNotified = true;
        Prompt.active = false;
        Prompt.available = false;
        Companion.active = false;
        // Every pooled projectile is freed, so none carries over from the last game.
        for (int i = 0; i < Effect.pool.length; i++) {
            Effect.pool[i].destroy();
        }
        map = new TileGrid(MapData.tiles);
        // A fresh array, so units spawned in the last game are gone.
        units = new Unit[32];
        unitCount = 0;
        Interactable crate = null;
        Companion pet = null;
        // While under the 32-slot cap, units are appended in MapData order, so slot i holds row i;
        // save and load depend on this.
        for (int i = 0; i < MapData.units.length; i++) {
            Unit u = makeUnit(MapData.units[i]);
            // When several rows have the same kind, the last one wins for the hero, pet, crate and
            // NPC.
            addUnit(u);
            if (u instanceof Player2) {
                player = (Player2) u;
            } else if (u instanceof Companion) {
                pet = (Companion) u;
            } else if (u instanceof Interactable) {
                crate = (Interactable) u;
            } else if (u instanceof DialogBox) {
                Player2.npcDialog = (DialogBox) u;
            }
        }
        player.levelListener = pet;
        player.blocker = crate;
        // The bubble template is built from its own row but is not added to units.
        Player2.pendingBubble = (Bubble) makeUnit(MapData.bubble);
        Player2.initEffectFrames();
        // The camera is placed now, so the first frame draws around the hero.
        camera.follow(player, screenWidth, viewHeight);
    }

    /** Makes a unit from a MapData row: type, id, tile x, tile y, facing, quest, attrs 16 on. */
    private static Unit makeUnit(short[] row) {
        Unit u;
        // The row's type indexes unitTypes; a kind not listed in the switch, such as 6, makes a
        // Spawner.
        switch (unitTypes[row[0]]) {
            case 98:
                u = new Player2();
                break;
            case 97:
                u = new Companion();
                break;
            case 1:
                u = new Enemy();
                break;
            case 2:
                u = new DialogBox();
                break;
            case 3:
                u = new SaveGameScreen();
                break;
            case 4:
                u = new Interactable();
                break;
            case 5:
                u = new Bubble();
                break;
            default:
                u = new Spawner();
                break;
        }
        u.attrs[0] = row[0];
        u.attrs[1] = row[1];
        // Tile to pixel at the tile's centre: tile 3 gives 3 * 16 + 8 = 56.
        u.attrs[8] = (short) (row[2] * 16 + 8);
        u.attrs[9] = (short) (row[3] * 16 + 8);
        u.attrs[15] = row[4];
        u.attrs[25] = row[5];
        // Row entries from index 6 go to attrs 16 and up, so row[6] goes to attrs[16] and row[7]
        // to attrs[17].
        for (int i = 6; i < row.length; i++) {
            u.attrs[10 + i] = row[i];
        }
        u.init();
        u.prepare();
        return u;
    }

    /** Adds a unit, in the place of a finished pick-up or bubble when there is one. */
    public static boolean addUnit(Unit u) {
        // Only slots past the level's own units are reused, so a removed level unit keeps its slot
        // and the MapData order stays intact.
        for (int i = MapData.units.length; i < unitCount; i++) {
            if (units[i].hasFlag(Unit.FLAG_REMOVED)) {
                units[i] = u;
                return true;
            }
        }
        // With all 32 slots in use and none to reuse, the unit is not added and false is returned.
        if (unitCount >= units.length) {
            return false;
        }
        units[unitCount++] = u;
        return true;
    }

    /** A new bubble like the template, in the world. */
    public static Unit spawnCopy(Bubble template) {
        Bubble copy = new Bubble();
        // The copy takes every attr of the template, position included, before init.
        System.arraycopy(template.attrs, 0, copy.attrs, 0, copy.attrs.length);
        copy.init();
        addUnit(copy);
        return copy;
    }

    public static Unit findUnit(int id) {
        for (int i = 0; i < unitCount; i++) {
            // Ids come from row[1]; the first unit with the id is returned, or null when none has
            // it.
            if (units[i] != null && units[i].attrs[1] == id) {
                return units[i];
            }
        }
        return null;
    }

    /**
     * Writes a record of the store: the music setting for the config store, else the game: the
     * hero, its key slots, the flags and the level's units.
     */
    public static boolean saveGame(String store, int record) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // A store whose name ends with CONFIG holds only the music flag.
            if (store.endsWith("CONFIG")) {
                out.writeBoolean(Config.musicOn);
            } else {
                // loadGame reads these fields in the same order, and both sides skip units whose
                // hidden flag is set.
                player.save(out);
                player.saveKeySlots(out);
                Geometry.write(Flags.values, out);
                Geometry.write(Flags.switches, out);
                for (int i = 0; i < MapData.units.length; i++) {
                    if (!units[i].hidden) {
                        units[i].write(out);
                    }
                }
            }
            RecordStore rs = RecordStore.openRecordStore(store, true);
            try {
                // setRecord needs the record to exist, so empty records are added up to it: for
                // record 2 in a new store, ids 1 and 2 are added.
                while (rs.getNextRecordID() <= record) {
                    rs.addRecord(new byte[0], 0, 0);
                }
                byte[] data = bytes.toByteArray();
                rs.setRecord(record, data, 0, data.length);
            } finally {
                // The store is closed even when writing fails, and any failure returns false.
                rs.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Reads a record written by saveGame; false when it is missing or broken. */
    public static boolean loadGame(String store, int record) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            byte[] data;
            try {
                // The record is read whole before the store closes; a missing store or record
                // throws and gives false.
                data = rs.getRecord(record);
            } finally {
                rs.closeRecordStore();
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            if (store.endsWith("CONFIG")) {
                Config.musicOn = in.readBoolean();
                return true;
            }
            // A game load first rebuilds the level, then overwrites the hero and each level unit
            // that is not hidden with saved data.
            resetGame();
            player.release();
            // Gear and inventory are emptied so the loaded lists do not add to what the new game
            // started with.
            player.equipments.removeAllElements();
            player.inventory.removeAllElements();
            player.load(in);
            player.loadKeySlots(in);
            player.prepare();
            Flags.values = Geometry.readInts(in);
            Flags.switches = Geometry.readBytes(in);
            for (int i = 0; i < MapData.units.length; i++) {
                if (!units[i].hidden) {
                    units[i].release();
                    units[i].read(in);
                    units[i].prepare();
                }
            }
            camera.follow(player, screenWidth, viewHeight);
            saveSlot = record;
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /** Marks which of records 1 and 2 hold a game; saveGame adds records in order, so a missing one ends the rest. */
    public static void refreshSaveSlots() {
        for (int i = 0; i < slotHasSave.length; i++) {
            slotHasSave[i] = false;
        }
        // When the game store is missing, every slot stays false.
        try {
            RecordStore rs = RecordStore.openRecordStore("StarCraft_RMS_GAME", false);
            try {
                for (int i = 0; i < slotHasSave.length; i++) {
                    // A size above 0 marks a save, so an empty record left by saveGame's padding
                    // reads as no save.
                    slotHasSave[i] = rs.getRecordSize(i + 1) > 0;
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /** Takes record as the game's slot and reads which slots hold a game. */
    public static void setSaveSlot(int record) {
        saveSlot = record;
        refreshSaveSlots();
    }
}
