/*
 * Runs the startup sequence as a static state machine driven by paint(): a sound prompt over the
 * game logo, a timed logo animation, and a two-page exit prompt, before handing a stored state
 * back to GameCanvas. enter() records the return state, and switchState() releases what the old
 * state loaded before setting and loading the new one. Each paint() call first updates the current
 * state and paints only if that update did not switch away. The MIDI player created for the prompt
 * survives into the animation, where it is started or closed on the first step, and the sound
 * choice is applied to Config when the animation ends.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Static state machine for the intro screens: 0 asks about sound, 2 plays the logo animation, 3 is
 * the exit prompt, and -1 hands control back to GameCanvas with savedState.
 */
public final class IntroScreen {
    private static final int STATE_INTRO = 0;
    private static final int STATE_ANIM = 2;
    private static final int STATE_EXIT = 3;
    /**
     * Starts at -1, so the first switchState() call has nothing to unload; -1 is also the state
     * that hands control back.
     */
    private static int state = -1;
    /**
     * Copied from state when the class initialises, so it holds -1 until enter() sets it.
     */
    private static int savedState = state;

    private static final int LOGO_ANIM_COUNT = 6;
    private static final int BASE_X_COUNT = 7;

    private static Image image_soundAsk;

    /**
     * Counts paint frames in the sound prompt up to 30; until then keys are ignored and the prompt
     * picture is hidden. Nothing in this class resets it, so a later visit to the prompt skips the
     * wait.
     */
    private static short timer;

    /**
     * Set by the prompt's answer; read on the first animation step to start or close the player,
     * and again when the animation is unloaded to set Config.musicOn.
     */
    private static boolean soundOn = false;
    private static boolean logoReady = false;

    private static Image image_bg;
    private static Image[] image_logoAnims;
    private static Player player;

    // 每帧三个小人：图片序号、偏移，最后为帧时间
    private static final int IMAGE_LOG_0 = 2;
    private static final int IMAGE_LOG_ALL = 5;
    private static final int IMAGE_SPACE = -1;

    /**
     * Index of the current row of anims; it advances once per update and is not reset, so after
     * the last row it equals anims.length and only the state check in paint() keeps paintAnim from
     * reading past the table.
     */
    private static int animStep;
    /**
     * Sleep in milliseconds for most rows of anims; with 32 rows at 40 plus one row at 800 and one
     * at 1000, the whole animation sleeps 3080 ms.
     */
    private static int duration = 40;
    /**
     * Used as the second item of anims pairs; paintAnim adds that item to the y coordinate, so
     * these values move figures vertically.
     */
    private static int[] baseX = {
            16, 14, 5, 1, -3, -2, 2
    };
    /**
     * For kind 5 these are compared by value in paintAnim, so two entries must stay distinct for
     * each to pick its own picture.
     */
    private static int[] baseY = {
            18, 15, -2, 0
    };

    /**
     * Centre x of the three figure slots, and their shared top y; both are set in loadAnim from
     * the canvas centre.
     */
    private static int[] logoX;
    private static int logoY;

