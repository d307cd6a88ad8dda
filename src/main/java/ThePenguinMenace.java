/*
 * Ties the MIDlet lifecycle to one GameScreen: startApp builds and shows it and starts its thread,
 * pauseApp pauses it, and destroyApp stops the thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: starts the game's screen and its one room engine, PuzzleLevel.
public final class ThePenguinMenace extends MIDlet {
    private GameScreen screen;

    protected void startApp()
    {
        // MIDP calls startApp again on resume after a pause, so this check keeps the existing
        // screen instead of building a second one.
        if (screen != null)
            return;
        screen = new GameScreen(this);
        new PuzzleLevel();
        Display.getDisplay(this).setCurrent(screen);
        screen.startThread();
    }

    protected void pauseApp()
    {
        screen.pauseGame();
    }

    protected void destroyApp(boolean pUnconditional)
    {
        screen.stopThread();
    }

    public void exitRequested()
    {
        if (screen.gameThread != null) {
            destroyApp(true);
            notifyDestroyed();
        }
    }
}
