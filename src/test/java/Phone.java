import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

// Test helper: the game started by MicroEmulator's headless phone in this JVM, keys fed as the phone feeds them.
public final class Phone {
    public static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    // Starts the MIDlet: logo, splash (skipped by a key), language list if any, sound prompt answered, main menu
    public static GameScreen start(boolean sound) {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "ThePenguinMenace"});
        waitFor(() -> GameScreen.instance != null && GameScreen.instance.subState == 1);
        press(FIRE);
        waitFor(() -> GameScreen.instance.subState >= 2);
        if (GameScreen.instance.subState == 2)
            press(FIRE);
        waitFor(() -> GameScreen.instance.subState == 3);
        press(sound ? SOFT_LEFT : SOFT_RIGHT);
        waitFor(() -> GameScreen.screenState == 2 && GameScreen.instance.transitionState == 0);
        frames(2);
        return GameScreen.instance;
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            sleep(2);
        }
    }

    public static void frames(int count) {
        for (int i = 0; i < count; i++) {
            long last = GameScreen.lastFrameTime;
            waitFor(() -> GameScreen.lastFrameTime != last);
        }
    }

    public static void press(int keyCode) {
        hold(keyCode, 1);
    }

    public static void hold(int keyCode, int frameCount) {
        GameScreen.instance.keyPressed(keyCode);
        frames(frameCount);
        GameScreen.instance.keyReleased(keyCode);
        frames(2);
    }

    // Moves the menu cursor to item index and chooses it
    public static void choose(int index) {
        while (MenuList.selectedIndex < index)
            press(DOWN);
        while (MenuList.selectedIndex > index)
            press(UP);
        press(FIRE);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
