import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

// Test helper: the game started by MicroEmulator's headless phone in this JVM, keys fed as the phone feeds them.
public final class Phone {
    /**
     * These are the key codes the phone reports, all negative.
     */
    public static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    // Starts the MIDlet: logo, splash (skipped by a key), language list if any, sound prompt answered, main menu
    public static GameScreen start(boolean sound, String... options) {
        // The MIDlet name must come last, so extra options are placed in front of it.
        String[] arguments = {"--usesystemclassloader", "--rms", "memory", "ThePenguinMenace"};
        if (options.length > 0) {
            String[] all = new String[options.length + arguments.length];
            System.arraycopy(options, 0, all, 0, options.length);
            System.arraycopy(arguments, 0, all, options.length, arguments.length);
            arguments = all;
        }
        Headless.main(arguments);
        waitFor(() -> GameScreen.instance != null && GameScreen.instance.subState == 1);
        press(FIRE);
        // subState 2, the language list, appears only on an unknown locale, so either 2 or 3 may
        // come next.
        waitFor(() -> GameScreen.instance.subState >= 2);
        if (GameScreen.instance.subState == 2)
            press(FIRE);
        waitFor(() -> GameScreen.instance.subState == 3);
        // The left soft key answers yes to sound, the right one no.
        press(sound ? SOFT_LEFT : SOFT_RIGHT);
        waitFor(() -> GameScreen.screenState == 2 && GameScreen.instance.transitionState == 0);
        // Two more frames let the main menu be built and drawn before tests read it.
        frames(2);
        return GameScreen.instance;
    }

    // Waits until the condition holds, read between two frames, not in the middle of one
    public static void waitFor(BooleanSupplier condition) {
        // Twenty seconds, after which the test fails instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            sleep(2);
        }
    }

    static boolean holds(BooleanSupplier condition) {
        // Before the screen exists there is no game lock, so the class is used instead.
        synchronized (GameScreen.instance != null ? GameScreen.instance : Phone.class) {
            return condition.getAsBoolean();
        }
    }

    public static void frames(int count) {
        for (int i = 0; i < count; i++) {
            // lastFrameTime changes once per frame, so a change marks one frame done.
            long last = GameScreen.lastFrameTime;
            waitFor(() -> GameScreen.lastFrameTime != last);
        }
    }

    public static void press(int keyCode) {
        hold(keyCode, 1);
    }

    public static void hold(int keyCode, int frameCount) {
        down(keyCode);
        frames(frameCount);
        // The release is not sent under the lock. The two frames after it let the game handle it.
        GameScreen.instance.keyReleased(keyCode);
        frames(2);
    }

    // A key goes down between two frames: holding the screen's lock keeps the game thread out of its
    // update, and the key waits until the thread is held there, past the frame's end, which drops the
    // presses that land while it ends it
    public static void down(int keyCode) {
        synchronized (GameScreen.instance) {
            Thread game = GameScreen.instance.gameThread;
            // The wait is capped at about 100 ms, so a thread that never blocks still gets the
            // key.
            for (int i = 0; i < 100 && game != null && game.getState() != Thread.State.BLOCKED; i++)
                sleep(1);
            GameScreen.instance.keyPressed(keyCode);
        }
    }

    // Moves the menu cursor to item index and chooses it
    public static void choose(int index) {
        while (MenuList.selectedIndex < index)
            press(DOWN);
        while (MenuList.selectedIndex > index)
            press(UP);
        press(FIRE);
    }

    // From the main menu: Play, then room `room`, until the room is being played
    public static PuzzleLevel play(int room) {
        choose(0);
        choose(room);
        // Loading must be done too, or the stage may still be the one before.
        waitFor(() -> GameStage.getInstance().phase == 0 && !GameScreen.loading);
        return (PuzzleLevel) GameStage.getInstance();
    }

    // FIRE through the dialogue lines on screen
    public static void skipTalk() {
        // At most 20 presses, so a line that never closes cannot loop forever.
        for (int i = 0; i < 20 && (GameStage.inDialogue || GameStage.getInstance().dialogueLine != -1); i++)
            press(FIRE);
        frames(1);
    }

    // Frames until the condition holds, at most `count`
    public static boolean within(int count, BooleanSupplier condition) {
        for (int i = 0; i < count && !condition.getAsBoolean(); i++)
            frames(1);
        return condition.getAsBoolean();
    }

    // The right soft key in a room, Yes, and the New Highscore screen if it comes: the main menu
    public static void leaveRoom() {
        skipTalk();
        // The right soft key asks to leave, and the left one answers yes.
        press(SOFT_RIGHT);
        press(SOFT_LEFT);
        waitFor(() -> GameScreen.screenState != 3 && GameScreen.instance.transitionState == 0);
        // screenState 4 is the New Highscore screen, which FIRE closes.
        if (GameScreen.screenState == 4)
            press(FIRE);
        waitFor(() -> GameScreen.screenState == 2 && GameScreen.instance.transitionState == 0);
        frames(2);
    }

    // Runs `change` between two frames of the game thread
    public static void between(Runnable change) {
        synchronized (GameScreen.instance) {
            change.run();
        }
    }

    // Record 1 of the game's record store
    public static byte[] savedRecord() {
        try {
            // false does not create the store. With no save yet the open throws, and the error
            // fails the test.
            RecordStore store = RecordStore.openRecordStore("GameTest", false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            return record;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
