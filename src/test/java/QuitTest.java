import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Quit asks; No returns to the menu, Yes ends the MIDlet.
public class QuitTest {
    @Test
    public void quitAsksNoReturnsYesEnds() {
        Phone.start(false);
        // Item 6 of the main menu is Quit, which first asks.
        Phone.choose(6);
        assertEquals(1, GameScreen.instance.menuState);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, GameScreen.instance.menuState);
        assertEquals(2, GameScreen.screenState);
        Phone.choose(6);
        // Only a key down is sent. Yes ends the MIDlet, so the frames that press waits for would
        // never come.
        Phone.down(Phone.SOFT_LEFT);
        Phone.waitFor(() -> GameScreen.instance.gameThread == null);
    }
}