    /**
     * One row per animation step: three (kind, offset) pairs for the left, middle and right
     * figures, then the sleep in milliseconds at index 6. Kind -1 leaves the slot empty, 3 and 4
     * draw in the left or right slot instead of their own, 5 selects the logo51/logo52 pictures,
     * and every kind other than -1 also indexes image_logoAnims.
     */
    private static int[][] anims = {
            //飞图出现
            {
                    IMAGE_LOG_0, baseX[BASE_X_COUNT - 1], 0, baseX[BASE_X_COUNT - 1], 1, baseX[BASE_X_COUNT - 1], duration
            }, {
                    IMAGE_LOG_0, baseX[2], 0, baseX[2], 1, baseX[2], 800
            }, {
                    IMAGE_LOG_0, baseX[1], 0, baseX[1], 1, baseX[1], duration
            }, {
                    IMAGE_LOG_0, baseX[0], 0, baseX[0], 1, baseX[0], duration, IMAGE_LOG_0
            },
            {
                    IMAGE_SPACE, baseY[0], IMAGE_SPACE, baseY[0], IMAGE_SPACE, baseY[0], duration
            },
            {
                    IMAGE_SPACE, baseY[0], IMAGE_LOG_ALL, baseY[0], IMAGE_SPACE, baseY[0], duration
            },
            {
                    IMAGE_SPACE, baseY[0], IMAGE_LOG_ALL, baseY[1], IMAGE_SPACE, baseY[0], duration
            },
            {
                    IMAGE_SPACE, baseY[0], IMAGE_LOG_ALL, baseY[2], IMAGE_SPACE, baseY[0], duration
            },
            {
                    IMAGE_SPACE, baseY[0], IMAGE_LOG_ALL, baseY[3], IMAGE_SPACE, baseY[0], duration
            },
            {
                    IMAGE_SPACE, baseY[0], IMAGE_LOG_ALL, baseY[0], IMAGE_SPACE, baseY[0], duration
            },
            {
                    IMAGE_SPACE, baseY[0], IMAGE_LOG_ALL, baseY[1], IMAGE_LOG_ALL, baseY[0], duration, 1
            },
            {
                    IMAGE_SPACE, baseY[0], IMAGE_LOG_ALL, baseY[2], IMAGE_LOG_ALL, baseY[1], duration
            },
            {
                    IMAGE_LOG_ALL, baseY[0], IMAGE_LOG_ALL, baseY[3], IMAGE_LOG_ALL, baseY[2], duration
            },
            {
                    IMAGE_LOG_ALL, baseY[1], IMAGE_LOG_ALL, baseY[0], IMAGE_LOG_ALL, baseY[3], duration
            },
            {
                    IMAGE_LOG_ALL, baseY[2], IMAGE_LOG_ALL, baseY[1], IMAGE_LOG_ALL, baseY[0], duration
            },
            {
                    IMAGE_LOG_ALL, baseY[3], IMAGE_LOG_ALL, baseY[2], IMAGE_LOG_ALL, baseY[1], duration
            },
            {
                    IMAGE_LOG_ALL, baseY[0], IMAGE_LOG_ALL, baseY[3], IMAGE_LOG_ALL, baseY[2], duration
            },
            {
                    IMAGE_LOG_ALL, baseY[1], IMAGE_LOG_ALL, baseY[0], IMAGE_LOG_ALL, baseY[3], duration
            },
            {
                    IMAGE_LOG_ALL, baseY[2], IMAGE_LOG_0, baseX[0], IMAGE_LOG_ALL, baseY[0], duration
            },
            {
                    IMAGE_LOG_ALL, baseY[3], IMAGE_LOG_0, baseX[1], IMAGE_LOG_ALL, baseY[1], duration
            },
            {
                    IMAGE_LOG_ALL, baseY[0], IMAGE_LOG_0, baseX[2], IMAGE_LOG_ALL, baseY[2], duration
            },
            {
                    IMAGE_LOG_ALL, baseY[1], IMAGE_LOG_0, baseX[3], IMAGE_LOG_ALL, baseY[3], duration
            },
            {
                    IMAGE_LOG_ALL, baseY[2], IMAGE_LOG_0, baseX[4], IMAGE_LOG_ALL, baseY[0], duration
            },
            {
                    IMAGE_LOG_ALL, baseY[3], IMAGE_LOG_0, baseX[5], IMAGE_LOG_ALL, baseY[1], duration
            },
            {
                    3, baseX[0], IMAGE_LOG_0, baseX[BASE_X_COUNT - 1], IMAGE_LOG_ALL, baseY[2], duration
            },
            {
                    3, baseX[1], IMAGE_LOG_0, baseX[BASE_X_COUNT - 1], IMAGE_LOG_ALL, baseY[3], duration
            },
            {
                    3, baseX[2], IMAGE_LOG_0, baseX[BASE_X_COUNT - 1], IMAGE_LOG_ALL, baseY[0], duration
            },
            {
                    3, baseX[3], IMAGE_LOG_0, baseX[BASE_X_COUNT - 1], IMAGE_LOG_ALL, baseY[1], duration
            },
            {
                    3, baseX[4], IMAGE_LOG_0, baseX[BASE_X_COUNT - 1], IMAGE_LOG_ALL, baseY[2], duration
            },
            {
                    3, baseX[5], IMAGE_LOG_0, baseX[BASE_X_COUNT - 1], IMAGE_LOG_ALL, baseY[3], duration
            },
            {
                    4, baseX[0], IMAGE_LOG_0, baseX[BASE_X_COUNT - 1], 3, baseX[BASE_X_COUNT - 1], duration
            },
            {
                    4, baseX[1], IMAGE_LOG_0, baseX[BASE_X_COUNT - 1], 3, baseX[BASE_X_COUNT - 1], duration
            },
            {
                    4, baseX[2], IMAGE_LOG_0, baseX[BASE_X_COUNT - 1], 3, baseX[BASE_X_COUNT - 1], duration
            },
            {
                    4, baseX[BASE_X_COUNT - 1], IMAGE_LOG_0, baseX[BASE_X_COUNT - 1], 3, baseX[BASE_X_COUNT - 1], 1000
            },//互融
    };

