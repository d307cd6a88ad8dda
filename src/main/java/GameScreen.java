/*
 * Drives a MIDP game canvas. A dedicated thread runs a paced loop: it reads key masks, advances a
 * screen state machine (splash and setup, main menu, game, results, credits) and requests a
 * repaint, while paint draws the current screen and two soft-key labels. Each screen has enter,
 * update, draw and exit steps; an update that returns a nonzero state runs the exit step at once
 * and the next screen's enter step on the following frame. Menus are built on the static MenuList
 * helper, and the soft-key labels follow a small stack of command ids. Graphics are addressed by
 * numeric element ids that resolve to images, timed animations, groups or scrolling text boxes;
 * most state is static and is shared by the loop thread and the platform's key and paint
 * callbacks.
 */
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The constructor stores itself in the static instance field, which advanceLoading uses to
 * repaint. Nearly all layout, timing, input and menu fields are static, so one live canvas is
 * assumed.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    /**
     * When true, playerUpdate restarts a track on reaching its end instead of releasing the
     * player.
     */
    public static boolean looping;
    public static boolean musicLoops;
    public static int musicTrack = -1;
    public static Player player;
    /**
     * Positions inside each animation frame entry: the element id to draw, the frame's duration,
     * then optional x and y offsets that drawAnimation interpolates between.
     */
    public static int idSlot = 0;
    public static int durationSlot = 1;
    public static int xSlot = 2;
    public static int ySlot = 3;
    /**
     * Set as a side effect of computeDuration to the summed length of frames that have a drawable
     * id; drawTextBox paces its scrolling from it.
     */
    public static long totalDuration;
    public static ThePenguinMenace midlet;
    public static GameScreen instance;
    public Thread gameThread;
    public static int screenWidth;
    public static int screenHeight;
    public static int originX;
    public static int originY;
    public static int viewWidth;
    public static int viewHeight;
    public static int centerX;
    public static int centerY;
    public static int halfWidth;
    public static int halfHeight;
    public boolean paused;
    public static long lastFrameTime;
    /**
     * Time since the previous loop iteration, in units of 1/1024 s, clamped to 1..127; timers and
     * scroll speeds add this value each frame.
     */
    public static int frameDelta;
    /**
     * Current top-level screen: 1 splash and setup, 2 main menu, 3 game, 4 results, 6 credits.
     */
    public static byte screenState = 1;
    public static int stateTimer;
    /**
     * Nonzero between leaving one screen and entering the next; paint skips drawScreen while it is
     * set, so the new screen is not drawn before its enter step has run.
     */
    public byte transitionState;
    public static boolean errorState;
    public static String errorMessage;
    public static boolean sizeLocked;
    /**
     * True until the first update runs enterScreenState for the starting screen; until then paint
     * shows only the wait message.
     */
    public boolean introPending = true;
    public static boolean loading;
    public static int loadProgress;
    public static int loadTotal;
    public static int barX;
    public static int barY;
    public static int barWidth;
    /**
     * Guards leftSoftText and rightSoftText, which the loop thread rewrites in updateSoftKeys
     * while paint reads them.
     */
    public static Object lock = new Object();
    public static long idleTimer;
    public static String leftSoftText;
    public static String rightSoftText;
    /**
     * Bit masks built by getKeyMask: heldKeys tracks keys currently down, and pressedKeys the
     * presses waiting for the next update.
     */
    public static int heldKeys;
    public static int pressedKeys;
    public static int releasedKeys;
    /**
     * Step within the current screen. keyPressed ignores every key while it is below 1, and paint
     * draws the left label only once it exceeds 1.
     */
    public int subState;
    public byte menuState;
    /**
     * Stack of earlier command ids, at most ten deep. currentCommand is the top and picks the
     * soft-key labels; lastCommand is the one already applied to the labels.
     */
    public static byte[] commandHistory = new byte[10];
    public static int commandHistoryCount;
    public static byte currentCommand;
    public static byte lastCommand;
    public static final Font font = GameData.smallFont;
    private static boolean hasWapLink = false;
    private static boolean wapLinkAllowed = false;
    private static Image wapImage;
    /**
     * Command to put back after a pause; updateState pushes it once it is positive and then resets
     * it to -1.
     */
    public byte pendingCommand = -1;
    public static byte savedCommand;
    /**
     * Number of keys of cheatCode matched so far.
     */
    private int cheatIndex = 0;
    /**
     * Twelve star and pound characters. These equal Canvas.KEY_STAR and KEY_POUND, so checkCheat
     * can compare raw key codes against them.
     */
    private static final int[] cheatCode = {
            '*', '#', '*', '*', '#', '#', '*', '*', '*', '#', '#', '#'
    };
    public boolean creditsRequested = false;
    public static short[] itemIcons;
    public String[] mainMenuItems;
    public String[] itemNames;
    public static boolean[] levelLocked;
    /**
     * Index of the last playable level; loadMenus marks every level above it as locked.
     */
    public static int highestUnlocked;
    public String[] settingsItems;
    public String[] soundItems;
    public String[] toggleItems;
    public String[] languageItems;
    public String[] helpItems;
    /**
     * Which list the main menu shows: 0 main, 1 settings, 2 sound, 3 vibration, 4 language, 5
     * help, 6 level choice, 7 link page.
     */
    public static int menuMode = 0;
    public static int listHeight;
    public static int titleHeight;
    public int scrollOffset;
    /**
     * Starts far above the screen so the main-menu cursor slides down into place the first time it
     * is shown.
     */
    public int cursorY = -500;
    public static int listWidth;
    public static int contentWidth;
    /**
     * Set after a settings change; restoreAfterPause then pushes command 3 on top of the restored
     * one.
     */
    public static boolean needsRefresh = false;
    public boolean finaleStarted = false;
    public String[] creditLines;

    /**
     * Sets MenuList.charWrap when the selected language code begins with "zh". Every code needs at
     * least two characters, or toCharArray()[1] throws.
     */
    private static void updateLanguageFlag() {
        MenuList.charWrap = (
                GameData.languageCodes[GameData.languageIndex].toCharArray()[0] == 'z' &&
                        GameData.languageCodes[GameData.languageIndex].toCharArray()[1] == 'h');
    }

    /**
     * Picks the first entry of GameData.languageCodes that is a prefix of the microedition.locale
     * property (for example, code "fr" matches locale "fr-FR"), stores its index and returns true.
     * With no property or no match, languageIndex is left unchanged and the method returns false;
     * defaultIdx serves only as the found flag.
     */
    public static boolean matchLocale() {
        int defaultIdx = 1;
        String locale;
        if ((locale = System.getProperty("microedition.locale")) != null) {
            char[] localeChars = locale.toCharArray();
            int i = 0;
            do {
                if (i >= GameData.languageCodes.length) {
                    break;
                }
                char[] code = GameData.languageCodes[i].toCharArray();
                if (localeChars.length >= code.length) {
                    int j;
                    // Counts the leading characters that agree; j reaching code.length means the
                    // whole code matched.
                    for (j = 0; j < code.length && localeChars[j] == code[j]; j++);
                    if (j >= code.length) {
                        defaultIdx = 0;
                        GameData.languageIndex = (byte) i;
                        updateLanguageFlag();
                        break;
                    }
                }
                i++;
            } while (true);
        }
        return defaultIdx == 0;
    }

    /**
     * Handles only endOfMedia, and only while a player is registered. A looping track is restarted
     * on the same player; otherwise the player is stopped and released and musicTrack is set to
     * -1, so nothing resumes it after a pause. Exceptions from the player are dropped.
     */
    public final void playerUpdate(final Player player, final String eventType, final Object eventData) {
        try {
            if (GameScreen.player == null || !eventType.equals("endOfMedia")) {
                return;
            }
            if (!looping) {
                musicTrack = -1;
                player.stop();
                player.deallocate();
                return;
            }
            player.start();
        } catch (final Exception ignored) {
        }
    }

    /**
     * Dispatches on id range: below 272 a plain image, 272–345 an animation, 346–460 a group, 461
     * and up a text box. Animations and groups return the position reached in their cycle, or -1
     * once a non-repeating one has run past its length; images and text boxes return elapsed
     * unchanged. Any exception while drawing is swallowed, so one bad element does not end the
     * frame.
     */
    public static long drawElement(final Graphics graphics, final long time, final int elementId, final int x, final int y, long elapsed, final boolean repeat) {
        try {
            if (elementId < 272) {
                GameUtils.drawImage(graphics, elementId, x, y);
            } else if (elementId < 346) {
                elapsed = drawAnimation(graphics, elementId, x, y, elapsed, time, repeat);
            } else if (elementId < 461) {
                elapsed = drawGroup(graphics, x, y, time, elementId, elapsed, repeat);
            } else {
                drawTextBox(graphics, x, y, elementId, elapsed);
            }
        } catch (final Exception ignored) {
        }
        return elapsed;
    }

    /**
     * Draws config row id-461: [0] text id, [1] width, [2] height, [3] background colour, [4] text
     * colour, with optional [5] and [6] shifting the box left and up. The text comes from
     * roomTexts, which preload fills, and is clipped to the box inset by 2 pixels on each side.
     */
    private static void drawTextBox(final Graphics graphics, final int x, final int y, final int id, final long time) {
        final int index = id - 461;
        final int textColor = GameData.screenConfigs[index][4];
        final int bgColor = GameData.screenConfigs[index][3];
        final int boxWidth = GameData.screenConfigs[index][1];
        final int boxHeight = GameData.screenConfigs[index][2];
        int x2 = x;
        int y2 = y;
        if (GameData.screenConfigs[index].length >= 6) {
            x2 -= GameData.screenConfigs[index][5];
        }
        if (GameData.screenConfigs[index].length >= 7) {
            y2 -= GameData.screenConfigs[index][6];
        }
        // A background colour of zero or below means the box is not filled.
        if (bgColor > 0) {
            GameUtils.setColor(graphics, bgColor);
            GameUtils.fillRect(graphics, x2, y2, boxWidth, boxHeight);
        }
        if (GameData.roomTexts[index] == null) {
            return;
        }
        x2 += 2;
        y2 += 2;
        final int w2 = boxWidth - 4;
        final int h2 = boxHeight - 4;
        GameUtils.setColor(graphics, textColor);
        final int lineHeight = GameUtils.getFontHeight(font);
        int scrollPx = 0;
        // Text taller than the box holds still for 750 ms, then scrolls up at a rate that spreads
        // the overflow over totalDuration minus 1500 ms. Example: 10 lines of 12 px in a 50 px
        // inner box give visibleLines 4 and 72 px of travel. With totalDuration 3660 that is 30 ms
        // per pixel, so at time 1350 scrollPx is -20, and it never goes past -70, where the last
        // line sits at the bottom.
        if (GameData.roomTexts[index].length * lineHeight >= h2 && time > 750L) {
            int visibleLines = 0;
            // Finds the largest line count, starting from 1, whose top still lies inside the box
            // height.
            for (int line = 1; line < GameData.roomTexts[index].length && line * lineHeight < h2; ++line) {
                visibleLines = line;
            }
            scrollPx = (int) (-(time - 750L) / ((totalDuration - 1500L) / (long) ((GameData.roomTexts[index].length - visibleLines) * lineHeight)));
            if (scrollPx < h2 - GameData.roomTexts[index].length * lineHeight) {
                scrollPx = h2 - GameData.roomTexts[index].length * lineHeight;
            }
        }
        // The caller's clip is saved so it can be restored after drawing inside the box.
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        GameUtils.setClipRect(graphics, x2, y2, w2, h2);
        for (int line = 0; line < GameData.roomTexts[index].length; ++line) {
            final int lineY;
            // Lines lying fully above the box are skipped, and the loop stops at the first line
            // whose top lies below it.
            if ((lineY = y2 + lineHeight * line + scrollPx) > y2 - lineHeight) {
                if (lineY > h2 + y2) {
                    break;
                }
                GameUtils.drawStyledString(graphics, GameData.roomTexts[index][line], x2, lineY, textColor, 0);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Finds the frame that covers elapsed modulo the total length and draws its element at a
     * position moved linearly from the previous frame's offset toward this frame's. Returns -1 for
     * a finished non-repeating animation, 0 for an empty animation that repeats, and the cycle
     * position otherwise.
     */
    private static long drawAnimation(final Graphics graphics, final int id, final int x, final int y, final long elapsed, final long time, final boolean repeat) {
        final short[][] frames;
        int frameStart = 0;
        short[] frame = null;
        if ((frames = GameData.animationFrames[id - 272]).length == 0) {
            if (!repeat) {
                return -1L;
            }
            return 0L;
        } else {
            final long duration = computeDuration(id);
            if (elapsed >= duration && !repeat) {
                return -1L;
            }
            final long position = elapsed % duration;
            short frameTime = 0;
            int frameIndex = 0;
            // Walks the frames until their cumulative start passes position. Example: durations
            // 100 and 200 with position 150 end with frameStart 300, frameTime 200 and the second
            // frame picked, so frameOffset is 100.
            while (frameIndex < frames.length) {
                if (position < (long) frameStart) {
                    break;
                }
                frame = frames[frameIndex];
                frameTime = frame[GameScreen.durationSlot];
                frameStart += frameTime;
                ++frameIndex;
            }
            final long frameOffset = frameStart - frameTime;
            // The loop ends one index past the chosen frame, so step back to it.
            frameIndex--;
            short prevX = 0;
            short prevY = 0;
            // The first frame has no predecessor, so it moves from offset 0,0.
            if (frameIndex > 0) {
                final short[] prevFrame;
                if ((prevFrame = frames[frameIndex - 1]).length > GameScreen.xSlot) {
                    prevX = prevFrame[GameScreen.xSlot];
                }
                if (prevFrame.length > GameScreen.ySlot) {
                    prevY = prevFrame[GameScreen.ySlot];
                }
            }
            final short value = frame[GameScreen.idSlot];
            short curX = 0;
            short curY = 0;
            if (frame.length > GameScreen.xSlot) {
                curX = frame[GameScreen.xSlot];
            }
            if (frame.length > GameScreen.ySlot) {
                curY = frame[GameScreen.ySlot];
            }
            // Time spent inside the frame. At 50 ms into a 200 ms frame, the element sits a
            // quarter of the way from the previous offset to this one.
            final int local = (int) (position - frameOffset);
            // The nested element receives the in-frame time and always repeats.
            drawElement(graphics, time, value, x + (prevX + (curX - prevX) * local / frameTime), y + (prevY + (curY - prevY) * local / frameTime), local, true);
            return position;
        }
    }

    /**
     * Returns an element's cycle length: the sum of all frame durations for an animation, the
     * longest child for a group, and 0 for images and text boxes. It first resets totalDuration.
     * For an animation it leaves there the sum of frames whose id is not -1; after a group, the
     * value is whatever the last child's call left.
     */
    public static long computeDuration(final int id) {
        totalDuration = 0L;
        if (id < 272) {
            return 0L;
        }
        if (id < 346) {
            final short[][] frames;
            frames = GameData.animationFrames[id - 272];
            long total2 = 0L;
            for (int frameIndex = 0; frameIndex < frames.length; ++frameIndex) {
                final short frameTime = frames[frameIndex][GameScreen.durationSlot];
                // Frames with id -1 count toward the cycle but not toward totalDuration.
                if (frames[frameIndex][GameScreen.idSlot] != -1) {
                    totalDuration += frameTime;
                }
                total2 += frameTime;
            }
            return total2;
        } else if (id < 461) {
            long max = 0L;
            for (int childIndex = 0; childIndex < GameData.elementGroups[id - 346].length; ++childIndex) {
                final long childDuration;
                if ((childDuration = computeDuration(GameData.elementGroups[id - 346][childIndex])) > max) {
                    max = childDuration;
                }
            }
            return max;
        } else {
            return 0L;
        }
    }

    /**
     * Draws every child at the same anchor with the group's cycle position and repeat off. A child
     * shorter than the group's longest child stops drawing once its own length has passed, until
     * the group wraps around.
     */
    private static long drawGroup(final Graphics graphics, final int x, final int y, final long time, final int id, final long elapsed, final boolean repeat) {
        final long duration = computeDuration(id);
        long position;
        if (elapsed > duration && !repeat) {
            return -1L;
        }
        // A zero length, as for a group of plain images, would make the modulo fail, so the
        // position stays 0.
        if (duration == 0L) {
            position = 0L;
        } else {
            position = elapsed % duration;
        }
        for (int childIndex = 0; childIndex < GameData.elementGroups[id - 346].length; ++childIndex) {
            drawElement(graphics, time, GameData.elementGroups[id - 346][childIndex], x, y, position, false);
        }
        return position;
    }

    /**
     * Prepares an element's resources by walking the same id ranges as drawElement. Text boxes get
     * their text wrapped, in the current language, to the width minus 4 and cached in roomTexts;
     * groups and animations recurse into their children and frame ids; images are acquired. Text
     * is wrapped only once, and a negative text id marks a box with no text.
     */
    public static void preload(final int id) {
        if (id >= 461) {
            final int index = id - 461;
            if (GameData.roomTexts[index] == null) {
                final int textId;
                if ((textId = GameData.screenConfigs[index][0]) < 0) {
                    return;
                }
                final String text = GameData.textTable[textId][GameData.languageIndex];
                final int lineWidth = GameData.screenConfigs[index][1];
                GameData.roomTexts[index] = MenuList.wrapText(text, lineWidth - 4, font);
            }
            return;
        }
        if (id >= 346) {
            for (int tileIndex = 0; tileIndex < GameData.elementGroups[id - 346].length; ++tileIndex) {
                preload(GameData.elementGroups[id - 346][tileIndex]);
            }
            return;
        }
        if (id >= 272) {
            for (int animIndex = 0; animIndex < GameData.animationFrames[id - 272].length; ++animIndex) {
                preload(GameData.animationFrames[id - 272][animIndex][GameScreen.idSlot]);
            }
            return;
        }
        GameUtils.acquireImage(id);
    }

    /**
     * Reverses preload by dropping cached text and releasing every image reachable from the id.
     * Because the text cache is cleared, a later preload wraps the text again in whatever language
     * is then selected.
     */
    public static void unload(final int id) {
        if (id >= 461) {
            GameData.roomTexts[id - 461] = null;
            return;
        }
        if (id >= 346) {
            for (int groupIndex = 0; groupIndex < GameData.elementGroups[id - 346].length; ++groupIndex) {
                unload(GameData.elementGroups[id - 346][groupIndex]);
            }
            return;
        }
        if (id >= 272) {
            for (int animIndex = 0; animIndex < GameData.animationFrames[id - 272].length; ++animIndex) {
                unload(GameData.animationFrames[id - 272][animIndex][GameScreen.idSlot]);
            }
            return;
        }
        GameUtils.releaseImage(id);
    }

    /**
     * Animations and groups take the size of their first frame or first child; text boxes use
     * their configured width, and images their own.
     */
    public static int getElementWidth(final int id) {
        if (id >= 272 && id < 346) {
            return getElementWidth(GameData.animationFrames[id - 272][0][GameScreen.idSlot]);
        }
        if (id >= 346 && id < 461) {
            return getElementWidth(GameData.elementGroups[id - 346][0]);
        }
        if (id >= 461) {
            return GameData.screenConfigs[id - 461][1];
        }
        return GameUtils.getImageWidth(id);
    }

    public static int getElementHeight(final int id) {
        if (id >= 272 && id < 346) {
            return getElementHeight(GameData.animationFrames[id - 272][0][GameScreen.idSlot]);
        }
        if (id >= 346 && id < 461) {
            return getElementHeight(GameData.elementGroups[id - 346][0]);
        }
        if (id >= 461) {
            return GameData.screenConfigs[id - 461][2];
        }
        return GameUtils.getImageHeight(id);
    }

    /**
     * For a group id, returns the child at index, or -1 when the id is below 346 or the index is
     * past the end. getFrameValue applies it twice to read a grandchild; a -1 from the first step
     * also gives -1 from the second.
     */
    private static int getValue(final int id, final int index) {
        if (id < 346) {
            return -1;
        }
        short[] tiles;
        if ((tiles = GameData.elementGroups[id - 346]).length > index) {
            return tiles[index];
        }
        return -1;
    }

    public static int getFrameValue(final int id, final int index, final int frame) {
        return getValue(getValue(id, index), frame);
    }

    /**
     * Builds the canvas in full-screen mode and records the shared instance and midlet. When no
     * saved settings load, it tries the device locale, marks the language as unset if that fails,
     * and defaults to volume 0 with vibration on; the settings are then saved. The WAP-LINK
     * application property decides two things: whether the main menu offers the link entry, and,
     * when present and not "no", whether the link may be followed.
     */
    public GameScreen(final ThePenguinMenace midlet) {
        super(false);
        this.setFullScreenMode(true);
        instance = this;
        GameScreen.midlet = midlet;
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        setSizeLocked(false);
        errorMessage = null;
        errorState = false;
        // screenWidth and screenHeight must be set first, because layout centres the view inside
        // them.
        this.layout(screenWidth, screenHeight);
        if (!GameUtils.loadRecordStore()) {
            if (!matchLocale()) {
                GameData.invalidLanguage = true;
            }
            GameData.musicVolume = 0;
            GameData.vibrateEnabled = true;
        }
        // Runs even when settings loaded, so that charWrap matches the stored language.
        updateLanguageFlag();
        commandHistoryCount = 0;
        currentCommand = 0;
        lastCommand = 0;
        leftSoftText = null;
        rightSoftText = null;
        GameUtils.saveRecordStore();
        String appProperty;
        //是否开放wap-link
        if ((appProperty = midlet.getAppProperty("WAP-LINK")) == null) {
            hasWapLink = false;
        } else {
            hasWapLink = true;
            if (appProperty.toLowerCase().equals("no")) {
                wapLinkAllowed = false;
            } else {
                wapLinkAllowed = true;
            }
        }
    }

    /**
     * Centres a w by h view in the screen and derives its half sizes and centre. Every caller
     * passes the screen size, so originX and originY come out as 0 and the centre is the screen
     * centre.
     */
    private void layout(final int w, final int h) {
        viewWidth = w;
        viewHeight = h;
        halfWidth = viewWidth >> 1;
        halfHeight = viewHeight >> 1;
        originX = screenWidth - viewWidth >> 1;
        originY = screenHeight - viewHeight >> 1;
        centerX = originX + halfWidth;
        centerY = originY + halfHeight;
        layoutProgress();
    }

    /**
     * The loading bar spans the screen width less 8 pixels on each side and sits one text row
     * above the bottom edge.
     */
    private static void layoutProgress() {
        barWidth = screenWidth - 16;		// minus : 8 + 8
        barX = centerX - (barWidth >> 1);
        barY = screenHeight - getRowHeight();
    }

    /**
     * One text row: the font height plus 6 pixels of padding.
     */
    public static int getRowHeight() {
        return 5 + GameUtils.getFontHeight(font) + 1;
    }

    /**
     * Ignored while sizeLocked is set; otherwise the new size replaces the screen size and the
     * layout is recomputed.
     */
    public final void sizeChanged(final int w, final int h) {
        if (sizeLocked) {
            return;
        }
        screenWidth = w;
        screenHeight = h;
        this.layout(w, h);
    }


    /**
     * Makes commandId current. The previous command is saved on the stack unless it is 0 or the
     * stack already holds ten, in which case it is lost.
     */
    public static void pushCommand(final byte commandId) {
        if (currentCommand != 0 && commandHistoryCount < 10) {
            commandHistory[commandHistoryCount++] = currentCommand;
        }
        currentCommand = commandId;
    }

    /**
     * Returns to the previous command, or to 0 when the stack is empty. Returns false only when
     * the command is already 0 and nothing is saved.
     */
    public static boolean popCommand() {
        if (commandHistoryCount > 0) {
            currentCommand = commandHistory[--commandHistoryCount];
            return true;
        }
        if (currentCommand != 0) {
            currentCommand = 0;
            return true;
        }
        return false;
    }

    /**
     * Empties the stack but leaves currentCommand as it is; returns whether anything was there.
     */
    private static boolean clearCommandHistory() {
        if (commandHistoryCount > 0) {
            for (int i = 0; i < commandHistory.length; ++i) {
                commandHistory[i] = 0;
            }
            commandHistoryCount = 0;
            return true;
        }
        return false;
    }

    private static void resetLastCommand() {
        lastCommand = 0;
    }

    /**
     * run calls this after each update in which currentCommand differs from lastCommand, so the
     * labels are updated before that frame's repaint.
     */
    private static void applyCommand(final byte commandId) {
        updateSoftKeys(commandId);
        lastCommand = commandId;
    }

    /**
     * Maps a command id to the pair of soft-key labels in the current language. A null hides a
     * label, and ids outside 0..12 leave both labels unchanged.
     */
    private static void updateSoftKeys(final byte commandId) {
        synchronized (lock) {
            switch (commandId) {
                case 0:
                case 1: {
                    leftSoftText = null;
                    rightSoftText = null;
                    break;
                }
                case 2: {
                    leftSoftText = GameUtils.selectString(GameData.yesLabels);
                    rightSoftText = GameUtils.selectString(GameData.noLabels);
                    break;
                }
                case 3: {
                    leftSoftText = GameUtils.selectString(GameData.okLabels);
                    rightSoftText = GameUtils.selectString(GameData.cancelLabels);
                    break;
                }
                case 4: {
                    leftSoftText = null;
                    rightSoftText = GameUtils.selectString(GameData.quitLabels);
                    break;
                }
                case 5: {
                    leftSoftText = null;
                    rightSoftText = GameUtils.selectString(GameData.backLabels);
                    break;
                }
                case 6: {
                    leftSoftText = GameUtils.selectString(GameData.okLabels);
                    rightSoftText = GameUtils.selectString(GameData.backLabels);
                    break;
                }
                case 7: {
                    leftSoftText = GameUtils.selectString(GameData.okLabels);
                    rightSoftText = null;
                    break;
                }
                case 8: {
                    leftSoftText = GameUtils.selectString(GameData.okLabels);
                    rightSoftText = GameUtils.selectString(GameData.removeLabels);
                    break;
                }
                case 9: {
                    leftSoftText = GameUtils.selectString(GameData.pauseLabels);
                    rightSoftText = null;
                    break;
                }
                case 10: {
                    leftSoftText = GameUtils.selectString(GameData.playLabels);
                    rightSoftText = GameUtils.selectString(GameData.quitLabels);
                    break;
                }
                case 11: {
                    leftSoftText = null;
                    rightSoftText = GameUtils.selectString(GameData.cancelLabels);
                    break;
                }
                case 12: {
                    leftSoftText = GameUtils.selectString(GameData.pauseLabels);
                    rightSoftText = GameUtils.selectString(GameData.quitLabels);
                    break;
                }
            }
        }
    }

    /**
     * While locked, pause, resume and size changes are all ignored.
     */
    private static void setSizeLocked(final boolean lock) {
        sizeLocked = lock;
    }

    /**
     * Called when the canvas is hidden. It clears input, stops music and vibration, and switches
     * to an OK-only label set. The last applied command is kept in savedCommand and the current
     * one in pendingCommand, for use when play resumes. Repeated calls while already paused do
     * nothing.
     */
    public final synchronized void pauseGame() {
        if (sizeLocked) {
            return;
        }
        if (!this.paused) {
            resetInput();
            this.paused = true;
            savedCommand = lastCommand;
            // The track number is kept across stopMusic so that restoreAfterPause still knows
            // which track to play.
            final int savedMusic = musicTrack;
            GameUtils.stopMusic();
            musicTrack = savedMusic;
            GameUtils.stopVibration();
            this.pendingCommand = currentCommand;
            pushCommand((byte) 7);
        }
    }

    /**
     * Called when the canvas is shown again. Play stays paused until a key is pressed; run handles
     * that key.
     */
    public final synchronized void resumeGame() {
        if (sizeLocked) {
            return;
        }
        resetInput();
        pushCommand((byte) 7);
        pushCommand((byte) 7);
    }

    /**
     * Leaves the pause. The top command is dropped and savedCommand restored, music restarts if a
     * track was playing, and a pending settings refresh pushes command 3.
     */
    private void restoreAfterPause() {
        popCommand();
        pushCommand(savedCommand);
        resetInput();
        this.paused = false;
        if (musicTrack != -1) {
            GameUtils.playMusic(musicTrack, musicLoops);
        }
        if (needsRefresh) {
            pushCommand((byte) 3);
            needsRefresh = false;
        }
    }

    public final void startThread() {
        (this.gameThread = new Thread(this)).start();
    }

    /**
     * run checks this field on every iteration, so clearing it ends the loop, which then requests
     * exit.
     */
    public final void stopThread() {
        this.gameThread = null;
    }

    /**
     * loadTotal is one less than total and is the divisor for the bar fill in paint, so total must
     * be at least 2.
     */
    public static void startLoading(final int total) {
        loading = true;
        loadProgress = 0;
        loadTotal = total - 1;
    }

    /**
     * Steps progress up to loadTotal. It repaints only at step 1, at every 20th step and at the
     * step before last; with loadTotal 100 that is steps 1, 20, 40, 60, 80, 99 and 100.
     */
    public static void advanceLoading() {
        if (loadProgress < loadTotal) {
            ++loadProgress;
        }
        if ((loadProgress == 1 || loadProgress % 20 == 0 || loadProgress == loadTotal - 1)) {
            instance.repaint(0, 0, screenWidth, screenHeight);
        }
    }

    public static void stopLoading() {
        loading = false;
    }

    /**
     * Draws nothing until the thread exists. Order of precedence: the error screen, then the pause
     * screen, then the wait message before the first update, then either the loading screen with
     * the level title or the current screen. The loading bar, and the soft-key labels (when not
     * loading, or when paused), are drawn on top.
     */
    public final void paint(final Graphics graphics) {
        if (this.gameThread == null) {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setFont(font);
        if (errorState) {
            GameData.fillScreen(graphics, 0, 0, 0);
            GameUtils.drawStyledString(graphics, errorMessage, 0, 0, 255, 255, 255, 0);
            return;
        }
        if (this.paused) {
            final String text = GameUtils.selectString(GameData.pauseLabels);
            GameData.fillScreen(graphics, 0, 0, 0);
            GameUtils.drawStyledStringCentered(graphics, text, centerX, centerY - GameUtils.getFontHeight(graphics.getFont()) / 2, 255, 255, 255, 0);
        } else {
            if (this.introPending) {
                final String text = GameUtils.selectString(GameData.waitMessages);
                GameData.fillScreen(graphics, 0, 0, 0);
                GameUtils.drawStyledStringCentered(graphics, text, centerX, centerY - GameUtils.getFontHeight(graphics.getFont()) / 2, 255, 255, 255, 0);
            } else {
                // Each repaint that reaches this point empties the command history. After such a
                // frame, popCommand can only fall back to clearing currentCommand.
                clearCommandHistory();
                if (loading) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(255, 255, 255);
                    graphics.setFont(font);
                    GameUtils.drawStyledStringCentered(graphics, GameUtils.getString(GameStage.levelTitleIds[GameStage.stageInstance.selectedLevel]), screenWidth / 2, screenHeight / 2 + font.getHeight(), -1, -1);
                } else if (this.transitionState == 0) {
                    this.drawScreen(graphics);
                }
            }
            if (loading) {
                GameUtils.setColorRgb(graphics, 255, 255, 0);
                graphics.fillRect(barX, barY, barWidth, 3);
                GameUtils.setColor(graphics, 0);
                // Black fill inside the yellow bar, inset by 1 pixel. For example, progress 3 of 6
                // on a 224 px bar fills 110 px.
                graphics.fillRect(barX + 1, barY + 1, loadProgress * barWidth / loadTotal - 2, 1);
            }
        }
        if (!loading || (loading && this.paused)) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            synchronized (lock) {
                graphics.setFont(font);
                if (rightSoftText != null) {
                    // The right label is right-aligned on a grey box along the bottom edge.
                    final int x = screenWidth - GameUtils.getTextWidth(font, rightSoftText);
                    GameUtils.setColorRgb(graphics, 50, 50, 50);
                    graphics.fillRect(x, screenHeight - GameUtils.getFontHeight(font), GameUtils.getTextWidth(font, rightSoftText), GameUtils.getFontHeight(font));
                    GameUtils.drawStyledString(graphics, rightSoftText, x, screenHeight - GameUtils.getFontHeight(font), 255, 255, 255, 0);
                }
                // The left label is hidden on the link page when following the link is not
                // allowed, and also until subState passes 1.
                if ((wapLinkAllowed || menuMode != 7) && leftSoftText != null) {
                    GameUtils.setColorRgb(graphics, 50, 50, 50);
                    if (this.subState > 1) {
                        graphics.fillRect(0, screenHeight - GameUtils.getFontHeight(font), GameUtils.getTextWidth(font, leftSoftText), GameUtils.getFontHeight(font));
                        GameUtils.drawStyledString(graphics, leftSoftText, 0, screenHeight - GameUtils.getFontHeight(font), 255, 255, 255, 0);
                    }
                }
            }
        }
    }

    /**
     * Synchronized with updateState, so a screen is never drawn while the loop is changing it.
     */
    private synchronized void drawScreen(final Graphics graphics) {
        switch (screenState) {
            case 1: {
                this.drawSplash(graphics);
                break;
            }
            case 2: {
                this.drawMainMenu(graphics);
                break;
            }
            case 3: {
                this.drawGame(graphics);
                break;
            }
            case 4: {
                this.drawResults(graphics);
                break;
            }
            case 6: {
                this.drawCredits(graphics);
                break;
            }
        }
    }

    /**
     * Main loop. It measures the frame time, handles input and the update under the canvas lock,
     * applies command changes to the labels, repaints, then yields until at least 20 ms have
     * passed since the frame began, capping it near 50 iterations per second. frameDelta example:
     * a 50 ms frame gives 50*1024/1000 = 51, and a 200 ms stall is cut to 127.
     */
    public final void run() {
        lastFrameTime = System.currentTimeMillis();
        while (this.gameThread != null) {
            long now;
            frameDelta = (int) (((now = System.currentTimeMillis()) - lastFrameTime) * 1024L / 1000L);
            if (frameDelta < 1) {
                frameDelta = 1;
            } else if (frameDelta > 127) {
                frameDelta = 127;
            }
            lastFrameTime = now;
            // keys pressed during the frame wait for its end, so that none is cleared unread
            synchronized (this) {
                // After an error, only FIRE or the key mapped to 32 responds, and it exits.
                if (errorState) {
                    if ((pressedKeys & 0x10) != 0 || (pressedKeys & 0x20) != 0) {
                        midlet.exitRequested();
                    }
                } else if (this.paused) {
                    // While paused, the same two keys resume play, and no screen update runs.
                    if ((pressedKeys & 0x10) != 0 || (pressedKeys & 0x20) != 0) {
                        this.restoreAfterPause();
                    }
                } else {
                    // An exception from a screen update switches to the error screen showing its
                    // text, instead of ending the thread.
                    try {
                        this.updateState();
                    } catch (final Exception ex) {
                        errorState = true;
                        errorMessage = ex.toString();
                    }
                }
                // Presses are consumed here: releasedKeys carries anything meant for the next
                // frame and is then cleared.
                pressedKeys = releasedKeys;
                releasedKeys = 0;
            }
            // Labels are rebuilt only when the command has changed.
            if (lastCommand != currentCommand) {
                resetLastCommand();
                applyCommand(currentCommand);
                lastCommand = currentCommand;
            }
            this.repaint(0, 0, screenWidth, screenHeight);
            Thread.yield();
            // Busy-yields instead of sleeping until 20 ms have passed since now.
            while (System.currentTimeMillis() - now < 20L) {
                Thread.yield();
            }
        }
        midlet.exitRequested();
    }

    public final void hideNotify() {
        this.pauseGame();
    }

    public final void showNotify() {
        this.resumeGame();
    }

    /**
     * Ignores keys before the first setup step and keys with no mask. Otherwise it sets the key's
     * bits in both masks and passes the raw code to the cheat check.
     */
    public final synchronized void keyPressed(final int keyCode) {
        if (this.subState < 1) {
            return;
        }
        final int keyMask;
        if ((keyMask = getKeyMask(keyCode)) == 0) {
            return;
        }
        heldKeys |= keyMask;
        pressedKeys |= keyMask;
        this.checkCheat(keyCode);
        GameStage.getInstance();
    }

    /**
     * Active only on the splash screen or on the main list of the main menu. Each matching key
     * advances the index, and any other key resets it to 0. Completing the sequence unlocks up to
     * level index 11, rebuilds the menus so levelLocked is recomputed, and saves.
     */
    private void checkCheat(final int keyCode) {
        if (screenState != 1 && (screenState != 2 || menuMode != 0)) {
            return;
        }
        if (this.cheatIndex >= 0 && this.cheatIndex < GameScreen.cheatCode.length && keyCode == GameScreen.cheatCode[this.cheatIndex]) {
            ++this.cheatIndex;
            if (this.cheatIndex == GameScreen.cheatCode.length) {
                highestUnlocked = 11;
                this.reloadMenus();
                GameUtils.saveRecordStore();
            }
        } else {
            this.cheatIndex = 0;
        }
    }

    public final void keyReleased(final int keyCode) {
        heldKeys &= ~getKeyMask(keyCode);
        GameStage.getInstance().releaseKey(getKeyMask(keyCode));
    }

    /**
     * Turns a key code into bits. Codes -22 and -21 give 64 and 32 and skip the game-action
     * lookup; star and pound give 128 and 256; digits 0–9 give 512 up to 262144. Game actions add
     * UP 1, DOWN 2, LEFT 4, RIGHT 8 and FIRE 16, so a digit that is also a game action sets both
     * bits (KEY_NUM2 mapped to UP gives 2049). Elsewhere, 0x30 tests FIRE or 32, and 0x40 tests
     * 64.
     */
    private int getKeyMask(final int keyCode) {
        int mask = 0;
        int soft = 0;
        switch (keyCode) {
            case -22: {
                soft = 1;
                mask = 64;
                break;
            }
            case -21: {
                soft = 1;
                mask = 32;
                break;
            }
            case KEY_POUND: {
                mask = 256;
                break;
            }
            case KEY_STAR: {
                mask = 128;
                break;
            }
            case KEY_NUM0: {
                mask = 512;
                break;
            }
            case KEY_NUM1: {
                mask = 1024;
                break;
            }
            case KEY_NUM2: {
                mask = 2048;
                break;
            }
            case KEY_NUM3: {
                mask = 4096;
                break;
            }
            case KEY_NUM4: {
                mask = 8192;
                break;
            }
            case KEY_NUM5: {
                mask = 16384;
                break;
            }
            case KEY_NUM6: {
                mask = 32768;
                break;
            }
            case KEY_NUM7: {
                mask = 65536;
                break;
            }
            case KEY_NUM8: {
                mask = 131072;
                break;
            }
            case KEY_NUM9: {
                mask = 262144;
                break;
            }
            default:
                break;
        }
        if (soft == 0) {
            switch (this.getGameAction(keyCode)) {
                case LEFT: {
                    mask |= 4;
                    break;
                }
                case UP: {
                    mask |= 1;
                    break;
                }
                case DOWN: {
                    mask |= 2;
                    break;
                }
                case RIGHT: {
                    mask |= 8;
                    break;
                }
                case FIRE: {
                    mask |= 16;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        return mask;
    }

    /**
     * Clears all three masks, so keys pressed before a screen change or pause are not acted on.
     */
    public static void resetInput() {
        heldKeys = 0;
        pressedKeys = 0;
        releasedKeys = 0;
        GameStage.getInstance();
    }

    /**
     * If a screen is pending, runs its enter step and does nothing else that frame. Otherwise it
     * re-pushes a command saved by pauseGame and runs the current screen's update. On a nonzero
     * result it runs the exit step and switches screenState, leaving transitionState set so that
     * the next frame enters the new screen.
     */
    private synchronized void updateState() {
        if (this.introPending || this.transitionState != 0) {
            this.enterScreenState();
            this.transitionState = 0;
            this.introPending = false;
            return;
        }
        byte next = 0;
        if (this.pendingCommand > 0) {
            pushCommand(this.pendingCommand);
            this.pendingCommand = -1;
        }
        switch (screenState) {
            case 1: {
                next = this.updateIntroState();
                break;
            }
            case 2: {
                next = this.updateMenuInput();
                break;
            }
            case 3: {
                next = this.updateGame();
                break;
            }
            case 4: {
                next = this.updateResults();
                break;
            }
            case 6: {
                next = updateCredits();
                break;
            }
        }
        if (next != 0) {
            this.transitionState = 1;
            this.exitScreenState();
            screenState = next;
        }
    }

    /**
     * Runs the entry step of screenState, then clears input so keys held across the switch are not
     * read by the new screen.
     */
    private void enterScreenState() {
        switch (screenState) {
            case 1: {
                this.enterIntro();
                break;
            }
            case 2: {
                this.openMainMenu();
                break;
            }
            case 3: {
                this.enterGame();
                break;
            }
            case 4: {
                this.enterResultsState();
                break;
            }
            case 6: {
                this.enterCreditsScreen();
                break;
            }
        }
        resetInput();
    }

    /**
     * Runs the exit step of the screen being left, then asks for garbage collection to reclaim
     * what that step released.
     */
    private void exitScreenState() {
        switch (screenState) {
            case 1: {
                exitIntro();
                break;
            }
            case 2: {
                this.closeMenu();
                break;
            }
            case 3: {
                exitGame();
                break;
            }
            case 4: {
                this.exitResultsState();
                break;
            }
            case 6: {
                this.exitCredits();
                // Reset so that closeMenu stops the menu music again the next time the menu is
                // left.
                this.creditsRequested = false;
                break;
            }
        }
        System.gc();
    }

    /**
     * Loads shared game data and splash images 9 and 30 behind the loading screen, and sets the
     * menu colours used from here on.
     */
    private void enterIntro() {
        idleTimer = 0L;
        this.repaint(0, 0, screenWidth, screenHeight);
        startLoading(7);
        GameData.init();
        GameStage.getInstance().setupCamera();
        GameUtils.acquireImage(9);
        GameUtils.acquireImage(30);
        stopLoading();
        stateTimer = 0;
        GameUtils.setShadowColor(100, 100, 100);
        MenuList.setArrowMetrics(5, 5);
        MenuList.setArrowColor(255, 255, 255);
        MenuList.setArrowShadowColor(100, 100, 100);
        MenuList.setSelectedColor(255, 0, 0);
        MenuList.setHoverColor(255, 255, 0);
    }

    private static void exitIntro() {
        GameUtils.releaseImage(9);
        GameUtils.releaseImage(30);
        GameUtils.stopMusic();
        GameUtils.unloadSoundData(38);
        System.out.println("After closeIntro(), Free Memory: " + Runtime.getRuntime().freeMemory());
    }

    /**
     * subState 0 shows image 9 on white, 1 shows image 30 on black, 2 shows the language list over
     * the scrolling background, and 3 shows the sound question as a text list.
     */
    private void drawSplash(final Graphics graphics) {
        switch (this.subState) {
            case 0: {
                GameData.fillScreen(graphics, 255, 255, 255);
                GameUtils.drawImage(graphics, 9, centerX - GameUtils.getImageWidth(9) / 2, centerY - GameUtils.getImageHeight(9) / 2);
                break;
            }
            case 1: {
                GameData.fillScreen(graphics, 0, 0, 0);
                GameUtils.drawImage(graphics, 30, centerX - GameUtils.getImageWidth(30) / 2, centerY - GameUtils.getImageHeight(30) / 2);
                GameUtils.setShadowColor(0, 0, 0);
                break;
            }
            case 3: {
                GameData.fillScreen(graphics, 0, 0, 0);
                MenuList.paintList(graphics);
                break;
            }
            case 2: {
                GameData.fillScreen(graphics, 0, 0, 0);
                MenuList.setSelectedColor(255, 255, 255);
                drawMenuBackground(graphics, MenuList.selectedIndex, MenuList.secondItems.length - 1);
                MenuList.paintSecondList(graphics);
                break;
            }
        }
    }

    /**
     * FIRE or the 32 key confirms the highlighted language, clears the unset-language flag and
     * saves the choice.
     */
    private static boolean selectLanguage() {
        MenuList.moveSelection(pressedKeys, frameDelta);
        if ((pressedKeys & 0x30) != 0) {
            GameData.languageIndex = (byte) MenuList.selectedIndex;
            GameData.invalidLanguage = false;
            GameUtils.saveRecordStore();
            return true;
        }
        return false;
    }

    /**
     * Splash and setup steps. Step 0 waits 3000 time units (keyPressed ignores keys there); step 1
     * waits 7000 units or any key; step 2 asks for a language only when none was set; step 3 asks
     * whether to play sound. Leaving step 3 returns 2, which opens the main menu.
     */
    private byte updateIntroState() {
        boolean advance = false;
        switch (this.subState) {
            case 1: {
                stateTimer += frameDelta;
                // stateTimer counts frameDelta units of about 1/1024 s, so 7000 is roughly 6.8 s.
                if (stateTimer >= 7000 || pressedKeys != 0) {
                    stateTimer = 0;
                    advance = true;
                    break;
                }
                break;
            }
            case 2: {
                advance = selectLanguage();
                break;
            }
            case 3: {
                MenuList.scrollView(pressedKeys, frameDelta);
                // FIRE or 32 answers yes and enables music, and 64 answers no; both drop the
                // yes/no command and advance.
                if ((pressedKeys & 0x30) != 0) {
                    popCommand();
                    GameData.musicEnabled = true;
                    MenuList.clearList();
                    advance = true;
                    break;
                }
                if ((pressedKeys & 0x40) != 0) {
                    popCommand();
                    GameData.musicEnabled = false;
                    MenuList.clearList();
                    advance = true;
                    break;
                }
                break;
            }

            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9: {
                if ((pressedKeys & 0x30) != 0) {
                    return 2;
                }
                if (idleTimer == -1L) {
                    stateTimer = 0;
                    advance = true;
                }
                break;
            }
            default: {
                stateTimer += frameDelta;
                // Past step 3 only a key advances; before that, either the 3000-unit timer (about
                // 2.9 s) or a key does.
                if ((this.subState > 3 || stateTimer < 3000) && pressedKeys == 0) {
                    break;
                }
                stateTimer = 0;
                advance = true;
                break;
            }
        }
        if (advance) {
            ++this.subState;
            // Entering the language step: itemIcons is filled with icon 457 because showMenuPanel
            // draws from it, and then the language list is shown. When the language is already
            // set, step 2 is skipped.
            if (this.subState == 2 && GameData.invalidLanguage) {
                preload(458);
                final int length = GameStage.levelTitleIds.length;
                itemNames = new String[length];
                itemIcons = new short[itemNames.length];
                for (int i = 0; i < itemNames.length; ++i) {
                    itemIcons[i] = 457;
                    itemNames[i] = GameUtils.getString(GameStage.levelTitleIds[i]);
                }
                showMenuPanel(GameData.languageNames, -15);
                pushCommand((byte) 7);
            } else if (this.subState == 2) {
                ++this.subState;
            }
            // Track 36 is dropped when setup ends.
            if (this.subState == 4) {
                GameUtils.stopMusic();
                GameUtils.unloadSoundData(36);
            }
            idleTimer = 0L;
            // Step 3 shows the sound question with the yes/no labels of command 2.
            if (this.subState == 3) {
                showCenteredText(MenuList.wrapText(GameUtils.selectString(GameData.soundLabels), viewWidth, font));
                pushCommand((byte) 2);
            } else if (this.subState != 4) {
                if (this.subState == 5) {
                    GameUtils.loadSoundData(38);
                    GameUtils.playMusic(38, true);
                }
            }
            if (this.subState >= 4) {
                return 2;
            }
        }
        return 0;
    }

    private static void showMenuPanel(final String[] items, final int unused) {
        showMenuPanel(items, GameScreen.itemIcons, null, null, (short) (-1));
    }

    private static void showMenuDisabled(final String[] items, final int unused, final boolean[] disabled, final short disabledIcon) {
        showMenuPanel(items, GameScreen.itemIcons, null, disabled, disabledIcon);
    }

    /**
     * Shared setup for icon lists. The list width follows image 18, contentWidth is the smaller of
     * that and the view width, less 10, and the list starts 5 pixels below the title area.
     */
    private static void showMenuPanel(final String[] items, final short[] icons, final short[] extraIcons, final boolean[] disabled, final short disabledIcon) {
        MenuList.setSelectedColor(240, 240, 240);
        GameUtils.setShadowColor(0, 0, 0);
        MenuList.disabledRed = 255;
        MenuList.disabledGreen = 141;
        MenuList.disabledBlue = 0;
        MenuList.setLineSpacing(5);
        GameScreen.listWidth = GameUtils.getImageWidth(18);
        GameScreen.contentWidth = Math.min(GameScreen.viewWidth, GameScreen.listWidth);
        GameScreen.contentWidth -= 10;
        final int top = GameScreen.titleHeight;
        MenuList.initIconMenu(items, icons, extraIcons, disabled, disabledIcon, false, GameScreen.originX, GameScreen.originY + top + 5, GameScreen.viewWidth, GameScreen.viewHeight - top + 10, 5, GameScreen.font, 204, 204, 204, 1, true);
    }

    public static void showCenteredText(final String[] lines) {
        showTextBlock(lines, 255, 255, 255, GameScreen.originX, GameScreen.viewWidth, 0);
    }

    /**
     * Centres contentWidth on the screen, and lets the text block reach 6 pixels further left and
     * 10 further right than that span.
     */
    private static void showWrappedText(final String[] lines) {
        final int left = (GameScreen.screenWidth - GameScreen.contentWidth) / 2;
        GameUtils.shadowRed = 0;
        GameUtils.shadowGreen = 0;
        GameUtils.shadowBlue = 0;
        showTextBlock(lines, 255, 255, 255, left - 6, GameScreen.contentWidth + 16, 2);
    }

    private static void showTextBlock(final String[] lines, final int red, final int green, final int blue, final int x, final int width, final int alignment) {
        MenuList.setLineSpacing(5);
        MenuList.initList(lines, x, GameScreen.originY, width, GameScreen.viewHeight, 7, GameScreen.font, red, green, blue, alignment, true);
    }

    /**
     * Rebuilds every menu label array. Clearing levelLocked first makes loadMenus recompute it
     * from highestUnlocked.
     */
    private void reloadMenus() {
        clearMenus();
        loadMenus();
    }

    /**
     * Fills the label arrays in the current language. The main menu always has seven slots so
     * selection indices stay fixed; without a link, the second slot is null. Settings leaves slot
     * 3 null, so reset sits at index 4. levelLocked is built only when missing: with
     * highestUnlocked 2, levels 0 to 2 are open and the rest are locked.
     */
    private void loadMenus() {
        if (hasWapLink) {
            String[] mainMenu = {GameUtils.selectString(GameData.playLabels),
                    GameUtils.selectString(GameData.moreGamesLabel),
                    GameUtils.selectString(GameData.highScoresLabels),
                    GameUtils.selectString(GameData.optionsLabels),
                    GameUtils.selectString(GameData.helpLabels),
                    GameUtils.selectString(GameData.creditsLabels),
                    GameUtils.selectString(GameData.quitLabels)
            };
            mainMenuItems = new String[mainMenu.length];
            for (int i = 0; i < mainMenu.length; i++) {
                mainMenuItems[i] = mainMenu[i];
            }
        } else {
            String[] mainMenu = {GameUtils.selectString(GameData.playLabels),
                    null,
                    GameUtils.selectString(GameData.highScoresLabels),
                    GameUtils.selectString(GameData.optionsLabels),
                    GameUtils.selectString(GameData.helpLabels),
                    GameUtils.selectString(GameData.creditsLabels),
                    GameUtils.selectString(GameData.quitLabels)
            };
            mainMenuItems = new String[mainMenu.length];
            for (int i = 0; i < mainMenu.length; i++) {
                mainMenuItems[i] = mainMenu[i];
            }
        }
        String[] settingsMenu = {GameUtils.selectString(GameData.soundLabels),
                GameUtils.selectString(GameData.vibrateLabels),
                GameUtils.selectString(GameData.languageLabels),
                null,
                GameUtils.selectString(GameData.resetGameLabels)
        };
        settingsItems = new String[settingsMenu.length];
        for (int i = 0; i < settingsMenu.length; i++) {
            settingsItems[i] = settingsMenu[i];
        }
        String[] soundMenu = {GameUtils.selectString(GameData.offLabels),
                GameUtils.selectString(GameData.lowLabels),
                GameUtils.selectString(GameData.normalLabels)
        };
        soundItems = new String[soundMenu.length];
        for (int i = 0; i < soundMenu.length; i++) {
            soundItems[i] = soundMenu[i];
        }
        String[] toggleMenu = {GameUtils.selectString(GameData.offLabels),
                GameUtils.selectString(GameData.onLabels)
        };
        toggleItems = new String[toggleMenu.length];
        for (int i = 0; i < toggleMenu.length; i++) {
            toggleItems[i] = toggleMenu[i];
        }
        String[] helpMenu = {
                GameUtils.selectString(GameData.controlsLabels),
                GameUtils.selectString(GameData.instructionsLabels)
        };
        helpItems = new String[helpMenu.length];
        for (int i = 0; i < helpMenu.length; i++) {
            helpItems[i] = helpMenu[i];
        }
        final int length = GameStage.levelTitleIds.length;
        itemNames = new String[length];
        itemIcons = new short[itemNames.length];
        for (int i = 0; i < itemNames.length; ++i) {
            // Every level row uses icon 457.
            itemIcons[i] = 457;
            itemNames[i] = GameData.levelNames[i][GameData.languageIndex];
        }
        if (levelLocked == null) {
            levelLocked = new boolean[itemNames.length];
            for (int i = 0; i < itemNames.length; ++i) {
                levelLocked[i] = (i > highestUnlocked);
            }
        }
    }

    private void clearMenus() {
        mainMenuItems = null;
        settingsItems = null;
        soundItems = null;
        toggleItems = null;
        helpItems = null;
        itemNames = null;
        levelLocked = null;
        System.gc();
    }

    /**
     * Shows the language names with the current language both selected and hovered.
     */
    private void showLanguageMenu() {
        menuMode = 4;
        showMenuPanel(languageItems, 5);
        MenuList.setSelectedIndex(GameData.languageIndex);
        MenuList.setHoverIndex(GameData.languageIndex);
    }

    /**
     * Preloads the cursor and background elements, measures the title and list heights, and loads
     * level data and labels. It then shows either the forced language list (OK only) or the main
     * list (OK and back), and starts track 38 looping.
     */
    private void openMainMenu() {
        this.scrollOffset = 0;

        preload(458);
        preload(456);
        preload(460);
        preload(459);
        preload(249);
        // Image 249 is loaded only to be measured: the list height is two thirds of its height
        // minus one text row, or 5 if that is negative, and the image is released again right
        // after.
        GameScreen.titleHeight = getElementHeight(122);
        GameScreen.listHeight = GameUtils.getImageHeight(249) * 2 / 3 - GameUtils.getFontHeight(font);
        if (GameScreen.listHeight < 0) {
            GameScreen.listHeight = 5;
        }
        unload(249);
        MenuList.setLineSpacing(5);
        GameStage.stageInstance.loadLevelData();
        this.loadMenus();
        this.menuState = 0;

        languageItems = new String[GameData.languageNames.length];

        for (int i = 0; i < GameData.languageNames.length; i++) {
            languageItems[i] = GameData.languageNames[i];

        }

        if (GameData.invalidLanguage) {
            showLanguageMenu();
            pushCommand((byte) 7);
        }
        if (!GameData.invalidLanguage) {
            showMenuPanel(mainMenuItems, 5);
            menuMode = 0;
            pushCommand((byte) 6);
        }
        GameUtils.loadSoundData(38);
        GameUtils.playMusic(38, true);
    }

    /**
     * Undoes openMainMenu; the menu track keeps playing when the credits screen comes next.
     */
    private void closeMenu() {
        popCommand();
        MenuList.releaseResources();
        this.clearMenus();
        languageItems = null;
        if (!this.creditsRequested) {
            GameUtils.stopMusic();
            GameUtils.unloadSoundData(38);
        }
        unload(458);
        unload(456);
        unload(460);
        unload(459);
    }

    /**
     * On the finale, only the letterbox frame is drawn, and only once its music has started.
     * Otherwise image 18 is bottom-aligned, a blue strip fills any space above it, and the message
     * list is drawn on top.
     */
    private void drawResults(final Graphics graphics) {
        GameData.fillScreen(graphics, 0, 0, 0);
        final int imageWidth = GameUtils.getImageWidth(18);
        final int imageHeight = GameUtils.getImageHeight(18);
        final int left = screenWidth - imageWidth >> 1;
        if (PuzzleLevel.finished) {
            if (this.finaleStarted) {
                drawLetterbox(graphics, imageWidth, imageHeight);
            }
        } else {
            final int top;
            if ((top = screenHeight - imageHeight) > 0) {
                GameUtils.setColorRgb(graphics, 4, 138, 172);
                graphics.fillRect(left, 0, imageWidth, top);
            }
            GameUtils.drawImage(graphics, 18, left, top);
            MenuList.paintList(graphics);
        }
    }

    // Eases the background down to follow the scroll position of the list.
    private void drawMenuBackground(final Graphics graphics, final int position, final int maxPosition) {
        // At position 0 the target is the screen height minus the image height plus 46. It grows
        // by up to the image height minus the height of text-box config 2 at maxPosition. Easing
        // example: a scrollOffset of 0 heading for a target of 110 becomes 10, then 19. Element
        // 449 receives the wall-clock frame time as its elapsed value, so its animation runs
        // continuously.
        final int textBoxHeight = GameData.screenConfigs[2][2];
        final int imageHeight = GameUtils.getImageHeight(18);
        final int target = position * (imageHeight - textBoxHeight) / maxPosition + (screenHeight - imageHeight) + 46;
        this.scrollOffset = (this.scrollOffset * 10 + target * 1) / 11;
        final int left = (screenWidth - GameScreen.listWidth) / 2;
        final int top;
        if ((top = screenHeight - imageHeight) > -46) {
            GameUtils.setColorRgb(graphics, 4, 138, 172);
            graphics.fillRect(left, 0, GameScreen.listWidth, this.scrollOffset);
        }
        drawElement(graphics, frameDelta, 449, GameScreen.centerX, this.scrollOffset, lastFrameTime, true);
        // Areas outside the list width are painted black on both sides.
        if (left > 0) {
            GameUtils.setColorRgb(graphics, 0, 0, 0);
            graphics.fillRect(0, 0, left, screenHeight);
            graphics.fillRect(left + GameScreen.listWidth, 0, left, screenHeight);
        }
    }

    /**
     * Links the text list's scroll to the background: offset is how far the list has scrolled, and
     * scrollLimit how far it can scroll. When offset passes the limit, including lists shorter
     * than the screen where the limit is negative, both become 1, so the background sits at the
     * end of its travel.
     */
    private void drawList(final Graphics graphics) {
        int scrollLimit = MenuList.getItemHeight() * MenuList.items.length - GameScreen.screenHeight;
        int offset;
        if ((offset = -MenuList.scrollY) > scrollLimit) {
            scrollLimit = (offset = 1);
        }
        drawMenuBackground(graphics, offset, scrollLimit);
        MenuList.paintList(graphics);
    }

    /**
     * Text views (menuState 1 to 3) draw the scrolling list. Otherwise, except on the link page,
     * the icon list and a cursor element are drawn.
     */
    private void drawMainMenu(final Graphics graphics) {
        switch (menuState) {
            case 1:
            case 2:
            case 3: {
                this.drawList(graphics);
                break;
            }
            default: {
                if (menuMode != 7) {
                    drawMenuBackground(graphics, MenuList.selectedIndex, MenuList.secondItems.length - 1);
                    MenuList.paintSecondList(graphics);
                    // Converts the selected index into a visible row by skipping null slots: with
                    // slots Play, null, Scores and index 2 selected, the row is 1.
                    int selectedRow = -1;
                    for (int row = 0; row < MenuList.secondItems.length; ++row) {
                        if (MenuList.secondItems[row] != null) {
                            ++selectedRow;
                        }
                        if (row == MenuList.selectedIndex) {
                            break;
                        }
                    }
                    final int targetY = MenuList.secondTop + MenuList.secondScrollY + selectedRow * MenuList.getSecondItemHeight();
                    int anim = 459;
                    // The cursor only slides downward, and snaps into place once it reaches or is
                    // already below the target. Each frame it moves one item height per 170 time
                    // units, so a 20 px item with frameDelta 20 moves 2 px. Animation 459 plays
                    // while sliding, 456 when settled, and 460 over a disabled entry.
                    if (this.cursorY < targetY) {
                        this.cursorY += MenuList.getSecondItemHeight() * frameDelta / 170;
                    }
                    if (this.cursorY >= targetY) {
                        this.cursorY = targetY;
                        anim = 456;
                    }
                    if (MenuList.disabledItems != null && MenuList.disabledItems[MenuList.selectedIndex]) {
                        anim = 460;
                    }
                    drawElement(graphics, frameDelta, anim, GameScreen.halfWidth + 4, this.cursorY, lastFrameTime, true);
                    break;
                }
                // Link page: a black screen with the loaded image centred.
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                final int w = wapImage.getWidth();
                final int h = wapImage.getHeight();
                if (wapImage != null) {
                    graphics.drawImage(wapImage, (screenWidth >> 1) - (w >> 1), (screenHeight >> 1) - (h >> 1), 0);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Paints black around a centred width by height rectangle; the bottom band extends 5 pixels
     * further down.
     */
    private static final void drawLetterbox(final Graphics graphics, final int width, final int height) {
        final int screenWidth = GameScreen.screenWidth;
        final int screenHeight = GameScreen.screenHeight;
        final int left = (screenWidth - width) / 2;
        final int top = (screenHeight - height) / 2;
        GameUtils.setColor(graphics, 0);
        graphics.fillRect(0, 0, screenWidth, top);
        graphics.fillRect(0, top, left, height);
        graphics.fillRect(left + width, top, left, height);
        graphics.fillRect(0, top + height, screenWidth, top + 5);
    }

    /**
     * Menu screen update. menuState 1 to 3 are full-screen texts (quit question, read-only text,
     * reset question); otherwise it handles the icon list for menuMode. Returns 3 to start the
     * chosen level, 6 for credits, and 0 otherwise.
     */
    private byte updateMenuInput() {
        switch (this.menuState) {
            case 1: {
                MenuList.scrollView(pressedKeys, frameDelta);
                // Confirming the quit question asks the midlet to exit, and key 64 returns to the
                // list.
                if ((pressedKeys & 0x20) != 0 || (pressedKeys & 0x10) != 0) {
                    midlet.exitRequested();
                } else if ((pressedKeys & 0x40) != 0) {
                    MenuList.clearList();
                    this.menuState = 0;
                    MenuList.setLineSpacing(5);
                }
                break;
            }

            // The read-only text closes on FIRE or the 32 key.
            case 2: {
                MenuList.scrollView(pressedKeys, frameDelta);
                if ((pressedKeys & 0x20) != 0 || (pressedKeys & 0x10) != 0) {
                    popCommand();
                    MenuList.clearList();
                    pushCommand((byte) 6);
                    this.menuState = 0;
                    MenuList.setLineSpacing(5);

                    pushCommand((byte) 6);
                    MenuList.clearList();
                    this.menuState = 0;

                }
                break;
            }
            case 3: {
                MenuList.scrollView(pressedKeys, frameDelta);
                boolean flag = false;
                // Confirming resets game data, saves it and rebuilds the labels. Either answer
                // returns to the list underneath and flags a refresh for after a pause.
                if ((pressedKeys & 0x20) != 0 || (pressedKeys & 0x10) != 0) {
                    GameData.reset();
                    GameUtils.saveRecordStore();
                    flag = true;
                    this.reloadMenus();
                } else if ((pressedKeys & 0x40) != 0) {
                    flag = true;
                }
                if (flag) {
                    popCommand();
                    popCommand();
                    pushCommand((byte) 6);
                    MenuList.clearList();
                    this.menuState = 0;
                    MenuList.setLineSpacing(5);
                    needsRefresh = true;
                    pushCommand((byte) 6);
                }
                break;
            }

            default: {
                // Compared below against -1, which means no choice this frame.
                final int selection = MenuList.moveSelection(pressedKeys, frameDelta);
                boolean done;
                switch (menuMode) {
                    case 0: {
                        // In the main list, key 64 jumps to the last entry, quit.
                        if ((pressedKeys & 0x40) != 0) {
                            MenuList.setSelectedIndex(this.mainMenuItems.length - 1);
                            break;
                        }
                        // Every frame the main list is active, the top command is replaced by 6.
                        popCommand();

                        pushCommand((byte) 6);

                        // Both branches use the same indices because the link slot keeps its
                        // place; only the second branch handles index 1.
                        if (!hasWapLink) {
                            switch (selection) {
                                case 0: {
                                    menuMode = 6;
                                    MenuList.releaseResources();
                                    // Opens the level list with locked levels disabled. It
                                    // highlights the highest unlocked level, or the first level
                                    // when all are unlocked.
                                    showMenuDisabled(itemNames, 5, levelLocked, (short) (-1));
                                    int index = 0;
                                    if (highestUnlocked != this.itemNames.length - 1) {
                                        index = highestUnlocked;
                                    }
                                    MenuList.setSelectedIndex(index);
                                    break;
                                }

                                case 2: {
                                    // High score text: the title, then three ranked scores, joined
                                    // with '=' characters before wrapping.
                                    String text = GameUtils.selectString(GameData.highScoresLabels) + '=' + '=';
                                    for (int rank = 0; rank < 3; ++rank) {
                                        text = text + "" + (rank + 1) + "/-  " + GameData.highScores[rank] + '=';
                                    }
                                    final String[] lines = MenuList.wrapText(text, GameScreen.contentWidth, GameScreen.font);
                                    this.menuState = 2;

                                    showWrappedText(lines);
                                    pushCommand((byte) 7);
                                    break;
                                }

                                case 3: {
                                    menuMode = 1;
                                    MenuList.releaseResources();
                                    showMenuPanel(this.settingsItems, 5);
                                    break;
                                }

                                case 4: {
                                    menuMode = 5;
                                    MenuList.releaseResources();
                                    showMenuPanel(this.helpItems, 5);
                                    break;
                                }


                                case 5: {
                                    this.creditsRequested = true;
                                    return 6;
                                }

                                case 6: {
                                    final String[] lines = MenuList.wrapText(GameUtils.selectString(GameData.quitPrompts), GameScreen.contentWidth, GameScreen.font);
                                    this.menuState = 1;
                                    showWrappedText(lines);

                                    pushCommand((byte) 2);
                                    break;
                                }
                            }
                        } else {
                            switch (selection) {
                                case 0: {
                                    menuMode = 6;
                                    MenuList.releaseResources();
                                    showMenuDisabled(itemNames, 5, levelLocked, (short) (-1));
                                    int index = 0;
                                    if (highestUnlocked != this.itemNames.length - 1) {
                                        index = highestUnlocked;
                                    }
                                    MenuList.setSelectedIndex(index);
                                    break;
                                }

                                // Loads the page image for an allowed or a refused link; a failed
                                // load leaves the previous wapImage in place. An allowed link
                                // shows OK and back, a refused one back only.
                                case 1: {
                                    if (wapLinkAllowed) {
                                        try {
                                            wapImage = Image.createImage("/WapLink1.png");
                                        } catch (IOException e) {

                                        }
                                        pushCommand((byte) 6);
                                    } else {
                                        try {
                                            wapImage = Image.createImage("/NoWapLink1.png");
                                        } catch (IOException e) {

                                        }
                                        pushCommand((byte) 5);
                                    }
                                    menuMode = 7;
                                    break;
                                }

                                case 2: {
                                    String text = GameUtils.selectString(GameData.highScoresLabels) + '=' + '=';
                                    for (int rank = 0; rank < 3; ++rank) {
                                        text = text + "" + (rank + 1) + "/-  " + GameData.highScores[rank] + '=';
                                    }
                                    final String[] lines = MenuList.wrapText(text, GameScreen.contentWidth, GameScreen.font);
                                    this.menuState = 2;

                                    showWrappedText(lines);
                                    pushCommand((byte) 7);
                                    break;
                                }

                                case 3: {
                                    menuMode = 1;
                                    MenuList.releaseResources();
                                    showMenuPanel(this.settingsItems, 5);
                                    break;
                                }

                                case 4: {
                                    menuMode = 5;
                                    MenuList.releaseResources();
                                    showMenuPanel(this.helpItems, 5);
                                    break;
                                }


                                case 5: {
                                    this.creditsRequested = true;
                                    return 6;
                                }

                                case 6: {
                                    final String[] lines = MenuList.wrapText(GameUtils.selectString(GameData.quitPrompts), GameScreen.contentWidth, GameScreen.font);
                                    this.menuState = 1;
                                    showWrappedText(lines);
                                    pushCommand((byte) 2);
                                    break;
                                }
                            }
                        }

                        break;
                    }
                    case 1: {
                        // Back returns to the main list with the options entry selected.
                        if ((pressedKeys & 0x40) != 0) {
                            menuMode = 0;
                            MenuList.releaseResources();
                            showMenuPanel(this.mainMenuItems, 5);
                            MenuList.setSelectedIndex(3);
                            break;
                        }
                        switch (selection) {
                            case 0: {
                                menuMode = 2;
                                MenuList.releaseResources();
                                showMenuPanel(this.soundItems, 5);
                                int index = 0;
                                // Sound list indices are 0 off, 1 low, 2 normal; for example,
                                // music on at volume 1 preselects 2.
                                if (GameData.musicEnabled) {
                                    index = GameData.musicVolume + 1;
                                }
                                MenuList.setSelectedIndex(index);
                                MenuList.setHoverIndex(index);
                                pushCommand((byte) 3);
                                break;
                            }
                            case 1: {
                                menuMode = 3;
                                MenuList.releaseResources();
                                showMenuPanel(this.toggleItems, 5);
                                final int index = GameData.vibrateEnabled ? 1 : 0;
                                MenuList.setSelectedIndex(index);
                                MenuList.setHoverIndex(index);
                                pushCommand((byte) 3);
                                break;
                            }
                            case 2: {
                                this.showLanguageMenu();
                                pushCommand((byte) 3);
                                break;
                            }
                            // Index 4 is used because slot 3 is empty.
                            case 4: {
                                final String[] lines = MenuList.wrapText(GameUtils.selectString(GameData.deleteSavesPrompts), GameScreen.contentWidth, GameScreen.font);
                                this.menuState = 3;
                                showWrappedText(lines);
                                pushCommand((byte) 2);
                                break;
                            }
                        }
                        break;
                    }

                    case 2: {
                        done = false;
                        if ((pressedKeys & 0x40) != 0) {
                            done = true;
                        } else if (selection != -1) {
                            done = true;
                            // Index 0 turns music off, and 1 or 2 turn it on with volume 0 or 1.
                            // The setting is saved, and the menu track is started or stopped at
                            // once.
                            GameData.musicEnabled = (selection == 0);
                            if (selection == 0) {
                                GameData.musicEnabled = false;
                            } else {
                                GameData.musicEnabled = true;
                                GameData.musicVolume = (byte) (selection - 1);
                            }

                            GameUtils.saveRecordStore();

                            if (GameData.musicEnabled) {
                                GameUtils.loadSoundData(38);
                                GameUtils.playMusic(38, true);
                            } else {
                                GameUtils.stopMusic();
                                GameUtils.unloadSoundData(38);
                            }

                        }
                        // Back or a choice returns to settings with sound highlighted, replacing
                        // the two commands pushed on the way in.
                        if (done) {
                            popCommand();
                            popCommand();
                            pushCommand((byte) 6);
                            MenuList.releaseResources();
                            showMenuPanel(this.settingsItems, 5);
                            MenuList.setSelectedIndex(0);
                            menuMode = 1;
                            needsRefresh = true;
                            pushCommand((byte) 6);
                        }

                        break;
                    }
                    case 3: {
                        done = false;
                        if ((pressedKeys & 0x40) != 0) {
                            done = true;
                        } else if (selection != -1) {
                            done = true;
                            // Any index other than 0 enables vibration, and a 200 ms buzz confirms
                            // it.
                            GameData.vibrateEnabled = (selection != 0);
                            GameUtils.saveRecordStore();
                            if (GameData.vibrateEnabled) {
                                GameUtils.vibrate(200);
                            } else {
                                GameUtils.stopVibration();
                            }
                        }
                        if (done) {
                            popCommand();
                            MenuList.releaseResources();
                            showMenuPanel(this.settingsItems, 5);
                            MenuList.setSelectedIndex(1);
                            menuMode = 1;
                            needsRefresh = true;
                            pushCommand((byte) 6);

                        }

                        break;
                    }
                    case 4: {
                        done = false;
                        // Back is refused while no language has been set, so the first run forces
                        // a choice.
                        if (!GameData.invalidLanguage && (pressedKeys & 0x40) != 0) {
                            done = true;
                        } else if (selection != -1) {
                            done = true;
                            // Changing the language rebuilds all labels so they use the new
                            // language.
                            GameData.languageIndex = (byte) selection;
                            updateLanguageFlag();
                            GameUtils.saveRecordStore();
                            reloadMenus();
                        }
                        if (done) {
                            popCommand();
                            MenuList.releaseResources();
                            // A forced choice leads to the main list; otherwise the menu returns
                            // to settings with language highlighted.
                            if (GameData.invalidLanguage) {
                                GameData.invalidLanguage = false;
                                showMenuPanel(this.mainMenuItems, 0);
                                menuMode = 0;
                                pushCommand((byte) 6);
                            } else {
                                showMenuPanel(this.settingsItems, 0);
                                MenuList.setSelectedIndex(2);
                                menuMode = 1;
                                needsRefresh = true;
                                pushCommand((byte) 6);
                            }

                        }
                        break;
                    }

                    case 5: {
                        if ((pressedKeys & 0x40) != 0) {
                            menuMode = 0;
                            MenuList.releaseResources();
                            showMenuPanel(this.mainMenuItems, 5);
                            MenuList.setSelectedIndex(4);
                            break;
                        }
                        switch (selection) {
                            case 0: {
                                // Help text is wrapped narrower by the scroll arrow size, its
                                // margin and 13 pixels.
                                final String[] lines = MenuList.wrapText(GameUtils.selectString(GameData.controlsHelpTexts), GameScreen.contentWidth - (MenuList.arrowSize + MenuList.arrowMargin + 13), GameScreen.font);
                                this.menuState = 2;
                                showWrappedText(lines);

                                pushCommand((byte) 7);
                                break;
                            }
                            case 1: {
                                final String[] lines = MenuList.wrapText(GameUtils.selectString(GameData.missionBriefTexts), GameScreen.contentWidth - (MenuList.arrowSize + MenuList.arrowMargin + 13), GameScreen.font);
                                this.menuState = 2;
                                showWrappedText(lines);
                                pushCommand((byte) 7);
                                break;
                            }
                        }
                        break;
                    }
                    case 6: {
                        if ((pressedKeys & 0x40) != 0) {
                            menuMode = 0;
                            MenuList.releaseResources();
                            showMenuPanel(this.mainMenuItems, 5);
                            MenuList.setSelectedIndex(0);
                            break;
                        }
                        // Locked levels are ignored. An open one is stored as the level to play,
                        // and the game screen is requested.
                        if (selection >= 0 && !MenuList.disabledItems[selection]) {
                            GameStage.getInstance().selectedLevel = selection;
                            return 3;
                        }
                        break;
                    }
                    case 7: {
                        if ((pressedKeys & 0x40) != 0) {
                            menuMode = 0;
                            MenuList.releaseResources();
                            showMenuPanel(this.mainMenuItems, 5);
                            MenuList.setSelectedIndex(1);
                            break;
                        }
                        if (((pressedKeys & 0x20) != 0 || (pressedKeys & 0x10) != 0) && wapLinkAllowed) {
                            final String appProperty = midlet.getAppProperty("WAP-LINK");
                            try {
                                midlet.platformRequest("http://" + appProperty);
                                GameUtils.stopMusic();
                            } catch (ConnectionNotFoundException ex) {
                            } catch (Exception ex2) {}
                            try {
                                midlet.exitRequested();
                            } catch (Exception ex3) {

                            }
                        }
                        break;
                    }
                }
                break;
            }
        }
        return 0;
    }

    /**
     * Flags a new game on the stage and starts it.
     */
    private void enterGame() {
        this.menuState = 0;
        GameStage.getInstance().newGamePending = true;
        GameStage.getInstance().onStart();
    }

    private static void exitGame() {
        GameStage.getInstance().stopGame();
        GameUtils.acquireImage(29);
    }

    private void drawGame(final Graphics graphics) {
        if (this.menuState == 1) {
            GameData.fillScreen(graphics, 0, 0, 0);
            MenuList.paintList(graphics);
        } else {
            GameStage.getInstance().render(graphics);
        }
    }

    /**
     * menuState 1 is a quit question shown over the game. Key 64 closes it and restores the
     * command saved on pause; FIRE or 32 ends play and goes to results when GameData.addHighScore
     * returns true, or to the main menu otherwise. In all other cases the stage's tick returns the
     * next screen.
     */
    private byte updateGame() {
        if (this.menuState == 1) {
            MenuList.scrollView(pressedKeys, frameDelta);
            if ((pressedKeys & 0x20) == 0 && (pressedKeys & 0x10) == 0) {
                if ((pressedKeys & 0x40) != 0) {
                    popCommand();
                    pushCommand(savedCommand);
                    MenuList.clearList();
                    this.menuState = 0;
                }
                return 0;
            }
            popCommand();
            clearCommandHistory();
            MenuList.clearList();
            this.menuState = 0;
            if (GameData.addHighScore(GameStage.getInstance().score)) {
                return 4;
            }
            return 2;
        }
        return GameStage.getInstance().tick();
    }

    /**
     * A finale resets its steps and timers; a normal end shows the new-high-score message with the
     * score filled in. Either way the OK label is shown.
     */
    private void enterResultsState() {
        clearCommandHistory();
        GameUtils.acquireImage(18);
        if (PuzzleLevel.finished) {
            stateTimer = 0;
            this.subState = 0;
            idleTimer = 0L;
            this.finaleStarted = false;
        } else {
            showWrappedText(MenuList.wrapText(MenuList.fillPlaceholder(GameUtils.selectString(GameData.newHighscoreMessage), GameStage.getInstance().score), GameScreen.viewWidth, GameScreen.font));
        }
        pushCommand((byte) 7);
    }

    /**
     * Releases track 39 after a finale, or the text list otherwise, then image 18 and the OK
     * command.
     */
    private void exitResultsState() {
        if (PuzzleLevel.finished) {
            GameUtils.stopMusic();
            GameUtils.unloadSoundData(39);
        } else {
            MenuList.clearList();
        }

        GameUtils.releaseImage(18);
        popCommand();
    }

    private void drawCredits(final Graphics graphics) {
        this.drawList(graphics);
    }

    /**
     * Finale: the first frame starts track 39 once. After that, FIRE or 32 skips to the menu, and
     * each time idleTimer has been set to -1 the step advances, returning to the menu on the
     * fourth advance. Otherwise the message list scrolls until FIRE or 32 is pressed.
     */
    private byte updateResults() {

        if (PuzzleLevel.finished) {
            if (!this.finaleStarted) {
                GameUtils.loadSoundData(39);
                GameUtils.playMusic(39, false);
                this.finaleStarted = true;
            } else if ((pressedKeys & 0x30) != 0) {
                return 2;
            } else if (idleTimer == -1L) {
                stateTimer = 0;
                idleTimer = 0L;
                if (++this.subState >= 4) {
                    return 2;
                }
            }
        } else {
            MenuList.scrollView(pressedKeys, frameDelta);
            if ((pressedKeys & 0x30) != 0) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * Wraps the credits with charWrap off, whatever the language, then restores the flag, and
     * shows the credits as scrolling text with an OK label.
     */
    private void enterCreditsScreen() {
        preload(458);
        final boolean charWrap = MenuList.charWrap;
        MenuList.charWrap = false;
        this.creditLines = MenuList.wrapText("The Penguin Menace=V01.01.41==STUDIO EXAMPLE 2006==Produced by=Alex MARTIN==Keyboards=Sam BERNARD=Chris DUBOIS=Jordan LEROY==Guitar=Morgan PETIT==Drums=Robin MOREAU==Lights=Casey LAURENT==Chorus=A. SIMON=B. MICHEL-GARNIER=C. FAURE=D. ROUSSEL==Muse & Groupie=Taylor BLANC & XY==Mille Mercis \u00e0 Camille=pour son sourire...", GameScreen.contentWidth, GameScreen.font);
        MenuList.charWrap = charWrap;
        showWrappedText(this.creditLines);
        pushCommand((byte) 7);
    }

    /**
     * Undoes enterCreditsScreen.
     */
    private void exitCredits() {
        unload(458);
        popCommand();
        this.creditLines = null;
        MenuList.clearList();
    }

    /**
     * Credits scroll with the keys and close on FIRE or 32, returning to the main menu.
     */
    private static byte updateCredits() {
        MenuList.scrollView(pressedKeys, frameDelta);
        if ((pressedKeys & 0x20) != 0 || (pressedKeys & 0x10) != 0) {
            return 2;
        }
        return 0;
    }
}