    private IntroScreen() {
    }

    private static void setSavedState(int newSavedState) {
        savedState = newSavedState;
    }

    /**
     * 进入新状态newState,savedState用于newState的返回.
     */
    public static final void enter(int newState, int newSavedState) {
        // The return state is stored before switching, because a switch to -1 reads it at once.
        setSavedState(newSavedState);
        switchState(newState);
    }

    /**
     * 转入状态newState.
     */
    private static void switchState(int newState) {
        // Release the old state's resources first; leaving -1 or an unknown state releases
        // nothing.
        switch (state) {
            case STATE_INTRO:
                unloadIntro();
                break;

            case STATE_ANIM:
                unloadAnim();
                break;

            case STATE_EXIT:
                clearExit();
                break;

            default:
                break;
        }

        state = newState;
        switch (state) {
            case STATE_INTRO:
                loadIntro();
                break;

            case STATE_ANIM:
                loadAnim();
                break;

            case STATE_EXIT:
                initExit();
                break;

            // Returning to -1 gives control back to GameCanvas; savedState is cut to a byte.
            case -1:
                applyState();
                break;

            default:
                break;
        }
    }

    /////////////////////////////////////////////////////////////////
    // 退出
    /////////////////////////////////////////////////////////////////
    private static final Font font = Font.getFont(0, 0, Font.SIZE_SMALL);
    /**
     * Two pixels of spacing above the font height; paintExit spaces its three label lines with it.
     */
    private static final short lineHeight = (short) (font.getHeight() + 2);

    static {
        font.stringWidth("是");
    }

    private static short cancelX;
    private static short buttonY;

    private static final String[] labels = {
            "更多精彩游戏", "尽在游戏频道", "wap.gamezone.example"
    };

    /**
     * Hands a fixed request to the MIDlet's platformRequest; any exception is swallowed so the
     * caller still goes on to finish().
     */
    private static void openUrl() {
        try {
            CMIDlet.midlet.platformRequest("http://games.example/gamecms/go/jpgd");
        } catch (Exception ex) {
        }
    }

    /**
     * False shows the first exit page with a yes/no question; true shows the second page with the
     * picture and labels.
     */
    private static boolean exiting = false;
    private static Image lastImage = null;

    private static void initExit() {
        exiting = false;
        // Right and bottom edges inset by 5 pixels, matching the 5-pixel left inset of the
        // left-hand label.
        cancelX = (short) (GameCanvas.screenWidth - 5);
        buttonY = (short) (GameCanvas.screenHeight - 5);
        lastImage = loadImage("/bin/last.png");
    }

    private static void clearExit() {
        lastImage = null;
    }


    /**
     * On the first page 40960 moves to the second page and 20480 returns to savedState through -1;
     * on the second page both keys end the program, 20480 making the platform request first. Only
     * the first page's transitions clear the keys.
     */
    private static void updateExit() {
        if (exiting) {
            if (Input.isPressed(20480)) {
                openUrl();
                finish();
            } else if (Input.isPressed(40960)) {
                finish();
            }
        } else if (Input.isPressed(40960)) {
            exiting = true;
            Input.clearKeys();
        } else if (Input.isPressed(20480)) {
            switchState(-1);
            Input.clearKeys();
        }
    }

    /////////////////////////////////////////////////////////////////
    // 绘制
    /////////////////////////////////////////////////////////////////
    private static void paintExit(Graphics g) {
        if(exiting) {
            fillBackground(g, 0x0);
            g.drawImage(lastImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);

            // Labels sit around mid-height: with a 12-pixel font (lineHeight 14) on a 320-pixel
            // screen, labels[0] ends at y 148, labels[1] starts at 153 and labels[2] at 164.
            g.setColor(0xffffff);
            g.drawString(labels[0], GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - (lineHeight >> 1) - 5, Graphics.BOTTOM | Graphics.HCENTER);
            g.drawString(labels[1], GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - (lineHeight >> 1), Graphics.TOP | Graphics.HCENTER);

            g.drawString(labels[2], GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - (lineHeight >> 1) + lineHeight - 3, Graphics.TOP | Graphics.HCENTER);

            g.setColor(0xff0000);
            g.drawString("确认", 5, buttonY, Graphics.BOTTOM | Graphics.LEFT);

            g.setColor(0x00ff00);
            g.drawString("退出", cancelX, buttonY, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            fillBackground(g, 0x0);
            g.setColor(0xffffff);
            g.drawString("确认退出", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER);

            g.setColor(0x00ff00);
            g.drawString("否", 5, buttonY, Graphics.BOTTOM | Graphics.LEFT);

            g.setColor(0xff0000);
            g.drawString("是", cancelX, buttonY, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    private static void fillBackground(Graphics g, int bgColor) {
        g.setColor(bgColor);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * 绘制当前状态画面.
     */
    public static final void paint(Graphics g) {
        // The update runs before the paint, and the paint is skipped if the update changed state,
        // because switchState has then released the images this state would draw.
        g.setFont(font);
        switch (state) {
            case STATE_INTRO:
                updateIntro();
                if(state == STATE_INTRO) {
                    paintIntro(g);
                }

                break;

            case STATE_ANIM:
                updateAnim();
                if(state == STATE_ANIM) {
                    paintAnim(g);
                }

                break;

            case STATE_EXIT:
                updateExit();
                if(state == STATE_EXIT) {
                    paintExit(g);
                }

                break;

            default:
                break;
        }
    }

    /**
     * Returns null instead of throwing when the image cannot be created, so a missing picture
     * leaves its field null.
     */
    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    //初始化画面
    private static Image image_gameLogo = null;
    private static Image image_level = null;

    /**
     * Loads the prompt pictures and prepares the music player; logoReady becomes true only here,
     * so the prompt waits for a key whenever it has been loaded.
     */
    private static void loadIntro() {
        image_gameLogo = loadImage("/bin/gameLogo.png");
        image_level = loadImage("/bin/level.png");

        image_soundAsk = loadImage("/bin/soundAsk.png");

        startMusic();
        logoReady = true;
    }

    /**
     * The player is not closed here, so it survives into the animation state, where resumeMusic
     * starts or closes it.
     */
    private static void unloadIntro() {
        image_gameLogo = null;
        image_level = null;

        image_soundAsk = null;
    }

    private static void loadAnim() {
        image_bg = loadImage("/bin/bg.png");
        // Six frames, /bin/logo0.png to /bin/logo5.png, indexed directly by the kind values in
        // anims.
        image_logoAnims = new Image[LOGO_ANIM_COUNT];
        for (int i = 0; i < LOGO_ANIM_COUNT; i++) {
            image_logoAnims[i] = loadImage("/bin/logo" + i + ".png");
        }

        image_logo51 = loadImage("/bin/logo51.png");
        image_logo52 = loadImage("/bin/logo52.png");

        // Slots 53 pixels left of, at, and 52 pixels right of the centre; with centerX 120 they
        // are 67, 120 and 172.
        logoX = new int[]{
                GameCanvas.centerX - 53, GameCanvas.centerX, GameCanvas.centerX + 52
        };
        // Figures other than kind 5 are centred 24 pixels below this plus their row offset.
        logoY = GameCanvas.centerY - 33;
    }

    private static void unloadAnim() {
        image_bg = null;
        image_logoAnims = null;
        image_logo51 = null;
        image_logo52 = null;
        // The intro player is closed before Config starts its own music, so the two are not left
        // open together.
        if (player != null) {
            player.close();
        }
        player = null;

        // Both branches end with the same save call, so the choice is recorded either way.
        if (soundOn) {
            Config.musicOn = true;
            Config.playMusic(0);
            GameCanvas.saveGame("StarCraft_RMS_CONFIG", 1);
        } else {
            Config.musicOn = false;
            Config.stopMusic();
            GameCanvas.saveGame("StarCraft_RMS_CONFIG", 1);
        }
    }

    private static void updateIntro() {
        // 等待播放
        if (timer < 30) {
            timer++;
        } else {
            // After 30 frames the two keys choose sound on or off; each sets Config.musicOn at
            // once and moves on to the animation.
            if (logoReady) {
                if (Input.isPressed(4096)) {
                    soundOn = true;
                    Config.musicOn = true;
                    switchState(STATE_ANIM);
                    Input.clearKeys();
                } else if (Input.isPressed(8192)) {
                    soundOn = false;
                    Config.musicOn = false;
                    switchState(STATE_ANIM);
                    Input.clearKeys();
                }
            } else {
                switchState(STATE_ANIM);
            }
        }
    }

    private static void paintIntro(Graphics g) {
        fillBackground(g, 0x0);
        // Logo at a quarter of the screen height; the level picture at centerY plus a fifth of it,
        // e.g. 192 when centerY is 160.
        g.drawImage(image_gameLogo, GameCanvas.centerX, GameCanvas.screenHeight >> 2, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(image_level, GameCanvas.screenWidth >> 1, GameCanvas.centerY + (GameCanvas.centerY / 5), Graphics.VCENTER | Graphics.HCENTER);

        if (logoReady) {
            if (timer >= 30) {
                g.drawImage(image_soundAsk, GameCanvas.centerX, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    //播放背景音乐
    private static void startMusic() {
        try {
            // String's Class is used only to reach getResourceAsStream, and the leading slash
            // makes the path absolute. Failures in creating, realising or prefetching are
            // swallowed, so player may stay null or be left unprefetched.
            player = Manager.createPlayer("是".getClass().getResourceAsStream("/bin/gp.mid"), "audio/midi");
            player.realize();
            final VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) {
                // Volume is set to 60 on the 0 to 100 scale, and only when the device offers a
                // VolumeControl.
                vc.setLevel(60);
            }
            player.prefetch();
        } catch (Exception ex) {
        }
    }

    /**
     * Called on the first animation step: starts the prepared player if sound was chosen,
     * otherwise releases it. Exceptions are swallowed, so a player that fails to start stays
     * silent.
     */
    private static void resumeMusic() {
        try {
            if (soundOn) {
                if (player != null) {
                    player.start();
                }
            } else {
                player.close();
                player = null;
            }
        } catch (Exception ex) {
        }
    }

    private static void updateAnim() {
        try {
            if (animStep == 0) {
                resumeMusic();
            }

            // Blocks the painting thread for the row's time in milliseconds; the step is counted
            // only after the sleep.
            Thread.sleep(anims[animStep][6]);

            animStep++;
            // Passing the last row ends the animation: switchState(-1) unloads it, applies the
            // sound choice and returns to savedState.
            if (animStep >= anims.length) {
                switchState(-1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Image image_logo51;
    private static Image image_logo52;

    private static void paintAnim(Graphics g) {

        fillBackground(g, 0x0);

        //背景图
        g.drawImage(image_bg, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.VCENTER
                | Graphics.HCENTER);

        //小人
        for (int i = 0; i < 3; i++) {
            // Slot i reads its pair at indices 2i and 2i+1; e.g. row 0, slot 0 is kind 2 with
            // offset 2, drawn at logoX[0] and y = 2 + logoY + 24.
            if (anims[animStep][i * 2] != IMAGE_SPACE) {
                int x1 = logoX[i];
                // Kinds 3 and 4 replace the slot's own x with the left or right slot, so two
                // figures can share a position.
                if (anims[animStep][i * 2] == 3) {
                    x1 = logoX[0];
                } else if (anims[animStep][i * 2] == 4) {
                    x1 = logoX[2];
                }

                if (anims[animStep][i * 2] == 5)
                {
                    // Shifts logo51/logo52 one pixel left in the middle and right slots.
                    int offX[] = {
                            0, -1, -1
                    };

                    // Offsets 18 and -2 draw logo51 or logo52 top-aligned at logoY; 15 draws logo5
                    // centred like the other kinds; 0 matches no branch, so the slot stays blank
                    // for that row.
                    if (anims[animStep][i * 2 + 1] == baseY[0]) {
                        g.drawImage(image_logo51, x1 + offX[i], logoY, Graphics.TOP | Graphics.HCENTER);
                    } else if (anims[animStep][i * 2 + 1] == baseY[1]) {
                        g.drawImage(image_logoAnims[anims[animStep][i * 2]], x1, logoY + 24,
                                Graphics.VCENTER | Graphics.HCENTER);
                    } else if (anims[animStep][i * 2 + 1] == baseY[2]) {
                        g.drawImage(image_logo52, x1 + offX[i], logoY, Graphics.TOP | Graphics.HCENTER);
                    }
                } else {
                    g.drawImage(image_logoAnims[anims[animStep][i * 2]], x1, anims[animStep][i * 2 + 1]
                            + logoY + 24, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }
    }

    private static void applyState() {
        // The cast keeps only the low 8 bits, so a savedState of 200 would reach GameCanvas as
        // -56.
        GameCanvas.setState((byte) savedState);
    }

    private static void finish() {
        GameCanvas.quit();

        GameCanvas.running = false;
    }
}
